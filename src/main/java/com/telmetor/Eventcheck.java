/*
 * Loads one event record for the bnum extra, fills in the title, the burier line, the coordinates
 * and the message, then fetches the burier's picture and, for a readable event with a photo, the
 * event photo, and puts the event on a map. Location permission is checked first; only once it is
 * held do getLocal and ini run, so the location fix and the download start together. Both task
 * classes share the alltask, indextask and errortask counters, which CompeletNetWork reads to set
 * the status line. showDistance is called from both the location listener and the download result,
 * and it draws only once both positions are known.
 */
package com.telmetor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telmetor.databinding.ActivityEventcheckBinding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one buried event ("bnum" extra) before it is dug: title, who buried it and when, where it
 * lies, how far it is from the current fix, and a marker on the map. The text and photo are shown
 * only once Bisread is "y".
 */
public class Eventcheck extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Key under which onCreate looks for the map view's saved state inside savedInstanceState.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    ActivityEventcheckBinding binding;
    ProgressDialog myProgressDialog;
    DownloadEventinfoTask myEventinfoTask;
    SharedPreferences settings;
    FunTools funtool = new FunTools(this);
    /**
     * Status counters: alltask is how many requests are expected, indextask how many have ended,
     * and errortask becomes 1 on any failure and stays 1 until ini resets it.
     */
    long alltask = 0, indextask = 0, errortask = 0;
    String mytoken = "", bnum;
    /**
     * Fields of the event record, each copied as a string from the JSON reply; Blat and Blng are
     * parsed to doubles for the map and the distance, and Bisread and Bispic are compared against
     * "y".
     */
    String Bisread, Bdate, Btitle, Bcontext, Blat, Blng, Balt, Bwhoid, Bwhoname, Bispic;
    /**
     * Event position, null until the reply is parsed; showDistance waits for it, and onMapReady is
     * only requested after it is set.
     */
    LatLng latlng;
    /**
     * Latest device fix, from the last known location or from the listener; null until one exists.
     */
    Location nowLocation;
    LocationManager locationManager;
    GoogleMap map;
    boolean IsZh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityEventcheckBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // IsZh chooses between Chinese and English for every label this code sets itself.
        IsZh = Locale.getDefault().getLanguage().equals("zh");
        getSupportActionBar().setSubtitle(IsZh ? "埋藏事件" : "Buried Event");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getExtras() is dereferenced directly, so the activity must be started with a Bundle that
        // holds bnum.
        bnum = getIntent().getExtras().getString("bnum");

        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }
        // The MapView needs the activity's onCreate forwarded to it; the saved bundle is null on a
        // fresh start.
        binding.map.onCreate(mapViewBundle);

        // The request is made only when neither location permission is held; its answer arrives in
        // onRequestPermissionsResult with code 343, which then runs the same two calls as the else
        // branch.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 343);
        } else {
            getLocal();
            ini();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 343) {
            // Only the first entry, fine location, is checked; a denial or an empty result shows
            // msg_16 and closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocal();
                ini();
            } else {
                Toast.makeText(this, R.string.msg_16, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the listener registered in getLocal so it gets no more fixes; locationManager
        // stays null if getLocal never registered it.
        if (locationManager != null) {
            locationManager.removeUpdates(mListener);
        }
        super.onDestroy();
    }

    /**
     * Resets the counters, reads the stored token, wires the photo tap and starts the event
     * download if the network check passes; otherwise nothing is fetched and the status line is
     * not touched.
     */
    public void ini() {
        alltask = 0;
        indextask = 0;
        errortask = 0;
        // Spec for the 256-bit AES-GCM master key under the default alias; Friendsearch and
        // Friendwhoaddme build the same spec to open the same "telmetor" preferences file.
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
            // An empty token opens Login, but ini still carries on, and the download below runs
            // with the empty token.
            if (mytoken.equals("")) {
                startActivity(new Intent(getApplicationContext(), Login.class));
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The pictures and the map are shown once their data has arrived.
        binding.whopic.setVisibility(View.GONE);
        binding.bpic.setVisibility(View.GONE);
        binding.map.setVisibility(View.GONE);
        // Tapping the photo opens Viewpic for the same bnum; CLEAR_TOP with SINGLE_TOP reuses a
        // Viewpic already in the task instead of stacking a new one.
        binding.bpic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Viewpic.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle b = new Bundle();
                b.putString("bnum", bnum);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        if (funtool.CheckNetWork()) {
            myEventinfoTask = new DownloadEventinfoTask();
            // A freshly created task is always PENDING, so this branch always runs; alltask = 1
            // counts the event request itself.
            if (myEventinfoTask.getStatus() == AsyncTask.Status.PENDING) {
                alltask = 1;
                indextask = 0;
                errortask = 0;
                binding.breport.setText("Loadding...");
                // The dialog is dismissed only in the event task's onPostExecute, whether parsing
                // succeeds or fails.
                myProgressDialog = ProgressDialog.show(this, "", "Loadding...");
                myEventinfoTask.execute(mytoken);
            }
        }
    }

    /**
     * Status line: msg_3 after a failed request, the update time once every request is done.
     */
    public void CompeletNetWork() {
        if (errortask != 0) {
            binding.breport.setText(R.string.msg_3);
        } else if (indextask == alltask) {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            binding.breport.setText("Updated:" + sDateFormat.format(new Date()));
        }
    }

    /**
     * Takes the last known fix (GPS, else network) and asks both providers for updates.
     */
    private void getLocal() {
        // This method needs both permissions, while onCreate's check is met by either one; without
        // both, no fix is taken and no listener is registered, so the distance stays blank.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (last != null) {
                nowLocation = last;
            }
            // Asks both providers for updates at most every 1000 ms and only for moves of at least
            // 1 m; all updates go to mListener.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, mListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mListener);
        }
    }

    /**
     * Each new fix replaces nowLocation and redraws the distance; the other three callbacks do
     * nothing.
     */
    LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            nowLocation = location;
            showDistance();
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

    /**
     * Needs both the fix and the event's position; whichever arrives last shows the distance.
     */
    void showDistance() {
        if (nowLocation == null || latlng == null) {
            return;
        }
        // distanceBetween writes the distance in metres into results[0]; Math.round gives whole
        // metres, so 1234.6 is shown as 1235.
        float[] results = new float[1];
        Location.distanceBetween(nowLocation.getLatitude(), nowLocation.getLongitude(),
                Double.parseDouble(Blat), Double.parseDouble(Blng), results);
        binding.textdistance.setText((IsZh ? "距離：" : "Distance: ") + Math.round(results[0]) + (IsZh ? " 公尺" : " m"));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called back through getMapAsync, which runs only after latlng has been set in the event
        // reply.
        Log.i("Google Map", "MapReady");
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // With neither location permission held, the method returns before the marker is added or
        // the camera is moved.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.setMyLocationEnabled(true);
        map.setTrafficEnabled(true);
        map.setIndoorEnabled(true);
        map.setBuildingsEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        // The marker shows Btitle as its title and bnum as its snippet; the camera is then centred
        // on it at zoom 14.
        map.addMarker(new MarkerOptions().position(latlng).title(Btitle).snippet(bnum).icon(BitmapDescriptorFactory.fromResource(R.drawable.bfpoint)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
        // The MapView's onResume is forwarded only here, once the map is ready.
        binding.map.onResume();
    }

    private class DownloadEventinfoTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... arg) {
            // Data stays "" on a non-200 reply or any exception; onPostExecute then fails to parse
            // it and counts an error.
            String Data = "";
            if (isCancelled()) {
                return null;
            }
            try {
                URL url = new URL("https://www.app-server.example/v2022/Android/geteventlist.cshtml");
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setConnectTimeout(8000);
                con.setDoOutput(true);
                con.setDoInput(true);
                // Form body of token, the fixed xcode and bnum, each URL-encoded.
                String body = "mytoken=" + URLEncoder.encode(arg[0], "UTF-8") + "&xcode=" + URLEncoder.encode("XCODE_PLACEHOLDER", "UTF-8") + "&bnum=" + URLEncoder.encode(bnum, "UTF-8");
                con.setRequestMethod("POST");
                // After URL encoding the body is plain ASCII, so its byte count equals its length
                // and matches what PrintWriter writes.
                con.setFixedLengthStreamingMode(body.getBytes().length);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Connection", "Close");
                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(body);
                out.close();
                if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a reply that spans several lines is joined
                    // into one string.
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    Data = sb.toString();
                    rd.close();
                }
                con.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Data;
        }

        protected void onPostExecute(String result) {
            try {
                // An empty reply or a missing key throws JSONException, which the catch below
                // handles.
                JSONObject jo = new JSONObject(result);
                Bisread = jo.getString("Bisread");
                Bdate = jo.getString("Bdate");
                Btitle = jo.getString("Btitle");
                Bcontext = jo.getString("Bcontext");
                Blat = jo.getString("Blat");
                Blng = jo.getString("Blng");
                Balt = jo.getString("Balt");
                Bwhoid = jo.getString("Bwhoid");
                Bwhoname = jo.getString("Bwhoname");
                Bispic = jo.getString("Bispic");

                binding.btitle.setText(Btitle);
                binding.bstr.setText(Bwhoname + " at " + Bdate + " buried");
                binding.textlat.setText((IsZh ? "緯度：" : "Lat: ") + Blat);
                binding.textlng.setText((IsZh ? "經度：" : "Lng: ") + Blng);
                // alltask grows before the picture task is queued, and that task's onPostExecute
                // runs on the main thread only after this method returns, so the status cannot
                // show finished while pictures are still pending.
                alltask += 1;
                new DownloadPicTask(binding.whopic).execute("https://www.app-server.example/v2022/android/whopic.cshtml?id=" + Bwhoid);
                // Only a read event shows its text, and only then can the event photo be fetched.
                if (Bisread.equals("y")) {
                    binding.textmsg.setText(Bcontext);
                    if (Bispic.equals("y")) {
                        alltask += 1;
                        new DownloadPicTask(binding.bpic).execute("https://www.app-server.example/v2022/android/getFeelpic.cshtml?bnum=" + bnum + "&xcode=XCODE_PLACEHOLDER");
                    }
                } else {
                    binding.textmsg.setText(IsZh ? "此埋藏須到現場挖掘後才能閱讀內容。" : "Dig it out on the spot to read it.");
                }
                // Setting latlng unblocks showDistance and is required by the marker in
                // onMapReady.
                latlng = new LatLng(Double.parseDouble(Blat), Double.parseDouble(Blng));
                showDistance();
                binding.map.setVisibility(View.VISIBLE);
                // getMapAsync calls onMapReady on this activity once the map is ready.
                binding.map.getMapAsync(Eventcheck.this);
                indextask += 1;
            } catch (JSONException e) {
                // A failed parse still counts as ended and marks an error, so the status shows
                // msg_3 and no picture or map is requested.
                indextask += 1;
                errortask = 1;
                e.printStackTrace();
            }
            myProgressDialog.dismiss();
            CompeletNetWork();
            System.gc();
        }
    }

    /**
     * Downloads one picture into the given ImageView and shows it; a failure leaves it hidden.
     */
    private class DownloadPicTask extends AsyncTask<String, Void, Bitmap> {
        ImageView target;

        /**
         * Each task fills the one view it was built for: whopic for the burier, bpic for the event
         * photo.
         */
        DownloadPicTask(ImageView target) {
            this.target = target;
        }

        protected Bitmap doInBackground(String... arg) {
            if (isCancelled()) {
                return null;
            }
            try {
                HttpsURLConnection con = (HttpsURLConnection) new URL(arg[0]).openConnection();
                con.setRequestProperty("Connection", "Close");
                con.setConnectTimeout(8000);
                // An HTTP error reply makes getInputStream throw, and an undecodable stream makes
                // decodeStream return null; both cases end as null.
                InputStream in = con.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                con.disconnect();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void onPostExecute(Bitmap result) {
            // The request counts as ended either way; a null bitmap sets errortask, so the status
            // shows msg_3 and the view stays hidden.
            indextask += 1;
            if (result != null) {
                target.setImageBitmap(result);
                target.setVisibility(View.VISIBLE);
            } else {
                errortask = 1;
            }
            CompeletNetWork();
            System.gc();
        }
    }
}
