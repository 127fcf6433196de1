/*
 * Fetches the user's dig list by POSTing the stored token. Each entry becomes an InfoAdapter row
 * holding a request address built from its Bnum, a Bname title and a Btitle line, and tapping a
 * row opens Evenlist with that Bnum. onCreate clears this screen's flag, and onStart runs ini and
 * getburyfeelwebdata unless the flag is "y". The background task's onPostExecute fills the list on
 * the UI thread and then calls CompeletNetWork. The alltask, indextask and errortask counters link
 * the start of a load to that final status text.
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

public class Historydig extends AppCompatActivity {
    DownloadMydigTask mydiglisttask;
    String mytoken;
    String mybadge;
    TextView loadingstr;
    /**
     * Constructing FunTools here only stores the activity; no Context method runs until
     * CheckNetWork is called from onStart.
     */
    FunTools funtool=new FunTools(Historydig.this);

    long alltask=0;
    long indextask=0;
    long errortask=0;
    SharedPreferences settings;
    private GlobalVariable gv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historydig);
        getSupportActionBar().setSubtitle(R.string.title_historydig);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A freshly opened screen always loads; the flag only keeps the list when coming back.
        ((GlobalVariable) getApplicationContext()).Historydig_setSts("n");
    }

    @Override
    protected void onStart(){
        super.onStart();
        gv = (GlobalVariable) getApplicationContext();
        // A "y" skips ini as well as the load, so mytoken and loadingstr keep what an earlier
        // start set.
        if(!gv.Historydig_getSts().equals("y")){
            ini();
            getburyfeelwebdata();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            gv = (GlobalVariable) getApplicationContext();
            // Sets the Fragment_History flag to "y" and this screen's flag to "n" before
            // finishing, so reopening this screen loads afresh.
            gv.Fragment_History_setSts("y");
            gv.Historydig_setSts("n");

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void CompeletNetWork(){
        // Checked first, so after a failed parse msg_3 stays even though indextask then equals
        // alltask.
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
        // Must match the spec used in Historybury, or the shared "telmetor" preferences cannot be
        // opened with the same master key.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(MasterKey.DEFAULT_MASTER_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();

        try {
            // Both exceptions are only printed; mytoken then keeps its last value, and the load
            // that follows ini still starts.
            settings = EncryptedSharedPreferences.create(
                    this,"telmetor",
                    new MasterKey.Builder(this).setKeyGenParameterSpec(spec).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            mytoken=settings.getString("mytoken","");
            // An empty stored token launches Login, but the method does not return, so the status
            // view is still looked up and the load still runs.
            if(mytoken.equals("")){
                startActivity(new Intent(getApplicationContext(), Login.class));
            }


        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadingstr=findViewById(R.id.loadingstr);
    }

    /**
     * When CheckNetWork is false, nothing runs beyond its toast. Otherwise one fresh task is
     * executed and alltask is set to 1, so a single completion settles the status line.
     */
    public void getburyfeelwebdata(){
        //檢查開放資料
        if(funtool.CheckNetWork()){
            mydiglisttask=new DownloadMydigTask();
            if(mydiglisttask.getStatus() == AsyncTask.Status.PENDING) {
                alltask=1;
                indextask=0;
                errortask=0;
                loadingstr.setText(R.string.msg_loadding);
                mydiglisttask.execute(mytoken);
            }
        }
    }

    private class DownloadMydigTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... para) {
            String token=para[0];
            String result = "";
           // A task cancelled before its body runs returns null here; AsyncTask then calls
           // onCancelled rather than onPostExecute.
           if (isCancelled()) {
                return null;
            }

            try {
                // 使用 URL 类和 HttpsURLConnection 类，连接到要发送 POST 请求的 HTTPS 服务器
                URL url = new URL("https://www.service.example/v2022/android/getmydiglist.cshtml");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(8000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // URL-encoding leaves only ASCII characters, so the getBytes length used below
                // matches what PrintWriter writes.
                String mydata="mytoken="+ URLEncoder.encode(token,"UTF-8")+"&xcode="+URLEncoder.encode("XCODE_PLACEHOLDER","UTF-8");
                {
                    connection.setRequestMethod("POST");
                    // Fixed-length streaming sends the body without buffering it and requires
                    // exactly this many bytes to be written before the response is read.
                    connection.setFixedLengthStreamingMode(mydata.getBytes().length);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Connection", "Close");
                    // 将表单数据写入请求体中
                    PrintWriter out = new PrintWriter(connection.getOutputStream());
                    out.print(mydata);
                    // Closing the writer finishes the body. Only a 200 status then has its body
                    // read; any other status leaves result empty.
                    out.close();
                    // 响应码为 200 时才读取响应体
                    if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            // Lines are joined without separators; JSON treats line breaks between
                            // tokens as whitespace, so nothing is lost for parsing.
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
            // Index-aligned with data1: position n in the list and feel_num.get(n) belong to the
            // same entry, which the click handler relies on.
            final ArrayList<String> feel_num = new ArrayList<>();

            ArrayList<HashMap<String, String>> data1 = new ArrayList<>();
            final ListView listView = findViewById(R.id.listdig);
            final InfoAdapter mydig_adapter = new InfoAdapter(Historydig.this, data1, R.layout.list_historydig);
            try{
                // An empty result, as after a network failure or a non-200 reply, is not valid
                // JSON and goes to the catch branch. So does any entry missing Bnum, Bname or
                // Btitle.
                JSONArray jsonArray = new JSONArray(result);
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject=jsonArray.getJSONObject(i);
                    feel_num.add(jsonObject.getString("Bnum"));
                    HashMap<String, String> item = new HashMap<String, String>();

                    // The picurl value is a request address carrying the entry's Bnum together
                    // with the same xcode field that the POST sends.
                    item.put("picurl","https://www.service.example/v2022/android/getFeelpic.cshtml?bnum="+jsonObject.getString("Bnum")+"&xcode=XCODE_PLACEHOLDER");
                    item.put("title",jsonObject.getString("Bname"));
                    item.put("context",jsonObject.getString("Btitle"));

                    data1.add(item);
                }
                listView.setAdapter(mydig_adapter);
                // Called after setAdapter, since the sizing helper returns without change while
                // the adapter is null.
                Helper.getListViewSize(listView,110,Historydig.this);

                listView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                Intent intent=new Intent(getApplicationContext(), Evenlist.class);
                                // CLEAR_TOP with SINGLE_TOP reuses an Evenlist already in the
                                // task: the activities above it are finished and this intent is
                                // delivered to it, rather than a second copy being added.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                Bundle bundle=new Bundle();
                                bundle.putString("bnum",feel_num.get(position));
                                intent.putExtras(bundle);
                                startActivity(intent);

                            }
                        }
                );
                indextask++;
            }catch(JSONException e){
                // Removing the adapter empties the list on screen. indextask still counts the load
                // as done and errortask flags it, so CompeletNetWork shows msg_3.
                listView.setAdapter(null);
                indextask++;
                errortask=1;
                e.printStackTrace();
            }
            CompeletNetWork();
            System.gc();

        }
    }

}
