package com.telmetor;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


// In this case, the we use a subclass of `AppCompatActivity`
// which provides our app with the ability to display an action bar.
public class Eula extends AppCompatActivity  {
	TextView textview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        getSupportActionBar().setSubtitle(R.string.title_eula);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		textview = findViewById(R.id.textView1);
		textview.setText(R.string.EULA);
		// The height of 1000 is in pixels. Together with the scrolling movement method, it makes
		// the long EULA scroll inside the TextView.
		textview.setHeight(1000);
		textview.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
                // Up finishes this screen and returns true, and other items go to the superclass.
                finish();
	            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
}
