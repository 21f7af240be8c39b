/*
 * Shared helpers for the map tests. They push GPS fixes through the shadowed location manager,
 * find the map fragment and the KML dialogs, and read private fields of the map classes by
 * reflection to list what is on a map. They also sample rendered tiles for painted pixels. Most
 * lookups return null or an empty list when nothing is found, so callers can poll them inside
 * host.runUntil. read is the one point of failure: it turns any reflection error into an
 * AssertionError.
 */
package de.garbenor.farmpilot.app.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.Tile;
import com.google.android.m4b.maps.model.TileOverlay;
import com.google.android.m4b.maps.model.TileProvider;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.map.kml.KmlDownloadFragment;
import de.garbenor.farmpilot.app.map.kml.KmlManagementFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test helpers for the map jobs: feeds GPS fixes and reads what the app put on the map stand-in. */
public final class MapProbe {
    /**
     * No instances; every member is static.
     */
    private MapProbe() {
    }

    /** Feeds one GPS fix through Android's location manager, as the device would. */
    static void feed(AppHost host, double lat, double lng, float speed) {
        // Robolectric's ShadowLocationManager delivers the simulated fix to the app's registered
        // location listeners.
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(4f);
        location.setSpeed(speed);
        location.setBearing(90f);
        location.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp comes from SystemClock, which follows Robolectric's
        // controlled clock, so the fix looks current to code that checks its age.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
    }

    /**
     * Returns the first FarmpilotMapFragment among the activity's fragments, or null when none is
     * attached.
     */
    static FarmpilotMapFragment mapFragment(AppHost host) {
        for (Fragment f : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (f instanceof FarmpilotMapFragment) return (FarmpilotMapFragment) f;
        }
        return null;
    }

    /**
     * Returns null without reflection when there is no map fragment; the field is declared on
     * ClusterMapFragment, so that class is passed as owner.
     */
    public static GoogleMap defaultMap(AppHost host) {
        FarmpilotMapFragment fragment = mapFragment(host);
        return fragment == null ? null : (GoogleMap) read(fragment, de.garbenor.farmpilot.fieldmap.ClusterMapFragment.class, "defaultMap");
    }

    /** Zooms in on the point (as the user does) and waits for a label marker, below the own position marker, on it. */
    public static boolean labelShows(AppHost host, GoogleMap map, double lat, double lng) throws Exception {
        // Zoom 15 is set before polling because the condition looks for a label marker at this
        // camera position.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15f));
        return host.runUntil(() -> {
            for (Marker m : objects(map, Marker.class)) {
                // A zIndex below Float.MAX_VALUE excludes the topmost marker. Positions only need
                // to match within 1e-4 degrees, a looser test than the 1e-6 used for the position
                // marker elsewhere.
                if ((float) read(m, Marker.class, "zIndex") < Float.MAX_VALUE
                        && Math.abs(m.getPosition().latitude - lat) < 1e-4 && Math.abs(m.getPosition().longitude - lng) < 1e-4) return true;
            }
            return false;
        }, 5000);
    }

    /** Everything on the map of the given type (markers, lines, tile overlays). */
    @SuppressWarnings("unchecked")
    static <T> List<T> objects(GoogleMap map, Class<T> type) {
        // Always returns a fresh list; a null map gives an empty one, so callers can iterate
        // without a null check.
        List<T> result = new ArrayList<>();
        if (map == null) return result;
        // Reads the map's private "content" holder and its "objects" list. The list field is
        // looked up on the holder's runtime class, so it must be declared directly on that class.
        Object content = read(map, GoogleMap.class, "content");
        for (Object o : (List<Object>) read(content, content.getClass(), "objects")) {
            if (type.isInstance(o)) result.add(type.cast(o));
        }
        return result;
    }

    /**
     * Reads the private provider field so callers can check its type and fetch tiles from it
     * directly.
     */
    static TileProvider provider(TileOverlay overlay) {
        return (TileProvider) read(overlay, TileOverlay.class, "provider");
    }

    /** Number of non-transparent pixels of the provider's tile holding the point. */
    static int paintedPixels(TileProvider provider, double lat, double lng, int zoom) {
        // Uses the same Web Mercator tile numbering as the orange check in KmlIconJobTest: n =
        // 2^zoom tiles per side, x from longitude, and y from the Mercator projection of latitude.
        int n = 1 << zoom;
        int x = (int) Math.floor((lng + 180) / 360 * n);
        double r = Math.toRadians(lat);
        int y = (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
        Tile tile = provider.getTile(x, y, zoom);
        // No tile or no data counts as zero painted pixels, which lets "hidden" and "not painted"
        // checks pass.
        if (tile == null || tile.data == null) return 0;
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        int painted = 0;
        // Only every fourth pixel in each direction is sampled, so the result counts samples: a
        // 256×256 tile gives at most 64 × 64 = 4096.
        for (int i = 0; i < bitmap.getWidth(); i += 4) {
            for (int j = 0; j < bitmap.getHeight(); j += 4) {
                // Any alpha above zero counts, whatever the color.
                if ((bitmap.getPixel(i, j) >>> 24) != 0) painted++;
            }
        }
        return painted;
    }

    /**
     * Looks only at fields declared on owner itself, not inherited ones, so the declaring class
     * must be passed.
     */
    static Object read(Object target, Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            // Wrapping in AssertionError makes a renamed or missing field fail the test with the
            // reflective cause attached.
            throw new AssertionError(e);
        }
    }

    /** Opens the map layers dialog and its "add" list of the server's KML layers. */
    static void openKmlDownloadList(AppHost host) throws Exception {
        FragmentActivity activity = (FragmentActivity) host.activity();
        new KmlManagementFragment().show(activity.getSupportFragmentManager(), KmlManagementFragment.class.getName());
        // Waits one second so the dialog view exists before its "add" button is clicked.
        host.runUntil(() -> false, 1000);
        host.fragment(KmlManagementFragment.class.getName()).getView().findViewById(R.id.add).performClick();
    }

    /**
     * Returns the first KmlDownloadFragment attached to the activity, or null.
     */
    static KmlDownloadFragment kmlDownload(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof KmlDownloadFragment) return (KmlDownloadFragment) f;
        }
        return null;
    }

    /** The KML download list's row titled name, or null. */
    static View kmlItem(FragmentActivity activity, String name) {
        KmlDownloadFragment fragment = kmlDownload(activity);
        // Returning null while the fragment or its view is not ready lets callers poll this
        // method.
        if (fragment == null || fragment.getView() == null) return null;
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // A manual measure and layout at 800×1200 makes the RecyclerView bind rows; only rows that
        // fit in that height exist as children and can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // Matches the title text exactly against name, and the first matching row wins.
            if (title != null && name.equals(title.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }
}
