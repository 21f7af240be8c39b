/*
 * Sets the crosshair preferences before the app starts, then checks that after login the map shows
 * the crosshair with both lines in red.
 */
package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CrosshairJobTest {

    @Test
    public void theCrosshairSetInTheSettingsShowsInItsColourOverTheMap() throws Exception {
        // Written through the Robolectric application, as no AppHost exists yet; the stored colour
        // choice "1" is what the assertions below expect to paint red.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_map_display_crosshair", true)
                .putString("pref_key_map_choose_color_for_crosshairoverlay", "1").commit();
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        // Polls because the crosshair need not be visible the moment login returns.
        assertTrue(host.runUntil(() -> MapProbe.mapFragment(host).getView().findViewById(R.id.mapCrosshair).getVisibility() == View.VISIBLE, 10000));
        View map = MapProbe.mapFragment(host).getView();
        // Each line's background is read as a ColorDrawable, so a background of another type would
        // fail the cast.
        assertEquals(Color.RED, ((ColorDrawable) map.findViewById(R.id.mapCrosshairHorizontalLine).getBackground()).getColor());
        assertEquals(Color.RED, ((ColorDrawable) map.findViewById(R.id.mapCrosshairVerticalLine).getBackground()).getColor());
    }
}
