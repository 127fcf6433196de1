/*
 * Shows a three-row menu of history screens whose labels carry counts fetched from a server. On
 * each start, unless a shared application flag asks to skip once, ini reads a stored token from
 * encrypted preferences, fills the list with zero counts and starts a background POST. The reply
 * rebuilds the list with real counts and click handlers, then sets a status line. The fields
 * alltask, indextask and errortask are shared between the request start, the reply handler and
 * CompeletNetWork to choose that status text, and destroying the view cancels the pending request.
 */
package com.telmetor.ui.history;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.telmetor.GlobalVariable;
import com.telmetor.Helper;
import com.telmetor.Historybury;
import com.telmetor.Historydig;
import com.telmetor.Historymylist;
import com.telmetor.R;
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

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {

    private FragmentHomeBinding binding;
    private HistoryViewModel historyViewModel;

    /**
     * Session token read from the encrypted preferences in ini and sent with each request; it is
     * the empty string when no token is stored.
     */
    String mytoken;
    String mybadge;
    SharedPreferences settings;
    private GlobalVariable gv;
    TextView loadingstr;

    /**
     * Progress counters: alltask is how many requests were started, indextask how many replies
     * were handled, and errortask becomes 1 once any reply fails to parse.
     */
    long alltask=0,indextask=0,errortask=0;
    String iscreate="n";

    /**
     * Kept so onDestroyView can cancel the request still in flight.
     */
    DownloadMyinfoTask myinfotask;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_history, null);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(R.string.app_name);
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();

        gv = (GlobalVariable) getActivity().getApplicationContext();

        // A "y" flag in the application object skips one reload and resets itself, so the next
        // start reloads again.
        if(gv.Fragment_History_getSts().equals("y")){
            gv.Fragment_History_setSts("n");
        }else{
            ini();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        // A cancelled AsyncTask does not run onPostExecute, so the reply handler never reaches
        // getView after the view is gone.
        if(myinfotask!=null){
            myinfotask.cancel(true);
        }
        myinfotask=null;
    }

    public void ini(){
        // Counters are reset before any request so a previous run's error or count cannot affect
        // the new status text.
        alltask=0;
        indextask=0;
        errortask=0;

        MasterKey masterKey = null;
        try {
            // This alias with the AES-256 GCM spec below must stay the same, or the stored
            // "telmetor" preferences can no longer be read. On failure the exception is only
            // logged, and mytoken keeps its earlier value.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(MasterKey.DEFAULT_MASTER_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build();
            masterKey = new MasterKey.Builder(getActivity().getApplicationContext())
                    .setKeyGenParameterSpec(spec)
                    .build();
            String spref = "telmetor";
            settings = EncryptedSharedPreferences.create(getActivity().getApplicationContext(),spref,masterKey,EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            mytoken = settings.getString("mytoken","");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // ini runs from onStart, after onCreateView, so getView already holds the inflated layout
        // here.
        loadingstr = getView().findViewById(R.id.loadingstr);
        // The placeholder list is shown first so the three rows appear before the network reply
        // arrives.
        inilistView();
        getburyfeelwebdata();
    }

    public void getburyfeelwebdata(){
        if (CheckNetWork()){
            // Exactly one request is started, so CompeletNetWork reports success once indextask
            // reaches 1.
            alltask=1;
            indextask=0;
            errortask=0;
            myinfotask = new DownloadMyinfoTask();
            if (myinfotask.getStatus()== AsyncTask.Status.PENDING){
                loadingstr.setText(R.string.msg_loadding);
                myinfotask.execute(mytoken);
            }
        }
    }

    private class DownloadMyinfoTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String para_mytoken=params[0];
            String result = "";
            // A task cancelled before it starts skips the network call entirely.
            if(isCancelled()){
                return null;
            }
            try {
                String line;
                URL url = new URL("https://api.example/v2022/Android/myinfo.cshtml");
                HttpsURLConnection myurlconnection = (HttpsURLConnection) url.openConnection();
                myurlconnection.setConnectTimeout(8 * 1000);
                myurlconnection.setDoOutput(true);
                myurlconnection.setDoInput(true);
                // Form body with URL-encoded values; for example a token "a b" is sent as "a+b".
                String para = "mytoken="+ URLEncoder.encode(para_mytoken,"UTF-8")+"&xcode="+ URLEncoder.encode("XCODE_PLACEHOLDER","UTF-8");
                myurlconnection.setRequestMethod("POST");
                // URLEncoder output is pure ASCII, so the default-charset byte count equals the
                // string length and matches what the PrintWriter writes.
                myurlconnection.setFixedLengthStreamingMode(para.getBytes().length);
                myurlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                myurlconnection.setRequestProperty("Connection", "Close");

                PrintWriter out = new PrintWriter(myurlconnection.getOutputStream());
                out.print(para);
                out.close();

                // Any non-OK response leaves result as "", which later fails JSON parsing and
                // shows the error text.
                if (myurlconnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    InputStream in = myurlconnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    // Lines are joined without separators, which is harmless for a JSON reply.
                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                    reader.close();
                }
                myurlconnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                // The counter is bumped in both this branch and the catch, so every reply counts
                // as handled.
                indextask = indextask + 1;

                //取得Json回傳結果
                new JSONObject(result).getString("infostr");
                // Only the presence of infostr, infoname and infobadge matters: getString throws
                // when a key is missing, so all six keys must be present, and an empty or non-JSON
                // reply also ends in the catch below.
                new JSONObject(result).getString("infoname");
                new JSONObject(result).getString("infobadge");
                // Counts are inserted as returned; a mydig of "5" yields the label "  Digging
                // History  (5)".
                String mydig = new JSONObject(result).getString("mydig");
                String mybury = new JSONObject(result).getString("mybury");
                String mylist = new JSONObject(result).getString("mylist");

                //設置圖標圖檔
                int list_icon[] = {R.drawable.itemhistorydig, R.drawable.itemhistorybury,R.drawable.itemlist};
                // Index order must match list_icon and the click positions handled below.
                String mytxt[]={"  挖掘歷史追蹤  (0)","  埋藏歷史追蹤  (0)","  我的尋找清單  (0)"};
                String mytxt_en[]={"  Digging History  (0)","  Buried History  (0)","  My Search List  (0)"};

                mytxt[0]="  挖掘歷史追蹤  ("+mydig+")";
                mytxt[1]="  埋藏歷史追蹤  ("+mybury+")";
                mytxt[2]="  我的尋找清單  ("+mylist+")";

                mytxt_en[0]="  Digging History  ("+mydig+")";
                mytxt_en[1]="  Buried History  ("+mybury+")";
                mytxt_en[2]="  My Search List  ("+mylist+")";

                // getLanguage returns "zh" for every Chinese locale regardless of region; any
                // other language gets the English labels.
                String lang=Locale.getDefault().getLanguage();
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < 3; i++) {
                    Map<String, Object> listItem = new HashMap<String, Object>();
                    listItem.put("list_image", list_icon[i]);
                    if (lang.equals("zh")){
                        listItem.put("context", mytxt[i]);
                    }else{
                        listItem.put("context", mytxt_en[i]);
                    }
                    list.add(listItem);
                }

                SimpleAdapter listitemAdapter = new SimpleAdapter(getActivity().getApplicationContext(), list, R.layout.list_setting, new String[]{"list_image", "context"},new int[]{R.id.list_image, R.id.context});
                ListView listView = getView().findViewById(R.id.listhistory);
                listView.setAdapter(listitemAdapter);
                Helper.getListViewSize(listView,110,getActivity());
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions follow the row order built above: dig history, bury history,
                        // then the search list.
                        if (position==0){
                            Intent intent = new Intent(getActivity().getApplicationContext(), Historydig.class);
                            // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target
                            // activity is brought forward and the activities above it are closed,
                            // instead of stacking a new copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                        if (position==1){
                            Intent intent = new Intent(getActivity().getApplicationContext(), Historybury.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                        if (position==2){
                            Intent intent = new Intent(getActivity().getApplicationContext(), Historymylist.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    }
                });

            } catch (JSONException e) {
                indextask = indextask + 1;
                // Marking the error lets CompeletNetWork show the failure message instead of an
                // update time.
                errortask = 1;
                e.printStackTrace();
            }
            CompeletNetWork();
            System.gc();
        }
    }

    /**
     * Builds the same three rows as the reply handler but with every count at 0, and sets no click
     * listener.
     */
    public void inilistView(){
        //設置圖標圖檔
        int list_icon[] = {R.drawable.itemhistorydig, R.drawable.itemhistorybury,R.drawable.itemlist};
        String mytxt[]={"  挖掘歷史追蹤  (0)","  埋藏歷史追蹤  (0)","  我的尋找清單  (0)"};
        String mytxt_en[]={"  Digging History  (0)","  Buried History  (0)","  My Search List  (0)"};

        String lang=Locale.getDefault().getLanguage();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < 3; i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("list_image", list_icon[i]);
            if (lang.equals("zh")){
                listItem.put("context", mytxt[i]);
            }else{
                listItem.put("context", mytxt_en[i]);
            }
            list.add(listItem);
        }

        SimpleAdapter listitemAdapter = new SimpleAdapter(getActivity().getApplicationContext(), list, R.layout.list_setting, new String[]{"list_image", "context"},new int[]{R.id.list_image, R.id.context});
        ListView listView = getView().findViewById(R.id.listhistory);
        listView.setAdapter(listitemAdapter);
        Helper.getListViewSize(listView,110,getActivity());
    }

    public void CompeletNetWork(){
        // The error check comes first, so a failed parse shows msg_3 even though indextask has
        // reached alltask.
        if (errortask!=0){
            loadingstr.setText(R.string.msg_3);
        } else if (indextask==alltask){

            // The pattern uses the default locale and 24-hour time.
            final SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            final Date now = new Date();
            loadingstr.setText("Updated:"+sdformat.format(now));
        }
    }

    /**
     * Returns true only when an active network exists, is connected and is available; each failing
     * case shows a short toast in Chinese or English and returns false.
     */
    public boolean CheckNetWork(){
        boolean result=false;
        Context context = getActivity().getApplicationContext();
        String lang=Locale.getDefault().getLanguage();
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is handled by
        // the else branch.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() ) {
            if (!networkInfo.isAvailable()) {
                if (lang.equals("zh")){
                    Toast.makeText(context, "目前手機未連結網路!", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(context, "Network is unavailable!", Toast.LENGTH_SHORT).show();
                }

            }else{
                result=true;
            }
        } else {
            if (lang.equals("zh")){
                Toast.makeText(context, "目前手機未連結網路!", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(context, "Network is unavailable!", Toast.LENGTH_SHORT).show();
            }

        }
        return result;
    }



}
