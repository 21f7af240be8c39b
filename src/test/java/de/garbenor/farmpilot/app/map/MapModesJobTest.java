/*
 * Checks the map-modes dialog. Choosing satellite view and turning on the double-map switch gives
 * a hybrid map type, both on the live map and in the stored preferences, and creates a second
 * overview map. The test then lets the clock run past the main activity's memory-check interval.
 * It asserts that the same map fragment instance is still in place and still shows the hybrid
 * type.
 */
package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.google.android.m4b.maps.GoogleMap;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class MapModesJobTest {

    @Test
    public void theMapModesDialogSwitchesToSatelliteAndShowsTheOverviewMap() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        // overflow menu "map modes"
        MainActivity.getInstance().openMapModeDialog();
        // Gives the dialog half a second to be built and shown before it is looked up.
        host.runUntil(() -> false, 500);
        AlertDialog dialog = null;
        // Several dialogs may have been shown; the last one still showing that contains the
        // satellite radio button is the one that is kept.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing() && shown.findViewById(R.id.satelliteViewRadio) != null) dialog = (AlertDialog) shown;
        }
        dialog.findViewById(R.id.satelliteViewRadio).performClick();
        ((Switch) dialog.findViewById(R.id.doubleMapSwitch)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> false, 1500);
        // Selecting the satellite radio is expected to produce the hybrid map type rather than the
        // plain satellite one.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, MapProbe.defaultMap(host).getMapType());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, MyApplicationContext.getSharedPreferencesHandler().getMapFragmentMapType());
        // The field is declared on ClusterMapFragment, so that class is passed to MapProbe.read as
        // the owner; the overview map only exists once the double-map switch has been applied.
        GoogleMap overview = (GoogleMap) MapProbe.read(MapProbe.mapFragment(host), de.garbenor.farmpilot.fieldmap.ClusterMapFragment.class, "secondMap");
        assertTrue(overview != null);
        // The choice stays past the minute's memory check: the map is not rebuilt.
        FarmpilotMapFragment chosen = MapProbe.mapFragment(host);
        // The deadline lies one second beyond a full memory-check interval from now, so at least
        // one check must have fired before the loop ends.
        long later = android.os.SystemClock.uptimeMillis() + MainActivity.CHECK_MEMORY_INTERVALL_MS + 1000;
        assertTrue(host.runUntil(() -> android.os.SystemClock.uptimeMillis() > later, 180000));
        // Reference equality is deliberate: an equal but rebuilt fragment would fail here.
        assertTrue(MapProbe.mapFragment(host) == chosen);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, MapProbe.defaultMap(host).getMapType());
    }
}
