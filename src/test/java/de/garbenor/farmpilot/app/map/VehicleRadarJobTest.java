/*
 * Checks the vehicle radar. After login and a GPS fix, the radar map must show the server's
 * harvester marker after the app has sent "Getapprovedvehiclepositions". A tap on that marker,
 * confirmed with "yes", must register the app for a master account until the server holds a
 * session whose master is the terminal "T-HARVESTER". The map is read from the radar fragment, and
 * the marker click goes through the map's private listener by reflection.
 */
package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.Marker;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.map.showmasters.ShowMastersMapFragment;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class VehicleRadarJobTest {

    @Test
    public void theRadarShowsTheClientsVehiclesAndATapLogsInToTheMaster() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        host.closeTaskDataNotice(60000);
        // An own position is fed before the radar opens, so the radar has a fix to work with.
        MapProbe.feed(host, 52.5100, 7.9900, 0f);
        // the drawer's "vehicle radar"
        MainActivity.getInstance().showVehicleRadar();
        // Polls for both the radar map and the harvester marker on it; radarMap is called again
        // each time, since the fragment may appear later.
        assertTrue(host.runUntil(() -> radarMap(host) != null && harvester(radarMap(host)) != null, 20000));
        assertTrue(AppHost.server().commands.contains("Getapprovedvehiclepositions"));
        GoogleMap map = radarMap(host);
        ((GoogleMap.OnMarkerClickListener) MapProbe.read(map, GoogleMap.class, "markerClickListener")).onMarkerClick(harvester(map));
        host.runUntil(() -> false, 500);
        android.view.View yes = null;
        String yesText = host.app.getString(de.garbenor.farmpilot.app.R.string.alertYes);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Takes the first view whose text is the localised "yes" string, from any dialog still
            // showing.
            if (dialog.isShowing() && yes == null) yes = withText(dialog.getWindow().getDecorView(), yesText);
        }
        assertNotNull(yes);
        yes.performClick();
        ServerState state = AppHost.server().getState();
        // The server state is read live on each poll, and any session whose master has that
        // terminal id passes.
        assertTrue(host.runUntil(() -> {
            for (ServerState.Session session : state.sessions.values()) {
                if (session.master != null && "T-HARVESTER".equals(session.master.terminalId)) return true;
            }
            return false;
        }, 60000));
        assertTrue(AppHost.server().commands.contains("Registerformasteraccount"));
    }

    /**
     * Returns the first ShowMastersMapFragment's map, or null while the radar is not attached.
     */
    private static GoogleMap radarMap(AppHost host) {
        for (Fragment f : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (f instanceof ShowMastersMapFragment) return ((ShowMastersMapFragment) f).googleMap;
        }
        return null;
    }

    /**
     * Searches depth first and returns the first TextView, buttons included, whose text equals
     * text; contentEquals also matches a styled CharSequence.
     */
    private static android.view.View withText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Marker harvester(GoogleMap map) {
        for (Marker m : MapProbe.objects(map, Marker.class)) {
            // The harvester is recognised only by its position within 1e-6 degrees, so a change to
            // where the server places it must be matched here.
            if (Math.abs(m.getPosition().latitude - 52.5123) < 1e-6 && Math.abs(m.getPosition().longitude - 7.9845) < 1e-6) return m;
        }
        return null;
    }
}
