/*
 * Fetches the signed-in user's bury list from the server, shows each entry as three text lines,
 * and opens Historyburyevent with the entry's Bnum when it is tapped. onCreate clears this
 * screen's GlobalVariable flag, and onStart then runs ini and getburyfeelwebdata unless that flag
 * is "y". ini reads the token from encrypted preferences, and getburyfeelwebdata starts a
 * DownloadMyburyTask once the network check passes. The task POSTs the token in the background and
 * then, on the UI thread, fills the list and updates the status line through CompeletNetWork,
 * sharing the three task counters with the loader.
 */
package com.telmetor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Historybury extends AppCompatActivity {
    String mybadge;
    String mytoken;
    TextView loadingstr;

    /**
     * Progress counters for the status line: alltask is the number of loads started, indextask the
     * number finished, and errortask is nonzero once a load failed to parse. Both ini and each new
     * load reset them.
     */
    long alltask=0;
    long indextask=0;
    long errortask=0;
    private GlobalVariable gv;
    DownloadMyburyTask myburylisttask;
    SharedPreferences settings;
    FunTools funtool=new FunTools(Historybury.this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historybury);
        getSupportActionBar().setSubtitle(R.string.title_historybury);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A freshly opened screen always loads; the flag only keeps the list when coming back.
        ((GlobalVariable) getApplicationContext()).Historybury_setSts("n");
    }

    @Override
    protected void onStart() {
        super.onStart();
        gv = (GlobalVariable) getApplicationContext();
        // Only "y" skips the work; in that case the token, the status view and the list keep what
        // an earlier start loaded.
        if(!gv.Historybury_getSts().equals("y")){
            ini();
            getburyfeelwebdata();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            gv = (GlobalVariable) getApplicationContext();
            // Marks Fragment_History as "y" and resets this screen's flag, so the next time this
            // screen is opened it loads again.
            gv.Fragment_History_setSts("y");
            gv.Historybury_setSts("n");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void CompeletNetWork(){
        // An error takes priority over completion: with errortask set, msg_3 is shown even though
        // indextask has reached alltask. With one load started, the timestamp appears once
        // indextask goes from 0 to 1.
        if(errortask!=0){
            loadingstr.setText(R.string.msg_3);
        }
        else if(indextask==alltask){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();
            loadingstr.setText("Updated:" + simpleDateFormat.format(date));
        }
    }


    public void ini(){
        alltask=0;
        indextask=0;
        errortask=0;
        // The "telmetor" file must be opened with this same spec wherever it is read; Historydig uses
        // an identical one.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(MasterKey.DEFAULT_MASTER_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();


        try {
            // If creating the preferences throws, the error is only printed and mytoken keeps its
            // earlier value, which is null on the first start.
            settings = EncryptedSharedPreferences.create(
                    this,"telmetor",
                    new MasterKey.Builder(this).setKeyGenParameterSpec(spec).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            mytoken=settings.getString("mytoken","");
            // Login is started but this method carries on, so the caller's load still runs with
            // the empty token.
            if(mytoken.equals("")){
                startActivity(new Intent(getApplicationContext(), Login.class));
            }


        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Looked up after the try, so the status view is available to the load even when the
        // preferences could not be opened.
        loadingstr=findViewById(R.id.loadingstr);
    }

    public void getburyfeelwebdata(){
        //檢查開放資料
        // Without a network, no task starts and the loading text is left as is.
        if(funtool.CheckNetWork()){
            // An AsyncTask can be executed only once, so every load creates a new task. A new task
            // is always PENDING, so the status check passes.
            myburylisttask=new DownloadMyburyTask();
            if(myburylisttask.getStatus() == AsyncTask.Status.PENDING) {
                alltask=1;
                indextask=0;
                errortask=0;
                loadingstr.setText(R.string.msg_loadding);
                myburylisttask.execute(mytoken);
            }
        }
    }

    private class DownloadMyburyTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... para) {
            String token=para[0];
            // Stays empty when the request throws or the response code is not 200. An empty string
            // then fails the JSON parse in onPostExecute, which sends that case to the error
            // branch.
            String result = "";
           if (isCancelled()) {
                return null;
            }

            try {
                // 使用 URL 类和 HttpsURLConnection 类，连接到要发送 POST 请求的 HTTPS 服务器
                URL url = new URL("https://www.service.example/v2022/android/getmyburylist.cshtml");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // Only the connection phase is limited, to 8000 ms; a failure to connect ends up
                // in the catch below.
                connection.setConnectTimeout(8000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                String mydata="mytoken="+ URLEncoder.encode(token,"UTF-8")+"&xcode="+URLEncoder.encode("XCODE_PLACEHOLDER","UTF-8");
                {
                    connection.setRequestMethod("POST");
                    // The form body is URL-encoded and therefore plain ASCII, so its character
                    // count equals its byte count. Fixed-length mode requires exactly that many
                    // bytes to be written, and closing the writer before getResponseCode completes
                    // the body.
                    connection.setFixedLengthStreamingMode(mydata.getBytes().length);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Connection", "Close");
                    // 将表单数据写入请求体中
                    PrintWriter out = new PrintWriter(connection.getOutputStream());
                    out.print(mydata);
                    out.close();
                    // 响应码为 200 时才读取响应体
                    if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String inputLine;
                        // readLine drops line breaks, so a multi-line reply is joined into one
                        // string; breaks between JSON tokens are only whitespace, so parsing is
                        // unaffected.
                        while ((inputLine = in.readLine()) != null) {
                            result+=inputLine;
                        }
                        in.close();
                    }
                    connection.disconnect();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            return result;
       }

        @Override
        protected void onPostExecute(String result) {
            // Holds each entry's Bnum at the same index as its row in data, so a clicked position
            // maps straight to the matching Bnum.
            ArrayList<String> bnum = new ArrayList<>();

            ArrayList<HashMap<String,String>> data = new ArrayList<>();
            final ListView mylistView = findViewById(R.id.listbury);
            final Adapter3 mybury_adapter = new Adapter3(Historybury.this, data, R.layout.list_bury);

            try{
               // Expects a JSON array of objects, each with Bnum, Btext1, Btext2 and Btext3. A
               // reply that is not an array, or an entry missing a key, throws and jumps to the
               // catch, so no adapter from this load is attached.
               JSONArray jsonArray = new JSONArray(result);
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject=jsonArray.getJSONObject(i);
                    bnum.add(jsonObject.getString("Bnum"));

                    HashMap<String,String> myitem=new HashMap<>();
                    myitem.put("text1",jsonObject.getString("Btext1"));
                    myitem.put("text2",jsonObject.getString("Btext2"));
                    myitem.put("text3",jsonObject.getString("Btext3"));
                    data.add(myitem);
                }
                mylistView.setAdapter(mybury_adapter);
                // Runs after setAdapter because the sizing helper reads the adapter and returns
                // without change while it is null.
                Helper.getListViewSize(mylistView,110,Historybury.this);
                mylistView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            Intent intent=new Intent(getApplicationContext(), Historyburyevent.class);
                            // With these flags, an existing Historyburyevent in the task is
                            // brought forward, the activities above it are finished, and it
                            // receives this intent instead of a second copy being stacked.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            Bundle bundle=new Bundle();
                            bundle.putString("bnum",bnum.get(position));
                            intent.putExtras(bundle);
                            startActivity(intent);

                        }
                    }
                );
                // Counts this load as finished, so CompeletNetWork sees indextask equal to
                // alltask, both 1.
                indextask++;
            }catch(JSONException e){
                // Clears any list left from an earlier load. indextask still advances so the
                // counters stay consistent, and errortask makes the status line show msg_3.
                mylistView.setAdapter(null);
                indextask++;
                errortask=1;
                e.printStackTrace();
            }
            CompeletNetWork();
            System.gc();
        }
    }
}
