/*
 * Shows a map of the device position with three grid actions: re-centre on the latest fix, list
 * the server's entries for this spot, or plot nearby server markers. Location comes first from the
 * last known GPS fix and then from a listener on the network and GPS providers, which writes
 * latlng, Alt and nowLocation. Each of the three background tasks posts the stored token and a
 * position taken from those fields, and its onPostExecute updates the screen. The counters
 * alltask, indextask and errortask drive the status text through CompeletNetWork. Choosing a
 * listed entry and confirming starts DigdoTask, which sends the position and opens Evenlist for
 * that entry.
 */
package com.telmetor.ui.dig;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.telmetor.Evenlist;
import com.telmetor.Eventcheck;
import com.telmetor.GlobalVariable;
import com.telmetor.Helper;
import com.telmetor.InfoAdapter;
import com.telmetor.R;
import com.telmetor.databinding.FragmentHomeBinding;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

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

/**
 * Registered as the map callback through getMapAsync; onMapReady stores the map and sets
 * mapIsReady, which showMap checks before it touches map or mapmaker.
 */
public class DigFragment extends Fragment  implements OnMapReadyCallback {

    private FragmentHomeBinding binding;
    /**
     * One field per task type. Each grid tap or dialog confirm replaces the field with a new task,
     * and onDestroyView cancels whatever the fields point to at that moment.
     */
    DownloadMydigTask mydigtask;
    DigdoTask digdotask;
    DownloadMarkTask marktask;
    /**
     * The inflated root, kept so that onRequestPermissionsResult can run ini on it after the user
     * grants location access.
     */
    View tempview;
    TextView loadingstr;
    ListView listView;
    private DigViewModel digViewModel;

    TextView textView1;
    private GlobalVariable gv;
    SharedPreferences settings;
    String mytoken,mybadge;
    /**
     * Bnum of the last list row tapped, parsed to a long; DigdoTask sends it and, on a non-empty
     * reply, passes it to Evenlist as bnum.
     */
    long tempid=0;
    /**
     * Progress counters: alltask is how many results an action waits for (both grid actions set it
     * to 1), indextask is how many have arrived, and errortask is 0 or 1; CompeletNetWork compares
     * them after each result.
     */
    long alltask=0;
    long indextask=0;
    long errortask=0;

    //GPS變數
    double mylat=0,mylng=0,Alt=0,mapIsReady=0,IsrunNearby=0;
    /**
     * getLocal (from the last known fix) and the location listener update this field; until a
     * fix is known the marker, the camera and every request use 0,0.
     */
    LatLng latlng=new LatLng(0,0);

    //Google Map
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * The single marker for the device position; onMapReady creates it only when a location
     * permission is held, and showMap moves it.
     */
    Marker mapmaker;
    /** The markers of the last nearby search; the next one replaces them. */
    List<Marker> markerList = new ArrayList<>();
    GoogleMap map;
    private MapView mapView;
    /**
     * The latest fix from mListener; it stays null until the first update arrives, so the
     * re-locate action's own showMap call needs at least one update first.
     */
    Location nowLocation;
    /**
     * Inflates the layout, starts the MapView with any saved map state, and sizes it. Location
     * setup, preferences and the grid run here only when a location permission is already held;
     * otherwise onRequestPermissionsResult repeats the same three calls once access is granted.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root= inflater.inflate(R.layout.fragment_dig, null);
        tempview=root;
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }
        mapView = root.findViewById(R.id.map);
        mapView.onCreate(mapViewBundle);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        //螢幕高度
        int screenHeight = metrics.heightPixels;
        //手機寬度
        int screenWidth= metrics.widthPixels;
        // The map takes 90% of the screen height; on a screen 2000 px tall that is
        // (int)(2000*0.90) = 1800 px.
        mapView.getLayoutParams().height= (int)   (screenHeight*0.90);
        //檢查取得GPS權限
        if ( ( ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (
        ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        ) {
            Toast.makeText(getActivity().getApplicationContext(),R.string.msg_16,Toast.LENGTH_SHORT).show();
            // Request code 343 is matched in onRequestPermissionsResult, and the order fine then
            // coarse fixes the indexes it reads in grantResults.
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 343);
        }
        else
        {
            // getLocal runs before getMapAsync, so a last known fix is already in latlng when
            // onMapReady places mapmaker; the showMap call inside getLocal skips the camera while
            // mapIsReady is still 0.
            getLocal();
            ini(root);
            mapView.getMapAsync(this);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(R.string.app_name);
        return root;
    }


    // The MapView needs the fragment's lifecycle forwarded to it; its state is saved under
    // MAP_VIEW_BUNDLE_KEY, where onCreateView reads it back.
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle mapViewBundle = new Bundle();
        mapView.onSaveInstanceState(mapViewBundle);
        outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        mapView.onDestroy();
        // The fixes stop with the view that shows them.
        LocationManager locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(mListener);
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no finished
        // request writes to views or starts activities once the view is gone; passing true lets a
        // running request thread be interrupted.
        if (digdotask != null) {
            digdotask.cancel(true);
        }
        digdotask = null;
        if (mydigtask != null) {
            mydigtask.cancel(true);
        }
        mydigtask = null;
        if (marktask != null) {
            marktask.cancel(true);
        }
        marktask = null;
    }


    /**
     * Opens the encrypted preference store, reads the saved token, then binds the status text and
     * list views and builds the action grid. If creating the store throws, the error is only
     * printed and mytoken keeps its old value (null on the first call), while the views are still
     * bound.
     */
    public void ini(View root)
    {
        //取得加密儲存的設定
        final String PREFS_NAME = "telmetor";
        // A 256-bit AES-GCM key without padding, for decryption and encryption, under the
        // library's default master key alias; MasterKey uses this spec to create or load the key
        // in the Android keystore.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        try {
            MasterKey masterKey = new MasterKey.Builder(getActivity().getApplicationContext())
                    .setKeyGenParameterSpec(keyGenParameterSpec)
                    .build();
            // Preference names are encrypted with AES256-SIV, which is deterministic, so the same
            // name always finds the same stored entry; values use AES256-GCM.
            settings = EncryptedSharedPreferences.create(
                    getActivity().getApplicationContext(),
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            // A missing token yields an empty string, which the tasks still send as mytoken.
            mytoken=settings.getString("mytoken","");
            Log.i("TelmeTor-Frag", mytoken.isEmpty() ? "no token" : "token loaded");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadingstr=root.findViewById(R.id.loadingstr);
        listView=root.findViewById(R.id.listdig);
        iniGridView(root);
    }

    /**
     * Builds a three-cell grid from parallel arrays: icons[i] and the label at index i form row i
     * of data, and SimpleAdapter binds the "image" and "text" keys to R.id.image and R.id.text.
     */
    public void iniGridView(View root)
    {
        int[] icons = {R.drawable.itemre,R.drawable.itemsearch,R.drawable.itemsearchnearby};
        String[] texts = {"重新定位", "搜尋此地", "查看附近"};
        String[] texts_en = {"Re-locate", "Search Here", "Search Nearby"};
/*** 把圖片、文字，通過HashMap關聯起來 ***/
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        //取得系統中目前語系
        Locale l = Locale.getDefault();
        //取得系統語系縮寫語言
        String s = l.getLanguage();
        // The bound 3 matches the length of all three arrays; labels come from texts when the
        // device language code is "zh" and from texts_en for any other language.
        for (int i = 0; i < 3; i++)
        {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("image", icons[i]);
            if (s.equals("zh")) {
                item.put("text", texts[i]);
            }
            else{
                item.put("text", texts_en[i]);
            }
            data.add(item);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(
                getActivity().getApplicationContext(),data,
                R.layout.grid_item,//每一筆資料的畫面,自訂
                new String[]{"image","text"},//使用data資料中的那些key值
                new int[]{R.id.image,R.id.text});
        GridView gridView=root.findViewById(R.id.diggridView);
        gridView.setNumColumns(3);
        gridView.setBackgroundColor(Color.rgb(172,172,172));
        gridView.setAdapter(simpleAdapter);
        // which is the cell position: 0 re-locates, 1 lists entries here, 2 loads nearby markers.
        // Each branch sets IsrunNearby first, because showMap moves the camera only while it is 0.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3)
            {
                //重新定位
                if(which==0)
                {
                    IsrunNearby=0;
                    getLocal();
                    mapView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    // getLocal may already have centred on the last known GPS fix; this call adds
                    // the listener's latest fix. Both centre on the latlng field, and showMap only
                    // null-checks the Location it is given.
                    if(nowLocation!=null) {
                        showMap(nowLocation);
                    }
                }
                //搜尋此地
                if(which==1)
                {
                    IsrunNearby=0;
                    // Only this action checks connectivity; when it fails, CheckNetWork has
                    // already shown a toast and nothing else changes. The map is hidden here, and
                    // the list appears when DownloadMydigTask parses its reply.
                    if(CheckNetWork()) {
                        mapView.setVisibility(View.GONE);
                        loadingstr.setText(R.string.msg_22);
                        mydigtask = new DownloadMydigTask();
                        // A newly built task is PENDING, so it runs; AsyncTask allows execute once
                        // per instance, which is why each tap builds a new one. The counters reset
                        // so a single result completes the action, and msg_22 is replaced by the
                        // loading text at once.
                        if (mydigtask.getStatus() == AsyncTask.Status.PENDING) {
                            alltask=1;
                            indextask=0;
                            errortask=0;
                            loadingstr.setText("Loadding...");
                            mydigtask.execute(mytoken);
                        }
                    }
                }
                //查看附近
                if(which==2)
                {
                    // Nearby mode: IsrunNearby=1 keeps location updates from pulling the camera
                    // back to zoom 18 over the nearby markers. getLocal runs first, so a last
                    // known GPS fix, if any, is in latlng before the request reads it.
                    IsrunNearby=1;
                    getLocal();
                    mapView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    alltask=1;
                    indextask=0;
                    errortask=0;
                    loadingstr.setText("Loadding...");
                    // The task reads latlng on its background thread when it runs. With no
                    // connection the request throws, the reply stays empty, and parsing it leads
                    // to the JSON error branch and msg_3.
                    marktask=new DownloadMarkTask();
                    if (marktask.getStatus() == AsyncTask.Status.PENDING) {
                        loadingstr.setText("Loadding...");
                        marktask.execute(mytoken);
                    }
                }
            }
        });
    }

    /**
     * Called at the end of each list or marker result. With alltask=1 and no error, the first
     * result moves indextask from 0 to 1, so 1==1 and the status shows the update time.
     */
    public void CompeletNetWork()
    {
        // errortask only becomes 1 on a JSON parse failure. It stays 1 until the next action
        // resets it, and its message stays on screen.
        if(errortask!=0)
        {
            loadingstr.setText(R.string.msg_3);
        }
        else if(indextask==alltask) {
            // Local time with a 24-hour clock, so 2 pm shows as 14 in the HH field.
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();
            String strDate = sdFormat.format(date);
            loadingstr.setText("Updated:"+strDate);
        }
    }
    //檢查網路狀態
    public boolean CheckNetWork()
    {
        // Returns true only when an active network exists, is connected and is available; both
        // failure paths show the same toast, in Chinese for a "zh" device language and in English
        // otherwise, and return false.
        ConnectivityManager mConnectivityManager;
        NetworkInfo mNetworkInfo;
        boolean netstate=false;

        Context applicationContext = getActivity().getApplicationContext();
        //取得系統中目前語系
        Locale l = Locale.getDefault();
        //取得系統語系縮寫語言
        String s = l.getLanguage();

        mConnectivityManager =  (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isConnected())
            if (mNetworkInfo.isAvailable())
            {
                netstate = true;
            }
            else
            {
                if (s.equals("zh")) {
                    Toast.makeText(applicationContext,"目前手機未連結網路!",
                            Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(applicationContext,"Network is unavailable!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        else
        {
            if (s.equals("zh")) {
                Toast.makeText(applicationContext,"目前手機未連結網路!",
                        Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(applicationContext,"Network is unavailable!",
                        Toast.LENGTH_SHORT).show();
            }
        }
        return netstate;
    }

    /**
     * Sets map and mapIsReady first; the permission check below then decides whether the location
     * layer, traffic, indoor maps, buildings, zoom buttons and mapmaker are set up.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        Log.i("Google Map", "MapReady");
        mapIsReady=1;
        map=googleMap;
        //地圖類型
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        //檢查取得GPS權限
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;}
        Log.i("Google Map", "MapReady Yes permission");
        // setMyLocationEnabled needs a location permission, which the check above ensures; it
        // draws the platform's own location dot in addition to mapmaker.
        map.setMyLocationEnabled(true);
        //顯示交通訊息
        map.setTrafficEnabled(true);
        //顯示室內地圖
        map.setIndoorEnabled(true);
        //3D建築物
        map.setBuildingsEnabled(true);
        //顯示放大縮小按鈕
        map.getUiSettings().setZoomControlsEnabled(true);
        //設定標記
        mapmaker = map.addMarker(new MarkerOptions()
                .position(latlng)
                .title("埋藏事件")
                .snippet("這裡")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.bfpoint)));
        mapView.onResume();
    }

    /**
     * Only request code 343 is handled. grantResults follows the requested order, fine at index 0
     * and coarse at 1, so approving only approximate location still passes; length > 1 rejects the
     * empty result an interrupted request returns.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 343:
            {
                //如果允許權限再初始化一次 (fine or coarse: either one is enough)
                if ( (grantResults.length > 1) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // Same order as in onCreateView: fix first, then the views and grid on the
                    // saved root, then the map callback.
                    getLocal();
                    ini(tempview);
                    mapView.getMapAsync(this);
                }
                else
                {
                    Toast.makeText(getActivity().getApplicationContext(),R.string.msg_16,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //取得目前位置
    private void getLocal()
    {
        // Either permission is enough, as in onCreateView; approximate location gives coarser
        // fixes.
        if ( (ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)) {
            //取得系統服務, LocationManager 物件
            Log.i("GPS", "GPS Start");
            LocationManager locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // The last known fix comes only from the GPS provider; a null result leaves latlng as
            // it was, which is 0,0 before any fix.
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            //如果上次的紀錄存在, 就透過回呼函式顯示地圖, 並將地圖定位在目前的位置
            if (lastKnownLocation != null) {
                Log.i("GPS", "GPS Last");
                //取得經緯度
                mylat = lastKnownLocation.getLatitude();
                mylng = lastKnownLocation.getLongitude();
                Alt = lastKnownLocation.getAltitude();
                latlng = new LatLng(mylat, mylng);
                showMap(lastKnownLocation);
            }
            Log.d("GPS", "request Update: ");
            // Both providers report to mListener with minimums of 1000 ms and 1 m between updates.
            // Registering the same listener again, as each re-locate or nearby tap does, replaces
            // its earlier request rather than adding one; it stays registered until onDestroyView.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, mListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mListener);
        }
    }

    //顯示在地圖上
    void showMap(Location location) {
        //確認位置是否存在
        if ( location != null) {
            //地圖已就緒且不是在附近查看模式
            if((mapIsReady==1) && (IsrunNearby==0)) {
                // Reached only when the map is ready and nearby mode is off. The camera and
                // mapmaker use the latlng field that callers set beforehand; zoom 18 is much
                // closer than the zoom 12 used for nearby markers.
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                //移動地圖到目前的位置
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 18));
                //標記地圖位置
                mapmaker.setPosition(latlng);
                mapView.onResume();
            }
        }
    }

    //非同步定時取得目前定位座標
    LocationListener mListener = new LocationListener() {
        // Called on the main thread, whose looper the registration used, for each update from
        // either provider; the shared position fields change before showMap, so showMap and any
        // task started later both see this fix.
        @Override
        public void onLocationChanged(Location location) {
            Log.i("GPS", "GPS change");
            //取得經緯度
            mylat = location.getLatitude();
            mylng = location.getLongitude();
            Alt = location.getAltitude();
            latlng = new LatLng(mylat, mylng);
            nowLocation=location;
            showMap(location);
        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }
        @Override
        public void onProviderEnabled(String s) {

        }
        @Override
        public void onProviderDisabled(String s) {

        }
    };

    //Google Map解析標記
    private class DownloadMarkTask extends AsyncTask<String, Void, String> {
        /**
         * Posts the token, the fixed xcode value and the current latlng as a form and returns the
         * reply body, or an empty string when the status is not 200 or the request throws before
         * the body is read.
         */
        @Override
        protected String doInBackground(String... params) {
            //取得參數
            String mytoken = params[0];
            // Returns null only when cancelled before starting; onPostExecute is then not called,
            // so its parsing never receives null.
            if (isCancelled()) { return null; }
            //取得資料
            String result = "";
            try {
                URL url = new URL("https://www.app-server.example/v2022/android/getmarknearby.cshtml");
                //透過url物件產生網路連線物件
                HttpsURLConnection urlConnection =  (HttpsURLConnection)url.openConnection();
                //設定連線的timeout毫秒值
                urlConnection.setConnectTimeout(8000);
                //允許連線
                urlConnection.setDoOutput(true);
                //允許輸入
                urlConnection.setDoInput(true);
                //產生欲傳遞伺服器內容變數
                String shead = "mytoken=" + URLEncoder.encode(mytoken,"UTF-8") + "&" +
                        "xcode=" + URLEncoder.encode("XCODE_PLACEHOLDER","UTF-8") + "&" +
                        "lat=" + URLEncoder.encode(String.valueOf(latlng.latitude), "UTF-8") + "&" +
                        "lng=" + URLEncoder.encode(String.valueOf(latlng.longitude), "UTF-8");
                //設定連線方式
                urlConnection.setRequestMethod("POST");
                // 設定欲傳遞內容大小
                urlConnection.setFixedLengthStreamingMode(shead.getBytes().length);
                //設置傳遞請求內容的格式與編碼
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                //關閉原有的連線
                urlConnection.setRequestProperty("Connection", "Close");

                //連線並且將欲傳遞的內容送出
                PrintWriter printWriter = new PrintWriter(urlConnection.getOutputStream());
                // URLEncoder output is ASCII, so the character count of shead equals the byte
                // count given to setFixedLengthStreamingMode; a latitude of -33.5 goes out as
                // lat=-33.5, since '-' and '.' are left unencoded.
                printWriter.print(shead);
                printWriter.close();

                //連線成功
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    // readLine drops line breaks, so a reply spread over several lines is joined
                    // into one string; JSON parsing is unaffected because line breaks may only
                    // appear as whitespace between tokens.
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream())
                    );
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    // get all content information
                    result = stringBuilder.toString();
                    //取出內容資料
                    bufferedReader.close();
                }
                //釋放連線
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //回傳資料
            return result;
        }

        /**
         * Old markers are removed before parsing, so a failed request leaves the map with no
         * nearby markers. The reply must be a JSON array of objects with fields Mlat, Mlng, Mtitle
         * and Mnum, where Mlat and Mlng parse as doubles.
         */
        @Override
        protected void onPostExecute(String result) {
            for (Marker old : markerList) {
                old.remove();
            }
            markerList.clear();
            //===解析資料並且直接顯示在地圖上
            try {
                //解析JSON格式資料,並且放入arraylist管理
                JSONArray jsonArray=new JSONArray(result);
                // Each object becomes one marker titled Mtitle with Mnum as snippet; for example
                // an object with Mlat "10.5" and Mlng "20.25" becomes a marker at 10.5, 20.25.
                for(int i=0;i<jsonArray.length();i++)
                {
                    JSONObject jsonData=jsonArray.getJSONObject(i);
                    final String strLat=jsonData.getString("Mlat");
                    final String strLng=jsonData.getString("Mlng");
                    final String strTitle=jsonData.getString("Mtitle");
                    final String strMnum=jsonData.getString("Mnum");
                    // 开始标点，并显示infowindow，点击标点触发监听，启动新的intent
                    Marker eventmarker=map.addMarker(new MarkerOptions()
                            .title(strTitle)
                            .snippet(strMnum)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.bfpoint))
                            .position(new LatLng(Double.parseDouble(strLat), Double.parseDouble(strLng)))
                    );
                    // snippet 存放事件編號，每建立一個标点就放到markerList
                    markerList.add(eventmarker);
                }
                //自动聚焦到我的位置
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 12));
                // The listener is set again after each successful load and applies to whichever
                // marker is tapped; its snippet is passed to Eventcheck as bnum.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        Intent intent = new Intent(getActivity().getApplicationContext(),Eventcheck.class);
                        Bundle bundle=new Bundle();
                        bundle.putString("bnum", marker.getSnippet());
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Returning false keeps the map's default click handling, which centres
                        // the camera on the marker and opens its info window, while Eventcheck
                        // starts.
                        return false;
                    }
                });
                //============更新進度============
                indextask+=1;
            }
            catch(JSONException er)
            {
                // An empty or malformed reply still counts as a finished result, and errortask=1
                // makes CompeletNetWork show msg_3 instead of the update time.
                indextask+=1;
                errortask=1;
                er.printStackTrace();
            }
            CompeletNetWork();
            System.gc();
        }
    }

    //Google Map Digdo埋藏
    private class DigdoTask extends AsyncTask<String, Void, String> {
        /**
         * Takes five strings in execute order: token, entry number, latitude, longitude, altitude.
         * The position is fixed when the dialog is confirmed, while the other two tasks read
         * latlng as they run.
         */
        @Override
        protected String doInBackground(String... params) {
            //取得參數
            String mytoken = params[0];
            String bnum=params[1];
            String mylat=params[2];
            String mylng=params[3];
            String myalt=params[4];
            if (isCancelled()) { return null; }
            //取得資料
            String result = "";
            try {
                URL url = new URL("https://www.app-server.example/v2022/Android/digdo.cshtml");
                //透過url物件產生網路連線物件
                HttpsURLConnection urlConnection =  (HttpsURLConnection)url.openConnection();
                //設定連線的timeout毫秒值
                urlConnection.setConnectTimeout(8000);
                //允許連線
                urlConnection.setDoOutput(true);
                //允許輸入
                urlConnection.setDoInput(true);
                //產生欲傳遞伺服器內容變數
                String shead = "mytoken=" + URLEncoder.encode(mytoken,"UTF-8") + "&" +
                        "xcode=" + URLEncoder.encode("XCODE_PLACEHOLDER","UTF-8") + "&" +
                        "mylat=" + URLEncoder.encode(mylat, "UTF-8") + "&" +
                        "mylng=" + URLEncoder.encode(mylng, "UTF-8") + "&" +
                        "myalt=" + URLEncoder.encode(myalt, "UTF-8") + "&" +
                        "bnum=" + URLEncoder.encode(bnum, "UTF-8");
                //設定連線方式
                urlConnection.setRequestMethod("POST");
                // 設定欲傳遞內容大小
                urlConnection.setFixedLengthStreamingMode(shead.getBytes().length);
                //設置傳遞請求內容的格式與編碼
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                //關閉原有的連線
                urlConnection.setRequestProperty("Connection", "Close");

                //連線並且將欲傳遞的內容送出
                PrintWriter printWriter = new PrintWriter(urlConnection.getOutputStream());
                printWriter.print(shead);
                printWriter.close();

                //連線成功
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    Log.i("responcode", String.valueOf(urlConnection.getResponseCode()));
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream())
                    );
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    // get all content information
                    result = stringBuilder.toString();
                    //取出內容資料
                    bufferedReader.close();
                }
                //釋放連線
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //回傳資料
            return result;
        }

        /**
         * DigdoTask leaves alltask, indextask and errortask untouched, so its outcome is reported
         * only here and not through CompeletNetWork.
         */
        @Override
        protected void onPostExecute(String result) {
            // The raw server reply is shown as the message. It is empty when the request failed or
            // returned a non-200 status: then msg_3 shows and no event opens.
            if (result.equals("")) {
                loadingstr.setText(R.string.msg_3);
                Toast.makeText(getActivity().getApplicationContext(),R.string.msg_3, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(getActivity().getApplicationContext(),result, Toast.LENGTH_SHORT).show();
            // Any non-empty reply is treated as success, and Evenlist opens with tempid as its
            // bnum extra, the value as it stands when the reply arrives.
            Intent intent = new Intent(getActivity().getApplicationContext(),Evenlist.class);
            Bundle bundle=new Bundle();
            bundle.putString("bnum", String.valueOf(tempid));
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    //下載目前范圍在的建立埋藏
    private class DownloadMydigTask extends AsyncTask<String, Void, String> {
        /**
         * Posts token, xcode, latlng and Alt and reads the reply the same way DownloadMarkTask
         * does; onPostExecute turns it into the list of entries for this position.
         */
        @Override
        protected String doInBackground(String... params) {
            //取得參數
            String mytoken = params[0];
            if (isCancelled()) { return null; }
            //取得資料
            String result = "";
            try {
                URL url = new URL("https://www.app-server.example/v2022/android/digherelist.cshtml");
                //透過url物件產生網路連線物件
                HttpsURLConnection urlConnection =  (HttpsURLConnection)url.openConnection();
                //設定連線的timeout毫秒值
                urlConnection.setConnectTimeout(8000);
                //允許連線
                urlConnection.setDoOutput(true);
                //允許輸入
                urlConnection.setDoInput(true);
                //產生欲傳遞伺服器內容變數
                String shead = "mytoken=" + URLEncoder.encode(mytoken,"UTF-8") + "&" +
                        "xcode=" + URLEncoder.encode("XCODE_PLACEHOLDER","UTF-8") + "&" +
                        "mylat=" + URLEncoder.encode(String.valueOf(latlng.latitude), "UTF-8") + "&" +
                        "mylng=" + URLEncoder.encode(String.valueOf(latlng.longitude), "UTF-8") + "&" +
                        "myalt=" + URLEncoder.encode(String.valueOf(Alt), "UTF-8");
                //設定連線方式
                urlConnection.setRequestMethod("POST");
                // 設定欲傳遞內容大小
                urlConnection.setFixedLengthStreamingMode(shead.getBytes().length);
                //設置傳遞請求內容的格式與編碼
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                //關閉原有的連線
                urlConnection.setRequestProperty("Connection", "Close");
                //連線並且將欲傳遞的內容送出
                PrintWriter printWriter = new PrintWriter(urlConnection.getOutputStream());
                printWriter.print(shead);
                printWriter.close();
                //連線成功
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream())
                    );
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    // get all content information
                    result = stringBuilder.toString();
                    //取出內容資料
                    bufferedReader.close();
                }
                //釋放連線
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //回傳資料
            return result;
        }

        /**
         * Builds one row per JSON object and two parallel lists: listInforData for the adapter,
         * and bnum, where bnum.get(i) is the number of row i, which the click handler depends on.
         */
        @Override
        protected void onPostExecute(String result) {
            ArrayList<String> bnum = new ArrayList<String>();
            List<HashMap<String, String>> listInforData =  new ArrayList<HashMap<String, String>>();
            //===解析資料並且直接顯示在listview上
            ListView listBk=getView().findViewById(R.id.listdig);
            // The adapter is built with listInforData before the loop fills it and is set on the
            // list only after every row parsed.
            InfoAdapter infoAdapter=new InfoAdapter(getActivity() , listInforData, R.layout.list_info);
            try {
                //解析JSON格式資料,並且放入arraylist管理
                JSONArray jsonArray=new JSONArray(result);
                for(int i=0;i<jsonArray.length();i++)
                {
                    JSONObject jsonData=jsonArray.getJSONObject(i);
                    final String strBnum=jsonData.getString("Bnum");
                    bnum.add(strBnum);
                    final String strTitle=jsonData.getString("Btitle");
                    final String strContext=jsonData.getString("Bcontext");
                    // The picture link is the fixed picture page with Bpicid appended as id,
                    // unencoded, so Bpicid must already be a valid query value.
                    final String strUrl="https://www.app-server.example/v2022/android/whopic.cshtml?id="+jsonData.getString("Bpicid");
                    HashMap<String,String> hashMap = new HashMap<>();
                    hashMap.put("bnum", strBnum);
                    hashMap.put("picurl",strUrl);
                    hashMap.put("title",strTitle);
                    hashMap.put("context",strContext);
                    listInforData.add(hashMap);
                }
                listBk.setAdapter(infoAdapter);
                Helper.getListViewSize(listBk,100,getActivity());
                //============listView Item Click Event============
                //設定listView的事件處理函式
                listBk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    //當按下item時要做的事
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes bnum, which was filled in row order; Long.valueOf
                        // requires Bnum to be a decimal integer string, so "42" becomes 42.
                        tempid=Long.valueOf(bnum.get(position));
                        DialogInterface.OnClickListener dialogOnclickListener = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes starts a new DigdoTask with the position current at
                                        // this moment; No, or dismissing the dialog, only closes
                                        // it.
                                        digdotask=new DigdoTask();
                                        if (digdotask.getStatus() == AsyncTask.Status.PENDING) {
                                            loadingstr.setText("Loadding...");
                                            digdotask.execute(mytoken, String.valueOf(tempid),
                                                    String.valueOf(latlng.latitude), String.valueOf(latlng.longitude),
                                                    String.valueOf(Alt));
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.msg_23)
                                .setPositiveButton("Yes", dialogOnclickListener)
                                .setNegativeButton("No", dialogOnclickListener)
                                .show();
                    }
                });
                listBk.setVisibility(View.VISIBLE);
                //============更新進度============
                indextask+=1;
            }
            catch(JSONException er)
            {
                // A bad reply clears the list's adapter while its visibility stays as it was;
                // errortask=1 makes CompeletNetWork show msg_3.
                listBk.setAdapter(null);
                indextask+=1;
                errortask=1;
                er.printStackTrace();
            }
            CompeletNetWork();
            System.gc();
        }
    }
}
