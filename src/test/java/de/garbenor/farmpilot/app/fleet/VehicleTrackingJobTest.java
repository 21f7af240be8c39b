package de.garbenor.farmpilot.app.fleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.members.NewTrackedVehicle;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.members.VehicleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class VehicleTrackingJobTest {

    @Test
    public void aPickedVehicleIsTrackedPeriodically() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        OtherVehicle other = new OtherVehicle();

        Steps.clickDrawer(host, R.string.title_fleet_vehicle_tracking);
        assertTrue(host.runUntil(() -> Ui.dialogView(R.id.listView) != null
                && ((ListView) Ui.dialogView(R.id.listView)).getAdapter() != null, 20000));
        ListView list = Ui.dialogView(R.id.listView);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Tractor 1".equals(((VehicleInfo) list.getAdapter().getItem(i)).vehicleName)) row = i;
        }
        list.performItemClick(null, row, row);
        assertTrue(host.runUntil(() -> at(52.5101, 7.9902), 30000));

        other.moveTo(52.52, 8.01);
        assertTrue(host.runUntil(() -> at(52.52, 8.01), 60000));
        assertEquals("Tractor 1", NewVehicleTrackingHandler.getInstance().getTrackedVehicle().getName());
    }

    static boolean at(double lat, double lon) {
        NewTrackedVehicle tracked = NewVehicleTrackingHandler.getInstance().getTrackedVehicle();
        return tracked != null && tracked.getLocation() != null
                && Math.abs(tracked.getLocation().latitude - lat) < 1e-6 && Math.abs(tracked.getLocation().longitude - lon) < 1e-6;
    }
}
