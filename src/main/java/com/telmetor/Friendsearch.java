/*
 * Sends a typed name as a search request, lists the people in the reply, and sends a friend
 * invitation for the one tapped. search trims the keyword, hides the keyboard and starts
 * SearchTask; its reply fills the list, and the click listener captures lists that map each row to
 * its Fid, so a confirmed tap stores that Fid and starts InviteTask. Both tasks send their form
 * through the static post helper, which Friendwhoaddme also uses. The counters drive the
 * loadingstr status line for searches only; an invitation reports through a toast.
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.telmetor.databinding.ActivityFriendsearchBinding;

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
 * Searches people by name (keyboard action on editkeyword). Tapping a person asks for
 * confirmation and sends a friend invitation; the server's reply is shown.
 */
public class Friendsearch extends AppCompatActivity {
    ActivityFriendsearchBinding binding;
    SharedPreferences settings;
    String mytoken = "";
    /**
     * Set in search before SearchTask starts and read by that task's doInBackground.
     */
    String keyword = "";
    /**
     * Written on the main thread just before InviteTask starts, and read by its doInBackground.
     */
    String Fid = "";
    long alltask = 0, indextask = 0, errortask = 0;
    ProgressDialog myProgressDialog;
    FunTools funtool = new FunTools(this);
    private GlobalVariable gv;
    boolean IsZh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFriendsearchBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        IsZh = Locale.getDefault().getLanguage().equals("zh");
        getSupportActionBar().setSubtitle(IsZh ? "尋找朋友" : "Search Friends");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ini();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Friends fragment status is set to "y" through the application object before
            // closing; of the code shown, only the Up button sets it.
            gv = (GlobalVariable) getApplicationContext();
            gv.Fragment_Friends_setSts("y");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the token the same way as the other activities and wires the search box; no request is
     * sent until a search is made.
     */
    public void ini() {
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

        // Any keyboard action searches; a hardware Enter is taken on its key-down only.
        binding.editkeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    search();
                }
                // Returning true consumes every action, including the hardware key-up that is
                // skipped above.
                return true;
            }
        });
    }

    public void search() {
        // Blank input trims to "" (for example "   "), which shows a toast and sends nothing.
        keyword = binding.editkeyword.getText().toString().trim();
        if (keyword.equals("")) {
            Toast.makeText(this, IsZh ? "請輸入要尋找的名字" : "Please enter a name to search for", Toast.LENGTH_SHORT).show();
            return;
        }
        // getCurrentFocus can be null, so the keyboard is hidden only when some view has focus.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // If the network check fails, no request is sent and the status line keeps its previous
        // text.
        if (funtool.CheckNetWork()) {
            alltask = 1;
            indextask = 0;
            errortask = 0;
            binding.loadingstr.setText("Loadding...");
            new SearchTask().execute(mytoken);
        }
    }

    public void CompeletNetWork() {
        // errortask outranks the count; each search sets alltask to 1, so the first search that
        // ends without error shows the update time.
        if (errortask != 0) {
            binding.loadingstr.setText(R.string.msg_3);
        } else if (indextask == alltask) {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            binding.loadingstr.setText("Updated:" + sDateFormat.format(new Date()));
        }
    }

    /**
     * POSTs mytoken, xcode and, unless name is null, one more field to GetUrl; returns the body,
     * or "" on failure.
     */
    static String post(String GetUrl, String mytoken, String name, String value) {
        String result = "";
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(GetUrl).openConnection();
            conn.setConnectTimeout(8000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Only value is URL-encoded, and name goes in as given; for example name "fid" with
            // value "a b" appends "&fid=a+b".
            String urlParameters = "mytoken=" + URLEncoder.encode(mytoken, "UTF-8") + "&xcode=" + URLEncoder.encode("XCODE_PLACEHOLDER", "UTF-8")
                    + (name == null ? "" : "&" + name + "=" + URLEncoder.encode(value, "UTF-8"));
            conn.setRequestMethod("POST");
            // The URL-encoded body is plain ASCII, so its byte count matches the characters
            // PrintWriter sends.
            conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "Close");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(urlParameters);
            out.close();
            // Any status other than 200 leaves result as "", the same as an exception, so callers
            // cannot tell the two apart.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = bufReader.readLine()) != null) {
                    // Lines are joined with no separator between them.
                    result += line;
                }
                bufReader.close();
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private class SearchTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            if (isCancelled()) {
                return null;
            }
            return post("https://www.app-server.example/v2022/android/friendsearch.cshtml", data[0], "keyword", keyword);
        }

        protected void onPostExecute(String result) {
            // fid and fname are filled in the same order as the rows, so the clicked position
            // picks the matching person's id and name.
            final ArrayList<String> fid = new ArrayList<>();
            final ArrayList<String> fname = new ArrayList<>();
            ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();
            try {
                JSONArray dataJson = new JSONArray(result);
                for (int i = 0; i < dataJson.length(); i++) {
                    JSONObject jo = dataJson.getJSONObject(i);
                    fid.add(jo.getString("Fid"));
                    fname.add(jo.getString("Fname"));
                    HashMap<String, String> data = new HashMap<String, String>();
                    // Each row map holds picurl, title and context for the adapter; the picture is
                    // looked up by Fpicid, not by Fid.
                    data.put("picurl", "https://www.app-server.example/v2022/android/whopic.cshtml?id=" + jo.getString("Fpicid"));
                    data.put("title", jo.getString("Fname"));
                    data.put("context", jo.getString("Fstr"));
                    info.add(data);
                }
                binding.listfriendsearch.setAdapter(new InfoAdapter(Friendsearch.this, info, R.layout.list_friend));
                Helper.getListViewSize(binding.listfriendsearch, 110, Friendsearch.this);
                binding.listfriendsearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Fid is written only when Yes is pressed, so it always holds
                                    // the last person confirmed.
                                    Fid = fid.get(position);
                                    myProgressDialog = ProgressDialog.show(Friendsearch.this, "", "Loadding...");
                                    new InviteTask().execute(mytoken);
                                }
                            }
                        };
                        new AlertDialog.Builder(Friendsearch.this)
                                .setMessage(IsZh ? "邀請 " + fname.get(position) + " 成為好友？" : "Invite " + fname.get(position) + " to be your friend?")
                                .setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
                    }
                });
                // A successful parse counts as the search's end; an empty array gives an empty
                // list without an error.
                indextask = indextask + 1;
            } catch (JSONException e) {
                // An empty or malformed reply, or an entry without one of the keys, clears the
                // list and marks an error, so msg_3 is shown.
                binding.listfriendsearch.setAdapter(null);
                indextask = indextask + 1;
                errortask = 1;
                e.printStackTrace();
            }
            CompeletNetWork();
            System.gc();
        }
    }

    private class InviteTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            if (isCancelled()) {
                return null;
            }
            return post("https://www.app-server.example/v2022/android/friendinvite.cshtml", data[0], "fid", Fid);
        }

        protected void onPostExecute(String result) {
            myProgressDialog.dismiss();
            // An empty reply, whether from a network failure or a non-200 status, shows msg_3; any
            // other text from the server is shown as it is.
            if (result.equals("")) {
                Toast.makeText(Friendsearch.this, R.string.msg_3, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Friendsearch.this, result, Toast.LENGTH_SHORT).show();
            }
            System.gc();
        }
    }
}
