/*
 * Checks MainActivity's navigation for a signed-in user: its buttons swap the fragment in the nav
 * host among the four tabs, and its menu items open the Bury2, About and Eula screens in turn.
 * shown() settles the main looper before reading the current fragment.
 */
package com.telmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.telmetor.ui.dig.DigFragment;
import com.telmetor.ui.friends.FriendsFragment;
import com.telmetor.ui.history.HistoryFragment;
import com.telmetor.ui.info.InfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubs.AppHost;

/** The start screen, its tabs and the screens its menu opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        AppHost.prepare();
        // Signing in first stores the token, so MainActivity opens straight on its tabs instead of
        // starting Login.
        AppHost.signIn("Ann");
        // Gives every provider a fix before any screen starts asking for one.
        AppHost.locate(25.0330, 121.5654);
    }

    private static Fragment shown(MainActivity main) {
        // Tab clicks post their fragment change to the main looper; without idling, the old
        // fragment would still be found.
        AppHost.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    @Test
    public void startsOnInfoAndReachesEveryTabAndScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main) instanceof InfoFragment);
        assertNotNull(main.findViewById(R.id.listinfo));

        main.findViewById(R.id.buttondig).performClick();
        assertTrue(shown(main) instanceof DigFragment);
        assertNotNull(main.findViewById(R.id.map));
        main.findViewById(R.id.buttonfriends).performClick();
        assertTrue(shown(main) instanceof FriendsFragment);
        assertNotNull(main.findViewById(R.id.listfriend));
        main.findViewById(R.id.buttonhistory).performClick();
        assertTrue(shown(main) instanceof HistoryFragment);
        assertNotNull(main.findViewById(R.id.listhistory));
        main.findViewById(R.id.buttoninfo).performClick();
        assertTrue(shown(main) instanceof InfoFragment);

        Class<?>[] screens = {Bury2.class, About.class, Eula.class};
        for (int i = 0; i < screens.length; i++) {
            // Menu ids are taken as consecutive from MENU_BURY: i = 2 sends MENU_BURY + 2, which
            // must open Eula.
            MenuItem item = new RoboMenuItem(MainActivity.MENU_BURY + i);
            main.onOptionsItemSelected(item);
            // next builds the started screen so its layout can be checked.
            Activity screen = AppHost.next(main);
            assertEquals(screens[i], screen.getClass());
            assertNotNull(screen.findViewById(R.id.textView1));
        }
    }
}
