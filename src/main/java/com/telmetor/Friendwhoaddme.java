/*
 * Fetches the people who have sent me friend invitations and accepts the one tapped. onCreate
 * reads the token in ini and then calls getburyfeelwebdata, which starts DownloadWhoaddmeTask; its
 * reply fills the list, and a confirmed tap stores that person's Fid and starts AcceptTask. Both
 * requests go through Friendsearch.post: the list request with no extra field and the accept
 * request with fid. After every accept reply, whether it succeeded or not, the list is fetched
 * again so it matches the server.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.telmetor.databinding.ActivityFriendwhoaddmeBinding;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the people who invited me. Tapping one asks for confirmation, accepts the invitation,
 * shows the server's reply and reloads the list.
 */
public class Friendwhoaddme extends AppCompatActivity {
    ActivityFriendwhoaddmeBinding binding;
    SharedPreferences settings;
    String mytoken = "";
    /**
     * Set on the main thread just before AcceptTask starts, and read by its doInBackground.
     */
    String Fid = "";
    /**
     * Status counters for the list request: expected, ended, and 1 after any failure.
     */
    long alltask = 0, indextask = 0, errortask = 0;
    ProgressDialog myProgressDialog;
    FunTools funtool = new FunTools(this);
    boolean IsZh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFriendwhoaddmeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        IsZh = Locale.getDefault().getLanguage().equals("zh");
        getSupportActionBar().setSubtitle(IsZh ? "邀請通知" : "Invite Notice");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ini();
        // Runs after ini, so mytoken has already been read, or is "" if it could not be.
        getburyfeelwebdata();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No flag is set: the Friends tab reloads on return, since a friend may have been added.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same token loading as in the other activities; an empty token opens Login, but onCreate
     * still goes on to request the list.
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
    }

    /**
     * Resets the counters on every call, so a reload after an accept starts a fresh status line;
     * if the network check fails, nothing is requested.
     */
    public void getburyfeelwebdata() {
        if (funtool.CheckNetWork()) {
            alltask = 1;
            indextask = 0;
            errortask = 0;
            binding.loadingstr.setText("Loadding...");
            new DownloadWhoaddmeTask().execute(mytoken);
        }
    }

    public void CompeletNetWork() {
        // errortask outranks the count; with alltask at 1, the first list reply that parses shows
        // the update time.
        if (errortask != 0) {
            binding.loadingstr.setText(R.string.msg_3);
        } else if (indextask == alltask) {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            binding.loadingstr.setText("Updated:" + sDateFormat.format(new Date()));
        }
    }

    private class DownloadWhoaddmeTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            if (isCancelled()) {
                return null;
            }
            // A null name makes post send only the token and xcode.
            return Friendsearch.post("https://www.app-server.example/v2022/android/getfriendwhoaddme.cshtml", data[0], null, null);
        }

        protected void onPostExecute(String result) {
            // fid and fname follow the row order, so the clicked position picks the matching
            // person.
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
                    data.put("picurl", "https://www.app-server.example/v2022/android/whopic.cshtml?id=" + jo.getString("Fpicid"));
                    data.put("title", jo.getString("Fname"));
                    data.put("context", jo.getString("Fstr"));
                    info.add(data);
                }
                binding.listfriendwhoaddme.setAdapter(new InfoAdapter(Friendwhoaddme.this, info, R.layout.list_friend));
                Helper.getListViewSize(binding.listfriendwhoaddme, 110, Friendwhoaddme.this);
                binding.listfriendwhoaddme.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Fid is written only when Yes is pressed, just before
                                    // AcceptTask reads it.
                                    Fid = fid.get(position);
                                    myProgressDialog = ProgressDialog.show(Friendwhoaddme.this, "", "Loadding...");
                                    new AcceptTask().execute(mytoken);
                                }
                            }
                        };
                        new AlertDialog.Builder(Friendwhoaddme.this)
                                .setMessage(IsZh ? "接受 " + fname.get(position) + " 的好友邀請？" : "Accept " + fname.get(position) + " as your friend?")
                                .setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
                    }
                });
                // A parsed reply counts as the request's end, and an empty array leaves the list
                // empty without an error.
                indextask = indextask + 1;
            } catch (JSONException e) {
                // An empty or malformed reply clears the list and marks an error, so msg_3 is
                // shown.
                binding.listfriendwhoaddme.setAdapter(null);
                indextask = indextask + 1;
                errortask = 1;
                e.printStackTrace();
            }
            CompeletNetWork();
            System.gc();
        }
    }

    private class AcceptTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            if (isCancelled()) {
                return null;
            }
            return Friendsearch.post("https://www.app-server.example/v2022/android/friendaccept.cshtml", data[0], "fid", Fid);
        }

        protected void onPostExecute(String result) {
            myProgressDialog.dismiss();
            // An empty reply, from a failure or a non-200 status, shows msg_3; any other text is
            // shown as the server sent it.
            if (result.equals("")) {
                Toast.makeText(Friendwhoaddme.this, R.string.msg_3, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Friendwhoaddme.this, result, Toast.LENGTH_SHORT).show();
            }
            // Reloads the list after every accept attempt, which resets the counters and the
            // status line.
            getburyfeelwebdata();
            System.gc();
        }
    }
}
