/*
 * Exercises the Dig tab's map and search plus the Evenlist and Eventcheck screens it leads to,
 * under Robolectric against AppHost, with Ann signed in at LAT, LNG. setUp opens the Dig tab and
 * then sends the position again after the tab is shown. Tests use grid item 0 to recentre, 1 to
 * search here as a list and 2 to place nearby markers. digFirstRow is the shared path from the
 * search list through the Yes dialog to the opened Evenlist. It can move the position between
 * listing and confirming, so a distance refusal can be produced.
 */
package com.telmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;

/** The Dig tab's map, dig here → Evenlist, nearby markers → Eventcheck, and the dug event. */
@RunWith(RobolectricTestRunner.class)
public class DigJobsTest {
    /**
     * Ann's starting position; burial 1001 lies at 25.0333, 121.5654, 0.0003 degrees of latitude
     * north, which is about 33 m.
     */
    static final double LAT = 25.0330, LNG = 121.5654;
    private MainActivity main;

    @Before
    public void setUp() {
        AppHost.prepare();
        AppHost.signIn("Ann");
        AppHost.locate(LAT, LNG);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttondig).performClick();
        AppHost.idle();
        // Sent again after the Dig tab is shown, so that tab has a position of its own to centre
        // on.
        AppHost.locate(LAT, LNG);
    }

    private void grid(int which) {
        GridView grid = main.findViewById(R.id.diggridView);
        // The clicked child is the grid cell at the same index, so the index chooses the action.
        grid.performItemClick(grid.getChildAt(which), which, which);
        AppHost.idle();
    }

    private static GoogleMap map(Activity screen) {
        // Returns null once the map has been released, which the tab-switch and destroy checks
        // rely on.
        return ((MapView) screen.findViewById(R.id.map)).getMap();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The titles (text1) of a list's rows. */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter's getView, so titles are read even for rows
            // not laid out on screen.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text1)).getText().toString());
        }
        return titles;
    }

    /** A new fix a few seconds later (the listeners take one a second at most). */
    private static void walkTo(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.locate(lat, lng);
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static void assertAt(double lat, double lng, LatLng at) {
        // A tolerance of 1e-9 degrees makes these checks effectively exact.
        assertEquals(lat, at.latitude, 1e-9);
        assertEquals(lng, at.longitude, 1e-9);
    }

    /** Search Here; after the list came, the fix (if given) moves; tap the first row, Yes: the Evenlist opened. */
    private Evenlist digFirstRow(double... movedTo) {
        grid(1);
        ListView list = main.findViewById(R.id.listdig);
        assertTrue(AppHost.waitUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE));
        // Only two rows are diggable here, in this order, so row 0 is always "Welcome to the
        // square", bnum 1001.
        assertEquals("[Welcome to the square, For Ann]", rows(list).toString());
        // An empty movedTo keeps the position. Otherwise index 0 is the latitude and index 1 the
        // longitude, sent before the tap, so the distance is measured at confirm time.
        if (movedTo.length > 0) walkTo(movedTo[0], movedTo[1]);
        list.performItemClick(list.getChildAt(0), 0, 0);
        yes();
        // Waiting for the started intent before AppHost.next avoids taking a screen that has not
        // been requested yet.
        assertTrue(AppHost.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        return AppHost.next(main);
    }

    @Test
    public void mapShowsTheFixWithMyMarkerAndRelocateRecentres() {
        GoogleMap map = map(main);
        assertAt(LAT, LNG, map.getCameraTarget());
        // Zoom 18 is the close view used on opening and after recentring.
        assertEquals(18, map.getCameraZoom(), 0);
        assertAt(LAT, LNG, map.getMarkers().get(0).getPosition());
        grid(2); // nearby: the camera zooms out and stays while the person walks on
        assertTrue(AppHost.waitUntil(() -> map.getMarkers().size() > 1));
        // The nearby search zooms out to 12.
        assertEquals(12, map.getCameraZoom(), 0);
        grid(2); // searched again: its markers replace the first ones
        assertTrue(AppHost.waitUntil(() -> ((TextView) main.findViewById(R.id.loadingstr)).getText().toString().startsWith("Updated:")));
        // One own marker plus the three nearby ones (1001, 1002, 1007) makes 4; a higher count
        // would mean the first search's markers were kept.
        assertEquals(4, map.getMarkers().size());
        walkTo(25.0340, 121.5660);
        // The camera stays where it was after the walk; only grid item 0 moves it to the new
        // position.
        assertAt(LAT, LNG, map.getCameraTarget());
        grid(0);
        assertAt(25.0340, 121.5660, map.getCameraTarget());
        assertEquals(18, map.getCameraZoom(), 0);
        assertAt(25.0340, 121.5660, map.getMarkers().get(0).getPosition());
        // The last marker is still at its burial's position, unaffected by the recentre.
        assertAt(25.0330, 121.5753, map.getMarkers().get(map.getMarkers().size() - 1).getPosition());

        // Another tab: the map is paused and released, the fixes stop.
        MapView view = main.findViewById(R.id.map);
        assertTrue(view.isResumed());
        main.findViewById(R.id.buttoninfo).performClick();
        AppHost.idle();
        assertFalse(view.isResumed());
        // Leaving the tab releases the map entirely, not just pausing it, and the location
        // requests stop with it.
        assertNull(view.getMap());
        assertFalse(AppHost.locating());
    }

    @Test
    public void withApproximateLocationAFreshTabDigsAtTheLastKnownFix() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttondig).performClick();
        AppHost.idle(); // no new fix comes: the device's last known one serves
        // The own marker sits at LAT, LNG even though no new position arrived, which shows the
        // last known one was used.
        assertAt(LAT, LNG, map(main).getMarkers().get(0).getPosition());
        digFirstRow();
        assertEquals("Dig OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenTheServerCannotBeReachedTheDigTabSaysSoAndOpensNothing() {
        String failed = main.getString(R.string.msg_3);
        TextView loading = main.findViewById(R.id.loadingstr);
        try (var offline = AppHost.unreachable()) {
            grid(1);
            // A failed search writes msg_3 into the loading text.
            assertTrue(AppHost.waitUntil(() -> loading.getText().toString().equals(failed)));
        }
        // Once the block has ended, the same search succeeds, so the failure does not stick.
        grid(1);
        ListView list = main.findViewById(R.id.listdig);
        assertTrue(AppHost.waitUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE));
        try (var offline = AppHost.unreachable()) {
            list.performItemClick(list.getChildAt(0), 0, 0);
            yes();
            // A dig confirmed while offline reports msg_3 as a toast.
            assertTrue(AppHost.waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        }
        assertEquals(failed, loading.getText().toString());
        // No activity was started, so Evenlist never opens for a dig that failed.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void evenlistLoadsWithApproximateLocationAndItsMapFollowsTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are refused when Evenlist is created, so it starts without any
        // location access.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<Evenlist> screen = Robolectric.buildActivity(Evenlist.class,
                new Intent(app, Evenlist.class).putExtra("bnum", "1006")).setup();
        Evenlist event = screen.get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Simulates the permission answer: fine refused, coarse granted. The screen must stay open
        // and load event 1006's content.
        event.onRequestPermissionsResult(343, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(event.isFinishing());
        assertTrue(AppHost.waitUntil(() -> event.findViewById(R.id.bcontext).getVisibility() == View.VISIBLE));
        assertEquals("Show this at the counter for 10% off any coffee.", text(event, R.id.bcontext));

        MapView view = event.findViewById(R.id.map);
        // The MapView must pause and resume with the activity, and be released on destroy.
        screen.pause();
        assertFalse(view.isResumed());
        screen.resume();
        assertTrue(view.isResumed());
        screen.pause().stop().destroy();
        assertNull(view.getMap());
    }

    @Test
    public void digHereListsWhatICanDigAndTheDugEventOpens() {
        // Not listed: 1003 (for Ben only), 1005 (my own), 1006 (300 m away, dug already).
        Evenlist event = digFirstRow();
        assertEquals("Dig OK", ShadowToast.getTextOfLatestToast());
        // The Evenlist receives the dug row's bnum as a string extra.
        assertEquals("1001", event.getIntent().getStringExtra("bnum"));
        assertTrue(AppHost.waitUntil(() -> event.findViewById(R.id.bcontext).getVisibility() == View.VISIBLE));
        assertEquals("The first message buried here: look up at the tower.", text(event, R.id.bcontext));
    }

    @Test
    public void diggingFromTooFarIsRefusedAndTheEventStaysClosed() {
        Evenlist event = digFirstRow(25.0360, 121.5654); // walked 300 m north before saying Yes
        // 25.0360 minus 25.0333 is 0.0027 degrees of latitude, about 300 m, beyond the 100 m limit
        // named in the message.
        assertEquals("Too far away: 300 m, dig within 100 m", ShadowToast.getTextOfLatestToast());
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog shown during the dig must be dismissed after the refusal.
        assertTrue(AppHost.waitUntil(() -> !loading.isShowing()));
        assertEquals(View.GONE, event.findViewById(R.id.bcontext).getVisibility());
        assertEquals(View.GONE, event.findViewById(R.id.buttonsend).getVisibility());
        // Ann's dig count stays at 1, the earlier dig of 1006, so the refused dig was not
        // recorded.
        assertTrue(AppHost.post("myinfo", "mytoken=ann-token").contains("\"mydig\":\"1\""));
    }

    @Test
    public void nearbyMarkersOpenEventcheckShowingWhereItIsButNotWhatItSays() {
        grid(2);
        GoogleMap map = map(main);
        assertTrue(AppHost.waitUntil(() -> map.getMarkers().size() > 1));
        List<String> numbers = new ArrayList<>();
        // Marker 0 is Ann's own, so it is skipped; each later marker carries its burial number as
        // the snippet.
        for (Marker m : map.getMarkers().subList(1, map.getMarkers().size())) numbers.add(m.getSnippet());
        // Not marked: my own 1004/1005, 1003 (for Ben only), 1006 (dug), 1008 (18 km away).
        assertEquals("[1001, 1002, 1007]", numbers.toString());
        assertAt(LAT, LNG, map.getMarkers().get(0).getPosition());
        // Marker 1 is burial 1001, the first of the listed numbers.
        map.clickMarker(map.getMarkers().get(1));
        Eventcheck check = AppHost.next(main);
        assertTrue(AppHost.waitUntil(() -> map(check) != null && !map(check).getMarkers().isEmpty()
                && check.findViewById(R.id.whopic).getVisibility() == View.VISIBLE));
        assertEquals("Welcome to the square", text(check, R.id.btitle));
        assertEquals("Ben at 2024/03/01 09:30 buried", text(check, R.id.bstr));
        assertEquals("Lat: 25.0333", text(check, R.id.textlat));
        assertEquals("Lng: 121.5654", text(check, R.id.textlng));
        // Burial 1001 is 0.0003 degrees of latitude north of Ann, which shows as 33 m.
        assertEquals("Distance: 33 m", text(check, R.id.textdistance));
        assertAt(25.0333, 121.5654, map(check).getMarkers().get(0).getPosition());
        // Not dug yet: its photo and text stay hidden.
        assertEquals("Dig it out on the spot to read it.", text(check, R.id.textmsg));
        assertEquals(View.GONE, check.findViewById(R.id.bpic).getVisibility());
    }

    @Test
    public void dugEventShowsItsPartsTakesACommentAndLeavesTheDigHistory() {
        Evenlist event = digFirstRow();
        ListView comments = event.findViewById(R.id.listcomment);
        assertTrue(AppHost.waitUntil(() -> comments.getAdapter() != null
                && event.findViewById(R.id.whopic).getVisibility() == View.VISIBLE
                && event.findViewById(R.id.bpic).getVisibility() == View.VISIBLE));
        assertNotNull(((ImageView) event.findViewById(R.id.bpic)).getDrawable());
        assertEquals("Ben at 2024/03/01 09:30 buried", text(event, R.id.bstr));
        // A freshly dug event starts with no comments.
        assertEquals(0, comments.getAdapter().getCount());

        event.findViewById(R.id.buttonsend).performClick();
        // Sending with empty text shows msg_17, and the server's comment list stays "[]".
        assertEquals(event.getString(R.string.msg_17), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", AppHost.post("getcomment", "mytoken=ann-token&bnum=1001"));
        ((EditText) event.findViewById(R.id.editContext)).setText("Found it under the tower");
        event.findViewById(R.id.buttonsend).performClick();
        assertTrue(AppHost.waitUntil(() -> comments.getAdapter().getCount() == 1));
        // text1 of a comment row starts with the author's name, and text2 holds the comment.
        assertTrue(rows(comments).get(0).startsWith("Ann"));
        assertEquals("Found it under the tower",
                ((TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.text2)).getText().toString());

        // Without the server: the typed comment stays, the screen too.
        EditText comment = event.findViewById(R.id.editContext);
        comment.setText("Second visit");
        String failed = event.getString(R.string.msg_3);
        try (var offline = AppHost.unreachable()) {
            event.findViewById(R.id.buttonsend).performClick();
            assertTrue(AppHost.waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
            // Clearing the toast record makes the next wait need a new msg_3 toast from the
            // delete, not the one left by the send.
            ShadowToast.reset();
            event.findViewById(R.id.buttondelete).performClick();
            yes();
            assertTrue(AppHost.waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        }
        assertEquals("Second visit", comment.getText().toString());
        assertFalse(event.isFinishing());
        // Both failures keep the typed text, the open screen and the single stored comment.
        assertEquals(1, comments.getAdapter().getCount());

        event.findViewById(R.id.buttondelete).performClick();
        yes();
        assertTrue(AppHost.waitUntil(event::isFinishing));
        // A successful delete closes Evenlist with "Delete Ok".
        assertEquals("Delete Ok", ShadowToast.getTextOfLatestToast());
        String digs = AppHost.post("getmydiglist", "mytoken=ann-token");
        // Only 1001 leaves Ann's dig history; 1006 stays.
        assertFalse(digs.contains("1001"));
        assertTrue(digs.contains("1006"));
    }
}
