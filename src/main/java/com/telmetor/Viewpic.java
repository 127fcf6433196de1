/*
 * Downloads one photo, chosen by the "bnum" intent extra, and shows it full screen. onCreate reads
 * the extra and checks the network through FunTools. If the network is up, it shows a progress
 * dialog and starts DownloadEventpicTask. The task fetches the image over HTTPS on a background
 * thread and stores the decoded bitmap in EventIcon. onPostExecute then runs on the UI thread to
 * show the bitmap and dismiss the dialog. The three counters track this single task and whether it
 * failed.
 */
package com.telmetor;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class Viewpic extends AppCompatActivity {

    /**
     * Copied unchanged into the request's query string.
     */
    String bnum;
    ImageView bpic;

    ProgressDialog myProgressDialog;
    DownloadEventpicTask eventpicTask;
    FunTools funtool = new FunTools(this);
    /**
     * Written on the background thread, then read in onPostExecute only after doInBackground has
     * returned.
     */
    Bitmap EventIcon = null;
    /**
     * alltask is the number of started downloads (1 once the task runs). indextask counts finished
     * failures, and errortask becomes 1 after any failure.
     */
    long alltask = 0;
    long indextask = 0;
    long errortask = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewpic);

        if (Locale.getDefault().getLanguage().equals("zh")){
            getSupportActionBar().setSubtitle("檢視圖片");
        }else {
            getSupportActionBar().setSubtitle("View Photo");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = this.getIntent().getExtras();
        // Assumes the starting intent carries extras with a "bnum" string.
        bnum = extras.getString("bnum");

        bpic = this.findViewById(R.id.bpic);

        alltask = 0;
        indextask = 0;
        errortask = 0;

        // With no network, no task or dialog is created and the image view stays as the layout
        // defines it.
        if (funtool.CheckNetWork()) {
            eventpicTask = new DownloadEventpicTask();

            // A freshly created task is always PENDING, so the check below always passes, and
            // execute() can be called only once per task instance.
            if (eventpicTask.getStatus() == AsyncTask.Status.PENDING) {
                myProgressDialog = ProgressDialog.show(this, "", "Loadding...");
                alltask = 1;
                indextask = 0;
                errortask = 0;
                eventpicTask
                        .execute("https://www.app-server.example/v2022/android/getFeelpic.cshtml?bnum=" + bnum + "&xcode=YOUR_XCODE");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch  (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class DownloadEventpicTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String imagesURL = urls[0];
            if (isCancelled()) {
                return null;
            } else {
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    EventIcon = null;

                    // Only the connection setup is limited to 8 seconds; reading the response body
                    // has no timeout set here.
                    HttpsURLConnection con = (HttpsURLConnection) (new URL(imagesURL)).openConnection();
                    con.setRequestProperty("Connection", "Close");
                    con.setConnectTimeout(8000);

                    InputStream inputStream = con.getInputStream();
                    // decodeStream returns null for data it cannot decode, yet the method still
                    // reports "y", so the view would then be given a null bitmap.
                    EventIcon = BitmapFactory.decodeStream(inputStream, null, options);
                    con.disconnect();

                    // Any non-null value means success; onPostExecute never reads the string
                    // itself.
                    return "y";
                } catch (Exception e) {
                    myProgressDialog.dismiss();
                    e.printStackTrace();
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result means an exception was caught; in that case the dialog was already
            // dismissed in the catch block.
            if (result != null) {
                bpic.setImageBitmap(EventIcon);
                bpic.setVisibility(View.VISIBLE);
                myProgressDialog.dismiss();
            } else {
                // For the single task, a failure moves indextask from 0 to 1 and sets errortask to
                // 1.
                indextask = indextask + 1;
                errortask = 1;
            }

            // Only asks the runtime to collect garbage, for example the finished stream and
            // connection, and does not force it.
            System.gc();
        }
    }
}
