/*
 * Shows one friend's list, fetched from the server, and a one-item menu that offers to remove that
 * friend; the friend id comes from the launching intent. onStart checks a status flag in the
 * application object, and unless it is "y" it calls ini and then getburyfeelwebdata. ini reads the
 * token from encrypted preferences and binds the status text. getburyfeelwebdata starts the
 * download and builds the menu. The download posts the token, code and friend id, parses the JSON
 * array into list rows and keeps each row's Bnum in a parallel list for item clicks. The counters
 * alltask, indextask and errortask are shared by the tasks and CompeletNetWork, which turns them
 * into the status line. Removal posts the same fields to another endpoint and closes the activity
 * when the reply is not empty.
 */
package com.telmetor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friendburylist extends AppCompatActivity {

    /**
     * Number of requests started in the current round; it is set to 1 before each task is
     * executed.
     */
    long alltask=0;
    /**
     * Requests finished in the current round; only the download's onPostExecute increments it, on
     * both success and parse failure.
     */
    long indextask=0;
    /**
     * Non-zero once a download reply fails to parse; CompeletNetWork then shows msg_3 instead of
     * the update time.
     */
    long errortask= 0;

    private GlobalVariable globalVariable;
    SharedPreferences settings;
    String mytoken;
    String mybadge;
    TextView loadingstr;
    DownloadFriendburylistTask friendburylisttask;
    ProgressDialog myProgressDialog;
    String tempid="0";
    private AlertDialog alert = null;

    FunTools funtool=new FunTools(this);
    FriendremoveTask friendremovetask;
    /**
     * Friend id from the "fid" extra, sent as the fid form field by both tasks; it is empty until
     * onCreate reads it.
     */
    String Fid="";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  //讓上層的程序來運作onCreate這一個在Activity被建立後最先被執行的函數
        setContentView(R.layout.activity_friendburylist);

        //启用 actionbar back button
        getSupportActionBar().setSubtitle(R.string.title_friendburylist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The launching intent must carry extras with "fid"; getExtras() returns null when there
        // are none, and this call would then throw.
        Fid=this.getIntent().getExtras().getString("fid");
    }

    @Override
    protected void onStart()            // Activity 準備與使用者互動
    {
        super.onStart();
        globalVariable = (GlobalVariable) Friendburylist.this.getApplicationContext();
        // A status of "y" skips all loading. Otherwise, because onStart runs on every return to
        // this screen, preferences are reread and the download and menu are rebuilt each time.
        if(globalVariable.Friendburylist_getSts().equals("y")){
        }
        else {
            ini();
            getburyfeelwebdata();

        }



    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home: // action bar program home icon
                globalVariable = (GlobalVariable) Friendburylist.this.getApplicationContext();
                // Sets the friends screen's status to "y" in the shared application object before
                // finishing; returning true consumes the home event.
                globalVariable.Fragment_Friends_setSts("y");


                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Sets the status text after a request finishes: msg_3 on error, which stays, else the update
     * time once all started requests are done.
     */
    public void CompeletNetWork() {
        if(errortask!=0){
            loadingstr.setText(R.string.msg_3);
        }

        else if(indextask==alltask)
        {
            // Pattern gives year/month/day and 24-hour time in the default locale, appended after
            // "Updated:".
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();
            String temp=sDateFormat.format(date);
            loadingstr.setText("Updated:"+temp);
        }
    }


    public  void ini()
    {
        // Starts a clean round so counts from an earlier visit cannot satisfy indextask==alltask.
        alltask=0;
        indextask=0;
        errortask= 0;

        // Changing this alias or key spec yields a different master key, and values already stored
        // in the "telmetor" file could then no longer be decrypted.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();


        try {
            settings = EncryptedSharedPreferences.create(
                    this,
                    "telmetor",
                    new MasterKey.Builder(this).setKeyGenParameterSpec(keyGenParameterSpec).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // The empty default makes a missing token and a stored empty one look the same. Login
            // is started, but this activity keeps running, and getburyfeelwebdata still runs
            // afterwards with the empty token.
            mytoken= settings.getString("mytoken", "");

            if(mytoken.equals(""))
            {
                Intent intent=new Intent(getApplicationContext(), Login.class);
                startActivity(intent);
            }

        } catch (GeneralSecurityException e) {
            // Failures are only printed; settings and mytoken keep their previous values, and
            // mytoken is null if it was never set.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // loadingstr is bound only here, so ini must run before getburyfeelwebdata or
        // CompeletNetWork sets its text.
        loadingstr=findViewById(R.id.loadingstr);
    }


    public void getburyfeelwebdata(){

        // With no network, nothing is requested, the status text is left as is and the menu is not
        // built.
        if(funtool.CheckNetWork())
        {
            friendburylisttask=new DownloadFriendburylistTask();
            // A freshly created AsyncTask is always PENDING; execute may be called only once per
            // instance, so each load needs a new task.
            if (friendburylisttask.getStatus() == AsyncTask.Status.PENDING)
            {
                alltask=1;
                indextask=0;
                errortask=0;
                loadingstr.setText(R.string.msg_loadding);
                friendburylisttask.execute(mytoken);
            }

            // The menu is built right after the download starts, without waiting for its reply.
            iniGridView();
        }
    }





    /**
     * Builds a one-column menu whose labels are picked by the language code; its item clicks lead
     * to the remove confirmation.
     */
    public  void iniGridView()
    {


        int[] iIcon = {R.drawable.itemfriendremove
        };

        String[] texts_zh = {"移除好友"};
        String[] texts_en = {"Remove Friend List"};

        //get current language
        Locale locale = Locale.getDefault();
        String mylanguage=locale.getLanguage();
        //


        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        // iIcon sets the item count, so texts_zh and texts_en need at least as many entries.
        for(int i=0; i < iIcon.length; i++ )
        {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("image", iIcon[i]);
            // getLanguage() returns only the language part, so any zh_* locale such as zh_TW gets
            // the Chinese label and every other language gets the English one.
            if(mylanguage.equals("zh")){
                listItem.put("text", texts_zh[i]);
            }
            else {
                listItem.put("text", texts_en[i]);
            }

            listItems.add(listItem);
        }

        // The key array and the id array pair up by position: "image" fills R.id.image and "text"
        // fills R.id.text.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getApplicationContext(),
                listItems,
                R.layout.grid_item,
                new String[] { "image","text" },
                new int[] { R.id.image,R.id.text });

        GridView gridView = findViewById(R.id.friendburylistgridView);
        gridView.setNumColumns(1);

        gridView.setAdapter(simpleAdapter);
        gridView.setOnItemClickListener(
                new GridView.OnItemClickListener()
                {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Position 0 is the single menu item, the remove entry.
                        if(position==0){

                            // 詢問是否移除好友
                            DialogInterface.OnClickListener dialogOnclickListener = new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the Yes button acts; "No" matches no case, so the
                                    // dialog just closes.
                                    switch(which){
                                        case DialogInterface.BUTTON_POSITIVE: //Yes button callback
                                            {
                                                friendremovetask=new FriendremoveTask();
                                                if (friendremovetask.getStatus() == AsyncTask.Status.PENDING)
                                                {
                                                    //show dialog
                                                    myProgressDialog = ProgressDialog.show(Friendburylist.this, "", "Delete...");
                                                    //
                                                    alltask=1;
                                                    indextask=0;
                                                    errortask=0;
                                                    // The argument order (token, flag, address) must
                                                    // match data[0], data[1] and data[2] in
                                                    // FriendremoveTask.doInBackground.
                                                    friendremovetask.execute(mytoken,"typeA","https://www.app-server.example/v2022/Android/Friendremove.cshtml");
                                                }
                                                break;
                                            }
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(Friendburylist.this);
                            builder.setMessage(R.string.msg_8).setPositiveButton("Yes", dialogOnclickListener).setNegativeButton("No", dialogOnclickListener).show();

                        };



                    }

                });
    }



    /**
     * Posts the friend removal in the background. Its dialog is opened by the caller and dismissed
     * here, and a non-empty reply finishes the activity.
     */
    private class FriendremoveTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... data) {
            String result = "";
            String mytoken = data[0];
            String flag = data[1];
            String myurl = data[2];

            if (isCancelled()) {
                return null;
            } else {
                try {
                    URL url = new URL(myurl);
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    String urlParameters="";
                    // Only flag "typeA" builds a body; any other flag sends an empty POST with a
                    // declared length of 0.
                    if(flag.equals("typeA"))
                    {
                        urlParameters = "mytoken=" + URLEncoder.encode(mytoken, "UTF-8") + "&xcode=" + URLEncoder.encode("YOUR_XCODE", "UTF-8") + "&fid=" + URLEncoder.encode(Fid, "UTF-8");
                    }


                    conn.setRequestMethod("POST");
                    // Every value is URL-encoded, so the body is plain ASCII and its byte count
                    // equals the characters the PrintWriter writes, as fixed-length streaming
                    // requires.
                    conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty ("Connection", "Close");

                    PrintWriter out = new PrintWriter( conn.getOutputStream());
                    out.print(urlParameters);
                    out.close();

                    // Any status other than 200 leaves result as "", which onPostExecute reports
                    // with msg_3.
                    if( conn.getResponseCode() == HttpsURLConnection.HTTP_OK ) {
                        Log.i("responcode", String.valueOf(conn.getResponseCode()));

                        BufferedReader bufReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = null;
                        // readLine strips line breaks, so the reply lines are joined with no
                        // separator.
                        while ((line = bufReader.readLine()) != null) {
                            result += line;
                        }
                        bufReader.close();
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // After an exception, result keeps whatever was read before it, so a failure
                    // before reading yields "".
                    myProgressDialog.dismiss();
                    e.printStackTrace();
                }
            }
            return result;
        }
        /**
         * The reply body is not shown. An empty one (no answer, or not 200) shows msg_3 and keeps
         * the screen; otherwise the activity closes.
         */
        protected void onPostExecute(String result) {
            myProgressDialog.dismiss();
            if(result.equals(""))
            {
                Toast.makeText(Friendburylist.this, R.string.msg_3, Toast.LENGTH_SHORT).show();
                return;
            }


            System.gc();
            //返回母體
            finish();
        }
    }


























    /**
     * Downloads the friend's list in the background and fills the list view. Each outcome, success
     * or parse failure, counts one finished request and updates the status text.
     */
    private class DownloadFriendburylistTask extends AsyncTask<String, Void, String>
    {
        protected String doInBackground(String... data)
        {
            String token=data[0];
            String result="";
            if(isCancelled())
            {
                return null;
            }
            else
            {
                try
                {
                    URL url = new URL("https://www.app-server.example/v2022/android/getfriendburylist.cshtml");
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    // Carries the same three fields as the removal request: the token, the fixed
                    // code value and the friend id.
                    String urlParameters = "mytoken=" + URLEncoder.encode(token, "UTF-8") + "&xcode=" + URLEncoder.encode("YOUR_XCODE", "UTF-8") + "&fid=" + URLEncoder.encode(Fid, "UTF-8");
                    conn.setRequestMethod("POST");
                    conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty ("Connection", "Close");

                    PrintWriter out = new PrintWriter( conn.getOutputStream());
                    out.print(urlParameters);
                    out.close();

                    // A non-200 reply or an exception leaves result as "", which fails to parse as
                    // a JSON array and so ends in the error path below.
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        BufferedReader bufReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = null;
                        while ((line = bufReader.readLine()) != null) {
                            result += line;
                        }
                        bufReader.close();
                    }
                    conn.disconnect();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return result;
            }
        }

        protected void onPostExecute(final String result)
        {
            final ArrayList<String> bnum=new ArrayList<String>();
            final ArrayList<HashMap<String,String>> listData = new ArrayList<HashMap<String, String>>();
            try
            {
                //透過json解析,保留每筆資料利用listData來盛裝

                JSONArray jArray = new JSONArray(result);
                for (int index = 0; index < jArray.length(); index++)
                {
                    JSONObject jObject = jArray.getJSONObject(index);

                    // getString throws if a row lacks a key. The adapter is set only after the
                    // loop, so one bad row means no rows are shown.
                    String strBnum=jObject.getString("Bnum");
                    // bnum is filled in the same order as listData, so a clicked position indexes
                    // both.
                    bnum.add(strBnum);

                    HashMap<String,String> item = new HashMap<>();
                    // The picture address is the server's picture endpoint with Bwhoid appended,
                    // not encoded, as the id query value.
                    item.put("picurl","https://www.app-server.example/v2022/android/whopic.cshtml?id=" + jObject.getString("Bwhoid"));
                    item.put("title",jObject.getString("Bname") );
                    item.put("context", jObject.getString("Btitle"));
                    listData.add(item);
                }

                ListView myListView=findViewById(R.id.listfriendburylist);
                InfoAdapter adapter =new InfoAdapter(Friendburylist.this,listData,R.layout.list_historymylist);
                myListView.setAdapter(adapter);

                Helper.getListViewSize(myListView,110, Friendburylist.this);

                //listview item click 加入 listener
                myListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), Eventcheck.class);
                        // With CLEAR_TOP plus SINGLE_TOP, an Eventcheck already on the back stack
                        // is brought forward with the activities above it removed, and it receives
                        // this intent instead of a new instance being made.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putString("bnum", bnum.get(position));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                // Counting the finished request before CompeletNetWork lets indextask reach
                // alltask and show the update time.
                indextask+=1;
            }
            catch (JSONException e)
            {
                // The failure still counts as finished. errortask=1 makes CompeletNetWork show
                // msg_3 no matter the counts.
                indextask+=1;
                errortask=1;
                e.printStackTrace();
            }
            // Example: alltask 1, indextask 1, errortask 0 gives "Updated:" plus the time;
            // errortask 1 gives msg_3.
            CompeletNetWork();

            System.gc();
        }
    }






}
