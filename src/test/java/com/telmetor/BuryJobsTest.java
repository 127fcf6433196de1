/*
 * Drives the burial screen under Robolectric against the AppHost stub, with Ann signed in and a
 * position set before MainActivity starts. Each test opens Bury2 through openBury, which waits for
 * the friend list to load and ticks checkBox1 to reveal the title and text fields. The test then
 * submits through buryAndWait for the success path or buryRefused for validation refusals. stored
 * reads a burial back from the stub server as a pipe-joined string, so each expected value lists
 * the fields in the key order stored uses. The first new burial takes bnum 1009 and the next one
 * takes 1010.
 */
package com.telmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;

/** Burying (Bury2 → feelAddPic), with the photo also shown by Eventcheck (own burial) and Viewpic. */
@RunWith(RobolectricTestRunner.class)
public class BuryJobsTest {
    private MainActivity main;
    /**
     * Kept so a test can drive the lifecycle of the most recently opened Bury2, as the
     * approximate-location test does when it destroys the screen.
     */
    private ActivityController<Bury2> buryScreen;

    @Before
    public void setUp() {
        AppHost.prepare();
        AppHost.signIn("Ann");
        AppHost.locate(25.0330, 121.5654);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens Bury2 from the menu, gives it the fix, waits for the friend list and ticks checkBox1. */
    private Bury2 openBury(String title, String text) {
        shadowOf(main).clickMenuItem(MainActivity.MENU_BURY);
        buryScreen = Robolectric.buildActivity(Bury2.class, shadowOf(main).getNextStartedActivity()).setup();
        Bury2 bury = buryScreen.get();
        // The position is sent again once Bury2 exists, so the screen is running when it arrives
        // rather than only MainActivity.
        AppHost.locate(25.0330, 121.5654);
        TextView loading = bury.findViewById(R.id.loadingstr);
        // The loading text starting with "Updated" is the sign that the friend list has loaded;
        // the assert fails if it never appears within waitUntil's limit.
        assertTrue(AppHost.waitUntil(() -> loading.getText().toString().startsWith("Updated")));
        // The title field stays hidden until checkBox1 is ticked, so the assert before and after
        // the click pins down that toggle.
        assertEquals(View.GONE, bury.findViewById(R.id.editTitle).getVisibility());
        click(bury, R.id.checkBox1);
        assertEquals(View.VISIBLE, bury.findViewById(R.id.editTitle).getVisibility());
        ((EditText) bury.findViewById(R.id.editTitle)).setText(title);
        ((EditText) bury.findViewById(R.id.editContext)).setText(text);
        return bury;
    }

    private static void click(Activity screen, int id) {
        // AppHost.idle runs after the click so that the work the click queued has happened before
        // the caller checks anything.
        screen.findViewById(id).performClick();
        AppHost.idle();
    }

    private static void buryAndWait(Bury2 bury) {
        click(bury, R.id.buttonbury);
        // Success is defined as the screen finishing and the latest toast reading "Bury OK". A
        // burial that never completes fails on the waitUntil result rather than hanging.
        assertTrue(AppHost.waitUntil(bury::isFinishing));
        assertEquals("Bury OK", ShadowToast.getTextOfLatestToast());
    }

    /** The burial's fields as the server stored them. */
    private static String stored(int bnum) throws Exception {
        // JSONObject.getString throws if any listed key is absent, so a stub reply lacking a field
        // fails the test here.
        JSONObject b = new JSONObject(AppHost.post("stubburial", "bnum=" + bnum));
        StringBuilder s = new StringBuilder();
        for (String k : new String[]{"owner", "flat", "flng", "falt", "title", "content", "ftype", "fwho", "fshow",
                "npost", "freturn"}) {
            // Every value, even the last, is followed by '|', and an empty fwho shows as two
            // adjacent bars, as in "all||y".
            s.append(b.getString(k)).append('|');
        }
        return s.toString();
    }

    @Test
    public void buriesForAllAndForTwoChosenFriendsWithYears() throws Exception {
        Bury2 bury = openBury("Hello all", "A note for everyone");
        click(bury, R.id.buryradioa);
        click(bury, R.id.checkBox2);
        buryAndWait(bury);
        // Radio a with checkBox2 ticked gives ftype all, an empty fwho and y in both following
        // places. This first burial is stored at bnum 1009.
        assertEquals("1|25.033|121.5654|10.0|Hello all|A note for everyone|all||y|y|0|", stored(1009));

        bury = openBury("For two", "See you, 再見 & bye");
        // The second burial differs by radio b, the return spinner at 3, two chosen friends and
        // checkBox3. Its stored string therefore ends in p|2,3|n|n|3 instead of all||y|y|0.
        click(bury, R.id.buryradiob);
        ((Spinner) bury.findViewById(R.id.spinnerreturn)).setSelection(3);
        click(bury, R.id.spinnerwho);
        // The latest dialog is the friend picker opened by the spinnerwho click just above.
        AlertDialog who = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = who.getListView();
        assertEquals("Cara", names.getAdapter().getItem(2));
        for (int i : new int[]{1, 2}) {
            // Each click is given a real row view from the adapter so the list records both
            // positions as chosen; positions 1 and 2 come back as fwho 2,3.
            names.performItemClick(names.getAdapter().getView(i, null, names), i, i);
        }
        // Only the positive button hands the chosen names back to the form; without it fwho would
        // stay empty.
        who.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(bury, R.id.checkBox3);
        buryAndWait(bury);
        assertEquals("1|25.033|121.5654|10.0|For two|See you, 再見 & bye|p|2,3|n|n|3|", stored(1010));
    }

    @Test
    public void whenTheServerCannotBeReachedTheFormComesBackToBeSentAgain() throws Exception {
        Bury2 bury = openBury("Try again", "Sent twice");
        click(bury, R.id.buryradioa);
        String failed = bury.getString(R.string.msg_3);
        // unreachable returns something closeable, so the server is cut off only until this block
        // ends.
        try (var offline = AppHost.unreachable()) {
            click(bury, R.id.buttonbury);
            assertTrue(AppHost.waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        }
        // After the failed send, the activity must still be open with the title text intact, so
        // the user can send the same form again.
        assertFalse(bury.isFinishing());
        assertEquals(View.VISIBLE, bury.findViewById(R.id.editTitle).getVisibility());
        assertEquals("Try again", ((EditText) bury.findViewById(R.id.editTitle)).getText().toString());
        buryAndWait(bury);
        // The retry still lands at bnum 1009, which shows the failed attempt stored nothing;
        // without checkBox2 the sixth place reads n.
        assertEquals("1|25.033|121.5654|10.0|Try again|Sent twice|all||y|n|0|", stored(1009));
    }

    @Test
    public void withApproximateLocationTheFormOpensAndTheFixesStopWithTheScreen() {
        // Fine location is refused before the form opens, yet openBury must still see the friend
        // list load.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Bury2 bury = openBury("Near here", "Roughly");
        buryScreen.pause().stop().destroy();
        // Destroying Bury2 must leave AppHost with no active location requests.
        assertFalse(AppHost.locating());
    }

    /** Taps Bury: exactly this message shows, and the form stays (no upload started). */
    private static void buryRefused(Bury2 bury, int msg) {
        // Resetting the toast record first makes the count of 1 refer to this tap alone.
        ShadowToast.reset();
        click(bury, R.id.buttonbury);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(bury.getString(msg), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, bury.findViewById(R.id.buttonbury).getVisibility());
    }

    @Test
    public void aMissingPartShowsItsMessageAndSendsNothing() {
        Bury2 bury = openBury("Title", "Text");
        click(bury, R.id.checkBox1); // ticked off again
        // With checkBox1 unticked, the first refusal message is msg_19.
        buryRefused(bury, R.string.msg_19);
        click(bury, R.id.checkBox1);
        ((EditText) bury.findViewById(R.id.editContext)).setText("");
        // Empty text gives msg_20.
        buryRefused(bury, R.string.msg_20);
        ((EditText) bury.findViewById(R.id.editContext)).setText("Text");
        click(bury, R.id.buryradiob); // for chosen friends, none chosen
        // Radio b with no friend chosen gives msg_21.
        buryRefused(bury, R.string.msg_21);
        AppHost.idle();
        assertFalse(bury.isFinishing());
        // No burial at 1009 shows that none of the three refused taps reached the server.
        assertEquals("No such burial", AppHost.post("stubburial", "bnum=1009"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsPickedCroppedUploadedAndShownFullSize() throws Exception {
        Bury2 bury = openBury("With a photo", "Look at this");
        click(bury, R.id.buryradioa);
        click(bury, R.id.checkBox2);
        click(bury, R.id.buttonpickpure);
        ShadowActivity.IntentForResult pick = shadowOf(bury).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The gallery's picture: 1000x450, blue sides around a red 600x450 middle.
        Bitmap picture = Bitmap.createBitmap(1000, 450, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red rectangle spans x 200 to 800, so the middle is 600 by 450 with blue strips 200
        // wide on each side.
        new Canvas(picture).drawRect(200, 0, 800, 450, red);
        File file = new File(bury.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file's Uri is returned as a successful pick; Bury2 must then start the cropper with
        // the CropImage request code, which the next assert checks.
        shadowOf(bury).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult crop = shadowOf(bury).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // The real cropping activity is run on Bury2's intent, and its result code and intent are
        // passed back as if it had returned.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(bury).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        buryAndWait(bury);
        assertEquals("1|25.033|121.5654|10.0|With a photo|Look at this|all||y|y|0|", stored(1009));
        byte[] sent;
        // The stored picture for bnum 1009 is fetched back by URL so the uploaded bytes themselves
        // can be checked.
        try (InputStream in = new URL("https://www.app-server.example/v2022/android/getFeelpic.cshtml?bnum=1009").openStream()) {
            sent = in.readAllBytes();
        }
        assertCroppedRed(BitmapFactory.decodeByteArray(sent, 0, sent.length));

        // Info grid 0 → the public list → the new burial (own: text and photo shown) → Viewpic.
        GridView grid = main.findViewById(R.id.infogridView);
        // Grid item 0 of the Info tab opens the public burial list; the new burial is expected as
        // its first row.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Publicburylist publicList = AppHost.next(main);
        ListView rows = publicList.findViewById(R.id.listpublic);
        assertTrue(AppHost.waitUntil(() -> rows.getAdapter() != null));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Eventcheck check = AppHost.next(publicList);
        ImageView photo = check.findViewById(R.id.bpic);
        // The photo becomes visible because this is Ann's own burial; a burial not yet dug keeps
        // it hidden, as DigJobsTest checks.
        assertTrue(AppHost.waitUntil(() -> photo.getVisibility() == View.VISIBLE));
        assertEquals("Look at this", ((TextView) check.findViewById(R.id.textmsg)).getText().toString());
        photo.performClick();
        Viewpic view = AppHost.next(check);
        ImageView full = view.findViewById(R.id.bpic);
        assertTrue(AppHost.waitUntil(() -> full.getVisibility() == View.VISIBLE));
        // The full-size view must show the same cropped picture as the one uploaded.
        assertCroppedRed(((BitmapDrawable) full.getDrawable()).getBitmap());
    }

    /** 600:450 and red up to the corners: the blue sides were cropped away. */
    private static void assertCroppedRed(Bitmap b) {
        // 600 by 450 gives 1.333; the 0.02 margin allows small rounding from cropping or scaling,
        // for example 601 by 450, which gives 1.336.
        assertEquals(4.0 / 3, (double) b.getWidth() / b.getHeight(), 0.02);
        // Three corners, each one pixel in from the edge, plus the centre are sampled; any blue
        // strip left over would show at the corners.
        for (int[] p : new int[][]{{1, 1}, {b.getWidth() - 2, 1}, {1, b.getHeight() - 2}, {b.getWidth() / 2, b.getHeight() / 2}}) {
            int c = b.getPixel(p[0], p[1]);
            // The loose bounds allow for compression and scaling, while blue below 60 still rules
            // out leftover side pixels; the hex value is the failure message.
            assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.blue(c) < 60 && Color.alpha(c) > 200);
        }
    }
}
