/*
 * Drives sign-in end to end: MainActivity starts with no stored token and opens Login; signing in
 * stores a token that the reloaded Info list and a second start both use. Separately, an empty
 * name is refused on the Login screen itself.
 */
package com.telmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;

/** Sign in through the Login screen that the start opens when no token is stored. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void signInStoresTheTokenThatTheNextRequestUses() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Nothing is stored after prepare, so MainActivity starts Login, which next builds and
        // shows.
        Login login = AppHost.next(main.get());
        assertTrue(AppHost.signIn(login, "Ann"));
        // Closing Login brings MainActivity back to the front; replaying this lifecycle lets it
        // reload the Info tab.
        main.pause().stop().restart().start().resume();

        // The Info tab reloads with the stored token: Ann's own notices, newest first.
        ListView list = main.get().findViewById(R.id.listinfo);
        // The reply arrives on the main looper, so waitUntil idles it repeatedly, for up to 20 s.
        assertTrue(AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6));
        assertEquals("Dan invited you to be friends",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text1)).getText().toString());
        // The token stays: the next start opens no Login.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // null means this start launched no other screen.
        assertEquals(null, AppHost.next(again));
    }

    @Test
    public void anEmptyNameSendsNothing() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.buttonlogin).performClick();
        // Runs the posted toast before it is read.
        AppHost.idle();
        assertEquals("Please enter a name!", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // The loading text stays empty, so the screen shows no sign-in in progress.
        assertEquals("", ((TextView) login.findViewById(R.id.loadingstr)).getText().toString());
    }
}
