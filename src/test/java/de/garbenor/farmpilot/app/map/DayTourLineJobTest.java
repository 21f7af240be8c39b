/*
 * Opens the day-tour list's map, taps two fields on it, and checks that each field's task gets a
 * day-tour order number and that a two-point line joins the two fields. The tap helper centres the
 * camera on a point and sends a touch down and up to the middle of the MapView, which it finds by
 * walking the view tree.
 */
package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Polyline;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DayTourLineJobTest {

    @Test
    public void fieldsTappedOnTheMapInDayTourEditingJoinTheDayTourLine() throws Exception {
        AppHost host = new AppHost().start();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_key_map_show_day_tour_line", true).commit();
        assertTrue(host.login("driver", "secret"));
        // Waits until the task data holds a task containing the second point, so the tasks are
        // loaded before any tap.
        assertTrue(host.runUntil(() -> !TaskSetHandler.getInstance().getTaskContaining(new LatLng(52.515, 7.995)).isEmpty(), 40000));
        host.closeTaskDataNotice(20000);
        Steps.clickDrawer(host, R.string.title_day_trip_list);
        host.runUntil(() -> false, 1000);
        host.activity().findViewById(R.id.map_tab).performClick();
        host.runUntil(() -> false, 1000);
        // "Long Acre" (wheat), then "Mill Field" (barley), tapped on the map
        tap(host, new LatLng(52.5110, 7.9880));
        // A non-null order number means the tapped field's task joined the day tour.
        assertTrue(host.runUntil(() -> dayTourNumber("TSK1") != null, 10000));
        tap(host, new LatLng(52.5150, 7.9950));
        assertTrue(host.runUntil(() -> dayTourNumber("TSK2") != null, 10000));
        assertTrue(host.runUntil(() -> {
            for (Polyline line : MapProbe.objects(MapProbe.defaultMap(host), Polyline.class)) {
                // A line of exactly two points, one near each field, is the line from the first
                // field to the second.
                if (line.getPoints().size() == 2 && near(line.getPoints(), 52.511, 7.988) && near(line.getPoints(), 52.515, 7.995)) return true;
            }
            return false;
        }, 20000));
    }

    /**
     * Returns whatever order number the task holds, and null when the DAO throws, so a poll simply
     * tries again.
     */
    private static Integer dayTourNumber(String idRef) {
        try {
            return DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTaskByIdRef(idRef).getDayTourOrderNumber();
        } catch (RuntimeException reopened) {
            return null;
        }
    }

    /**
     * True when any point lies within 5e-4 degrees of the target on both axes, about 55 m of
     * latitude.
     */
    private static boolean near(java.util.List<LatLng> points, double lat, double lng) {
        for (LatLng p : points) {
            if (Math.abs(p.latitude - lat) < 5e-4 && Math.abs(p.longitude - lng) < 5e-4) return true;
        }
        return false;
    }

    /** Centres the map on the point (the user pans there) and taps the middle of the map view. */
    static void tap(AppHost host, LatLng point) throws Exception {
        GoogleMap map = MapProbe.defaultMap(host);
        // Following is turned off first so a location fix does not pull the camera away from the
        // point.
        MapProbe.mapFragment(host).setDefaultMapFollowingLocation(false);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16f));
        host.runUntil(() -> false, 500);
        MapView view = mapView(MapProbe.mapFragment(host).getView());
        // The camera target sits at the centre of the view, so a tap at half the width and half
        // the height lands on the point itself.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event reuses the down time t with an event time 50 ms later, which makes one
        // short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.runUntil(() -> false, 1000);
    }

    /**
     * Depth-first search for the first MapView under root, root included; returns null when there
     * is none.
     */
    static MapView mapView(View root) {
        if (root instanceof MapView) return (MapView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                MapView found = mapView(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
