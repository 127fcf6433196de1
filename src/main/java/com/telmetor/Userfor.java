/*
 * Shows a five-row menu of topic pages and opens the matching detail screen when a row is tapped.
 * onCreate sets the layout and the action bar, then inilistView builds one map per row from
 * parallel image and label arrays and binds them through a SimpleAdapter. Each label is Chinese or
 * English depending on the device language. Tapping rows 0 to 4 starts Userfor_E, Userfor_D,
 * Userfor_C, Userfor_B and Userfor_A, in that order.
 */
package com.telmetor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Userfor extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userfor);
		getSupportActionBar().setSubtitle(R.string.title_userfor);
		
		// Shows the up arrow in the action bar; taps on it reach onOptionsItemSelected with the id
		// android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		inilistView();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow only finishes this activity and returns true to mark the item handled; any
		// other item goes to the superclass.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	public void inilistView()
	{
		 // COUNT must not exceed the length of imgid, list_content_zh or text, because all three
		 // are indexed by the row number i; adding a sixth row needs an entry in each array.
		 int COUNT = 5;
		 Integer[] imgid = { R.drawable.itempen,R.drawable.itempen,R.drawable.itempen,R.drawable.itempen,R.drawable.itempen };
		 String[] list_content_zh= { "  時空歷史","  孩童未來寶藏",  "  邂逅篇","  約定篇","  尋人篇"};
		 
		 
		 
		 String text[] = { "  Time and space history","  children's treasures",  "  Using TelmeTor to meet by chance","  Using TelmeTor for appointment","  Using TelmeTor to find lost friend"};
		 String lang;
		 // getLanguage returns only the language code, so any Chinese locale, whatever its region
		 // or script, gives "zh"; every other language falls through to the English labels.
		 lang=Locale.getDefault().getLanguage();

         List<Map<String, Object>>list = new ArrayList<Map<String, Object>>();  
         
         for( int i=0; i<COUNT; i++ ) {  
        	 Map<String,Object> map=new HashMap<String, Object>();  
         	 // The keys list_image and context must match the from array passed to SimpleAdapter
         	 // below, which copies them into R.id.list_image and R.id.context of each list_setting
         	 // row.
         	 map.put("list_image", imgid[i]);
         	 if(lang.equals("zh"))
             map.put("context",list_content_zh[i]);
         	 else
             map.put("context",text[i]);
             list.add( map );  
             
         }  
         SimpleAdapter sa = new SimpleAdapter( getApplicationContext(),list,  
         	R.layout.list_setting,new String[]{ "list_image","context"},  
         	new int[]{ R.id.list_image,R.id.context});  
         ListView listView = findViewById( R.id.listuserfor);  
         listView.setAdapter(sa);    
         // Called after setAdapter, so the list view passed in already holds all five rows.
         Helper.getListViewSize(listView,20,this);

          
        // The position checks below depend on row order; for example, row 2 is labelled 邂逅篇 or
        // meet by chance, and tapping it opens Userfor_C.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){


			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long rowId) {
     		 if(position==0){
					Intent intent = new Intent();
					intent.setClass(Userfor.this.getApplicationContext(),Userfor_E.class);
					 // CLEAR_TOP together with SINGLE_TOP makes Android reuse an instance of the
					 // target already in the task and drop the activities above it, instead of
					 // stacking a second copy.
					 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
								Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent); 
    		 }
     		 if(position==1){
					Intent intent = new Intent();
					intent.setClass(Userfor.this.getApplicationContext(),Userfor_D.class);
					 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				                Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent); 
   		
    		 }    		 
     		 if(position==2){
					Intent intent = new Intent();
					intent.setClass(Userfor.this.getApplicationContext(),Userfor_C.class);
					 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                             Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent); 
    	 
    	 
     		 }

     		 if(position==3){
					Intent intent = new Intent();
					intent.setClass(Userfor.this.getApplicationContext(),Userfor_B.class);
					 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent); 
	             
     		 }
			 
     		 // Position 4 is the last of the COUNT rows; no branch matches any other position, so
     		 // such a tap would start nothing.
     		 if(position==4){ 				
					Intent intent = new Intent();
					intent.setClass(Userfor.this.getApplicationContext(),Userfor_A.class);
					 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		                     Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent); 
	             
     		 }
			
		}

        });

	}
	 
}
