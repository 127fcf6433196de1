/*
 * Shows the friends screen: a two-tile menu that opens friend search or incoming invites, and a
 * list of friends fetched from a web service. On start, unless the shared GlobalVariable flag asks
 * to skip once, ini reads a token from encrypted preferences, builds the menu and launches two
 * background POST requests carrying that token. Each task's onPostExecute adds to the shared
 * indextask counter, and sets errortask on a parse failure, before calling CompeletNetWork, which
 * updates the status text. Both tasks are cancelled when the view is destroyed.
 */
package com.telmetor.ui.friends;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.telmetor.Friendburylist;
import com.telmetor.Friendsearch;
import com.telmetor.Friendwhoaddme;
import com.telmetor.GlobalVariable;
import com.telmetor.Helper;
import com.telmetor.InfoAdapter;
import com.telmetor.R;
import com.telmetor.databinding.FragmentHomeBinding;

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

public class FriendsFragment extends Fragment {

	private FriendsViewModel friendsViewModel;
	private FragmentHomeBinding binding;
	/**
	 * Opened in ini; mytoken is read from it.
	 */
	SharedPreferences settings;
	String mybadge, mytoken;
	/**
	 * alltask is how many tasks must report before the timestamp shows, indextask counts reports
	 * so far, and errortask becomes 1 on any failure and is reset only by ini.
	 */
	long alltask = 0, indextask = 0, errortask = 0;

	DownloadMyfriendTask myfriendtask;
	DownloadMyinfoTask myinfotask;
	GlobalVariable gv;
	TextView loadingstr;
	String iscreate = "n";

	/**
	 * Views are looked up later through getView(), so ini must run after this has returned, as it
	 * does from onStart.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friends, null);
		((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(R.string.app_name);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Fragment 1", "onCreate");
	}

	@Override
	public void onStart(){
		super.onStart();
		gv = ((GlobalVariable) getActivity().getApplicationContext());
		// A "y" is consumed by resetting it to "n" and ini is skipped, so no requests are sent
		// this time; the next start loads again.
		if (gv.Fragment_Friends_getSts().equals("y")) {
			gv.Fragment_Friends_setSts("n");
		}else{
			ini();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		binding = null;
		// A cancelled AsyncTask does not run onPostExecute, so neither task touches getView()
		// after the view is gone.
		if (myfriendtask != null) {
			myfriendtask.cancel(true);
		}
		myfriendtask = null;
		if (myinfotask != null) {
			myinfotask.cancel(true);
		}
		myinfotask = null;
	}
	public void ini(){
		// Two tasks, info and friends, must each report once per load.
		alltask = 2;
		indextask = 0;
		errortask = 0;
		// Spec for a 256-bit AES-GCM key under the library's default master-key alias, used to
		// protect the preferences file.
		KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(MasterKey.DEFAULT_MASTER_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setKeySize(256)
				.build();

		try {
			MasterKey mainKey = new MasterKey.Builder(getActivity().getApplicationContext())
					.setKeyGenParameterSpec(keyGenParameterSpec)
					.build();
			// Opens the "telmetor" preferences with keys encrypted by AES256-SIV and values by
			// AES256-GCM. If key or file setup throws, the exception is only logged, mytoken keeps
			// its previous value and the requests below are still sent.
			settings = EncryptedSharedPreferences.create(
					getActivity().getApplicationContext(),
					"telmetor",
					mainKey,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
			// Empty string when no token has been stored.
			mytoken   = settings.getString("mytoken", "");
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Must be found before getburyfeelwebdata, which writes the loading text into it.
		loadingstr = getView().findViewById(R.id.loadingstr);
		iniGridView();
		getburyfeelwebdata();
		iscreate = "y";

	}
	public void iniGridView()
	{
		// The image and both text arrays run in parallel: index 0 is search and 1 is invites, and
		// the click listener below relies on these positions.
		int[] imageres = new int[]{ R.drawable.itemfindfriend,
				R.drawable.itemfriendinvite};
		String[] texttide_zh = new String[] {"尋找朋友", "邀請通知" };
		String[] texttide_en = new String[] {"Search Friends", "Invite Notice" };
		// Only the language code "zh" picks the Chinese labels; every other locale gets English.
		String setting_lang = Locale.getDefault().getLanguage();

		List<Map<String, Object>> defsysdatalist = new ArrayList<Map<String,Object>>();
		Map<String, Object> item;
		for (int i = 0; i < imageres.length; i++)
		{
			item = new HashMap<String, Object>();
			item.put("image", imageres[i]);
			if (setting_lang.equals("zh")) {
				item.put("text", texttide_zh[i]);
			}else{
				item.put("text", texttide_en[i]);
			}
			defsysdatalist.add(item);
		}

		// For each map, SimpleAdapter puts the "image" value into R.id.image and the "text" value
		// into R.id.text.
		SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity().getApplicationContext(), defsysdatalist,
				R.layout.grid_item,
				new String[] {"image","text"},
				new int[] {R.id.image,R.id.text});

		GridView gridView= getView().findViewById(R.id.infogridView);
		gridView.setNumColumns(2);
		gridView.setBackgroundColor(Color.rgb(172,172,172));
		gridView.setAdapter(simpleAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// CLEAR_TOP with SINGLE_TOP reuses an instance already on the back stack instead
				// of stacking a new one.
				if (i == 0) {
					Intent intent = new Intent(getActivity().getApplicationContext(), Friendsearch.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
				if (i == 1) {
					Intent intent = new Intent(getActivity().getApplicationContext(), Friendwhoaddme.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
		});
	}
	public void getburyfeelwebdata() {
		// When offline, CheckNetWork shows a toast and neither task starts, so the counters stay
		// at zero and the status text is left as it was.
		if (CheckNetWork()) {
			//TelmeTor Username
			myinfotask = new DownloadMyinfoTask();
			// A new AsyncTask starts in PENDING, and execute may be called only once per instance.
			// With the default serial executor, the info request runs before the friends request.
			if ( myinfotask.getStatus()==AsyncTask.Status.PENDING) {
				loadingstr.setText(R.string.msg_loadding);
				myinfotask.execute(mytoken);
			}
			//Myfriend
			myfriendtask = new DownloadMyfriendTask();
			if ( myfriendtask.getStatus()==AsyncTask.Status.PENDING) {
				loadingstr.setText(R.string.msg_loadding);
				myfriendtask.execute(mytoken);
			}

		}
	}
	/**
	 * Runs after each task. The error text shows as soon as any task fails and stays; otherwise,
	 * once both have reported, the timestamp shows.
	 */
	public void CompeletNetWork()
	{
		if (errortask != 0)
			loadingstr.setText(R.string.msg_3);
		// Example: info done (1), then friends done (2), and 2 == alltask triggers the timestamp,
		// unless an error text is showing.
		else if (indextask == alltask) {
			// Uses the default locale and time zone, so the text shows the device's local time of
			// the last complete load.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			loadingstr.setText("Updated:" + sDateFormat.format(date));

		}
	}
	/**
	 * Returns false and shows a localized toast when there is no active network, or when one is
	 * connected but not available; otherwise returns true.
	 */
	public boolean CheckNetWork() {
		boolean isfinish = true;
		Context context = getActivity().getApplicationContext();
		String setting_lang = Locale.getDefault().getLanguage();
		ConnectivityManager cm =(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null check comes
		// first.
		if (networkInfo != null && networkInfo.isConnected())
		{
			if (networkInfo.isAvailable()) {
			}else {
				if (setting_lang.equals("zh")) {
					Toast.makeText(context, "目前手機未連結網路!", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(context, "Network is unavailable!", Toast.LENGTH_SHORT).show();
				}
				isfinish = false;
			}
		}else {
			if (setting_lang.equals("zh")) {
				Toast.makeText(context, "目前手機未連結網路!", Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(context, "Network is unavailable!", Toast.LENGTH_SHORT).show();
			}
			isfinish = false;
		}
		return isfinish;
	}

	private class DownloadMyinfoTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... args)
		{
			String result = "", settingurl = "",settingdata = "";
			String token = args[0];
			// Checked only once. A cancel that arrives after this point lets the request run to
			// the end.
			if (isCancelled()) {
				return null;
			}
			settingurl = "https://www.service.example/v2022/Android/myinfo.cshtml";
			try {
				URL MyURL = new URL(settingurl);
				HttpsURLConnection apiConnection = (HttpsURLConnection) MyURL.openConnection();
				// If connecting takes longer than 8000 ms, an exception is thrown, caught below,
				// and the method returns an empty result.
				apiConnection.setConnectTimeout(8000);
				apiConnection.setDoOutput(true);
				apiConnection.setDoInput(true);

				// The form body is mytoken=…&xcode=…, with each value URL-encoded as UTF-8.
				settingdata = "mytoken=" + URLEncoder.encode(token, "UTF-8");
				settingdata = settingdata + "&xcode=" + URLEncoder.encode("YOUR_XCODE", "UTF-8");

				apiConnection.setRequestMethod("POST");
				// Fixed-length streaming needs the exact byte count. After URL encoding the body
				// is plain ASCII, so its character count and byte count match.
				apiConnection.setFixedLengthStreamingMode(settingdata.getBytes().length);
				apiConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				apiConnection.setRequestProperty("Connection","Close");
				PrintWriter out = new PrintWriter(apiConnection.getOutputStream());
				out.print(settingdata);
				out.close();
				// A non-200 status or any exception leaves result as "", which onPostExecute then
				// fails to parse and counts as an error.
				if (apiConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					BufferedReader is = new BufferedReader(new InputStreamReader(apiConnection.getInputStream()));
					String responseTxt = "";
					while((responseTxt=is.readLine())!=null){
						// readLine drops line breaks, so a multi-line body is joined into one
						// string before parsing.
						result=result+responseTxt;
					}
					is.close();
				}
				apiConnection.disconnect();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result)
		{
			try {
				// counted once per task, before parsing
				indextask = indextask + 1;
				// The three fields are read only to check that they are present. A missing field
				// or a body that is not JSON throws and marks the load as failed.
				new JSONObject(result).getString("infostr");
				new JSONObject(result).getString("infobadge");
				new JSONObject(result).getString("infoname");
			} catch (JSONException e) {
				errortask = 1;
				e.printStackTrace();
			}
			// Called whether or not parsing succeeded, so a failure still shows the error text.
			CompeletNetWork();
			System.gc();
		}
	}
	private class DownloadMyfriendTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... args)
		{
			String result = "", settingurl = "",settingdata = "";
			String token = args[0];
			if (isCancelled()) {
				return null;
			}
			settingurl = "https://www.service.example/v2022/android/getfriendlist.cshtml";
			try {
				URL MyURL = new URL(settingurl);
				HttpsURLConnection apiConnection = (HttpsURLConnection) MyURL.openConnection();
				apiConnection.setConnectTimeout(8000);
				apiConnection.setDoOutput(true);
				apiConnection.setDoInput(true);

				settingdata = "mytoken=" + URLEncoder.encode(token, "UTF-8");
				settingdata = settingdata + "&xcode=" + URLEncoder.encode("YOUR_XCODE", "UTF-8");

				apiConnection.setRequestMethod("POST");
				apiConnection.setFixedLengthStreamingMode(settingdata.getBytes().length);
				apiConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				apiConnection.setRequestProperty("Connection","Close");
				PrintWriter out = new PrintWriter(apiConnection.getOutputStream());
				out.print(settingdata);
				out.close();
				if (apiConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					BufferedReader is = new BufferedReader(new InputStreamReader(apiConnection.getInputStream()));
					String responseTxt = "";
					while((responseTxt=is.readLine())!=null){
						result=result+responseTxt;
					}
					is.close();
				}
				apiConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result)
		{
			JSONObject jo;
			// fid holds each friend's id in the same order as the info rows, so a list position
			// maps straight to an id. It is final so the click listener can capture it.
			final ArrayList<String> fid = new ArrayList<>();
			ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();
			ListView lv = getView().findViewById(R.id.listfriend);
			InfoAdapter adapter = new InfoAdapter(getActivity(), info, R.layout.list_friend);
			try {
				// The body must be a JSON array of objects, each with Fid, Fpicid, Fname and Fstr.
				// One missing field aborts the whole list and falls into the catch.
				JSONArray dataJson = new JSONArray(result);
				for(int i=0; i< dataJson.length(); i++) {
					jo= dataJson.getJSONObject(i);
					fid.add(jo.getString("Fid")); // need bury list data
					HashMap<String, String> data = new HashMap<String, String>();
					// The picture URL takes the Fpicid value as its id query parameter.
					data.put("picurl", "https://www.service.example/v2022/android/whopic.cshtml?id=" + jo.getString("Fpicid"));
					data.put("title", jo.getString("Fname"));
					data.put("context", jo.getString("Fstr"));
					info.add(data);
				}

				lv.setAdapter(adapter);
				Helper.getListViewSize(lv, 110, getActivity());

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Sets the shared Friendburylist flag to "n", then opens that screen with
						// the tapped row's id in the "fid" extra.
						gv.Friendburylist_setSts("n");
						Intent intent = new Intent(getActivity().getApplicationContext(), Friendburylist.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						Bundle bundle = new Bundle();
						bundle.putString("fid", fid.get(position));
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

				// Counted only once the list is fully set up. The catch counts it too, so each run
				// adds exactly one.
				indextask = indextask + 1;
			} catch (JSONException e) {
				// On a parse failure, including the empty result from a failed request, a toast is
				// shown, the list is emptied and errortask marks the load as failed.
				Toast.makeText(getActivity().getApplicationContext(), R.string.msg_6, Toast.LENGTH_SHORT).show();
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
