// The start command's host: starts MainActivity under Robolectric as a person would meet it
// (location permission granted, a location fix given, signed in through the Login screen when no
// token is stored), waits for the Info tab to load, prints the texts on the screen and writes a PNG
// of it to target/screen.png. Run by `mvn test -Dtest=StartApp` (see README.md); not one of the tests.
package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telmetor.Login;
import com.telmetor.MainActivity;
import com.telmetor.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.prepare();
        AppHost.locate(Double.parseDouble(System.getProperty("lat", "25.0330")),
                Double.parseDouble(System.getProperty("lng", "121.5654")));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity next = AppHost.next(main.get());
        if (next instanceof Login) {
            System.out.println("Login screen: signing in as " + System.getProperty("name", "Ann"));
            if (!AppHost.signIn((Login) next, System.getProperty("name", "Ann"))) {
                throw new IllegalStateException("sign-in failed");
            }
            // Login closed: MainActivity comes to the front again.
            main.pause().stop().restart().start().resume();
        }
        ListView list = main.get().findViewById(R.id.listinfo);
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        AppHost.idle();
        View root = main.get().getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== MainActivity shows ==\n" + texts);
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/screen.png ==");
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
