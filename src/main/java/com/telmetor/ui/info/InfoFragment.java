/*
 * Shows a three-item navigation grid and a list of notices downloaded from the server, and opens a
 * follow-up screen when a notice is tapped. On start, unless the shared global flag asks to skip
 * once, ini reads the saved token from encrypted preferences, builds the grid and, if the network
 * is up, starts DownloadMynoticeTask. Its JSON reply fills the list, and tapping a row starts
 * InfoCheckTask with the token and that row's id. The JSON object that task returns decides which
 * activity opens. The counters alltask, indextask and errortask track the download round so
 * CompeletNetWork can choose the status text, and onDestroyView cancels both tasks.
 */
package com.telmetor.ui.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.telmetor.Busilist;
import com.telmetor.Evenlist;
import com.telmetor.Eventcheck;
import com.telmetor.Friendwhoaddme;
import com.telmetor.GlobalVariable;
import com.telmetor.Helper;
import com.telmetor.Historyburyevent;
import com.telmetor.InfoAdapter;
import com.telmetor.Publicburylist;
import com.telmetor.R;
import com.telmetor.Userfor;
import com.telmetor.databinding.FragmentHomeBinding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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

public class InfoFragment extends Fragment {

    private InfoViewModel infoViewModel;


    private FragmentHomeBinding binding;

    /**
     * Each field holds the latest task of its kind; a new instance replaces it on every request,
     * so onDestroyView can cancel only the most recent one.
     */
    InfoCheckTask infochecktask;
    DownloadMynoticeTask mynoticetask;
    /**
     * Status line under the grid: "Loadding..." while a request runs, then a timestamp, the msg_3
     * error text, or empty after a tap's reply is handled.
     */
    TextView loadingstr;
    private GlobalVariable gv;
    SharedPreferences settings;
    /**
     * Read from encrypted preferences in ini (default "") and sent as the mytoken form field of
     * every request.
     */
    String mytoken;
    String mybadge;

    /**
     * alltask is the number of downloads in the current round, indextask how many have finished,
     * and errortask is set to 1 after a failed parse; with one download, a success gives indextask
     * == alltask == 1 and the timestamp shows.
     */
    long alltask=0;
    long indextask=0;
    long errortask=0;
    /**
     * Set to "y" once ini has completed.
     */
    String iscreate="n";

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
      // The layout is inflated without a parent; the fragment framework attaches the returned view
      // itself.
      View root =inflater.inflate(R.layout.fragment_info,null);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(R.string.app_name);

        return root;
    }


    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onStart() {
        super.onStart();
        // Requires the application object to be a GlobalVariable, which carries the skip flag
        // between screens.
        gv = (GlobalVariable) getActivity().getApplicationContext();

        // A "y" flag skips reloading for this one start and is reset to "n", so the following
        // onStart loads again.
        if (gv.Fragment_Info_getSts().equals("y"))
        {
            gv.Fragment_Info_setSts("n");
        }else{
            // Loading runs here, not in onCreateView, because ini and its helpers call getView(),
            // which returns the view only after onCreateView has returned.
            ini();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;

        // A cancelled AsyncTask does not run onPostExecute, which would otherwise touch getView()
        // and loadingstr after the view is gone.
        if (mynoticetask !=null) {
            mynoticetask.cancel(true);
        }
        mynoticetask=null;

        if(infochecktask!=null){
            infochecktask.cancel(true);
        }
        infochecktask=null;

    }





    public void ini(){

        // Counters are reset so a fresh round is not judged by the previous one's results.
        alltask=0;
        indextask=0;
        errortask=0;
        MasterKey masterKey=null;
        // MasterKey.Builder rejects a spec that differs from this alias, GCM mode, no padding and
        // a 256-bit key.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();

        try {
            masterKey =new MasterKey.Builder(getActivity().getApplicationContext())
                    .setKeyGenParameterSpec(keyGenParameterSpec)
                    .build();
            // Keys are encrypted with AES256-SIV, which is deterministic so the same key name
            // always finds its entry; values use AES256-GCM.
            settings= EncryptedSharedPreferences.create(
                    getActivity().getApplicationContext(),
                    "telmetor",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            mytoken=settings.getString("mytoken", "");

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Must be looked up before getburyfeelwebdata, which writes the loading text into it.
        loadingstr=getView().findViewById(R.id.loadingstr);

        iniGridView();

        getburyfeelwebdata();

        iscreate="y";


    }

    //GridView----
    public void iniGridView(){
        // images, texts1 and texts2 are parallel arrays: index i gives one grid cell, and that
        // index is the click position handled below.
        int[]  images={R.drawable.itema, R.drawable.itemc, R.drawable.itemd};

        String[] texts1={"公開訊息","商家好康","應用分享"};
        String[] texts2={"Public Event","Store Discount","How To Use"};
        Locale locale = Locale.getDefault();
        String languageStr = locale.getLanguage();
        List<Map<String, Object>> items =new ArrayList<>();
        for(int i=0;i<images.length;i++){
            Map<String,Object> item=new HashMap<String,Object>();
            item.put("image", images[i]);
            // Any device language "zh" gets the Chinese labels; every other language gets the
            // English ones.
            if (languageStr.equals("zh")){
                item.put("text",texts1[i]);
            }else{
                item.put("text",texts2[i]);
            }

            items.add(item);
        }

        // Each map's "image" value is bound to R.id.image and its "text" value to R.id.text in
        // grid_item.
        SimpleAdapter adapter = new SimpleAdapter(getActivity().getApplicationContext(), items, R.layout.grid_item,
                new String[]{"image","text"}, new int[]{R.id.image,R.id.text});

        GridView gridview=getView().findViewById(R.id.infogridView);
        // Three columns put the three items on a single row.
        gridview.setNumColumns(3);
        gridview.setBackgroundColor(Color.rgb(172,172,172));
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {


                // Position 0 opens Publicburylist, 1 opens Busilist, 2 opens Userfor.
                if (position==0) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), Publicburylist.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an instance already in the back stack
                    // instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

                if (position==1) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), Busilist.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

                if (position==2) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), Userfor.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

            }
        });
    }

    public void getburyfeelwebdata()
    {
        // Without a network, CheckNetWork shows a toast, no task starts and the status line keeps
        // its previous text.
        if (CheckNetWork()){
            mynoticetask =new DownloadMynoticeTask();
            // A task created on the line above is always PENDING, so the branch below always
            // runs.
            if (mynoticetask.getStatus() == AsyncTask.Status.PENDING)
            {
                // Only one download belongs to a round, so one finished task completes it.
                alltask=1;
                indextask=0;
                errortask=0;
                loadingstr.setText("Loadding...");
                // The token arrives in doInBackground as param[0].
                mynoticetask.execute(mytoken);
            }

        }

    }

    /**
     * Called once per finished download. An error text stays; otherwise the timestamp shows once
     * every task has reported.
     */
    public void CompeletNetWork(){

        if (errortask!=0){
            loadingstr.setText(R.string.msg_3);
        }

        //如果完成 秀更新時間
        else if (indextask==alltask)
        {
            // The pattern uses a 24-hour clock, and the time is formatted in the device's default
            // time zone.
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date dt = new Date();
            String dates = sdFormat.format(dt);
            loadingstr.setText("Updated:"+dates);
        }
    }
    //檢查裝置網路狀態
    public boolean CheckNetWork(){
        boolean isconnect=false;
        Context context=getActivity().getApplicationContext();

        Locale locale = Locale.getDefault();
        String languageStr = locale.getLanguage();
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which takes the same
        // toast branch as a disconnected one.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            // 網路連線
            if (netInfo.isAvailable()) {

                // 網路確定可使用
                isconnect=true;
            } else {
                if (languageStr.equals("zh")){
                    Toast.makeText(context, "目前手機未連結網路!", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(context, "Network is unavailable!", Toast.LENGTH_SHORT).show();
                }

            }
        } else {
            // 網路無連線
            if (languageStr.equals("zh")){
                Toast.makeText(context, "目前手機未連結網路!", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(context, "Network is unavailable!", Toast.LENGTH_SHORT).show();
            }

        }
        return isconnect;
    }


    /**
     * Posts the token and a notice id to the check endpoint and, on the main thread, opens the
     * screen chosen by the returned JSON object.
     */
    private class InfoCheckTask extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String[] param) {
            // Parameters must be passed in this order: token first, then the notice id.
            String mytokenTemp =param[0];
            String infonumTemp =param[1];

            String result = "";
            // Cancellation is checked only once, before the request starts.
            if (isCancelled()) {
                return null;
            } else {
                try {
                    URL url = new URL("https://www.app-server.example/v2022/android/InfoCheck.cshtml");
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    // The connect timeout is 8000 ms.
                    con.setConnectTimeout( 8000 );
                    con.setDoOutput(true);
                    con.setDoInput(true);

                    // The form body carries mytoken, xcode and infonum, each URL-encoded as UTF-8.
                    String data = "mytoken=" + URLEncoder.encode(mytokenTemp, "UTF-8") +
                            "&xcode=" + URLEncoder.encode("XCODE_PLACEHOLDER", "UTF-8") +
                            "&infonum=" + URLEncoder.encode(infonumTemp, "UTF-8");
                    con.setRequestMethod("POST");
                    // The encoded body is pure ASCII, so its byte count under the default charset
                    // equals its character count and matches what the PrintWriter sends.
                    con.setFixedLengthStreamingMode(data.getBytes().length);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    con.setRequestProperty("Connection", "Close");
                    PrintWriter out = new PrintWriter(con.getOutputStream());
                    out.print(data);
                    out.close();

                    int responseCode = con.getResponseCode();
                    // A status other than 200 leaves result as "", which new JSONObject rejects in
                    // onPostExecute, so msg_3 is shown.
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        InputStream in = con.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators, which JSON parsing tolerates.
                            result += line;
                        }
                        reader.close();
                    }
                    con.disconnect();

                } catch (Exception ex) {
                    // Any I/O or URL error is only logged; the task still returns whatever result
                    // holds, usually "".
                    ex.printStackTrace();
                }
            }
            return result;
        }

        protected void onPostExecute(String mycheckresult) {
            // Clears "Loadding..." before the reply is acted on.
            loadingstr.setText("");
            try {


                // The text is parsed again for each field; a missing key throws JSONException and
                // shows msg_3.
                String ibnum = new JSONObject(mycheckresult).getString("Ibnum"); //區別ID
                String itype = new JSONObject(mycheckresult).getString("Itype"); //類別
                String iintent = new JSONObject(mycheckresult).getString("Iintent");

                // Dispatch: Itype "c" opens Historyburyevent for Iintent "a" or Evenlist for "b";
                // "d" opens Historyburyevent; "a" and "b" open Eventcheck; "f" opens
                // Friendwhoaddme without extras. Every other Itype opens nothing, and every screen
                // except Friendwhoaddme gets Ibnum as the "bnum" extra.
                if ((itype.equals("c"))){
                    if ((iintent.equals("a"))){
                        Intent actintent = new Intent(getActivity().getApplicationContext(), Historyburyevent.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("bnum", ibnum);
                        actintent.putExtras(bundle);
                        startActivity(actintent);
                    }
                    if ((iintent.equals("b"))){
                        //進入跳轉活動
                        Intent actintent = new Intent(getActivity().getApplicationContext(), Evenlist.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("bnum", ibnum);
                        actintent.putExtras(bundle);
                        startActivity(actintent);
                    }
                }

                if ((itype.equals("d"))){
                    //進入包具歷史紀錄
                    Intent actintent = new Intent(getActivity().getApplicationContext(), Historyburyevent.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("bnum", ibnum);
                    actintent.putExtras(bundle);
                    startActivity(actintent);
                }

                if ((itype.equals("b"))){
                    //進入包具活動確認
                    Intent actintent = new Intent(getActivity().getApplicationContext(), Eventcheck.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("bnum", ibnum);
                    actintent.putExtras(bundle);
                    startActivity(actintent);
                }

                if ((itype.equals("f"))){
                    //進入加入清單
                    Intent actintent = new Intent(getActivity().getApplicationContext(), Friendwhoaddme.class);
                    startActivity(actintent);
                }

                if ((itype.equals("a"))){
                    //進入包具活動確認
                    Intent actintent = new Intent(getActivity().getApplicationContext(), Eventcheck.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("bnum", ibnum);
                    actintent.putExtras(bundle);
                    startActivity(actintent);
                }



            } catch (JSONException e) {
                // Unparseable JSON or a missing field ends here and shows the error text.
                loadingstr.setText(R.string.msg_3);
                e.printStackTrace();
            }
            System.gc();
        }
    }

    //抓取公開訊息
    private class DownloadMynoticeTask extends AsyncTask<String,Void,String> {
        //抓取目前通知內容
        protected String doInBackground(String[] param) {
            // Returns the raw text of the notice list, or "" when the request fails or the status
            // is not 200.
            String mytokenTemp =param[0];
            String result = "";
            if (isCancelled()) {
                return null;
            } else {
                try {
                    String urlstr;
                    String languageStr;
                    Locale locale = Locale.getDefault();
                    languageStr = locale.getLanguage();
                    // The same language rule as the grid labels selects the Chinese or English
                    // endpoint.
                    if (languageStr.equals("zh")){
                        urlstr="https://www.app-server.example/v2022/android/getinfo.cshtml";
                    }else{
                        urlstr="https://www.app-server.example/v2022/android/getinfoENG.cshtml";
                    }

                    URL url = new URL(urlstr);
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    con.setConnectTimeout( 8000 );
                    con.setDoOutput(true);
                    con.setDoInput(true);

                    String data = "mytoken=" + URLEncoder.encode(mytokenTemp, "UTF-8") +
                            "&xcode=" + URLEncoder.encode("XCODE_PLACEHOLDER", "UTF-8");
                    con.setRequestMethod("POST");
                    con.setFixedLengthStreamingMode(data.getBytes().length);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    con.setRequestProperty("Connection", "Close");
                    PrintWriter out = new PrintWriter(con.getOutputStream());
                    out.print(data);
                    out.close();

                    int responseCode = con.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        InputStream in = con.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result += line;
                        }
                        reader.close();
                    }
                    con.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return result;
        }

        protected void onPostExecute(String mygetnotice) {
            // pidlists runs parallel to the list rows, so a click's position indexes it to get
            // that row's Binfoid.
            ArrayList<String> pidlists = new ArrayList<String>();
            ArrayList<String> typelists = new ArrayList<String>();
            ArrayList<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();
            ListView listView = getView().findViewById(R.id.listinfo);
            // The adapter holds a reference to data, so the rows added in the loop below are the
            // ones it displays.
            InfoAdapter myadapter = new InfoAdapter(getActivity(),data,R.layout.list_info);
            try {
                // Expects an array of objects, each with Binfoid, Btype, Bpicid, Btitle and
                // Bcontext; a missing key aborts the whole list into the catch branch.
                JSONArray jsonArray = new JSONArray(mygetnotice);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    pidlists.add(jsonObject.getString("Binfoid"));
                    typelists.add(jsonObject.getString("Btype"));
                    HashMap<String, String> item = new HashMap<String, String>();
                    // The row image is loaded from the server's picture endpoint, with Bpicid as
                    // its id.
                    item.put("picurl", "https://www.app-server.example/v2022/android/whopic.cshtml?id=" + jsonObject.getString("Bpicid"));
                    item.put("title",  jsonObject.getString("Btitle"));
                    item.put("context",  jsonObject.getString("Bcontext"));
                    item.put("bnum",  jsonObject.getString("Binfoid"));
                    data.add(item);
                }

                listView.setAdapter(myadapter);
                Helper.getListViewSize(listView,110,getActivity());
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each tap creates a fresh task and overwrites infochecktask, because an
                        // AsyncTask can be executed only once.
                        if (CheckNetWork()){
                            infochecktask=new InfoCheckTask();
                            if (infochecktask.getStatus() == AsyncTask.Status.PENDING)
                            {
                                    loadingstr.setText("Loadding...");
                                String mypid=pidlists.get(position);
                                infochecktask.execute(mytoken,mypid);
                            }
                        }
                    }
                });

                // indextask advances on success and on failure alike, so CompeletNetWork always
                // sees the round end; the failure path also sets errortask, so the error text wins
                // over the timestamp.
                indextask++;
            } catch (JSONException e) {
                e.printStackTrace();
                // An empty or non-JSON reply clears the list instead of leaving old rows in view.
                listView.setAdapter(null);
                indextask++;
                errortask=1;
            }
            CompeletNetWork();
            System.gc();
        }
    }

}
