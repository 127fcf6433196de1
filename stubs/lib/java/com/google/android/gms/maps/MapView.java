// Stand-in for com.google.android.gms.maps.MapView (Google Maps client; the real one needs
// Google Play services on a device). A plain android View that layouts can inflate; it draws a
// plain background and one dot per marker around the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/** Shows a GoogleMap. The app forwards its lifecycle to it and asks for the map with getMapAsync. */
public class MapView extends View {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;
    private boolean resumed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(229, 227, 223));
        dotPaint.setColor(Color.rgb(219, 68, 55));
    }

    /** No saved map state is kept by the stand-in. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
        resumed = true;
        invalidate();
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
    }

    /** Releases the map: getMap gives null from now on. */
    public void onDestroy() {
        map = null;
    }

    /** No saved map state is kept by the stand-in. */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    /** Whether the view is between onResume and onPause (for reading a screen's state). */
    public boolean isResumed() {
        return resumed;
    }

    /**
     * Hands the map to callback at once, on the calling (main) thread; the same GoogleMap every
     * time for this view. Called back at once rather than posted so the callers' map fields are
     * set before anything else can use them, and no callback arrives after a screen has gone.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this::invalidate);
        }
        callback.onMapReady(map);
    }

    /** The map handed out by getMapAsync, or null before the first getMapAsync (for reading a screen's state). */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        // Web Mercator: the whole world is 256 dp wide at zoom 0 and doubles with each level.
        float density = getResources().getDisplayMetrics().density;
        double worldSize = 256 * density * Math.pow(2, map.getCameraZoom());
        LatLng target = map.getCameraTarget();
        double centreX = mercatorX(target.longitude);
        double centreY = mercatorY(target.latitude);
        for (Marker marker : map.getMarkers()) {
            LatLng p = marker.getPosition();
            float x = (float) ((mercatorX(p.longitude) - centreX) * worldSize + getWidth() / 2.0);
            float y = (float) ((mercatorY(p.latitude) - centreY) * worldSize + getHeight() / 2.0);
            canvas.drawCircle(x, y, 6 * density, dotPaint);
        }
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
