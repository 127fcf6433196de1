/*
 * Exercises the Info tab of MainActivity in Robolectric: its notice list, the grid that opens
 * public events, store offers and guides, the About and EULA menu screens, a Chinese locale, and
 * an unreachable host. Each test resets AppHost and sets a location fix, then signs in a fixture
 * user whose notices differ by name. Rows are compared as flattened text, and taps on lists or
 * grids are followed to the activity they start, so one assertion covers both the row shown and
 * the screen it opens.
 */
package com.telmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import stubs.AppHost;

/** The Info tab's notices, public events, store offers, guides, About and EULA. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {
    @Before
    public void setUp() {
        // Runs before each test: reset the stub host, then give it a fixed location fix; sign-in
        // is left to each test because the user chosen decides the notices.
        AppHost.prepare();
        AppHost.locate(25.0330, 121.5654);
    }

    /** Signs in and opens the start screen (the Info tab). */
    private static MainActivity start(String name) {
        // signIn reports success; asserting it stops a test early if the fixture user is unknown.
        assertTrue(AppHost.signIn(name));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The texts a view shows, its TextViews' texts joined by "|". */
    private static String texts(View v) {
        // A TextView gives its text; a ViewGroup joins its children's non-empty texts with "|",
        // depth first. Any other view gives "", which its parent drops. A row with "Dan invited
        // you to be friends" and "Dan" becomes "Dan invited you to be friends|Dan".
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        List<String> parts = new ArrayList<>();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) parts.add(t);
            }
        }
        return String.join("|", parts);
    }

    /** The rows of a list once its adapter holds them, as their texts. */
    private static List<String> rows(Activity screen, int listId, int count) {
        ListView list = screen.findViewById(listId);
        // Waits for an adapter with exactly count rows, then renders each position with a null
        // convertView and flattens it.
        assertTrue(AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** Taps a row (or grid item) and follows the screen that it opens. */
    private static <T extends Activity> T tap(Activity from, int listId, int position) {
        // Typed as AdapterView so the same helper taps ListView rows and the Info grid's items.
        AdapterView<?> list = from.findViewById(listId);
        list.performItemClick(null, position, position);
        // peekNextStartedActivity leaves the intent in place, so AppHost.next can still take it
        // once the start, possibly after a reply, has happened.
        assertTrue(AppHost.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null));
        return AppHost.next(from);
    }

    private static String shownText(Activity screen, int id, String expected) {
        TextView view = screen.findViewById(id);
        // The wait's result is not asserted; the current text is returned so the caller's
        // assertEquals reports what is actually shown on timeout.
        AppHost.waitUntil(() -> view.getText().toString().equals(expected));
        return view.getText().toString();
    }

    @Test
    public void noticeOpensTheScreenItsTypeNames() {
        // Six notices load for this user in this order; row 0 opens the invitations screen with
        // the one pending invite.
        MainActivity main = start("Ann");
        assertEquals(Arrays.asList("Dan invited you to be friends|Dan",
                "Cara commented on a burial you dug|The coffee was great.",
                "Ben commented on your burial|Found it, thanks!",
                "Ben dug your burial|Ann's view",
                "The appointment day has come|For Ann",
                "Ben buried a message for you|For Ann"), rows(main, R.id.listinfo, 6));

        Friendwhoaddme invitations = tap(main, R.id.listinfo, 0);
        assertEquals(Arrays.asList("Dan|wants to be your friend"), rows(invitations, R.id.listfriendwhoaddme, 1));
        // Row → {screen, bnum, title it shows}: c+b, c+a, d, b, a.
        Object[][] expected = {{Evenlist.class, "1006", "10% off any coffee"},
                {Historyburyevent.class, "1004", "Ann's view"}, {Historyburyevent.class, "1004", "Ann's view"},
                {Eventcheck.class, "1002", "For Ann"}, {Eventcheck.class, "1002", "For Ann"}};
        // Rows 1 to 5 use expected[row - 1]; each must open the listed screen with its bnum extra
        // and, after loading, show the listed title.
        for (int row = 1; row <= 5; row++) {
            Activity screen = tap(main, R.id.listinfo, row);
            Object[] e = expected[row - 1];
            assertEquals("row " + row, e[0], screen.getClass());
            assertEquals("row " + row, e[1], screen.getIntent().getStringExtra("bnum"));
            assertEquals("row " + row, e[2], shownText(screen, R.id.btitle, (String) e[2]));
        }
    }

    @Test
    public void unknownNoticeTypeOpensNothing() {
        // This user's only notice is of a type no screen handles; after the tap, the loading text
        // clears and no activity is queued.
        MainActivity main = start("Eve");
        assertEquals(Arrays.asList("A notice of a new kind|Corner Cafe"), rows(main, R.id.listinfo, 1));
        ((ListView) main.findViewById(R.id.listinfo)).performItemClick(null, 0, 0);
        TextView loading = main.findViewById(R.id.loadingstr);
        assertTrue(AppHost.waitUntil(() -> loading.getText().toString().isEmpty()));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void publicEventsListAndOpenTheirEvent() {
        MainActivity main = start("Ann");
        // Grid item 0 opens the public events list; row 1 opens Eventcheck for 1001, which shows
        // the title and the prompt to dig on the spot.
        Publicburylist events = tap(main, R.id.infogridView, 0);
        assertEquals(Arrays.asList("Ann|Ann's view", "Ben|Welcome to the square"), rows(events, R.id.listpublic, 2));
        Eventcheck check = tap(events, R.id.listpublic, 1);
        assertEquals("1001", check.getIntent().getStringExtra("bnum"));
        assertEquals("Welcome to the square", shownText(check, R.id.btitle, "Welcome to the square"));
        assertEquals("Dig it out on the spot to read it.", ((TextView) check.findViewById(R.id.textmsg)).getText().toString());
    }

    @Test
    public void storeOffersListAndOpenTheirEvent() {
        MainActivity main = start("Ann");
        // Grid item 1 opens the store offers; row 2 opens Eventcheck for 1006 with its title and
        // offer text.
        Busilist offers = tap(main, R.id.infogridView, 1);
        assertEquals(Arrays.asList("Corner Cafe|Two for one on opening day", "Corner Cafe|Free cookie with a drink",
                "Corner Cafe|10% off any coffee"), rows(offers, R.id.listbusi, 3));
        Eventcheck check = tap(offers, R.id.listbusi, 2);
        assertEquals("1006", check.getIntent().getStringExtra("bnum"));
        assertEquals("10% off any coffee", shownText(check, R.id.btitle, "10% off any coffee"));
        assertEquals("Show this at the counter for 10% off any coffee.",
                ((TextView) check.findViewById(R.id.textmsg)).getText().toString());
    }

    @Test
    public void guidesOpenTheirTexts() {
        MainActivity main = start("Ann");
        // Grid item 2 opens the guides. Rows 0 to 4 open Userfor_E down to Userfor_A, and each
        // guide's text starts with the given opening.
        Userfor guides = tap(main, R.id.infogridView, 2);
        assertEquals(Arrays.asList("  Time and space history", "  children's treasures", "  Using TelmeTor to meet by chance",
                "  Using TelmeTor for appointment", "  Using TelmeTor to find lost friend"), rows(guides, R.id.listuserfor, 5));
        Class<?>[] screens = {Userfor_E.class, Userfor_D.class, Userfor_C.class, Userfor_B.class, Userfor_A.class};
        String[] starts = {"Time And Space History", "This article is for all parents:", "Using TelmeTor to meet by chance",
                "Using TelmeTor for appointment", "Using 'TelmeTor' to find lost friend"};
        for (int row = 0; row < 5; row++) {
            Activity guide = tap(guides, R.id.listuserfor, row);
            assertEquals(screens[row], guide.getClass());
            String text = ((TextView) guide.findViewById(R.id.textView1)).getText().toString();
            assertTrue(guide.getClass().getSimpleName() + ": " + text, text.startsWith(starts[row]));
        }
    }

    @Test
    public void aboutAndEulaShowTheirTexts() {
        MainActivity main = start("Ann");
        // The menu ids are passed straight to onOptionsItemSelected; About's text must start with
        // its opening line and end with the service mail and version line.
        main.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_ABOUT));
        About about = AppHost.next(main);
        String text = ((TextView) about.findViewById(R.id.textView1)).getText().toString();
        assertTrue(text, text.startsWith("It's our responsibility to save your wonderful moment in anyplace.")
                && text.endsWith("Service Mail: service@moments.example\nV:5.2.1"));

        main.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_EULA));
        Eula eula = AppHost.next(main);
        // EULA shows the R.string.EULA text as it stands.
        assertEquals(main.getString(R.string.EULA), ((TextView) eula.findViewById(R.id.textView1)).getText().toString());
        assertTrue(main.getString(R.string.EULA).startsWith("TelmeTor End-User Licence Agreement"));
        // activity_eula (a LinearLayout), not activity_about (a ScrollView).
        assertTrue(((ViewGroup) eula.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleShowsChineseNoticesGuidesAndTexts() {
        assertEquals("zh", Locale.getDefault().getLanguage());
        MainActivity main = start("Ann");
        List<String> notices = rows(main, R.id.listinfo, 6);
        assertEquals("Dan 邀請你成為好友|Dan", notices.get(0));
        assertEquals("Ben 埋藏了給你的訊息|For Ann", notices.get(5));

        Userfor guides = tap(main, R.id.infogridView, 2);
        assertEquals("  時空歷史", rows(guides, R.id.listuserfor, 5).get(0));
        Userfor_E guide = tap(guides, R.id.listuserfor, 0);
        assertTrue(((TextView) guide.findViewById(R.id.textView1)).getText().toString().startsWith("時空歷史"));

        main.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_ABOUT));
        About about = AppHost.next(main);
        assertTrue(((TextView) about.findViewById(R.id.textView1)).getText().toString().contains("服務信箱: service@moments.example"));
        main.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_EULA));
        Eula eula = AppHost.next(main);
        assertTrue(((TextView) eula.findViewById(R.id.textView1)).getText().toString().startsWith("TelmeTor 使用者授權合約"));
    }

    @Test
    public void failedLoadLeavesTheListsEmptyAndSaysSo() {
        assertTrue(AppHost.signIn("Ann"));
        // While the host is unreachable, the start screen and the public events and store offers
        // screens each show msg_3 and keep a null adapter. The grid taps still open those screens.
        try (var offline = AppHost.unreachable()) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            String failed = main.getString(R.string.msg_3);
            assertEquals(failed, shownText(main, R.id.loadingstr, failed));
            assertNull(((ListView) main.findViewById(R.id.listinfo)).getAdapter());

            Publicburylist events = tap(main, R.id.infogridView, 0);
            assertEquals(failed, shownText(events, R.id.loadingstr, failed));
            assertNull(((ListView) events.findViewById(R.id.listpublic)).getAdapter());

            Busilist offers = tap(main, R.id.infogridView, 1);
            assertEquals(failed, shownText(offers, R.id.loadingstr, failed));
            assertNull(((ListView) offers.findViewById(R.id.listbusi)).getAdapter());
        }
    }
}
