package com.telmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;

/** J8–J11, J13: the Dig tab's map, dig here → Evenlist, nearby markers → Eventcheck. */
@RunWith(RobolectricTestRunner.class)
public class DigJobsTest {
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
        AppHost.locate(LAT, LNG);
    }

    private void grid(int which) {
        GridView grid = main.findViewById(R.id.diggridView);
        grid.performItemClick(grid.getChildAt(which), which, which);
        AppHost.idle();
    }

    private static GoogleMap map(Activity screen) {
        return ((MapView) screen.findViewById(R.id.map)).getMap();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The titles (text1) of a list's rows. */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
        assertEquals(lat, at.latitude, 1e-9);
        assertEquals(lng, at.longitude, 1e-9);
    }

    /** Search Here; after the list came, the fix (if given) moves; tap the first row, Yes: the Evenlist opened. */
    private Evenlist digFirstRow(double... movedTo) {
        grid(1);
        ListView list = main.findViewById(R.id.listdig);
        assertTrue(AppHost.waitUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE));
        assertEquals("[Welcome to the square, For Ann]", rows(list).toString());
        if (movedTo.length > 0) walkTo(movedTo[0], movedTo[1]);
        list.performItemClick(list.getChildAt(0), 0, 0);
        yes();
        assertTrue(AppHost.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        return AppHost.next(main);
    }

    @Test
    public void mapShowsTheFixWithMyMarkerAndRelocateRecentres() {
        GoogleMap map = map(main);
        assertAt(LAT, LNG, map.getCameraTarget());
        assertEquals(18, map.getCameraZoom(), 0);
        assertAt(LAT, LNG, map.getMarkers().get(0).getPosition());
        grid(2); // nearby: the camera zooms out and stays while the person walks on
        assertTrue(AppHost.waitUntil(() -> map.getMarkers().size() > 1));
        assertEquals(12, map.getCameraZoom(), 0);
        walkTo(25.0340, 121.5660);
        assertAt(LAT, LNG, map.getCameraTarget());
        grid(0);
        assertAt(25.0340, 121.5660, map.getCameraTarget());
        assertEquals(18, map.getCameraZoom(), 0);
        assertAt(25.0340, 121.5660, map.getMarkers().get(0).getPosition());
        assertAt(25.0330, 121.5753, map.getMarkers().get(map.getMarkers().size() - 1).getPosition());
    }

    @Test
    public void digHereListsWhatICanDigAndTheDugEventOpens() {
        // Not listed: 1003 (for Ben only), 1005 (my own), 1006 (300 m away, dug already).
        Evenlist event = digFirstRow();
        assertEquals("Dig OK", ShadowToast.getTextOfLatestToast());
        assertEquals("1001", event.getIntent().getStringExtra("bnum"));
        assertTrue(AppHost.waitUntil(() -> event.findViewById(R.id.bcontext).getVisibility() == View.VISIBLE));
        assertEquals("The first message buried here: look up at the tower.", text(event, R.id.bcontext));
    }

    @Test
    public void diggingFromTooFarIsRefusedAndTheEventStaysClosed() {
        Evenlist event = digFirstRow(25.0360, 121.5654); // walked 300 m north before saying Yes
        assertEquals("Too far away: 300 m, dig within 100 m", ShadowToast.getTextOfLatestToast());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.waitUntil(() -> !loading.isShowing()));
        assertEquals(View.GONE, event.findViewById(R.id.bcontext).getVisibility());
        assertEquals(View.GONE, event.findViewById(R.id.buttonsend).getVisibility());
        assertTrue(AppHost.post("myinfo", "mytoken=ann-token").contains("\"mydig\":\"1\""));
    }

    @Test
    public void nearbyMarkersOpenEventcheckShowingWhereItIsButNotWhatItSays() {
        grid(2);
        GoogleMap map = map(main);
        assertTrue(AppHost.waitUntil(() -> map.getMarkers().size() > 1));
        List<String> numbers = new ArrayList<>();
        for (Marker m : map.getMarkers().subList(1, map.getMarkers().size())) numbers.add(m.getSnippet());
        // Not marked: my own 1004/1005, 1003 (for Ben only), 1006 (dug), 1008 (18 km away).
        assertEquals("[1001, 1002, 1007]", numbers.toString());
        assertAt(LAT, LNG, map.getMarkers().get(0).getPosition());
        map.clickMarker(map.getMarkers().get(1));
        Eventcheck check = AppHost.next(main);
        assertTrue(AppHost.waitUntil(() -> map(check) != null && !map(check).getMarkers().isEmpty()
                && check.findViewById(R.id.whopic).getVisibility() == View.VISIBLE));
        assertEquals("Welcome to the square", text(check, R.id.btitle));
        assertEquals("Ben at 2024/03/01 09:30 buried", text(check, R.id.bstr));
        assertEquals("Lat: 25.0333", text(check, R.id.textlat));
        assertEquals("Lng: 121.5654", text(check, R.id.textlng));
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
        assertEquals(0, comments.getAdapter().getCount());

        event.findViewById(R.id.buttonsend).performClick();
        assertEquals(event.getString(R.string.msg_17), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", AppHost.post("getcomment", "mytoken=ann-token&bnum=1001"));
        ((EditText) event.findViewById(R.id.editContext)).setText("Found it under the tower");
        event.findViewById(R.id.buttonsend).performClick();
        assertTrue(AppHost.waitUntil(() -> comments.getAdapter().getCount() == 1));
        assertTrue(rows(comments).get(0).startsWith("Ann"));
        assertEquals("Found it under the tower",
                ((TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.text2)).getText().toString());

        event.findViewById(R.id.buttondelete).performClick();
        yes();
        assertTrue(AppHost.waitUntil(event::isFinishing));
        assertEquals("Delete Ok", ShadowToast.getTextOfLatestToast());
        String digs = AppHost.post("getmydiglist", "mytoken=ann-token");
        assertFalse(digs.contains("1001"));
        assertTrue(digs.contains("1006"));
    }
}
