/*
 * Hosts the main tabs. onCreate labels four buttons by device language and shows the Info tab on a
 * first start. ini then checks for a stored token and opens Login over this screen when there is
 * none. Each tab button clears the three list flags in GlobalVariable and replaces the fragment in
 * the container, so one tab fragment is shown at a time. The options menu adds three fixed ids,
 * which onOptionsItemSelected maps to their screens.
 */
package com.telmetor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.telmetor.ui.dig.DigFragment;
import com.telmetor.ui.friends.FriendsFragment;
import com.telmetor.ui.history.HistoryFragment;
import com.telmetor.ui.info.InfoFragment;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

/**
 * The start screen: four tab buttons swap the Info, Dig, Friends and History fragments in
 * nav_host_fragment; the options menu opens Bury2, About and Eula.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Menu ids passed to menu.add and matched in onOptionsItemSelected; they must stay distinct
     * from each other.
     */
    static final int MENU_BURY = 1;
    static final int MENU_ABOUT = 2;
    static final int MENU_EULA = 3;

    /**
     * All four buttons share the ClickTab listener, which tells them apart by view id.
     */
    Button buttoninfo,buttondig,buttonfriends,buttonhistory;
    SharedPreferences settings;
    /**
     * Null if the preferences could not be opened, and empty when no token is stored.
     */
    String mytoken;
    boolean IsZh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Any Chinese locale, whatever its region, shows Chinese labels.
        IsZh = Locale.getDefault().getLanguage().equals("zh");

        buttoninfo = findViewById(R.id.buttoninfo);
        buttondig = findViewById(R.id.buttondig);
        buttonfriends = findViewById(R.id.buttonfriends);
        buttonhistory = findViewById(R.id.buttonhistory);
        buttoninfo.setText(IsZh?"訊息":"Info");
        buttondig.setText(IsZh?"挖掘":"Dig");
        buttonfriends.setText(IsZh?"朋友":"Friends");
        buttonhistory.setText(IsZh?"歷史":"History");
        buttoninfo.setOnClickListener(ClickTab);
        buttondig.setOnClickListener(ClickTab);
        buttonfriends.setOnClickListener(ClickTab);
        buttonhistory.setOnClickListener(ClickTab);

        // After a re-creation the fragment manager brings back the tab that was shown.
        if (savedInstanceState == null) {
            showFragment(new InfoFragment());
        }

        // ini runs after the first fragment is queued, so Login, when needed, opens on top of it.
        ini();
    }

    /**
     * Reads the token; an empty one opens Login. The Info tab loads in its onStart, so it loads
     * once more with the stored token when Login finishes and this screen starts again.
     */
    public void ini(){
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        try {
            settings = EncryptedSharedPreferences.create(MainActivity.this,"telmetor",
                    new MasterKey.Builder(MainActivity.this)
                            .setKeyGenParameterSpec(spec)
                            .build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            mytoken=settings.getString("mytoken","");
            if (mytoken.equals("")){
                // Login is started without finishing this screen, so closing Login comes back
                // here.
                Intent nextView = new Intent(getApplicationContext(), Login.class);
                startActivity(nextView);
            }
        } catch (GeneralSecurityException e) {
            // If the preferences cannot be opened, mytoken stays null and Login is not opened.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener ClickTab = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A freshly opened tab always loads: the "y" flags that screens set on Up only keep
            // the list of the tab they return to.
            GlobalVariable gv = (GlobalVariable) getApplicationContext();
            gv.Fragment_Info_setSts("n");
            gv.Fragment_Friends_setSts("n");
            gv.Fragment_History_setSts("n");
            // The ids are tested one after another and a click matches at most one; each match
            // builds a fresh fragment rather than reusing the one shown.
            if (v.getId() == R.id.buttoninfo) showFragment(new InfoFragment());
            if (v.getId() == R.id.buttondig) showFragment(new DigFragment());
            if (v.getId() == R.id.buttonfriends) showFragment(new FriendsFragment());
            if (v.getId() == R.id.buttonhistory) showFragment(new HistoryFragment());
        }
    };

    /**
     * replace removes whatever fragment nav_host_fragment holds before adding this one. Nothing is
     * added to the back stack, and commit applies the change later on the main thread, not at
     * once.
     */
    void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, fragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_IF_ROOM puts Bury in the action bar when it fits; About and EULA set no
        // show-as-action value and stay in the overflow menu.
        menu.add(Menu.NONE, MENU_BURY, Menu.NONE, IsZh?"埋藏":"Bury")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, IsZh?"關於":"About");
        menu.add(Menu.NONE, MENU_EULA, Menu.NONE, "EULA");
        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_BURY:
                startActivity(new Intent(getApplicationContext(), Bury2.class));
                return true;
            case MENU_ABOUT:
                startActivity(new Intent(getApplicationContext(), About.class));
                return true;
            case MENU_EULA:
                startActivity(new Intent(getApplicationContext(), Eula.class));
                return true;
        }
        // Ids not matched above, such as the system ones, go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
