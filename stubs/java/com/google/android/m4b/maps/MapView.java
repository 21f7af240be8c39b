// Stand-in for com.google.android.m4b.maps.MapView (Maps for Business SDK, not served here). A
// plain view that draws its GoogleMap for the current camera: a flat background by map type, the
// tiles of the app's tile overlays, its lines, circles and marker icons (no base map, no network).
// A tap hits a marker or the map, a long press the map, a drag pans the camera.
package com.google.android.m4b.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MercatorView;

public class MapView extends View {
    private static final String STATE_KEY = "com.google.android.m4b.maps.MapView.state";
    private final GoogleMap map;
    private GestureDetector gestures;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(this);
    }

    /** Hands the map to the callback from the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Restores camera and map type saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_KEY);
        if (state == null) return;
        double[] c = state.getDoubleArray("camera");
        map.setCamera(new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4]));
        map.setMapType(state.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL));
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        Bundle state = new Bundle();
        state.putDoubleArray("camera", new double[] {c.target.latitude, c.target.longitude, c.zoom, c.tilt, c.bearing});
        state.putInt("mapType", map.getMapType());
        outState.putBundle(STATE_KEY, state);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** Drops the decoded tiles. */
    public void onDestroy() {
        map.content.clearTileCaches();
    }

    /** Drops the decoded tiles; they are asked from the providers again when drawn. */
    public void onLowMemory() {
        map.content.clearTileCaches();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID:
                canvas.drawColor(0xff3c4a3a);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                canvas.drawColor(0xffe6e2d3);
                break;
            default:
                canvas.drawColor(0xfff2efe9);
        }
        map.content.draw(canvas, map.mercatorView(), getContext());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!map.getUiSettings().gesturesEnabled) return false;
        if (gestures == null) {
            gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (map.mapLongClickListener != null) {
                        map.mapLongClickListener.onMapLongClick(map.mercatorView().fromScreen(e.getX(), e.getY()));
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    MercatorView view = map.mercatorView();
                    CameraPosition c = view.camera;
                    map.setCamera(new CameraPosition(view.fromScreen(view.width / 2.0 + dx, view.height / 2.0 + dy), c.zoom, c.tilt, c.bearing));
                    return true;
                }
            });
        }
        return gestures.onTouchEvent(event);
    }

    /** A marker's listener may take the tap; otherwise the marker shows its title and is centred. */
    private void onTap(float x, float y) {
        MercatorView view = map.mercatorView();
        Marker marker = map.content.markerAt(view, x, y, getContext());
        if (marker != null) {
            if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
            return;
        }
        map.content.hideInfoWindow();
        if (map.mapClickListener != null) map.mapClickListener.onMapClick(view.fromScreen(x, y));
    }
}
