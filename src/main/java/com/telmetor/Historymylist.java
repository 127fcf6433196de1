/*
 * Loads and shows the signed-in user's search list. onCreate has ini read the stored token from
 * the encrypted "telmetor" preferences. getburyfeelwebdata then posts that token on a background
 * task, and onPostExecute turns the JSON array reply into rows drawn by InfoAdapter. The counters
 * alltask, indextask and errortask are shared by the load start, the parse and CompeletNetWork,
 * which turns them into the status text. Up marks the History tab before closing.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.telmetor.databinding.ActivityHistorymylistBinding;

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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the burials addressed to me that I have not dug yet. Tapping a row opens Eventcheck with
 * that row's "Bnum". The list loads once, when the screen is created, so coming back to it keeps
 * it.
 */
public class Historymylist extends AppCompatActivity {
    /**
     * View binding for the layout; its loadingstr label and listmylist list are written only on
     * the main thread, at the load start and in onPostExecute.
     */
    ActivityHistorymylistBinding binding;
    DownloadMylistTask mylisttask;
    /**
     * Stays empty until ini reads the stored token; if the preferences cannot be opened, the empty
     * value is what gets posted.
     */
    String mytoken = "";
    FunTools funtool = new FunTools(Historymylist.this);
    /**
     * Load bookkeeping: alltask counts the requests started (1 here), indextask how many have
     * finished, and errortask is set to 1 once a reply fails to parse.
     */
    long alltask = 0;
    long indextask = 0;
    long errortask = 0;
    SharedPreferences settings;
    private GlobalVariable gv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityHistorymylistBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Any "zh" locale gets the Chinese subtitle, whatever its region; every other language
        // gets English.
        getSupportActionBar().setSubtitle(Locale.getDefault().getLanguage().equals("zh") ? "我的尋找清單" : "My Search List");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // ini must come first because it loads mytoken, which getburyfeelwebdata posts.
        ini();
        getburyfeelwebdata();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            gv = (GlobalVariable) getApplicationContext();
            // Marks the History tab before closing; MainActivity's tab buttons set this flag back
            // to "n".
            gv.Fragment_History_setSts("y");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An error wins over completion. With alltask 1, a failed parse leaves indextask 1 and
     * errortask 1, so msg_3 is shown rather than the time. With no error and indextask equal to
     * alltask, the label shows Updated: and the current time as year/month/day with a 24-hour
     * clock.
     */
    public void CompeletNetWork() {
        if (errortask != 0) {
            binding.loadingstr.setText(R.string.msg_3);
        } else if (indextask == alltask) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            binding.loadingstr.setText("Updated:" + simpleDateFormat.format(new Date()));
        }
    }

    /**
     * Resets the counters, opens the encrypted preferences with a 256-bit AES-GCM master key under
     * the default alias, and reads mytoken. An empty token starts Login on top of this screen, but
     * onCreate does not wait for it: the load starts right after with the empty token.
     */
    public void ini() {
        alltask = 0;
        indextask = 0;
        errortask = 0;
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        try {
            settings = EncryptedSharedPreferences.create(this, "telmetor",
                    new MasterKey.Builder(this).setKeyGenParameterSpec(spec).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            mytoken = settings.getString("mytoken", "");
            if (mytoken.equals("")) {
                startActivity(new Intent(getApplicationContext(), Login.class));
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When CheckNetWork reports false, nothing starts and the label keeps its text. A task made
     * just above is still PENDING, so the counters are reset to one pending request before
     * execute.
     */
    public void getburyfeelwebdata() {
        if (funtool.CheckNetWork()) {
            mylisttask = new DownloadMylistTask();
            if (mylisttask.getStatus() == AsyncTask.Status.PENDING) {
                alltask = 1;
                indextask = 0;
                errortask = 0;
                binding.loadingstr.setText("Loadding...");
                // The token is handed to the task as its single parameter, read there as para[0].
                mylisttask.execute(mytoken);
            }
        }
    }

    /**
     * Posts the token form and hands the raw reply text to onPostExecute on the main thread.
     */
    private class DownloadMylistTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... para) {
            // Stays empty on a non-200 reply or any exception, and onPostExecute then treats that
            // as a parse failure.
            String result = "";
            if (isCancelled()) {
                return null;
            }
            try {
                URL url = new URL("https://www.app-server.example/v2022/android/getmysearchlist.cshtml");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(8000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // URLEncoder leaves only ASCII characters, so the byte count given to
                // setFixedLengthStreamingMode equals the number of characters printed.
                String mydata = "mytoken=" + URLEncoder.encode(para[0], "UTF-8") + "&xcode=" + URLEncoder.encode("XCODE_PLACEHOLDER", "UTF-8");
                connection.setRequestMethod("POST");
                // The fixed length must match the bytes actually written, or the request fails
                // with an exception that is caught below.
                connection.setFixedLengthStreamingMode(mydata.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Connection", "Close");
                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(mydata);
                // Closing the writer flushes the body before the response code is read.
                out.close();
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        // readLine drops line breaks, so a multi-line reply is joined into one
                        // string; whitespace between JSON tokens does not affect parsing.
                        result += inputLine;
                    }
                    in.close();
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // feel_num holds each row's Bnum at the same index as its row map in data1, so a list
            // position picks the Bnum of the tapped row.
            final ArrayList<String> feel_num = new ArrayList<>();
            ArrayList<HashMap<String, String>> data1 = new ArrayList<>();
            try {
                // An empty reply, a reply that is not a JSON array, or any element lacking Bnum,
                // Bwhoid, Bname or Btitle throws JSONException. The adapter is set only after the
                // loop, so rows parsed before a failure are not shown.
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    feel_num.add(jsonObject.getString("Bnum"));
                    HashMap<String, String> item = new HashMap<String, String>();
                    // InfoAdapter fetches each row's picture from this address, built from that
                    // row's Bwhoid.
                    item.put("picurl", "https://www.app-server.example/v2022/android/whopic.cshtml?id=" + jsonObject.getString("Bwhoid"));
                    item.put("title", jsonObject.getString("Bname"));
                    item.put("context", jsonObject.getString("Btitle"));
                    data1.add(item);
                }
                binding.listmylist.setAdapter(new InfoAdapter(Historymylist.this, data1, R.layout.list_historymylist));
                Helper.getListViewSize(binding.listmylist, 110, Historymylist.this);
                binding.listmylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getApplicationContext(), Eventcheck.class);
                        // With CLEAR_TOP and SINGLE_TOP, an Eventcheck already in the back stack
                        // is brought forward with the screens above it closed, and it receives the
                        // new bnum instead of a second copy being made.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putString("bnum", feel_num.get(position));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                // Counts the one request as finished; with alltask 1 this lets CompeletNetWork
                // show the update time.
                indextask++;
            } catch (JSONException e) {
                // Clears any earlier rows so a failed load shows an empty list, and sets errortask
                // so the status reads msg_3.
                binding.listmylist.setAdapter(null);
                indextask++;
                errortask = 1;
                e.printStackTrace();
            }
            CompeletNetWork();
            System.gc();
        }
    }
}
