/*
 * Runs the Friends tab and the screens reached from it under Robolectric against AppHost. Tests
 * switch users by signing in and rebuilding MainActivity through start. The controller field holds
 * the lifecycle of the latest MainActivity, so a test can pause, restart and resume it to make the
 * tab reload. Helpers wait on adapters, loading text or toasts through AppHost.waitUntil, and
 * server state is read directly with AppHost.post and each user's token.
 */
package com.telmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;

/** The Friends tab, finding and inviting people, invitations, a friend's burials, removing a friend. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
    /**
     * Replaced by each start, so lifecycle calls always act on the most recently started
     * MainActivity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        AppHost.prepare();
        AppHost.locate(25.0330, 121.5654);
    }

    /** Signs in as name and starts MainActivity anew (on its Info tab). */
    private MainActivity start(String name) {
        // signIn's result is asserted, so an unknown name stops the test here.
        assertTrue(AppHost.signIn(name));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the Friends tab and waits until both its loads (myinfo, the friend list) are done. */
    private static ListView friendsTab(MainActivity main) {
        main.findViewById(R.id.buttonfriends).performClick();
        AppHost.idle();
        // "Updated:" appears only after both loads, so the list returned is filled.
        assertTrue(AppHost.waitUntil(() -> text(main, R.id.loadingstr).startsWith("Updated:")));
        return main.findViewById(R.id.listfriend);
    }

    /** The rows a list shows, as "title: context". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // When no adapter has been set, the loop does not run and an empty list is returned.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.text1)).getText() + ": " + ((TextView) row.findViewById(R.id.text2)).getText());
        }
        return rows;
    }

    private static ListView loaded(Activity screen, int id) {
        ListView list = screen.findViewById(id);
        assertTrue(AppHost.waitUntil(() -> list.getAdapter() != null));
        return list;
    }

    private static void tapYes(AdapterView<?> list, int position) {
        shadowOf(list).performItemClick(position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void waitToast(String text) {
        // The expected text is used as the failure message, so a timeout names the toast that
        // never appeared.
        assertTrue(text, AppHost.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Taps the newest notice of the Info tab, which must read title, and returns the screen it opens. */
    private static Activity openNewestNotice(MainActivity main, String title) {
        ListView info = main.findViewById(R.id.listinfo);
        assertTrue(AppHost.waitUntil(() -> info.getAdapter() != null && info.getAdapter().getCount() > 0));
        // Only the first row is read, and notices are expected newest first.
        assertEquals(title, rows(info).get(0));
        shadowOf(info).performItemClick(0);
        assertTrue(AppHost.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        return AppHost.next(main);
    }

    /** Finding and inviting someone, then the invited person's notice and invitation list. */
    @Test
    public void findsAPersonByKeywordAndInvites() {
        MainActivity main = start("Ann");
        friendsTab(main);
        // Grid item 0 opens the person search.
        shadowOf((AdapterView<?>) main.findViewById(R.id.infogridView)).performItemClick(0);
        Friendsearch search = AppHost.next(main);
        EditText keyword = search.findViewById(R.id.editkeyword);
        String before = text(search, R.id.loadingstr);

        keyword.setText("  ");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please enter a name to search for", ShadowToast.getTextOfLatestToast());
        // A blank keyword is refused before any request: the loading text is unchanged and the
        // result list gets no adapter.
        assertEquals(before, text(search, R.id.loadingstr));
        assertEquals(null, ((ListView) search.findViewById(R.id.listfriendsearch)).getAdapter());

        keyword.setText("eve");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = loaded(search, R.id.listfriendsearch);
        assertEquals(Arrays.asList("Eve: Tap to invite"), rows(found));
        tapYes(found, 0);
        waitToast("Invitation sent to Eve");
        // The invitation is checked on Eve's side, through her own token.
        assertTrue(AppHost.post("getfriendwhoaddme", "mytoken=eve-token").contains("\"Fname\":\"Ann\""));

        // Signing in as Eve and starting MainActivity again shows her the invitation notice, which
        // opens the invitation list.
        Activity invitations = openNewestNotice(start("Eve"), "Ann invited you to be friends: Ann");
        assertTrue(invitations instanceof Friendwhoaddme);
        assertEquals(Arrays.asList("Ann: wants to be your friend"), rows(loaded(invitations, R.id.listfriendwhoaddme)));
    }

    /** Accepting an invitation; both then have each other in the Friends tab. */
    @Test
    public void acceptsAnInvitationAndBothSeeEachOther() {
        MainActivity main = start("Ann");
        ListView friends = friendsTab(main);
        assertEquals(Arrays.asList("Ben: 2 burials", "Cara: 0 burials"), rows(friends));
        // Grid item 1 opens the invitations sent to Ann.
        shadowOf((AdapterView<?>) main.findViewById(R.id.infogridView)).performItemClick(1);
        Friendwhoaddme invitations = AppHost.next(main);
        ListView list = loaded(invitations, R.id.listfriendwhoaddme);
        assertEquals(Arrays.asList("Dan: wants to be your friend"), rows(list));

        tapYes(list, 0);
        waitToast("You and Dan are now friends");
        // The accepted invitation disappears from the list.
        assertTrue(AppHost.waitUntil(() -> list.getAdapter().getCount() == 0));
        invitations.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(invitations.isFinishing());
        // Cycling the lifecycle makes the Friends tab load again, so the new friend appears
        // without starting a new MainActivity.
        controller.pause().stop().restart().start().resume();
        assertTrue(AppHost.waitUntil(() -> text(main, R.id.loadingstr).startsWith("Updated:")));
        assertEquals(Arrays.asList("Ben: 2 burials", "Cara: 0 burials", "Dan: 0 burials"), rows(friends));

        MainActivity dans = start("Dan");
        assertTrue(openNewestNotice(dans, "Ann accepted your invitation: Ann") instanceof Friendwhoaddme);
        // Dan sees Ann with one burial, written in the singular.
        assertEquals(Arrays.asList("Ann: 1 burial"), rows(friendsTab(dans)));
    }

    /** A friend's burials shown to me (not hidden, not for others), one opened, then the friend removed. */
    @Test
    public void listsAFriendsBurialsShownToMeAndRemovesTheFriend() {
        // Shared part of the three burials Ben makes; only the title, ftype, fwho and fshow
        // differ.
        String where = "mytoken=ben-token&flat=25.04&flng=121.57&content=x&npost=n&freturn=0";
        // Hidden from everyone.
        assertTrue(AppHost.post("feelAddPic", where + "&title=Hidden&ftype=all&fwho=&fshow=n").startsWith("Bury OK"));
        // For Ann only, but hidden.
        assertTrue(AppHost.post("feelAddPic", where + "&title=Hidden+for+Ann&ftype=p&fwho=1&fshow=n").startsWith("Bury OK"));
        // Shown, but only for Cara, fwho 3.
        assertTrue(AppHost.post("feelAddPic", where + "&title=For+Cara&ftype=p&fwho=3&fshow=y").startsWith("Bury OK"));
        MainActivity main = start("Ann");
        ListView friends = friendsTab(main);
        // Ben still shows 2 burials for Ann, so none of the three new ones counts toward what she
        // sees.
        assertEquals(Arrays.asList("Ben: 2 burials", "Cara: 0 burials"), rows(friends));

        shadowOf(friends).performItemClick(0);
        Friendburylist burials = AppHost.next(main);
        ListView list = loaded(burials, R.id.listfriendburylist);
        assertEquals(Arrays.asList("Ben: For Ann", "Ben: Welcome to the square"), rows(list));
        // Row 1 is "Welcome to the square", opened in Eventcheck.
        shadowOf(list).performItemClick(1);
        Activity event = AppHost.next(burials);
        assertTrue(event instanceof Eventcheck);
        assertTrue(AppHost.waitUntil(() -> text(event, R.id.btitle).equals("Welcome to the square")));

        // Grid item 0 of Ben's burial screen removes him as a friend after Yes.
        tapYes((AdapterView<?>) burials.findViewById(R.id.friendburylistgridView), 0);
        assertTrue(AppHost.waitUntil(burials::isFinishing));
        // The friendship is removed on both sides.
        assertFalse(AppHost.post("getfriendlist", "mytoken=ann-token").contains("Ben"));
        assertFalse(AppHost.post("getfriendlist", "mytoken=ben-token").contains("Ann"));
        controller.pause().stop().restart().start().resume();
        assertTrue(AppHost.waitUntil(() -> text(main, R.id.loadingstr).startsWith("Updated:")));
        assertEquals(Arrays.asList("Cara: 0 burials"), rows(friends));
    }

    /** A friend's burials without the server: the list says it failed; Remove says so and keeps the screen and the friend. */
    @Test
    public void aFriendsBurialsSayWhenTheServerCannotBeReached() {
        MainActivity main = start("Ann");
        shadowOf(friendsTab(main)).performItemClick(0);
        String failed = main.getString(R.string.msg_3);
        try (var offline = AppHost.unreachable()) {
            // The burial screen is taken up inside the offline block, so its first load fails and
            // shows msg_3.
            Friendburylist burials = AppHost.next(main);
            assertTrue(AppHost.waitUntil(() -> text(burials, R.id.loadingstr).equals(failed)));
            tapYes((AdapterView<?>) burials.findViewById(R.id.friendburylistgridView), 0);
            waitToast(failed);
            assertFalse(burials.isFinishing());
        }
        // After the failed removal, Ben is still Ann's friend on the server.
        assertTrue(AppHost.post("getfriendlist", "mytoken=ann-token").contains("Ben"));
    }
}
