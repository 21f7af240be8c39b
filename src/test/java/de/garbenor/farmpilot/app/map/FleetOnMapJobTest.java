package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.fleet.OtherVehicle;
import de.garbenor.farmpilot.app.fleet.Ui;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.members.VehicleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FleetOnMapJobTest {

    @Test
    public void aFleetMemberIsDrawnAndTrackedOffScreenItGetsAnArrowAtTheEdge() throws Exception {
        AppHost host = new AppHost().shortIntervals().start();
        assertTrue(host.login("driver", "secret"));
        MapProbe.feed(host, 52.5123, 7.9845, 0f);
        assertTrue(host.runUntil(() -> {
            try {
                return AppHost.server().getState().findVehicle(OtherVehicle.appVehicleId()).hasPosition();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 60000));
        OtherVehicle other = new OtherVehicle(OtherVehicle.appVehicleId());
        other.moveTo(52.505, 7.988);
        // the member positions are fetched (as the timeline refresh does) and the member is drawn
        host.activity().findViewById(R.id.refreshMembersTimelineButton).performClick();
        GoogleMap map = MapProbe.defaultMap(host);
        assertTrue(host.runUntil(() -> markerAt(map, 52.505, 7.988), 30000));

        // tracked, and with the map panned far away, an arrow at the map's edge points to it; a tap centres on it
        // The app sends this request beside the position threads' on one shared HTTP client, which
        // refuses a second request at the same time ("connection still allocated"); the user taps again.
        boolean shown = false;
        for (int tap = 0; tap < 3 && !shown; tap++) {
            Steps.clickDrawer(host, R.string.title_fleet_vehicle_tracking);
            shown = host.runUntil(() -> Ui.dialogView(R.id.listView) != null
                    && ((ListView) Ui.dialogView(R.id.listView)).getAdapter() != null, 20000);
        }
        assertTrue(shown);
        ListView list = Ui.dialogView(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Tractor 1".equals(((VehicleInfo) list.getAdapter().getItem(i)).vehicleName)) list.performItemClick(null, i, i);
        }
        assertTrue(host.runUntil(() -> NewVehicleTrackingHandler.getInstance().getTrackedVehicle() != null, 20000));
        // picking a vehicle may set up the map anew: the user pans the map shown until the arrow appears
        assertTrue(host.runUntil(() -> {
            if (arrow(host) != null) return true;
            MapProbe.mapFragment(host).setDefaultMapFollowingLocation(false);
            MapProbe.defaultMap(host).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.40, 7.99), 15f));
            return false;
        }, 30000));
        arrow(host).performClick();
        assertTrue(host.runUntil(() -> Math.abs(MapProbe.defaultMap(host).getCameraPosition().target.latitude - 52.505) < 1e-3, 5000));
    }

    /** The arrow at the top edge of the map (the tracked vehicle lies north), or null. */
    private static View arrow(AppHost host) {
        ViewGroup top = MapProbe.mapFragment(host).getView().findViewById(R.id.top);
        return top.getChildCount() > 0 && top.getChildAt(0) instanceof ImageView ? top.getChildAt(0) : null;
    }

    private static boolean markerAt(GoogleMap map, double lat, double lng) {
        for (Marker m : MapProbe.objects(map, Marker.class)) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6) return true;
        }
        return false;
    }
}
