// Stand-in for com.google.android.m4b.maps.GoogleMap (Maps for Business SDK, not served here).
// A plain renderer written from the app's calls: it keeps what the app adds (see MapContent), the
// camera (zoom 2 to 21, changed at once; animations take no time), map type and style, and its
// MapView draws them. Camera listeners are told on the main looper after each change.
package com.google.android.m4b.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.Circle;
import com.google.android.m4b.maps.model.CircleOptions;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.MapContent;
import com.google.android.m4b.maps.model.MapStyleOptions;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.MercatorView;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;
import com.google.android.m4b.maps.model.TileOverlay;
import com.google.android.m4b.maps.model.TileOverlayOptions;

/**
 * Accepts calls from any thread, where the SDK's map throws when used off the main thread. Each
 * camera change is clamped and stored at once. Changes made before the posted listener round runs
 * share that one round, which reports only the latest camera.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    final MapContent content;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private volatile int mapType = MAP_TYPE_NORMAL;
    private volatile boolean myLocationEnabled;
    private volatile boolean cameraNewsPending;
    OnMapClickListener mapClickListener;
    OnMapLongClickListener mapLongClickListener;
    OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(final MapView view) {
        this.view = view;
        this.content = new MapContent(view::postInvalidate);
    }

    public Marker addMarker(MarkerOptions options) {
        return content.addMarker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return content.addPolyline(options);
    }

    public Circle addCircle(CircleOptions options) {
        return content.addCircle(options);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return content.addTileOverlay(options);
    }

    /** Removes every marker, line, circle and tile overlay. */
    public void clear() {
        content.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(mercatorView());
    }

    MercatorView mercatorView() {
        return new MercatorView(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.change.apply(mercatorView()));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored and onFinish runs before this returns, where the SDK calls it only
     * once the animation ends; onCancel is never called here.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    void setCamera(CameraPosition position) {
        LatLng target = new LatLng(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.target.latitude)), position.target.longitude);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        float bearing = ((position.bearing % 360f) + 360f) % 360f;
        camera = new CameraPosition(target, zoom, Math.max(0f, Math.min(90f, position.tilt)), bearing);
        view.postInvalidate();
        if (!cameraNewsPending) {
            cameraNewsPending = true;
            mainHandler.post(() -> {
                cameraNewsPending = false;
                if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            });
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.postInvalidate();
    }

    /** Keeps the style; the stand-in has no base map to apply it to. False if it is not JSON. */
    public boolean setMapStyle(MapStyleOptions style) {
        return content.setStyle(style);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Kept; the stand-in draws no location dot (the app draws its own location marker). */
    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here, where the SDK throws a SecurityException when
        // this is enabled without it.
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }
}
