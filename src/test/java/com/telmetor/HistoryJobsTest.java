/*
 * Drives the History tab and the screens it opens in Robolectric against the AppHost stub, which
 * answers the app's server calls from fixed fixture data. Each test starts from a reset host with
 * the same user signed in. Helpers open the tab, follow whatever activity a tap starts (even when
 * a server reply starts it later), and reach a bury event's grid. Tests check both what the
 * screens show and, through AppHost.post with the user's token, what the server now holds after
 * digs, comments and deletes.
 */
package com.telmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.MapView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import stubs.AppHost;

/** The History tab, dig history, bury history with its event screen, my search list. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * Token query fragment for the signed-in user; prefixed to every AppHost.post body so direct
     * server calls act as the same user the screens use.
     */
    private static final String ANN = "mytoken=ann-token";

    /**
     * Runs before each test: prepare resets the stub host first, then signIn stores the user, so
     * no test sees another's digs, comments or deletions.
     */
    @Before
    public void setUp() {
        AppHost.prepare();
        AppHost.signIn("Ann");
    }

    /** MainActivity with the History tab shown once its counts have come. */
    private static MainActivity historyTab() {
        // setup() takes the activity through create, start and resume before the History tab is
        // clicked.
        return historyTab(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static MainActivity historyTab(MainActivity main) {
        // Clicking the tab button starts the count load; idle runs the queued work, and the wait
        // below fails the test if "Updated:" never appears in loadingstr.
        main.findViewById(R.id.buttonhistory).performClick();
        AppHost.idle();
        assertTrue(AppHost.waitUntil(() -> ((TextView) main.findViewById(R.id.loadingstr)).getText().toString().startsWith("Updated:")));
        return main;
    }

    /**
     * Builds a fresh row view (null convertView) from the adapter, so the text read is what
     * position i binds, not a recycled view's.
     */
    private static String row(ListView list, int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    /**
     * False while no adapter is set, so it can be polled inside waitUntil before a list has
     * loaded; with n of 0 it still needs a loaded, empty adapter.
     */
    private static boolean rows(ListView list, int n) {
        return list.getAdapter() != null && list.getAdapter().getCount() == n;
    }

    /** Taps row i and opens the screen it started (waiting for it when a reply starts it). */
    private static <T extends Activity> ActivityController<T> tap(ListView list, int i) {
        // No row view is passed; position and id are both i, which is all the screens' click
        // listeners are given here.
        list.performItemClick(null, i, i);
        return started();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> started() {
        // One-element array lets the lambda below store the found intent, since a captured local
        // must stay effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so polling waits for the start
        // (possibly after a server reply) and each call sees the next one.
        assertTrue(AppHost.waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        try {
            // The target class comes from the intent's component; the unchecked cast trusts the
            // caller's T, so a wrong type shows up later as a ClassCastException at the caller.
            Class<T> type = (Class<T>) Class.forName(next[0].getComponent().getClassName());
            // Built with the started intent so its extras (bnum, fid) reach the new screen; setup
            // runs it through resume and idle lets its first load begin.
            ActivityController<T> c = Robolectric.buildActivity(type, next[0]).setup();
            AppHost.idle();
            return c;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void up(Activity screen) {
        // Simulates the action bar's Up by sending the home menu item to the screen's own handler.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    /**
     * Opens History, taps row 1 (Historybury), waits for its two burials, opens the given row,
     * then waits until both the who-can-dig text and the grid adapter exist. Returns the
     * controller so callers can drive pause and destroy.
     */
    private static ActivityController<Historyburyevent> buryEvent(int row) {
        ListView tab = historyTab().findViewById(R.id.listhistory);
        Historybury bury = HistoryJobsTest.<Historybury>tap(tab, 1).get();
        ListView list = bury.findViewById(R.id.listbury);
        assertTrue(AppHost.waitUntil(() -> rows(list, 2)));
        ActivityController<Historyburyevent> screen = tap(list, row);
        Historyburyevent event = screen.get();
        TextView who = event.findViewById(R.id.bwhocandig);
        assertTrue(AppHost.waitUntil(() -> who.getText().toString().startsWith("Who Can Dig:")
                && ((GridView) event.findViewById(R.id.buryeventgridView)).getAdapter() != null));
        return screen;
    }

    /**
     * Taps grid item i on the bury event screen (0 navigate, 1 share, 2 delete, as the tests use
     * them) and idles so toasts, dialogs and started intents are in place.
     */
    private static void grid(Activity screen, int i) {
        ((GridView) screen.findViewById(R.id.buryeventgridView)).performItemClick(null, i, i);
        AppHost.idle();
    }

    /**
     * Digging 1002 before the tab opens moves it out of the search list, so the server reports 2
     * digs, 2 burials and 0 list entries, and each tab row shows its count.
     */
    @Test
    public void historyTabShowsTheServersCountsAndOpensItsScreens() throws Exception {
        // Ann digs 1002 (addressed to her): her digs grow, her search list empties.
        assertEquals("Dig OK", AppHost.post("digdo", ANN + "&mylat=25.033&mylng=121.5659&myalt=10&bnum=1002"));
        JSONObject info = new JSONObject(AppHost.post("myinfo", ANN));
        assertEquals("2/2/0", info.getString("mydig") + "/" + info.getString("mybury") + "/" + info.getString("mylist"));

        MainActivity main = historyTab();
        ListView list = main.findViewById(R.id.listhistory);
        String[] texts = {"  Digging History  (2)", "  Buried History  (2)", "  My Search List  (0)"};
        Class<?>[] screens = {Historydig.class, Historybury.class, Historymylist.class};
        // Row i's "context" text must carry its count, and tapping it must start screens[i];
        // AppHost.next takes the activity the tap started from main.
        for (int i = 0; i < 3; i++) {
            assertEquals(texts[i], ((Map<?, ?>) list.getAdapter().getItem(i)).get("context"));
            list.performItemClick(null, i, i);
            assertEquals(screens[i], AppHost.next(main).getClass());
        }
    }

    @Test
    public void digHistoryListsMyDigsAndOpensTheirEvent() {
        // Row 0 of the History list opens Historydig; its single row is the store offer the user
        // has already dug.
        Historydig dig = HistoryJobsTest.<Historydig>tap(historyTab().findViewById(R.id.listhistory), 0).get();
        ListView list = dig.findViewById(R.id.listdig);
        assertTrue(AppHost.waitUntil(() -> rows(list, 1)));
        assertEquals("Corner Cafe", row(list, 0, R.id.text1));
        assertEquals("10% off any coffee", row(list, 0, R.id.text2));

        // The tapped dig opens Evenlist with that burial's bnum; the body text stays hidden until
        // its load finishes, hence the wait on visibility.
        Evenlist event = HistoryJobsTest.<Evenlist>tap(list, 0).get();
        assertEquals("1006", event.getIntent().getStringExtra("bnum"));
        TextView text = event.findViewById(R.id.bcontext);
        assertTrue(AppHost.waitUntil(() -> text.getVisibility() == View.VISIBLE));
        assertEquals("10% off any coffee", ((TextView) event.findViewById(R.id.btitle)).getText().toString());
        assertEquals("Show this at the counter for 10% off any coffee.", text.getText().toString());
    }

    @Test
    public void buryHistoryEventShowsItsDataCommentsAndDiggers() {
        // The burial list is newest first, so row 1 is 1004.
        Historyburyevent event = buryEvent(1).get(); // newest first: 1005, then 1004 (Ann's view)
        assertEquals("Ann's view", ((TextView) event.findViewById(R.id.btitle)).getText().toString());
        assertEquals("latitude:25.051", ((TextView) event.findViewById(R.id.textView1)).getText().toString());
        assertEquals("longitude:121.5654", ((TextView) event.findViewById(R.id.textView2)).getText().toString());
        assertEquals("Who Can Dig:All", ((TextView) event.findViewById(R.id.bwhocandig)).getText().toString());

        // Radio a (comments) is what the screen opens with; a new comment joins them on the server.
        ListView list = event.findViewById(R.id.listcomment);
        // The screen opens on the comments view with the one existing comment; sending appends the
        // new one at index 1 and the server's getcomment list holds it too.
        assertTrue(AppHost.waitUntil(() -> rows(list, 1)));
        assertEquals("Found it, thanks!", row(list, 0, R.id.text2));
        ((EditText) event.findViewById(R.id.editContext)).setText("Glad you liked it");
        event.findViewById(R.id.buttonsend).performClick();
        assertTrue(AppHost.waitUntil(() -> rows(list, 2)));
        assertEquals("Comment OK", ShadowToast.getTextOfLatestToast());
        assertEquals("Glad you liked it", row(list, 1, R.id.text2));
        assertTrue(AppHost.post("getcomment", ANN + "&bnum=1004").contains("Glad you liked it"));

        // Radio b: who dug it; a row opens that person's burials.
        event.findViewById(R.id.radiob).performClick();
        // Radio b reuses the same ListView for the diggers, so the wait is for it to switch to one
        // row.
        assertTrue(AppHost.waitUntil(() -> rows(list, 1)));
        assertEquals("Ben", row(list, 0, R.id.text1));
        Friendburylist ben = HistoryJobsTest.<Friendburylist>tap(list, 0).get();
        // The digger row passes the friend's id as the fid extra; that friend's burials list has
        // two rows, one addressed to the user and one public.
        assertEquals("2", ben.getIntent().getStringExtra("fid"));
        ListView burials = ben.findViewById(R.id.listfriendburylist);
        assertTrue(AppHost.waitUntil(() -> rows(burials, 2))); // Ben's 1002 (for Ann) and 1001 (all)

        // Up from there keeps a returning Friends tab's list, yet a freshly opened one loads.
        up(ben);
        // A freshly built MainActivity must still load its Friends list after Up left the friend
        // screen, so the wait is for two rows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonfriends).performClick();
        AppHost.idle();
        ListView friends = main.findViewById(R.id.listfriend);
        assertTrue(AppHost.waitUntil(() -> rows(friends, 2)));
    }

    @Test
    public void buryEventGridNavigatesSharesAndDeletes() {
        Historyburyevent event = buryEvent(1).get(); // 1004, for all
        // Before any location fix, the navigate item only toasts msg_14 and starts nothing. After
        // locate it starts ACTION_VIEW with saddr from the fix (25.033,121.5654) and daddr from
        // the burial (25.051,121.5654).
        grid(event, 0);
        assertEquals(event.getString(R.string.msg_14), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppHost.locate(25.0330, 121.5654);
        grid(event, 0);
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?saddr=25.033,121.5654&daddr=25.051,121.5654", maps.getDataString());

        // Share opens a chooser; the text it carries is the wrapped send intent's EXTRA_TEXT, a
        // link ending in this burial's bnum.
        grid(event, 1);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.app-host.example/FacebookshareENG.cshtml?bnum=1004", share.getStringExtra(Intent.EXTRA_TEXT));

        // Delete asks first; the positive button removes the burial, finishes the screen, and the
        // server stops listing 1004 and refuses to serve it.
        grid(event, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitUntil(event::isFinishing));
        assertFalse(AppHost.post("getmyburylist", ANN).contains("\"1004\""));
        assertEquals("Not your burial", AppHost.post("getburyevent", ANN + "&bnum=1004"));
    }

    @Test
    public void aBurialForChosenFriendsNamesThemRefusesShareAndEmptyComment() {
        ActivityController<Historyburyevent> screen = buryEvent(0); // 1005, for Ben and Cara
        Historyburyevent event = screen.get();
        // A burial for chosen friends lists their names instead of All.
        assertEquals("Who Can Dig:Ben, Cara", ((TextView) event.findViewById(R.id.bwhocandig)).getText().toString());

        // Sending with an empty comment box only toasts msg_17; the server's comment list for 1005
        // stays empty.
        event.findViewById(R.id.buttonsend).performClick();
        AppHost.idle();
        assertEquals(event.getString(R.string.msg_17), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", AppHost.post("getcomment", ANN + "&bnum=1005"));

        // Share is refused with a toast for a burial not open to all, and no chooser starts.
        grid(event, 1);
        assertEquals("Only Public For Every One Can Be Share link!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Delete answered No keeps the burial.
        grid(event, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(event.isFinishing());
        assertTrue(AppHost.post("getmyburylist", ANN).contains("\"1005\""));

        // Left: the map is paused and released, the fixes for navigation stop.
        MapView view = event.findViewById(R.id.map);
        // Pausing the controller pauses the MapView; destroying it clears the map and stops the
        // location updates AppHost was giving for navigation.
        screen.pause();
        assertFalse(view.isResumed());
        screen.stop().destroy();
        assertNull(view.getMap());
        assertFalse(AppHost.locating());
    }

    @Test
    public void historyScreensSayWhenTheirListCannotLoad() {
        // The host stays unreachable only inside the try block; closing the resource restores it
        // for the following tests.
        try (var offline = AppHost.unreachable()) {
            for (Class<? extends Activity> type : Arrays.asList(Historydig.class, Historybury.class)) {
                Activity screen = Robolectric.buildActivity(type).setup().get();
                String failed = screen.getString(R.string.msg_3);
                TextView status = screen.findViewById(R.id.loadingstr);
                // Each history screen built offline must end with msg_3 in its status line; the
                // class name labels which one failed.
                assertTrue(type.getSimpleName(), AppHost.waitUntil(() -> status.getText().toString().equals(failed)));
            }
        }
    }

    @Test
    public void mySearchListHoldsBurialsForMeNotDugYet() {
        ListView tab = historyTab().findViewById(R.id.listhistory);
        Historymylist mylist = HistoryJobsTest.<Historymylist>tap(tab, 2).get();
        ListView list = mylist.findViewById(R.id.listmylist);
        // The search list holds only burials addressed to the user and not yet dug: one row, with
        // the sender's name and title.
        assertTrue(AppHost.waitUntil(() -> rows(list, 1))); // not 1001 (for all), not 1003 (for Ben)
        assertEquals("Ben", row(list, 0, R.id.text1));
        assertEquals("For Ann", row(list, 0, R.id.text2));

        // Tapping it opens Eventcheck with bnum 1002, whose title appears once its load completes.
        Eventcheck check = HistoryJobsTest.<Eventcheck>tap(list, 0).get();
        assertEquals("1002", check.getIntent().getStringExtra("bnum"));
        TextView title = check.findViewById(R.id.btitle);
        assertTrue(AppHost.waitUntil(() -> title.getText().toString().equals("For Ann")));

        // Once dug it leaves the list.
        assertEquals("Dig OK", AppHost.post("digdo", ANN + "&mylat=25.033&mylng=121.5659&myalt=10&bnum=1002"));
        // A freshly built search list must load and be empty after the dig; rows(again, 0) needs a
        // set adapter, so an unloaded list would not pass.
        ListView again = Robolectric.buildActivity(Historymylist.class).setup().get().findViewById(R.id.listmylist);
        assertTrue(AppHost.waitUntil(() -> rows(again, 0)));
    }

    @Test
    public void aFreshHistoryScreenLoadsAfterAnEventFromTheInfoTabWasLeftWithUp() {
        // From the Info tab: the comment notice on 1006 (dug) opens Evenlist, the one on 1004
        // (mine) Historyburyevent; both are left with Up, which sets the history flags "y".
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView info = main.findViewById(R.id.listinfo);
        assertTrue(AppHost.waitUntil(() -> rows(info, 6)));
        up(HistoryJobsTest.<Evenlist>tap(info, 1).get());
        up(HistoryJobsTest.<Historyburyevent>tap(info, 2).get());
        GlobalVariable gv = (GlobalVariable) RuntimeEnvironment.getApplication();
        // Both history flags read "y" after the two Up returns; the tabs opened next must still
        // load their lists despite the flags.
        assertEquals("y/y", gv.Historydig_getSts() + "/" + gv.Historybury_getSts());

        ListView tab = historyTab(main).findViewById(R.id.listhistory);
        ListView bury = HistoryJobsTest.<Historybury>tap(tab, 1).get().findViewById(R.id.listbury);
        assertTrue(AppHost.waitUntil(() -> rows(bury, 2)));
        ActivityController<Historydig> dig = tap(tab, 0);
        ListView list = dig.get().findViewById(R.id.listdig);
        assertTrue(AppHost.waitUntil(() -> rows(list, 1)));

        // Back from its own Evenlist (Up) it keeps its list: no reload.
        Object shown = list.getAdapter();
        dig.pause().stop();
        up(HistoryJobsTest.<Evenlist>tap(list, 0).get());
        // After restart the status line still reads "Updated:" and, once idle, the same adapter
        // instance is in place, showing the list was not rebuilt.
        dig.restart().start().resume();
        TextView status = dig.get().findViewById(R.id.loadingstr);
        assertTrue(status.getText().toString().startsWith("Updated:"));
        AppHost.idle();
        assertSame(shown, list.getAdapter());
    }
}
