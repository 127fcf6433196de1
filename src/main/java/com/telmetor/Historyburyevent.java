/*
 * Shows one buried event, chosen by the "bnum" string extra, and lets the user comment on it, see
 * who dug it, navigate to it, share a link to it or delete it. Once location permission is
 * granted, getLocal records the device position in mylat and mylng, and ini reads the login token
 * from encrypted preferences, hides the content views and starts DownloadEventinfoTask. Each
 * AsyncTask posts the token and bnum as a form to an HTTPS endpoint on a background thread, then
 * handles the reply on the main thread in onPostExecute. When the event info parses, it sets Blat,
 * Blng and Btype, starts the comment and who-can-dig downloads, requests the map and builds the
 * action grid, so those later steps can rely on the event fields. The comment list and the list of
 * diggers share one ListView, and the two radio buttons choose which of them fills it.
 */
package com.telmetor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map callback, so onMapReady runs once getMapAsync has a map ready. Its
 * fields carry state between the main thread and the background tasks: the token, the event
 * number, the parsed event fields and the last device position.
 */
public class Historyburyevent extends AppCompatActivity implements OnMapReadyCallback {
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    TextView btitle, textView1, textView2, bwhocandig;
    ProgressDialog myProgressDialog;
    /**
     * Btitle, Blat, Blng, Balt and Btype are assigned only in DownloadEventinfoTask.onPostExecute
     * and stay null until then. The action grid reads Blat, Blng and Btype, which is why
     * iniGridView is called from that same onPostExecute and not from ini.
     */
    String mytoken, bnum, Btitle, Blat, Blng, Balt, Btype, mybadge, Bwhocandig;
    GoogleMap map;
    /**
     * Built from Blat and Blng before getMapAsync is requested, because onMapReady places the
     * marker and camera on it without checking for null.
     */
    LatLng latlng;
    private GlobalVariable gv;
    SharedPreferences settings;
    /**
     * Both radio buttons and the send button share the ClickIntHere listener, which tells them
     * apart by view id.
     */
    RadioButton radioa, radiob;//A:針對留言 B:針對挖取
    Button buttonsend;
    EditText editContext;
    /**
     * Each of these fields gets a new task instance for every run, because an AsyncTask can be
     * executed only once. The fields keep only the latest instance.
     */
    DownloadEventinfoTask myEventinfoTask;
    DownloadCommentTask commentTask;
    UpdatecommentTask updatecommentTask;
    WhodigeventTask whodigeventTask;
    DownloadWhocandigTask myWhocandig;
    DeleteburyTask deleteburyTask;
    /**
     * Stay 0 until getLocal or mListener sets them. The navigation item treats a 0 in either value
     * as "no position known".
     */
    double mylat, mylng;
    ListView listcomment;
    GridView buryeventgridView;
    long alltask = 0, indextask = 0, errortask = 0;
    private MapView mapView;
    /**
     * Created with the activity itself when the object is constructed, before onCreate runs. In
     * this class it is used only for the network check in ini.
     */
    FunTools funtool = new FunTools(Historyburyevent.this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historyburyevent);

        getSupportActionBar().setSubtitle(R.string.title_historyburyevent);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The launching intent must carry a "bnum" string. Every request below posts it to
        // identify the event, and the share link appends it to the page address.
        bnum = getIntent().getExtras().getString("bnum");

        Bundle mapViewBundle = null;
        // A saved bundle exists only when the activity is recreated. It is null on a first start,
        // and MapView.onCreate accepts null in that case.
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }
        mapView = findViewById(R.id.map);
        // The MapView gets onCreate here, before any of the other lifecycle calls that the
        // overrides below forward to it.
        mapView.onCreate(mapViewBundle);
        // Loading is deferred when neither fine nor coarse location is granted: both are requested
        // under code 343, and onRequestPermissionsResult then runs getLocal and ini. With either
        // permission already held, both run at once, so the event loads only with some location
        // permission.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    343);
        } else {
            getLocal();
            ini();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                gv = (GlobalVariable) getApplicationContext();
                // Before the screen closes through the up arrow, Historybury_setSts is called on
                // the application object with "y". The hardware back key does not go through this
                // path.
                gv.Historybury_setSts("y");
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Can run from onCreate or from the permission result. It resets the counters, opens the
     * encrypted token store, wires the views, hides them all and starts the event download. The
     * result arrives later in DownloadEventinfoTask.onPostExecute, which shows the views again.
     */
    public void ini(){
        alltask = 0;
        indextask = 0;
        errortask = 0;

        //creates a set of advanced options for your key used for encryption/decryption
        // AES-256 in GCM mode for encryption and decryption. GCM needs no padding, so padding is
        // NONE.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder (MasterKey.DEFAULT_MASTER_KEY_ALIAS, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();

        MasterKey myMasterKey = null;
        try {
            // MasterKey.Builder with the default alias accepts this spec only when its alias is
            // DEFAULT_MASTER_KEY_ALIAS. The store name "telmetor" and this key must match wherever
            // the token store is opened, because the stored keyset is wrapped by this master key.
            myMasterKey = new MasterKey.Builder(Historyburyevent.this).setKeyGenParameterSpec(spec).build();

            // AES256_SIV is deterministic, so the same preference name always encrypts to the same
            // stored key and lookups by name work. Values use AES256_GCM, which is randomized on
            // each write.
            settings = EncryptedSharedPreferences.create (
                    Historyburyevent.this
                    ,"telmetor"
                    ,myMasterKey
                    ,EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV
                    ,EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // Returns "" when no token is stored, and the next check handles that case.
            mytoken = settings.getString("mytoken", "");
            // A missing or empty token starts the Login activity on top of this one.
            if (mytoken.equals("")) {
                startActivity(new Intent(getApplicationContext(), Login.class));
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        btitle = findViewById(R.id.btitle);
        bwhocandig = findViewById(R.id.bwhocandig);
        textView1 = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        radioa = findViewById(R.id.radioa);
        radiob = findViewById(R.id.radiob);
        editContext = findViewById(R.id.editContext);
        buttonsend = findViewById(R.id.buttonsend);

        radioa.setOnClickListener(ClickIntHere);
        radiob.setOnClickListener(ClickIntHere);
        buttonsend.setOnClickListener(ClickIntHere);

        // Everything stays hidden until the event info parses. bwhocandig and the list are not
        // hidden here: they stay empty until their own tasks fill them.
        btitle.setVisibility(View.GONE);
        textView1.setVisibility(View.GONE);
        textView2.setVisibility(View.GONE);
        radioa.setVisibility(View.GONE);
        radiob.setVisibility(View.GONE);
        buttonsend.setVisibility(View.GONE);
        editContext.setVisibility(View.GONE);
        mapView.setVisibility(View.GONE);

        // When the network check fails, no task starts, and the screen stays blank apart from the
        // action bar.
        if (funtool.CheckNetWork()) {
            //load the event info
            myEventinfoTask = new DownloadEventinfoTask();
            // A freshly created task is always PENDING, so this check passes on the instance just
            // made. The same pattern recurs before each execute in this class.
            if (myEventinfoTask.getStatus() == AsyncTask.Status.PENDING) {
                // This dialog is dismissed in DownloadEventinfoTask.onPostExecute on both the
                // success and the parse-failure path.
                myProgressDialog = ProgressDialog.show(Historyburyevent.this, "", "Loadding...");
                myEventinfoTask.execute(mytoken);
            }
        }
    }
    /**
     * Builds the three action tiles. An item's position is its index in the parallel arrays: 0
     * navigates, 1 shares, 2 deletes. The click handler below relies on that order, so all three
     * arrays must keep the same length and order.
     */
    public void iniGridView() {
        int icon[] = {R.drawable.itemnavigation, R.drawable.itemd, R.drawable.itemdelete};
        String iconName_ZH[] = {"導航", "分享", "刪除埋藏"};
        String iconName_EN[] = {"Navigation", "Share", "Delete"};
        //language package capture
        String mCurrentLanguage = Locale.getDefault().getLanguage();

        List<Map<String, Object>> listItems1 = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < icon.length; i++) {
            Map<String, Object> listItem1 = new HashMap<String, Object>();
            listItem1.put("image", icon[i]);
            // getLanguage returns only the language code, so every Chinese locale matches "zh"
            // whatever its region. Any other language gets the English labels.
            if (mCurrentLanguage.equals("zh")) {
                listItem1.put("text", iconName_ZH[i]);
            }else {
                listItem1.put("text", iconName_EN[i]);
            }
            listItems1.add(listItem1);
        }
        SimpleAdapter adapter = new SimpleAdapter(
                this,
                listItems1,
                R.layout.grid_item,
                new String[]{"image", "text"},
                new int[]{R.id.image, R.id.text});

        GridView grid = findViewById(R.id.buryeventgridView);
        // Three columns put all three tiles in a single row.
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //導航
                if (position == 0) {
                    // Both coordinates must be non-zero. For example, mylat 25.03 with mylng 0
                    // shows msg_14, which also happens before any position has arrived.
                    if(mylat != 0 && mylng != 0){
                        Log.i("GPS","Last Known Location :" + mylat + ","  + mylng);
                        // The directions address carries the device position as saddr and the
                        // event's Blat and Blng as daddr, both taken as the strings stored from
                        // the server.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr=" + mylat + "," + mylng + "&daddr=" + Blat + "," + Blng));
                        // setClassName sends the intent to the named maps activity directly, with
                        // no app chooser.
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    }else{
                        Toast.makeText(Historyburyevent.this, R.string.msg_14, Toast.LENGTH_SHORT).show();
                    }
                }
                if (position == 1) {
                    // Only events whose Btype is "all" can be shared. Any other type shows a toast
                    // in the device language.
                    if(Btype.equals("all")){
                        String shareUrl = "";
                        if (mCurrentLanguage.equals("zh")) {
                            // The link points to a per-language page, with bnum as the query
                            // value: "zh" gets the first page and any other language the second.
                            shareUrl = "https://www.app-host.example/Facebookshare.cshtml?bnum=" + bnum;
                        }else{
                            shareUrl = "https://www.app-host.example/FacebookshareENG.cshtml?bnum=" + bnum;
                        }
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // 輸入文字
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                        shareIntent.setType("text/plain");
                        // 設定分享行為
                        shareIntent = Intent.createChooser(shareIntent, null);
                        startActivity(shareIntent);
                    }else{
                        if (Locale.getDefault().getLanguage().equals("zh")) {
                            Toast.makeText(Historyburyevent.this, "非指定給所有人挖掘的埋藏無法分享連結!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Historyburyevent.this, "Only Public For Every One Can Be Share link!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                if (position == 2) {
                    //delete event
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteburyTask = new DeleteburyTask();
                                if (deleteburyTask.getStatus() == AsyncTask.Status.PENDING) {
                                    myProgressDialog = ProgressDialog.show(Historyburyevent.this, "", "資料刪除中請稍後...");
                                    // The arguments follow DeleteburyTask's order: token, body
                                    // type, then the endpoint URL.
                                    deleteburyTask.execute(mytoken, "typeA", "https://www.app-host.example/v2022/Android/HistoryBurydelete.cshtml");
                                }
                            }
                        }
                    };
                    // The msg_18 confirmation must be accepted before anything is sent.
                    AlertDialog dialog = new AlertDialog.Builder(Historyburyevent.this).setMessage(R.string.msg_18)
                            .setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
                }
            }
        });
    }
    /**
     * Dispatches by comparing the clicked view's id with each known view. One click matches
     * exactly one branch, because the three views have different ids.
     */
    private View.OnClickListener ClickIntHere = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == buttonsend.getId()) {
                //update comment
                if (editContext.getText().toString().equals("")) {
                    Toast.makeText(Historyburyevent.this, R.string.msg_17, Toast.LENGTH_SHORT).show();
                }else{
                    //hide keyboard
                    if (getCurrentFocus() != null) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                0);
                    }
                    // The comment text is not passed to the task. UpdatecommentTask reads
                    // editContext itself while it builds the request body.
                    updatecommentTask = new UpdatecommentTask();
                    if (updatecommentTask.getStatus() == AsyncTask.Status.PENDING) {
                        myProgressDialog = ProgressDialog.show(Historyburyevent.this, "", "Loadding...");
                        // Arguments are token, body type and endpoint. Only "typeA" makes
                        // UpdatecommentTask include the content field.
                        updatecommentTask.execute(mytoken, "typeA","https://www.app-host.example/v2022/Android/digre.cshtml");
                    }
                }
            }

            // Shows the input again and reloads the comments into the shared ListView, replacing
            // any list of diggers shown there.
            if (v.getId() == radioa.getId()) {
                //A:針對留言
                editContext.setVisibility(View.VISIBLE);
                buttonsend.setVisibility(View.VISIBLE);
                commentTask = new DownloadCommentTask();
                if (commentTask.getStatus() == AsyncTask.Status.PENDING) {
                    commentTask.execute(mytoken);
                }
            }
            // Hides the input, since diggers take no comments, and fills the same ListView with
            // the people who dug this event.
            if (v.getId() == radiob.getId()) {
                //B:針對挖取
                editContext.setVisibility(View.GONE);
                buttonsend.setVisibility(View.GONE);
                whodigeventTask = new WhodigeventTask();
                if (whodigeventTask.getStatus() == AsyncTask.Status.PENDING) {
                    whodigeventTask.execute(mytoken);
                }
            }
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        //google map
        Log.i("Google Map", "MapReady");
        // getMapAsync is requested only after latlng is set, so latlng holds the event position by
        // the time this runs.
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // setMyLocationEnabled needs a location permission. Without one, the method returns before
        // the marker and camera are set, leaving a plain map.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        Log.i("Google Map", "MapReady Yes permission");
        // Turns on the blue my-location dot and its button, along with traffic, indoor, 3D
        // building layers and zoom buttons.
        map.setMyLocationEnabled(true);
        map.setTrafficEnabled(true);
        map.setIndoorEnabled(true);
        map.setBuildingsEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);

        // One marker with the bfpoint drawable goes at the event position. Each call of onMapReady
        // adds another marker.
        map.addMarker(new MarkerOptions().position(latlng).title("埋藏事件").snippet("這裡").icon(BitmapDescriptorFactory.fromResource(R.drawable.bfpoint)));
        //Moving the Camera to a Location with animation
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
        // moveCamera jumps straight to the event at zoom 14. The animation to the same zoom over
        // 2000 ms then has no visible change in scale.
        map.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);

        mapView.onResume();
    }

    // The MapView needs the screen's lifecycle forwarded to it; its state is saved under
    // MAP_VIEW_BUNDLE_KEY, where onCreate reads it back.
    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // On teardown the MapView is told first and the activity second, the reverse of onStart
        // and onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        // The fixes for navigation stop with the screen.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mListener);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map writes its state into a separate bundle, stored under MAP_VIEW_BUNDLE_KEY, so
        // its keys cannot collide with the activity's own saved state.
        Bundle mapViewBundle = new Bundle();
        mapView.onSaveInstanceState(mapViewBundle);
        outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
    //Permission <==
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Results follow the request order in onCreate: fine, then coarse. Either one is
            // enough, as in onCreate; with neither the user gets msg_16 and the screen closes.
            case 343:
                // The length check also covers an interrupted request, for which Android delivers
                // empty arrays; that case counts as denied.
                if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    getLocal();
                    ini();
                } else {
                    Toast.makeText(Historyburyevent.this, R.string.msg_16, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts token, xcode and bnum to the event-info endpoint. It returns the raw body on HTTP 200,
     * or "" on any other status or on an exception. onPostExecute expects one JSON object with the
     * fields Btitle, Blat, Blng, Balt and Btype.
     */
    private class DownloadEventinfoTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String myToken = params[0];
            if (isCancelled()) return null;
            try {
                URL myURL = new URL("https://www.app-host.example/v2022/Android/getburyevent.cshtml");
                HttpsURLConnection myURLConnection = (HttpsURLConnection) myURL.openConnection();
                // If the connection does not open within 8000 ms, the exception is caught below
                // and the result stays "".
                myURLConnection.setConnectTimeout(8000);
                // Each value is URL-encoded as UTF-8, so characters such as & or = in the token or
                // bnum cannot split the form fields.
                String postData = "mytoken=" + URLEncoder.encode(myToken, "UTF-8")
                        + "&xcode=" + URLEncoder.encode("YOUR_XCODE", "UTF-8")
                        + "&bnum=" + URLEncoder.encode(bnum, "UTF-8");
                // end data format
                myURLConnection.setDoOutput(true);
                myURLConnection.setDoInput(true);

                myURLConnection.setRequestMethod("POST");
                // After URL encoding the body is plain ASCII, so its byte length equals its
                // character count. For example, "bnum=12" is 7 bytes. Fixed-length mode sends a
                // Content-Length header and requires exactly that many bytes to be written.
                myURLConnection.setFixedLengthStreamingMode(postData.getBytes().length);
                myURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Asks the server to close the connection after this reply, so the socket is not
                // kept for reuse.
                myURLConnection.setRequestProperty("Connection", "Close");
                PrintWriter out = new PrintWriter(myURLConnection.getOutputStream());
                out.print(postData);
                out.close();
                // A body is read only for status 200. Any other status returns "", which
                // onPostExecute treats as a failure.
                if (myURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    Log.i("responcode", String.valueOf(myURLConnection.getResponseCode()));
                    // connection ok
                    InputStream is = myURLConnection.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    String line;
                    // readLine drops the line breaks, so a multi-line reply is joined into one
                    // string. JSON parsing is not affected.
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }
                    in.close();
                }
                myURLConnection.disconnect();
            } catch (Exception e) {
                myProgressDialog.dismiss();
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Each field comes from its own parse of the reply. A missing key, or the ""
                // returned after a failure, throws JSONException, and the catch shows msg_3 with
                // the content views still hidden.
                Btitle = new JSONObject(s).getString("Btitle");
                Blat = new JSONObject(s).getString("Blat");
                Blng = new JSONObject(s).getString("Blng");
                Balt = new JSONObject(s).getString("Balt");
                Btype = new JSONObject(s).getString("Btype");
                //下載留言資料
                commentTask = new DownloadCommentTask();
                if (commentTask.getStatus() == AsyncTask.Status.PENDING) {
                    commentTask.execute(mytoken);
                }
                //誰可挖事件
                myWhocandig = new DownloadWhocandigTask();
                if (myWhocandig.getStatus() == AsyncTask.Status.PENDING) {
                    myWhocandig.execute(mytoken);
                }
                // Coordinates arrive as strings and become doubles for the map. The text views
                // below show the original strings.
                latlng = new LatLng(Double.parseDouble(Blat), Double.parseDouble(Blng));
                btitle.setText(Btitle);
                if (Locale.getDefault().getLanguage().equals("zh")) {
                    textView1.setText("緯度:" + Blat);
                    textView2.setText("經度:" + Blng);
                } else {
                    textView1.setText("latitude:" + Blat);
                    textView2.setText("longitude:" + Blng);
                }

                btitle.setVisibility(View.VISIBLE);
                textView1.setVisibility(View.VISIBLE);
                textView2.setVisibility(View.VISIBLE);
                radioa.setVisibility(View.VISIBLE);
                radiob.setVisibility(View.VISIBLE);
                buttonsend.setVisibility(View.VISIBLE);
                editContext.setVisibility(View.VISIBLE);

                latlng = new LatLng(Double.parseDouble(Blat), Double.parseDouble(Blng));
                // The method reference hands onMapReady to the MapView. It runs on the main thread
                // once the map is ready, by which point latlng is already set.
                mapView.getMapAsync(Historyburyevent.this::onMapReady);
                mapView.setVisibility(View.VISIBLE);
                //show icon
                iniGridView();
                myProgressDialog.dismiss();
            } catch (JSONException e) {
                myProgressDialog.dismiss();
                Toast.makeText(Historyburyevent.this, R.string.msg_3, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            System.gc();
        }
    }
    /**
     * Uses the same request form as the event download, but against the who-can-dig endpoint. The
     * reply must be a JSON object with Bwhocandig; on a failure the label stays empty and no
     * message is shown.
     */
    private class DownloadWhocandigTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String myToken = params[0];
            if (isCancelled()) return null;
            try {
                URL myURL = new URL("https://www.app-host.example/v2022/Android/getburyeventWhoCanDig.cshtml");
                HttpsURLConnection myURLConnection = (HttpsURLConnection) myURL.openConnection();
                myURLConnection.setConnectTimeout(8000);
                String postData = "mytoken=" + URLEncoder.encode(myToken, "UTF-8")
                        + "&xcode=" + URLEncoder.encode("YOUR_XCODE", "UTF-8")
                        + "&bnum=" + URLEncoder.encode(bnum, "UTF-8");
                // end data format
                myURLConnection.setDoOutput(true);
                myURLConnection.setDoInput(true);

                myURLConnection.setRequestMethod("POST");
                myURLConnection.setFixedLengthStreamingMode(postData.getBytes().length);
                myURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                myURLConnection.setRequestProperty("Connection", "Close");
                PrintWriter out = new PrintWriter(myURLConnection.getOutputStream());
                out.print(postData);
                out.close();
                if (myURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    Log.i("responcode", String.valueOf(myURLConnection.getResponseCode()));
                    // connection ok
                    InputStream is = myURLConnection.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }
                    in.close();
                }
                myURLConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String s) {
            try {

                // The value is shown as the server sent it, behind a label in the device language.
                Bwhocandig = new JSONObject(s).getString("Bwhocandig");

                bwhocandig.setText("Who Can Dig:" + Bwhocandig);
                if (Locale.getDefault().getLanguage().equals("zh")) {
                    bwhocandig.setText("誰可挖:" + Bwhocandig);
                } else {
                    bwhocandig.setText("Who Can Dig:" + Bwhocandig);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            System.gc();
        }
    }
    /**
     * Downloads this event's comments as a JSON array. Each element needs Bwhoid, Btitle and
     * Bcontext, and becomes one row of the list_comment layout.
     */
    private class DownloadCommentTask extends AsyncTask<String, Void, String> {
        /**
         * The row list belongs to this task instance, and the adapter built in onPostExecute holds
         * the same list, so rows added after the adapter is created still appear.
         */
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String myToken = params[0];
            if (isCancelled()) return null;
            try {
                URL myURL = new URL("https://www.app-host.example/v2022/android/getcomment.cshtml");
                HttpsURLConnection myURLConnection = (HttpsURLConnection) myURL.openConnection();
                myURLConnection.setConnectTimeout(8000);
                String postData = "mytoken=" + URLEncoder.encode(myToken, "UTF-8")
                        + "&xcode=" + URLEncoder.encode("YOUR_XCODE", "UTF-8")
                        + "&bnum=" + URLEncoder.encode(bnum, "UTF-8");
                // end data format
                myURLConnection.setDoOutput(true);
                myURLConnection.setDoInput(true);

                myURLConnection.setRequestMethod("POST");
                myURLConnection.setFixedLengthStreamingMode(postData.getBytes().length);
                myURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                myURLConnection.setRequestProperty("Connection", "Close");
                PrintWriter out = new PrintWriter(myURLConnection.getOutputStream());
                out.print(postData);
                out.close();
                if (myURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    // connection ok
                    InputStream is = myURLConnection.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }
                    in.close();
                }
                myURLConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // The list is cleared first, so each run shows only the rows of this reply.
            items.clear();
            ListView listView = findViewById(R.id.listcomment);
            // 設定自訂 Adapter
            InfoAdapter adapter = new InfoAdapter(Historyburyevent.this, items, R.layout.list_comment);
            // The whole reply is one JSON array. An empty array gives an empty list, while "" or a
            // malformed element falls to the catch.
            try {
                JSONArray AllJson = new JSONArray(s);
                for (int i = 0; i < AllJson.length(); i++) {
                    JSONObject jsonObject = AllJson.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    // Each row's picture URL passes the commenter's Bwhoid as the id query value.
                    item.put("picurl", "https://www.app-host.example/v2022/android/whopic.cshtml" + "?id=" +
                            jsonObject.getString("Bwhoid"));
                    item.put("title", jsonObject.getString("Btitle"));
                    item.put("context", jsonObject.getString("Bcontext"));
                    items.add(item);
                }// End for loop
                // The adapter is attached only after every row has been added. The empty click
                // listener set below replaces any listener WhodigeventTask may have left on this
                // shared ListView, so comment rows do nothing when tapped.
                listView.setAdapter(adapter);
                Helper.getListViewSize(listView, 108, Historyburyevent.this);
                //comments are not clickable
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });

            } catch (JSONException e) {
                // A reply that does not parse removes the adapter, which empties the list rather
                // than leaving old rows on screen.
                listView.setAdapter(null);
                e.printStackTrace();
            }
            System.gc();
        }
    }

    /**
     * Parameters are token, body type and endpoint URL, in that order. It returns the server's
     * text, or "" after a failure; onPostExecute uses that difference to decide between an error
     * and success.
     */
    private class UpdatecommentTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String token = params[0];
            String myType = params[1];
            String theURL = params[2];
            if (isCancelled()) return null;
            try {
                URL myURL = new URL(theURL);
                HttpsURLConnection myURLConnection = (HttpsURLConnection) myURL.openConnection();
                myURLConnection.setConnectTimeout(8000);
                String postData = "";
                // Only "typeA" builds a body. Any other type leaves postData as "", and an empty
                // form is then posted.
                if (myType.equals("typeA")) {

                    postData = "mytoken=" + URLEncoder.encode(token, "UTF-8")
                            + "&xcode=" + URLEncoder.encode("YOUR_XCODE", "UTF-8")
                            + "&bnum=" + URLEncoder.encode(bnum, "UTF-8")
                            + "&content=" + URLEncoder.encode(editContext.getText().toString(), "UTF-8");
                }
                // end data format
                myURLConnection.setDoOutput(true);
                myURLConnection.setDoInput(true);

                myURLConnection.setRequestMethod("POST");
                // For an empty body the fixed length is 0, and no bytes are written.
                myURLConnection.setFixedLengthStreamingMode(postData.getBytes().length);
                myURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                myURLConnection.setRequestProperty("Connection", "Close");
                PrintWriter out = new PrintWriter(myURLConnection.getOutputStream());
                out.print(postData);
                out.close();
                if (myURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    Log.i("responcode", String.valueOf(myURLConnection.getResponseCode()));
                    // connection ok
                    InputStream is = myURLConnection.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }
                    in.close();
                }
                myURLConnection.disconnect();
            } catch (Exception e) {
                myProgressDialog.dismiss();
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // The server reply is shown verbatim. It is an empty string when the request failed:
            // then msg_3 shows and the typed comment stays. Otherwise the input is cleared and the
            // comments are reloaded.
            myProgressDialog.dismiss();
            if (s.equals("")) {
                Toast.makeText(Historyburyevent.this, R.string.msg_3, Toast.LENGTH_SHORT).show();
                return;
            }
            editContext.setText("");
            Toast.makeText(Historyburyevent.this, s, Toast.LENGTH_SHORT).show();
            System.gc();
            //After update ok get new comment info
            commentTask = new DownloadCommentTask();
            if (commentTask.getStatus() == AsyncTask.Status.PENDING) {
                commentTask.execute(mytoken);
            }
        }
    }
    /**
     * Downloads the people who dug this event as a JSON array. Each element needs Fid, Fpicid,
     * Fname and Fstr, and is shown with the list_friend layout in the same ListView the comments
     * use.
     */
    private class WhodigeventTask extends AsyncTask<String, Void, String> {
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        @Override
        protected String doInBackground(String... params) {
            String myToken = params[0];
            String result = "";
            if (isCancelled()) return null;
            try {
                URL myURL = new URL("https://www.app-host.example/v2022/android/getwhodig.cshtml");
                HttpsURLConnection myURLConnection = (HttpsURLConnection) myURL.openConnection();
                myURLConnection.setConnectTimeout(8000);
                String postData = "mytoken=" + URLEncoder.encode(myToken, "UTF-8")
                        + "&xcode=" + URLEncoder.encode("YOUR_XCODE", "UTF-8")
                        + "&bnum=" + URLEncoder.encode(bnum, "UTF-8");
                // end data format
                myURLConnection.setDoOutput(true);
                myURLConnection.setDoInput(true);

                myURLConnection.setRequestMethod("POST");
                myURLConnection.setFixedLengthStreamingMode(postData.getBytes().length);
                myURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                myURLConnection.setRequestProperty("Connection", "Close");
                PrintWriter out = new PrintWriter(myURLConnection.getOutputStream());
                out.print(postData);
                out.close();
                if (myURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    // connection ok
                    InputStream is = myURLConnection.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }
                    in.close();
                }
                myURLConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            items.clear();
            // fid runs parallel to items: element i of both comes from array element i. That keeps
            // a row's position equal to its index in fid when the row is tapped.
            final ArrayList<String> fid = new ArrayList<String>();
            /*聯絡人*/
            ListView listfriend = findViewById(R.id.listcomment);
            // 設定自訂 Adapter
            InfoAdapter adapter = new InfoAdapter(Historyburyevent.this, items, R.layout.list_friend);
            try {
                JSONArray AllJson = new JSONArray(s);
                for (int i = 0; i < AllJson.length(); i++) {
                    JSONObject jsonObject = AllJson.getJSONObject(i);
                    // If a key is missing on element i, the loop stops. Rows added so far are
                    // never attached, because the catch clears the adapter.
                    fid.add(jsonObject.getString("Fid"));

                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("picurl", "https://www.app-host.example/v2022/android/whopic.cshtml" + "?id=" +
                            jsonObject.getString("Fpicid"));
                    item.put("title", jsonObject.getString("Fname"));
                    item.put("context", jsonObject.getString("Fstr"));
                    items.add(item);
                }// End for loop
                listfriend.setAdapter(adapter);
                Helper.getListViewSize(listfriend, 108, Historyburyevent.this);
                // Unlike the comment list, rows here are clickable. Tapping one opens
                // Friendburylist for that person.
                listfriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //跳往好友埋藏清單
                        Intent intent = new Intent();
                        intent.setClass( getApplicationContext(), Friendburylist.class);
                        Bundle bundle = new Bundle();
                        // For example, tapping the third row sends fid.get(2), the Fid of the
                        // third array element.
                        bundle.putString("fid", fid.get(position));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

            } catch (JSONException e) {
                listfriend.setAdapter(null);
                e.printStackTrace();
            }
            System.gc();
        }
    }

    //delete this bury event
    private class DeleteburyTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String token = params[0];
            String myType = params[1];
            String theURL = params[2];
            if (isCancelled()) return null;
            try {
                URL myURL = new URL(theURL);
                HttpsURLConnection myURLConnection = (HttpsURLConnection) myURL.openConnection();
                myURLConnection.setConnectTimeout(8000);
                String postData = "";
                // Only "typeA" builds a body. It holds token, xcode and bnum, without the content
                // field that UpdatecommentTask adds.
                if (myType.equals("typeA")) {

                    postData = "mytoken=" + URLEncoder.encode(token, "UTF-8")
                            + "&xcode=" + URLEncoder.encode("YOUR_XCODE", "UTF-8")
                            + "&bnum=" + URLEncoder.encode(bnum, "UTF-8");
                }
                // end data format
                myURLConnection.setDoOutput(true);
                myURLConnection.setDoInput(true);

                myURLConnection.setRequestMethod("POST");
                myURLConnection.setFixedLengthStreamingMode(postData.getBytes().length);
                myURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                myURLConnection.setRequestProperty("Connection", "Close");
                PrintWriter out = new PrintWriter(myURLConnection.getOutputStream());
                out.print(postData);
                out.close();
                if (myURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    Log.i("responcode", String.valueOf(myURLConnection.getResponseCode()));
                    // connection ok
                    InputStream is = myURLConnection.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }
                    in.close();
                }
                myURLConnection.disconnect();
            } catch (Exception e) {
                myProgressDialog.dismiss();
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // The screen closes on any reply. An empty result after a failed request shows msg_3
            // and keeps the screen.
            myProgressDialog.dismiss();
            if (s.equals("")) {
                Toast.makeText(Historyburyevent.this, R.string.msg_3, Toast.LENGTH_SHORT).show();
                return;
            }
            System.gc();
            //close this page after delete
            finish();
        }
    }

    //get my now location
    private void getLocal() {
        // Either fine or coarse is enough, as in onCreate. With neither, msg_16 is shown and
        // mylat/mylng stay 0.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.i("GPS","GPS Start");
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider's cached position is checked. If one exists, it is used as is
            // and no updates are requested.
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(lastKnownLocation != null){
                Log.i("GPS","GPS Last");
                mylat = lastKnownLocation.getLatitude();
                mylng = lastKnownLocation.getLongitude();
            }else{
                // 沒有最後位置時，透過網路與 GPS 取得位置更新
                Log.d("GPS", "getLocal: ");
                // Both providers report to mListener at most every 1000 ms and only after 1 m of
                // movement, and whichever reports last sets the position. onDestroy removes these
                // updates.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, mListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mListener);
            }

        } else {
            Toast.makeText(Historyburyevent.this, R.string.msg_16, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Each update overwrites mylat and mylng, so navigation uses the latest position from either
     * provider. The status and provider callbacks are left empty.
     */
    LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i("GPS","GPS change");
            // A reported position is never exactly 0,0 in practice, so after the first update the
            // navigation check in iniGridView passes.
            mylat = location.getLatitude();
            mylng = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
}
