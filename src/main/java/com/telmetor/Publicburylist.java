/*
 * Loads the public list. ini reads the token and finds the status label, and getburyfeelwebdata
 * posts the token on a background task. onPostExecute then fills the listpublic view through
 * InfoAdapter and updates the label through CompeletNetWork. The three counters tie the load
 * start, the parse and the status text together. Up marks the Info tab before closing.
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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the public burials (for everyone). Tapping a row opens Eventcheck with that row's Bnum.
 */
public class Publicburylist extends AppCompatActivity {
	DownloadPubliclistTask publiclisttask;
	/**
	 * alltask counts the requests started, indextask how many have finished, and errortask becomes
	 * 1 after a parse failure.
	 */
	long alltask = 0;
	long indextask = 0;
	long errortask = 0;
	private GlobalVariable gv;
	TextView loadingstr;
	FunTools funtool = new FunTools(this);
	SharedPreferences settings;
	/**
	 * Sent as the token form value; empty if no token is stored or the preferences failed to open.
	 */
	String mytoken = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publicburylist);
		getSupportActionBar().setSubtitle(Locale.getDefault().getLanguage().equals("zh") ? "公開訊息" : "Public Event");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// ini must come first: it finds loadingstr, which getburyfeelwebdata writes to, and reads
		// mytoken.
		ini();
		getburyfeelwebdata();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			gv = (GlobalVariable) getApplicationContext();
			// Flags the Info tab before closing; a tab button in MainActivity sets it back to "n".
			gv.Fragment_Info_setSts("y");
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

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
			// Login opens on top, but the load still starts right after with the empty token.
			if (mytoken.equals("")) {
				startActivity(new Intent(getApplicationContext(), Login.class));
			}
		} catch (GeneralSecurityException e) {
			// On failure settings stays null and mytoken stays empty; loadingstr is still looked
			// up below either way.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		loadingstr = findViewById(R.id.loadingstr);
	}

	public void getburyfeelwebdata() {
		// Without a network no task starts and the label keeps its layout text.
		if (funtool.CheckNetWork()) {
			publiclisttask = new DownloadPubliclistTask();
			// A task made just above is still PENDING, so the counters are reset and one request
			// starts.
			if (publiclisttask.getStatus() == AsyncTask.Status.PENDING) {
				alltask = 1;
				indextask = 0;
				errortask = 0;
				loadingstr.setText("Loadding...");
				publiclisttask.execute(mytoken);
			}
		}
	}

	/**
	 * Example: one request that parses well gives indextask 1, equal to alltask 1, with errortask
	 * 0, so the label shows Updated: and the time. A parse failure shows msg_3 instead, because
	 * errortask is checked first.
	 */
	public void CompeletNetWork() {
		if (errortask != 0) {
			loadingstr.setText(R.string.msg_3);
		} else if (indextask == alltask) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			loadingstr.setText("Updated:" + formatter.format(new Date()));
		}
	}

	private class DownloadPubliclistTask extends AsyncTask<String, Void, String> {
		/**
		 * Returns null if cancelled before starting, an empty string on a non-200 reply or any
		 * exception, and otherwise the reply lines joined without line breaks.
		 */
		protected String doInBackground(String... mytoken) {
			String content = "";
			if (isCancelled()) {
				return null;
			}
			try {
				URL url = new URL("https://www.app-server.example/v2022/android/getpublicburylist.cshtml");
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				connection.setConnectTimeout(8000);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				// URL-encoding leaves only ASCII characters, so getBytes().length below equals the
				// characters printed, as the fixed-length mode requires.
				String data = "mytoken=" + URLEncoder.encode(mytoken[0], "UTF-8") + "&xcode=" + URLEncoder.encode("XCODE_PLACEHOLDER", "UTF-8");
				connection.setRequestMethod("POST");
				connection.setFixedLengthStreamingMode(data.getBytes().length);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Connection", "Close");
				PrintWriter out = new PrintWriter(connection.getOutputStream());
				out.print(data);
				// Closing flushes the body before the response code is read.
				out.close();
				if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String line;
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

		protected void onPostExecute(String getwebcontent) {
			// bnum holds the Bnum of row i at index i, so the click position indexes it directly.
			final ArrayList<String> bnum = new ArrayList<>();
			ArrayList<HashMap<String, String>> mylistData = new ArrayList<HashMap<String, String>>();
			// The list view is looked up when the result arrives, and the rows reuse the
			// list_historymylist row layout.
			ListView lv = findViewById(R.id.listpublic);
			try {
				// An empty reply, or any element missing one of the four keys, throws. The adapter
				// is set only after the whole loop, so no partial list is shown.
				JSONArray jsonArray = new JSONArray(getwebcontent);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject mylistjson = jsonArray.getJSONObject(i);
					bnum.add(mylistjson.getString("Bnum"));
					HashMap<String, String> map = new HashMap<>();
					map.put("picurl", "https://www.app-server.example/v2022/android/whopic.cshtml?id=" + mylistjson.getString("Bwhoid"));
					map.put("title", mylistjson.getString("Bname"));
					map.put("context", mylistjson.getString("Btitle"));
					mylistData.add(map);
				}
				lv.setAdapter(new InfoAdapter(Publicburylist.this, mylistData, R.layout.list_historymylist));
				Helper.getListViewSize(lv, 110, Publicburylist.this);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// No clear-top flags are added here, so how a second Eventcheck is stacked
						// depends on that screen's declared launch mode.
						Intent nextView = new Intent(getApplicationContext(), Eventcheck.class);
						Bundle bParams = new Bundle();
						bParams.putString("bnum", bnum.get(position));
						nextView.putExtras(bParams);
						startActivity(nextView);
					}
				});
				// Marks the single request done so CompeletNetWork can show the update time.
				indextask = indextask + 1;
			} catch (JSONException e) {
				// Empties the list and sets errortask so the label reads msg_3.
				lv.setAdapter(null);
				indextask = indextask + 1;
				errortask = 1;
				e.printStackTrace();
			}
			CompeletNetWork();
			System.gc();
		}
	}
}
