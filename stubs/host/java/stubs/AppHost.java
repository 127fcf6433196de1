// Stand-in for the phone and the person holding it, under Robolectric: it registers the
// AndroidKeyStore stand-in, brings up the stub server, grants the location permission, gives a
// location fix as the device's GPS would, runs the main looper until a screen shows the server's
// reply, follows the screen that another one starts, and signs in through the Login screen.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.telmetor.Login;
import com.telmetor.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class AppHost {
    private AppHost() {
    }

    /** While open, the server cannot be reached; close() reaches it again. */
    public interface Offline extends AutoCloseable {
        @Override
        void close();
    }

    /** The key store, the server (back at its seed) and the permission, before any screen opens. */
    public static void prepare() {
        AndroidKeyStoreProvider.install();
        ServerProcess.start();
        post("stubreset", "");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Whether any screen still asks a provider for location updates. */
    public static boolean locating() {
        for (String provider : PROVIDERS) {
            if (!shadowOf(locations()).getLocationRequests(provider).isEmpty()) return true;
        }
        return false;
    }

    /** Gives every provider this fix and tells the registered listeners of it. */
    public static Location locate(double lat, double lng) {
        LocationManager lm = locations();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAltitude(10);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        for (String provider : PROVIDERS) {
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
        shadowOf(lm).simulateLocation(fix);
        idle();
        return fix;
    }

    /** POSTs a form to the server's path /v2022/android/<name>.cshtml and returns the reply. */
    public static String post(String name, String form) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(
                    "https://www.app-server.example/v2022/android/" + name + ".cshtml").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Until the returned handle is closed the server cannot be reached, as with no network: no
     * certificate is trusted, so every HTTPS connection fails (post() too).
     */
    public static Offline unreachable() {
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            SSLContext none = SSLContext.getInstance("TLS");
            none.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                    throw new CertificateException("unreachable");
                }

                public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                    throw new CertificateException("unreachable");
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return () -> HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (the replies arrive there) until the condition holds, 20 s at most. */
    public static boolean waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The screen that `from` started last, created and shown; null when it started none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T screen = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Types the name on the Login screen and taps the button; true once the screen closed. */
    public static boolean signIn(Login login, String name) {
        ((EditText) login.findViewById(R.id.editname)).setText(name);
        login.findViewById(R.id.buttonlogin).performClick();
        return waitUntil(login::isFinishing);
    }

    /** Opens the Login screen by itself and signs in. */
    public static boolean signIn(String name) {
        return signIn(Robolectric.buildActivity(Login.class).setup().get(), name);
    }
}
