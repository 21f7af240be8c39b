package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.m4b.maps.model.Marker;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SlavePositionsJobTest {

    /** The app chooses a master: it becomes its slave, is offered the task set again and shows the master (Getmasterslavepositions) on the main map. */
    @Test
    public void asSlaveTheAppShowsItsMasterAndIsOfferedTheTaskSet() throws Exception {
        AppHost host = new AppHost().shortIntervals().start();
        assertTrue(host.login("driver", "secret"));
        host.closeTaskDataNotice(60000);
        ServerState.Vehicle harvester = AppHost.server().getState().findVehicle("T-HARVESTER");
        harvester.lat = 52.5101;
        harvester.lon = 7.9902;
        MainActivity.getInstance().showLoginFragmentForChooseMaster(harvester.listId(), harvester.name);
        assertTrue(host.runUntil(() -> {
            host.app.sendBroadcast(new Intent("farmpilot.ping"));
            return AppStatus.getInstance().isSlave() && AppStatus.getInstance().isTaskSetDownloadAvailable();
        }, 60000));
        // The user takes the offered task set, as the master works on it.
        host.activity().findViewById(R.id.actionbutton_download).performClick();
        assertTrue(host.runUntil(() -> {
            for (Marker m : MapProbe.objects(MapProbe.defaultMap(host), Marker.class)) {
                if (Math.abs(m.getPosition().latitude - 52.5101) < 1e-6 && Math.abs(m.getPosition().longitude - 7.9902) < 1e-6) return true;
            }
            return false;
        }, 60000));
    }
}
