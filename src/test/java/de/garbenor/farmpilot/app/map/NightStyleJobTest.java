/*
 * Checks that night mode reaches both the screens and the map. The night preference is stored and
 * the process's default night mode is set before the app starts. The test then requires dark solid
 * backgrounds on the main window, the drawer list and the task-details view. After login and the
 * task set, it polls until the default map's style JSON equals the night style raw resource,
 * reading both through MapProbe.read.
 */
package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.MapContent;
import com.google.android.m4b.maps.model.MapStyleOptions;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class NightStyleJobTest {

    @Test
    public void inNightModeTheMapGetsTheNightStyle() throws Exception {
        // as the app is after the header's night-mode switch restarted it: stored, and the process's night mode set
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_is_list_night_mode", true).commit();
        // Must come before AppHost.start(), because the activity takes its night configuration
        // when it is created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        AppHost host = new AppHost().start();
        // the main screen (its window, behind map and list, and the drawer) and the task details are dark
        android.app.Activity activity = host.activity();
        // The window's decor view stands for the background behind the map and the list.
        assertTrue(dark(activity.getWindow().getDecorView().getBackground()));
        assertTrue(dark(activity.findViewById(R.id.drawer_list_primary).getBackground()));
        assertTrue(dark(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.taskDetailFragment).getView().getBackground()));
        assertTrue(host.login("driver", "secret"));
        assertTrue(host.runUntil(() -> !TaskSetHandler.getInstance().getTaskContaining(new LatLng(52.511, 7.988)).isEmpty(), 40000));
        // The expected JSON is loaded the same way as a style resource is loaded, and both sides
        // are compared as raw strings, so any text difference fails.
        String night = json(MapStyleOptions.loadRawResourceStyle(host.app, R.raw.mapstyle_night));
        assertTrue(host.runUntil(() -> night.equals(style(MapProbe.defaultMap(host))), 10000));
    }

    /**
     * Only a ColorDrawable counts; a gradient or image background is not dark by this rule,
     * whatever its colour. A luminance below 0.2 counts as dark.
     */
    private static boolean dark(android.graphics.drawable.Drawable background) {
        return background instanceof android.graphics.drawable.ColorDrawable
                && android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) background).getColor()) < 0.2f;
    }

    private static String style(GoogleMap map) {
        MapContent content = (MapContent) MapProbe.read(map, GoogleMap.class, "content");
        MapStyleOptions style = (MapStyleOptions) MapProbe.read(content, MapContent.class, "style");
        // Returns null when no style is set, and night.equals(null) then keeps the wait going.
        return style == null ? null : json(style);
    }

    private static String json(MapStyleOptions style) {
        return (String) MapProbe.read(style, MapStyleOptions.class, "json");
    }
}
