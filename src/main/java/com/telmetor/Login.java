/*
 * Signs the user in by name. The button handler trims and checks the name, then starts LoginTask,
 * which posts the name with a fixed xcode field. Its onPostExecute reads the mytoken field from
 * the JSON object in the reply. ini must open the encrypted preferences before a reply arrives,
 * because a null settings counts as a failed sign-in. onDestroy cancels a running task, so a reply
 * that arrives after the screen is gone is not handled by onPostExecute.
 */
package com.telmetor;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in: the name is posted to login, and the token in the reply is stored as "mytoken" in the
 * "telmetor" preferences; then the screen closes and the screen that opened it starts again.
 */
public class Login extends AppCompatActivity {
    /**
     * The last request started; onDestroy uses it to cancel.
     */
    LoginTask logintask;
    EditText editname;
    Button buttonlogin;
    TextView loadingstr;
    SharedPreferences settings;
    FunTools funtool = new FunTools(this);
    /**
     * True for any Chinese locale; it picks Chinese or English for every label and message on this
     * screen.
     */
    boolean IsZh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        IsZh = Locale.getDefault().getLanguage().equals("zh");
        getSupportActionBar().setSubtitle(IsZh?"登入":"Sign in");

        ini();
    }

    public void ini(){
        // Same key spec and file name as the other screens use, so the token written here is the
        // one they read.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        try {
            settings = EncryptedSharedPreferences.create(Login.this,"telmetor",
                    new MasterKey.Builder(Login.this)
                            .setKeyGenParameterSpec(spec)
                            .build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException e) {
            // On failure settings stays null; the screen still works, but every sign-in then ends
            // in the failure message.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        editname = findViewById(R.id.editname);
        buttonlogin = findViewById(R.id.buttonlogin);
        loadingstr = findViewById(R.id.loadingstr);

        editname.setHint(IsZh?"名稱":"Name");
        buttonlogin.setText(IsZh?"登入":"Sign in");
        buttonlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so a name made only of spaces counts as empty and gets the toast instead
                // of a request.
                String name = editname.getText().toString().trim();
                if (name.equals("")) {
                    Toast.makeText(Login.this, IsZh?"請輸入名稱!":"Please enter a name!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without a network nothing happens, not even a message.
                if (funtool.CheckNetWork()) {
                    // Each tap makes a new task and replaces the reference, so onDestroy cancels
                    // only the latest one.
                    logintask = new LoginTask();
                    if (logintask.getStatus() == AsyncTask.Status.PENDING) {
                        loadingstr.setText("Loadding...");
                        logintask.execute(name);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (logintask != null) {
            // cancel(true) interrupts the background thread, and AsyncTask then calls onCancelled
            // instead of onPostExecute, so neither finish nor the preferences write runs on a
            // destroyed screen.
            logintask.cancel(true);
        }
        logintask = null;
    }

    private class LoginTask extends AsyncTask<String, Void, String> {
        /**
         * Returns an empty string on a non-200 reply or any exception.
         */
        protected String doInBackground(String... name) {
            String content = "";
            // A task cancelled before it starts returns null, and that value never reaches
            // onPostExecute.
            if (isCancelled()) {
                return null;
            }
            try {
                URL url = new URL("https://www.app-server.example/v2022/android/login.cshtml");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(8000);
                connection.setDoOutput(true);
                connection.setDoInput(true);

                // URL-encoding leaves only ASCII characters, so the byte length set below equals
                // the characters printed.
                String data = "name=" + URLEncoder.encode(name[0], "UTF-8") + "&xcode=" + URLEncoder.encode("XCODE_PLACEHOLDER", "UTF-8");
                connection.setRequestMethod("POST");
                connection.setFixedLengthStreamingMode(data.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Connection", "Close");

                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data);
                out.close();
                // Any other status leaves content empty, which onPostExecute reads as a failed
                // sign-in.
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        content += line;
                    }
                    reader.close();
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return content;
        }

        protected void onPostExecute(String result) {
            String token = "";
            try {
                // An empty or non-JSON reply, or one without mytoken, throws here and leaves token
                // empty.
                token = new JSONObject(result).getString("mytoken");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (token.equals("") || settings == null) {
                // On failure the screen stays open with msg_3 in the label, so the user can tap
                // again.
                loadingstr.setText(R.string.msg_3);
                Toast.makeText(Login.this, IsZh?"登入失敗，請再試一次!":"Sign-in failed, please try again!", Toast.LENGTH_SHORT).show();
                return;
            }
            // commit, not apply: the screen that resumes next reads the token at once.
            settings.edit().putString("mytoken", token).commit();
            loadingstr.setText("OK");
            // Closing returns to the screen below, which reads the new token when it starts again.
            finish();
        }
    }
}
