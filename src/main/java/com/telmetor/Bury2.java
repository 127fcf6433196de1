/*
 * Shows a form for burying a note at the device's current position. Once location access is
 * granted, getLocal takes a stored fix or asks both providers for updates, the map loads in the
 * background, and ini reads the login token from encrypted preferences, binds and hides the form,
 * and starts DownloadMyfriendTask to fill the recipient spinner. Ticking checkBox1 reveals the
 * form, and the radio buttons switch between an open post and one for chosen friends. A picked
 * picture is cropped and saved to a private file. The bury button checks the fields into string
 * fields that UploadburyTask posts as multipart form data, and the screen closes on any non-empty
 * answer.
 */
package com.telmetor;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bury2 extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Progress counters for the network tasks: alltask is how many were started, indextask how
     * many have finished, and errortask becomes 1 after a failure. CompeletNetWork compares them
     * to choose the status text.
     */
    long alltask=0,indextask=0,errortask=0;
    /**
     * Parallel lists filled by the friend download. Entry i of the names shown in spinnerwho
     * belongs to entry i of the ids that the bury handler joins into fwho.
     */
    ArrayList<String> myfriendlistname=new ArrayList<String>();
    ArrayList<String> myfriendlistid=new ArrayList<String>();

    /**
     * Altitude of the latest fix, sent as falt; it stays 0.0 until getLocal or the listener stores
     * a fix.
     */
    Double Alt=0.0;

    private String TAG = this.getClass().getSimpleName();

    /**
     * Becomes "y" only after a cropped picture has been written to uploadFile, and the upload
     * sends file bytes only then. Opening the gallery sets it back to "n", so a cancelled pick
     * sends no picture.
     */
    String ispickpic="n";
    View tmpview;

    /**
     * Starting path of the picture file. SaveToJpg2 replaces it with a file in the app's private
     * Images directory, and the upload and the success handler use whatever path it holds at that
     * moment.
     */
    String uploadFile= Environment.getExternalStorageDirectory() + "/buryfeelpictemporary.jpg";
    private static final int Gallerypick = 1;

    /**
     * Position used for the map marker and sent as flat/flng. Only onLocationChanged assigns it;
     * until then it is (0,0).
     */
    LatLng latlng=new LatLng(0,0);

    TextView loadingstr;

    Button buttonbury,buttonpickpure;
    TextView textView1,textView2,textView3,textView4,textView5,textView6,textView7,textView8;
    TextView textLat,textLng,textAlt;
    CheckBox checkBox1,checkBox2,checkBox3;
    EditText editTitle,editContext;
    RadioGroup buryradiogroup ;
    RadioButton buryradioa,buryradiob;
    MultiSelectionSpinner spinnerwho;
    Spinner spinnerreturn;
    ImageView temppic;

    UploadburyTask myuploadtask;
    DownloadMyfriendTask myfriendtask;

    /**
     * getLocal sets this to 1 once location access is held, whether or not a fix exists yet. The
     * checkBox1 handler needs it to reveal the form.
     */
    long GPSisOK=0;

    /**
     * Becomes 1 in onMapReady. showMap moves the camera and marker only after that, because map is
     * null before.
     */
    double mapIsReady=0;
    /**
     * Coordinates of the latest fix, written by getLocal and by the listener.
     */
    double mylat=0;
    double mylng=0;
    private MapView mapView;
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";

    /**
     * Upload values as strings. The bury handler fills them on the UI thread and UploadburyTask
     * reads them in the background; every press resets each one to "" before rebuilding it.
     */
    String flat,flng,falt,title,content,ftype,fwho,fshow,npost,freturn;
    /**
     * Login token read in ini from encrypted preferences. It is passed as the first parameter to
     * both tasks, which URL-encode it.
     */
    String mytoken,mybadge;

    /**
     * Request code of the gallery pick; onActivityResult matches it to start cropping.
     */
    private static final int REQUEST_IMAGE_SELECT =100;
    SharedPreferences settings;

    private Intent mIntentService;
    private PendingIntent mPendingIntent;

    /**
     * Helper whose CheckNetWork gates both the friend download and revealing the form.
     */
    FunTools funtool=new FunTools(Bury2.this);

    /**
     * map is stored by onMapReady. mapmaker is added there only when location access is held.
     */
    GoogleMap map;
    Marker mapmaker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bury2);

        getSupportActionBar().setSubtitle(R.string.title_bury2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        // The map view keeps its own state in a nested bundle. On a first start there is none, and
        // null is passed.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        mapView = findViewById(R.id.map);
        mapView.onCreate(mapViewBundle);




        // Location access gates all other setup. Without either permission, the request goes out
        // with code 343, and onRequestPermissionsResult runs the same three steps when access is
        // granted.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED  && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(Bury2.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 343);
        }
        else
        {
            // Location runs first, so GPSisOK and any stored fix exist before the form is built.
            // getMapAsync later calls onMapReady on this activity.
            getLocal();
            mapView.getMapAsync(this);
            ini();
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's up arrow simply closes this screen.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens the encrypted preferences, checks for a token, binds and hides the form views, fills
     * the return spinner and starts the friend download. Both callers run getLocal before it.
     */
    public void ini(){


        alltask=0;
        indextask=0;
        errortask=0;

        // Spec for the master key under the default alias: a 256-bit AES key in GCM mode with no
        // padding, usable for encryption and decryption.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(MasterKey.DEFAULT_MASTER_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();

        String PREFERENCE_FILE_KEY = "telmetor";
        try {
            MasterKey masterKey = new MasterKey.Builder(this).setKeyGenParameterSpec(keyGenParameterSpec).build();
            // Preference names are encrypted with AES256-SIV, which is deterministic, so a name
            // can still be looked up. Values use AES256-GCM.
            settings = EncryptedSharedPreferences.create(this,
                    PREFERENCE_FILE_KEY,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            mytoken=settings.getString("mytoken", "");
            // Without a stored token the login screen opens on top. This screen still finishes its
            // own setup underneath.
            if(mytoken.equals(""))
            {
                Intent sigin=new Intent(getApplicationContext(), Login.class);
                startActivity(sigin);
            }
        } catch (GeneralSecurityException | IOException e) {
            // On a key store or file error, mytoken keeps its previous value and the rest of setup
            // continues.
            e.printStackTrace();
        }


        loadingstr=findViewById(R.id.loadingstr);




        checkBox1 = findViewById(R.id.checkBox1);
        checkBox2 = findViewById(R.id.checkBox2);
        checkBox3 = findViewById(R.id.checkBox3);

        buttonbury = findViewById(R.id.buttonbury) ;
        buttonpickpure = findViewById(R.id.buttonpickpure) ;

        textView1 = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        textView3 = findViewById(R.id.textView3);
        textView4 = findViewById(R.id. textView4);
        textView5 = findViewById(R.id.textView5);
        textView6 =  findViewById(R.id.textView6);
        textView7 =  findViewById(R.id. textView7);
        textView8 =  findViewById(R.id. textView8);
        textLat=findViewById(R.id.textLat);
        textLng=findViewById(R.id.textLng);
        textAlt=findViewById(R.id.textAlt);

        editTitle = findViewById(R.id.editTitle);
        editContext = findViewById(R.id.editContext);

        buryradiogroup =  findViewById(R.id.buryradiogroup);
        buryradioa =  findViewById(R.id.buryradioa);
        buryradiob =  findViewById(R.id.buryradiob);

        spinnerwho = findViewById(R.id.spinnerwho);
        spinnerreturn = findViewById(R.id.spinnerreturn);
        temppic =  findViewById(R.id.temppic);

        // checkBox2 has no listener; its state is read only when the bury button is pressed.
        checkBox1.setOnClickListener(ClickIntHere);
        checkBox3.setOnClickListener(ClickIntHere);
        buttonbury.setOnClickListener(ClickIntHere);
        buttonpickpure.setOnClickListener(ClickIntHere);
        buryradioa.setOnClickListener(ClickIntHere);
        buryradiob.setOnClickListener(ClickIntHere);

        // The form starts hidden, and a click on checkBox1 reveals it. checkBox1, loadingstr and
        // the radio group itself stay visible.
        buttonbury.setVisibility(View.GONE);
        buttonpickpure.setVisibility(View.GONE);
        checkBox2.setVisibility(View.GONE);
        checkBox3.setVisibility(View.GONE);
        textView1.setVisibility(View.GONE);
        textView2.setVisibility(View.GONE);
        textView3.setVisibility(View.GONE);
        textView4.setVisibility(View.GONE);
        textView5.setVisibility(View.GONE);
        textView6.setVisibility(View.GONE);
        textView7.setVisibility(View.GONE);
        textView8.setVisibility(View.GONE);
        textLat.setVisibility(View.GONE);
        textLng.setVisibility(View.GONE);
        textAlt.setVisibility(View.GONE);
        editTitle.setVisibility(View.GONE);
        editContext.setVisibility(View.GONE);
        buryradioa.setVisibility(View.GONE);
        buryradiob.setVisibility(View.GONE);
        spinnerwho.setVisibility(View.GONE);
        spinnerreturn.setVisibility(View.GONE);
        temppic.setVisibility(View.GONE);
        mapView.setVisibility(View.GONE);

        // The selected position is sent as freturn. Position 0 is the first entry, and position n
        // is "n years"; choosing "5 years" sends "5".
        String[] items = new String[] { "不約定" , "1 year", "2 years", "3 years", "4 years", "5 years", "6 years",   "7 years",   "8 years",   "9 years",   "10 years", "11 years","12 years","13 years","14 years","15 years","16 years","17 years","18 years","19 years","20 years","21 years","22 years","23 years","24 years","25 years","26 years","27 years","28 years","29 years", "30 years" };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Bury2.this,R.layout.myspinner, items);
        adapter.setDropDownViewResource(R.layout.myspinner);
        spinnerreturn.setAdapter(adapter);



        // Starts the friend download. Its onPostExecute fills spinnerwho and updates loadingstr
        // when it finishes.
        getburyfeelwebdata();
        // Hides the soft keyboard when the content field loses focus.
        editContext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    Bury2.hideKeyboard(v);
                }
            }
        });

    }

    /**
     * Focus is requested first because the input method opens for the focused view. Nothing
     * happens when the service is missing.
     */
    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        if (imm != null) {
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Only the view's window token is used, so any view in the window can close the keyboard.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Starts the friend list download only when the network check passes. Otherwise nothing runs,
     * and the status text stays as it is. A newly built task is PENDING, so this check passes for
     * each new task. The counters are set to expect one task.
     */
    public void getburyfeelwebdata(){
        if(funtool.CheckNetWork()){
            myfriendtask=new DownloadMyfriendTask();
            if(myfriendtask.getStatus() == AsyncTask.Status.PENDING)
            {
                alltask=1;
                indextask=0;
                errortask=0;
                loadingstr.setText("Loadding...");
                myfriendtask.execute(mytoken);
            }
        }
    }

    /**
     * Runs after each task finishes. With one task, a success gives indextask == alltask == 1, and
     * the time of the update is shown.
     */
    public void CompeletNetWork(){
        if(errortask!=0){
            loadingstr.setText(R.string.msg_3);
        }
        // The error path also increments indextask; the msg_3 text then stays.
        else if(indextask==alltask) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date curDate = new Date();
            loadingstr.setText("Updated:" + formatter.format(curDate));
        }
    }


    /**
     * Runs once the map loads. It stores the map and marks it ready. When location access is held,
     * it also turns on the my-location layer, traffic, indoor, building and zoom controls, and it
     * adds the marker.
     */
    public void onMapReady(GoogleMap googleMap) {
        Log.i("Google Map","MapReady");

        mapIsReady=1;
        map=googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED  && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        Log.i("Google Map","MapReady Yes permission");
        map.setMyLocationEnabled(true);
        map.setTrafficEnabled(true);
        map.setIndoorEnabled(true);
        map.setBuildingsEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);


        // The marker starts at latlng, which is (0,0) unless a live fix has already arrived.
        // showMap moves it with each later fix.
        mapmaker=map.addMarker(new MarkerOptions().                         position(latlng).
                title("埋藏事件").
                snippet("這裡").
                icon(BitmapDescriptorFactory.fromResource(R.drawable.bfpoint)
                ));

        // The MapView draws only after onResume; onMapReady and showMap call it too.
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
        // The fixes stop with the screen.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mListener);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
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



    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 343:
                // Results follow the order passed to requestPermissions: fine, then coarse.
                // Either one is enough, as in onCreate.
                if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED))
                {
                    getLocal();
                    mapView.getMapAsync(this);
                    ini();
                }
                else
                {
                    // The screen cannot work without location, so it closes after showing the
                    // message.
                    Toast.makeText(this,R.string.msg_16, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }



    private void getLocal() {



        // Either location permission is enough, as in onCreate; approximate location gives
        // coarser fixes.
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
        {
            Toast.makeText(this,R.string.msg_16,Toast.LENGTH_SHORT).show();
        }
        else
        {

            LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location lc = mLocationManager.getLastKnownLocation("");

            // With a stored fix, the labels and mylat/mylng are set at once, and no updates are
            // requested. Otherwise both providers are asked for updates.
            if (lc != null)
            {

                Log.i("GPS", "GPS Last");
                GPSisOK=1;

                double lat = lc.getLatitude();
                double lng = lc.getLongitude();
                double alt = lc.getAltitude();
                Alt=alt;

                // Captions follow the device language. A "zh" locale gets Chinese captions; any
                // other language gets English ones.
                String language = Locale.getDefault().getLanguage();


                if (language.equals("zh"))
                {
                    textLat.setText("經度：" + Double.toString(lng));
                    textLng.setText("緯度：" + Double.toString(lat));
                    textAlt.setText("高度：" + Double.toString(alt));
                }
                else
                {
                    textLat.setText("Longitude：" + Double.toString(lng));
                    textLng.setText("Latitude：" + Double.toString(lat));
                    textAlt.setText("Altitude：" + Double.toString(alt));
                }

                mylat=lc.getLatitude();
                mylng=lc.getLongitude();
            }
            else
            {
                Log.d("GPS","request Update: ");
                GPSisOK=1;
                // Updates come at most every 1000 ms and only after at least 1 m of movement. Both
                // the network and GPS providers deliver to the same mListener.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, mListener);
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mListener);
            }



        }
    }

    /**
     * Receives fixes from both providers. Each fix updates the labels, Alt, mylat/mylng and
     * latlng, then recentres the map.
     */
    LocationListener mListener = new LocationListener()
    {

        public void onLocationChanged(Location mlocation)
        {

            Log.i("GPS", "GPS change");
            double lat = mlocation.getLatitude();
            double lng = mlocation.getLongitude();
            double alt = mlocation.getAltitude();
            Alt=alt;
            String language = Locale.getDefault().getLanguage();
            if (language.equals("zh"))
            {
                textLat.setText("經度：" + Double.toString(lng));
                textLng.setText("緯度：" + Double.toString(lat));
                textAlt.setText("高度：" + Double.toString(alt));
            }
            else
            {
                textLat.setText("Longitude：" + Double.toString(lng));
                textLng.setText("Latitude：" + Double.toString(lat));
                textAlt.setText("Altitude：" + Double.toString(alt));
            }


            mylat=mlocation.getLatitude();
            mylng=mlocation.getLongitude();


            // latlng is what the bury button sends, so the last fix before the press is the
            // position that gets buried.
            latlng=new LatLng(mylat,mylng);
            // showMap ignores this call until onMapReady has run, so early fixes only update the
            // labels and fields.
            showMap(mlocation);






        }



        // Provider and status changes are ignored; the last fix stays in use.
        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {



        }

        public void onStatusChanged(String provider, int status, Bundle extras) {



        }
    };

    /**
     * Does nothing for a null fix or before the map is ready. Otherwise it centres the camera on
     * latlng at zoom 18, moves the marker there and resumes the map view so it redraws.
     */
    void showMap(Location mlocation)
    {
        if(mlocation !=null)
        {
            if(mapIsReady==1)
            {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 18.0f));

                mapmaker.setPosition(latlng);
                mapView.onResume();
            }
        }




    }



    /**
     * One listener for every clickable view. It compares the clicked view's id with each known
     * view in turn. The upload failure path also calls it directly with checkBox1 to bring the
     * form back.
     */
    private View.OnClickListener ClickIntHere = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {

            // While checked, checkBox3 shows textView8. At upload time the same box turns fshow
            // into "n".
            if(v.getId()==checkBox3.getId())
            {

                if(checkBox3.isChecked())
                {
                    textView8.setVisibility(View.VISIBLE);
                }
                else
                {
                    textView8.setVisibility(View.GONE);
                }
            }

            if(v.getId()==checkBox1.getId())
            {
                // The box's checked state is not read here. Each click reveals the form when there
                // is a network and GPSisOK is set, and it never hides the form. The bury handler
                // checks the box instead.
                if(funtool.CheckNetWork() && GPSisOK==1)
                {
                    checkBox2.setVisibility(View.VISIBLE);
                    checkBox3.setVisibility(View.VISIBLE);
                    buttonbury.setVisibility(View.VISIBLE);
                    buttonpickpure.setVisibility(View.VISIBLE);
                    textView1.setVisibility(View.VISIBLE);
                    textView2.setVisibility(View.VISIBLE);
                    textView3.setVisibility(View.VISIBLE);
                    textView6.setVisibility(View.VISIBLE);
                    textLat.setVisibility(View.VISIBLE);
                    textLng.setVisibility(View.VISIBLE);
                    textAlt.setVisibility(View.VISIBLE);
                    editTitle.setVisibility(View.VISIBLE);
                    editContext.setVisibility(View.VISIBLE);
                    buryradioa.setVisibility(View.VISIBLE);
                    buryradiob.setVisibility(View.VISIBLE);
                    mapView.setVisibility(View.VISIBLE);

                }


            }

            // Radio a (ftype "all") shows checkBox2 and hides the recipient and return controls.
            if(v.getId()==buryradioa.getId()) {
                checkBox2.setVisibility(View.VISIBLE);


                textView4.setVisibility(View.GONE);
                textView5.setVisibility(View.GONE);
                textView7.setVisibility(View.GONE);



                spinnerwho.setVisibility(View.GONE);
                spinnerreturn.setVisibility(View.GONE);
            }

            // Radio b (ftype "p") clears and hides checkBox2, so npost goes out as "n", and it
            // shows the recipient and return controls.
            if (v.getId() == buryradiob.getId()) {
                checkBox2.setChecked(false);
                checkBox2.setVisibility(View.GONE);

                textView4.setVisibility(View.VISIBLE);
                textView5.setVisibility(View.VISIBLE);
                textView7.setVisibility(View.VISIBLE);

                spinnerwho.setVisibility(View.VISIBLE);
                spinnerreturn.setVisibility(View.VISIBLE);
            }


            // Opens the gallery; onActivityResult passes the picked image to the cropper.
            if(v.getId()==buttonpickpure.getId())
            {
                temppic.setVisibility(View.VISIBLE);
                ispickpic="n";

                Uri myuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, myuri);
                startActivityForResult(galleryIntent, REQUEST_IMAGE_SELECT);

            }



            // Builds the upload values from the form and checks them. If the checks pass, it hides
            // the form and starts UploadburyTask.
            if(v.getId()==buttonbury.getId())
            {

                flat="";
                flng="";
                falt="";
                title="";
                content="";
                ftype="";
                fwho="";
                fshow="";
                npost="";
                freturn="";
                boolean ok = true;

                // Position 0 is never used. Each other selected position picks the id at that
                // index, and the ids are joined with commas: positions 0, 2 and 5 give
                // myfriendlistid[2] + "," + myfriendlistid[5].
                List<Integer> positions = spinnerwho.getSelectedIndicies();
                int whocount=0;

                if(positions.size() > 0)
                {
                    for(int a = 0; a < positions.size(); a++)
                    {
                        if(positions.get(a) !=0)
                        {
                            whocount +=1;
                            if(whocount==1)
                            {
                                fwho=fwho+myfriendlistid.get(positions.get(a));
                            }
                            else
                            {
                                fwho=fwho+","+myfriendlistid.get(positions.get(a));
                            }
                        }
                    }
                }

                // The spinner position is sent, not its text.
                freturn=String.valueOf(spinnerreturn.getSelectedItemPosition());
                // The coordinates come from latlng, not from mylat/mylng.
                flat=String.valueOf(latlng.latitude);
                flng=String.valueOf(latlng.longitude);
                falt=String.valueOf(Alt);
                title=editTitle.getText().toString();
                content=editContext.getText().toString();

                // If neither radio is checked, ftype stays "" and passes the check below, which
                // only looks at "p".
                if(buryradioa.isChecked())
                    {
                        ftype="all";
                    }

                    if(buryradiob.isChecked())
                    {
                        ftype="p";
                    }

                    if(checkBox3.isChecked())
                    {
                        fshow="n";
                    }
                    else
                    {
                        fshow="y";
                    }


                    if(checkBox2.isChecked())
                    {
                        npost="y";
                    }
                    else
                    {
                        npost="n";
                    }


                    // All three checks run, so one press can show several messages. Any failure
                    // leaves ok false, and nothing is sent.
                    if(checkBox1.isChecked() == false)
                    {
                        ok = false;
                        Toast.makeText(Bury2.this,R.string.msg_19, Toast.LENGTH_SHORT).show();
                    }

                    if (title.equals("") || content.equals("") )
                    {

                        ok = false;
                        Toast.makeText(Bury2.this,R.string.msg_20, Toast.LENGTH_SHORT).show();
                    }


                    // A post of type "p" needs at least one selected recipient other than position
                    // 0.
                    if(ftype.equals("p") && fwho.equals(""))
                    {

                        ok = false;
                        Toast.makeText(Bury2.this,R.string.msg_21, Toast.LENGTH_SHORT).show();
                    }






                    if(ok)
                    {

                        // A fresh task is made for each press, because an AsyncTask can be
                        // executed only once.
                        myuploadtask=new UploadburyTask();

                        if(myuploadtask.getStatus() == AsyncTask.Status.PENDING)
                        {

                            // The form hides during the upload, so the bury button cannot be
                            // pressed again while sending. The picture and the map stay visible.
                            buttonbury.setVisibility(View.GONE);
                            buttonpickpure.setVisibility(View.GONE);
                            checkBox1.setVisibility(View.GONE);
                            checkBox2.setVisibility(View.GONE);
                            checkBox3.setVisibility(View.GONE);
                            textView1.setVisibility(View.GONE);
                            textView2.setVisibility(View.GONE);
                            textView3.setVisibility(View.GONE);
                            textView4.setVisibility(View.GONE);
                            textView5.setVisibility(View.GONE);
                            textView6.setVisibility(View.GONE);
                            textView7.setVisibility(View.GONE);
                            textView8.setVisibility(View.GONE);
                            textLat.setVisibility(View.GONE);
                            textLng.setVisibility(View.GONE);
                            textAlt.setVisibility(View.GONE);
                            editTitle.setVisibility(View.GONE);
                            editContext.setVisibility(View.GONE);
                            buryradioa.setVisibility(View.GONE);
                            buryradiob.setVisibility(View.GONE);
                            spinnerwho.setVisibility(View.GONE);
                            spinnerreturn.setVisibility(View.GONE);


                            loadingstr.setText("Loadding...");
                            myuploadtask.execute(mytoken);
                        }



                    }








            }




        }
    };



    /**
     * Handles two results in turn. A gallery pick starts the cropper with a 600:450 (4:3) frame. A
     * successful crop is shown in temppic and then saved to a file for upload.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == REQUEST_IMAGE_SELECT && null != data && resultCode == RESULT_OK) {
            CropImage.activity(data.getData())
                    .setAspectRatio(600,450)
                    .start(this);
        }

        // A cancelled crop leaves ispickpic at "n", so no picture is sent.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();

                temppic.setImageURI(resultUri);

                // The file is written from what temppic draws, so the cropped image must be set on
                // the view before this call.
                SaveToJpg2();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }





    }

    /**
     * On Android 11 and later, the test is all-files access. Before that, both the read and the
     * write storage permissions must be granted.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * On Android 11 and later, opens the settings page for this package's all-files access. If
     * that intent fails to start, it opens the general page instead. Earlier versions ask for
     * write storage with code 2296.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                startActivityForResult(intent, 2296);
            } catch (Exception e) {
                Intent subintent = new Intent();
                subintent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(subintent, 2296);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2296);
        }
    }




    /**
     * Writes temppic's drawing cache as PNG to the current uploadFile path. It sets ispickpic to
     * "y" when the write finishes.
     */
    private void SaveToJpg(){


        OutputStream outStream  = null;
        temppic.buildDrawingCache();
        Bitmap bmap = temppic.getDrawingCache();
        try {

            File file = new File(uploadFile);
            outStream = new FileOutputStream( file );

        } catch( Exception e ) {
            Toast.makeText( this, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show();
        }
        try {
            bmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();

            ispickpic="y";
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Writes temppic's drawing cache to a fixed file in the app's private Images directory and
     * points uploadFile at it. ispickpic becomes "y" only when the write completes. Each new
     * picture overwrites the previous one.
     */
    private void SaveToJpg2(){


        Log.i("SaveToJpg",uploadFile);
        OutputStream outStream  = null;
        temppic.buildDrawingCache();
        Bitmap bitmap = temppic.getDrawingCache();

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // app-private "Images" directory, created if missing
        File directory = cw.getDir("Images", Context.MODE_PRIVATE);
        File mypath=new File(directory,"UniqueFileName.jpg");
        uploadFile=(mypath.getParent())+"/UniqueFileName.jpg";
        Log.i("SaveToJpg2","jpg 1");
        try {
            outStream = new FileOutputStream(mypath);

            // PNG is lossless, so the quality value of 100 has no effect. The bytes are PNG,
            // whatever the file name says.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();

            ispickpic="y";
            Log.i("SaveToJpg2",uploadFile);

        } catch (IOException e) {
            Log.i("SaveToJpg2","jpg OUT");
            e.printStackTrace();
        }


    }




// my upload Task
private class UploadburyTask extends AsyncTask<String, Void, String> {

    /**
     * Sends one multipart POST with the token and the form fields read from the activity, followed
     * by the picture part. It returns the body of a 200 answer, or "" after any other status or an
     * exception.
     */
    @Override
    protected String doInBackground(String... params) {

        String responseText = "";
        // Each part starts with "--" + boundary + CRLF, then a header line, a blank line and the
        // value. The body ends with "--" + boundary + "--".
        String twoHyphens = "--";
        String boundary = "*****";
        String crlf = "\r\n";
        // The picture is copied in chunks of at most 1024 bytes.
        int maxBufferSize = 1024;

        // A task cancelled before it runs returns null here, and AsyncTask then calls onCancelled
        // instead of onPostExecute.
        if (isCancelled()) {
            return null;
        }

        try
        {
            Log.e("fSnd","Starting Http File Sending to URL");


            URL url = new URL("https://www.app-server.example/v2022/android/feelAddPic.cshtml");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"xcode\"" + crlf);
            ds.writeBytes(crlf);
            ds.writeBytes( URLEncoder.encode("XCODE_PLACEHOLDER","UTF-8"));
            ds.writeBytes(crlf);

            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"mytoken\"" + crlf);
            ds.writeBytes(crlf);
            // Every text value is URL-encoded before it is written, so a space arrives as "+".
            // Encoding also keeps the value ASCII, which matters because writeBytes keeps only the
            // low byte of each char.
            ds.writeBytes( URLEncoder.encode(params[0],"UTF-8"));
            ds.writeBytes(crlf);

            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"flat\"" + crlf);
            ds.writeBytes(crlf);
            ds.writeBytes( URLEncoder.encode(flat,"UTF-8"));
            ds.writeBytes(crlf);

            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"flng\"" + crlf);
            ds.writeBytes(crlf);
            ds.writeBytes( URLEncoder.encode(flng,"UTF-8"));
            ds.writeBytes(crlf);

            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"falt\"" + crlf);
            ds.writeBytes(crlf);
            ds.writeBytes( URLEncoder.encode(falt,"UTF-8"));
            ds.writeBytes(crlf);

            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"title\"" + crlf);
            ds.writeBytes(crlf);
            ds.writeBytes( URLEncoder.encode(title,"UTF-8"));
            ds.writeBytes(crlf);

            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"content\"" + crlf);
            ds.writeBytes(crlf);
            ds.writeBytes( URLEncoder.encode(content,"UTF-8"));
            ds.writeBytes(crlf);

            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"ftype\"" + crlf);
            ds.writeBytes(crlf);
            ds.writeBytes( URLEncoder.encode(ftype,"UTF-8"));
            ds.writeBytes(crlf);

            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"fwho\"" + crlf);
            ds.writeBytes(crlf);
            ds.writeBytes( URLEncoder.encode(fwho,"UTF-8"));
            ds.writeBytes(crlf);

            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"fshow\"" + crlf);
            ds.writeBytes(crlf);
            ds.writeBytes( URLEncoder.encode(fshow,"UTF-8"));
            ds.writeBytes(crlf);

            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"npost\"" + crlf);
            ds.writeBytes(crlf);
            ds.writeBytes( URLEncoder.encode(npost,"UTF-8"));
            ds.writeBytes(crlf);


            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"freturn\"" + crlf);
            ds.writeBytes(crlf);
            ds.writeBytes( URLEncoder.encode(freturn,"UTF-8"));
            ds.writeBytes(crlf);



            String filename="image.jpg";
            ds.writeBytes(twoHyphens + boundary + crlf);
            ds.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""+filename+"\""+crlf);
            ds.writeBytes(crlf);

            Log.e("ispickpic:",uploadFile);
            File file = new File(uploadFile);

            String imgpath="";
            // Without an existing file or a finished save, the file part stays empty.
            if(file.exists())
            {
                if(ispickpic.equals("y"))
                {
                    imgpath=uploadFile;
                    Log.e("ispickpic file.exists:",ispickpic);
                    FileInputStream fstrm = null;
                    try {
                        fstrm = new FileInputStream(imgpath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    // For a local file, available() is the number of bytes still unread, so each
                    // chunk is min(remaining, 1024). A 2500-byte file goes out as 1024, 1024 and
                    // 452 bytes. The next read asks for 0 bytes, returns 0 and ends the loop.
                    int bufferSize = Math.min(fstrm.available(), maxBufferSize);
                    byte[] buffer = new byte[bufferSize];
                    int bytes = fstrm.read(buffer, 0, bufferSize);

                    while (bytes > 0) {

                        ds.write(buffer, 0, bufferSize);
                        bufferSize = Math.min(fstrm.available(), maxBufferSize);
                        bytes = fstrm.read(buffer, 0, bufferSize);
                    }

                    fstrm.close();

                }
            }
            // The file part ends, empty without a picture, and the closing boundary ends the body.
            ds.writeBytes(crlf);
            ds.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
            ds.flush();
            // getResponseCode sends the request if needed and waits for the status. The second
            // call below returns the same stored status.
            Log.e("fSnd", "File Sent, Response: " + String.valueOf(conn.getResponseCode()));

            InputStream res;

            int status = conn.getResponseCode();
            if(status == HttpsURLConnection.HTTP_OK){
                res=conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(res));

                String lines;
                StringBuffer sbuff=new StringBuffer();

                // Lines are joined without their line breaks.
                while ((lines=reader.readLine()) != null) {
                    sbuff.append(lines);
                }
                responseText=sbuff.toString();
                reader.close();
            }


            ds.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }


        return responseText;
    }

    @Override
    protected void onPostExecute(final String result) {

        // "" after an exception or a non-200 status: msg_3 shows, and the form comes back with
        // what was entered and the picture, to be sent again.
        if(result.equals(""))
        {
            // The same status text is used for a failed friend download.
            loadingstr.setText(R.string.msg_3);
            Toast.makeText(Bury2.this,R.string.msg_3,Toast.LENGTH_LONG).show();
            checkBox1.setVisibility(View.VISIBLE);
            ClickIntHere.onClick(checkBox1);
            return;
        }

        Toast.makeText(Bury2.this,"Bury OK",Toast.LENGTH_LONG).show();



        // This runs on any answer from the server. The temporary image is removed and the screen
        // closes.
        File file = new File(uploadFile);
        if(file.exists())file.delete();

        loadingstr.setText("OK");

        // System.gc only hints to the runtime; it does not force a collection.
        finish();
        System.gc();

    }
}




    // Fetch the friend list as JSON
    private class DownloadMyfriendTask extends AsyncTask<String, Void, String> {
        /**
         * Posts the token as a URL-encoded form with an 8-second connect timeout. It returns the
         * body of a 200 answer, or "" after any other status or an exception.
         */
        @Override
        protected String doInBackground(String... params) {

            HttpsURLConnection connection;
            BufferedReader reader;
            String line;
            StringBuffer responseContent = new StringBuffer();

            if (isCancelled()) {
                return null;
            }

            try {

                URL url=new URL("https://www.app-server.example/v2022/android/getmyfriend.cshtml");


                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(8000);
                connection.setDoOutput(true);
                connection.setDoInput(true);


                PrintWriter out = null;
                // Both values are URL-encoded, so the body is ASCII.
                String posturl="mytoken="+ URLEncoder.encode(params[0],"UTF-8")+"&xcode="+URLEncoder.encode("XCODE_PLACEHOLDER","UTF-8");

                connection.setRequestMethod("POST");
                // Fixed-length streaming needs the exact byte count of the body. Because the
                // encoded body is ASCII, its byte length equals its character count.
                connection.setFixedLengthStreamingMode(posturl.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Asks the server to close the connection after this answer.
                connection.setRequestProperty("Connection","Close");

                out = new PrintWriter(connection.getOutputStream());
                out.print(posturl);
                out.close();




                // Did we receive a valid response code
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {



                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        responseContent.append(line);
                    }

                    reader.close();
                }

                connection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }


            return responseContent.toString();

        }

        @Override
        protected void onPostExecute(String result) {

            try{


                // When the download fails, result is an empty string. Parsing it throws
                // JSONException, and that path counts the task as done with an error.
                JSONArray mainJSONArray = new JSONArray(result);
                // Each array element needs string fields Fid and Fname. A missing key throws
                // JSONException midway and leaves the two lists partly filled, though still the
                // same length.
                for(int i = 0; i < mainJSONArray.length(); i++) {
                    JSONObject jsonObject = mainJSONArray.getJSONObject(i);



                    myfriendlistid.add(jsonObject.getString("Fid"));
                    myfriendlistname.add(jsonObject.getString("Fname"));

                }


                // The spinner gets the names in the same order as myfriendlistid, and the bury
                // handler depends on that order when it maps positions to ids.
                spinnerwho = findViewById(R.id.spinnerwho);
                spinnerwho.setItems(myfriendlistname);
                // Success and failure both count the task as finished, so CompeletNetWork always
                // sees one finished task and shows either the time or the error text.
                indextask=indextask+1;


            }catch (JSONException e) {
                indextask=indextask+1;
                errortask=1;
                e.printStackTrace();
            }

            CompeletNetWork();
            System.gc();
        }
    }




}
