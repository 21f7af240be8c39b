package de.garbenor.farmpilot.app.map;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.tasks.TaskJobs;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FollowLocationJobTest {

    @Test
    public void theCameraFollowsFixesOnlyWhileFollowIsOnAndJumpsToATaskPickedInTheList() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        assertTrue(host.runUntil(() -> !TaskSetHandler.getInstance().getTaskContaining(new LatLng(52.511, 7.988)).isEmpty(), 40000));
        host.closeTaskDataNotice(20000);
        // following is on from the start: the camera goes to the fix
        MapProbe.feed(host, 52.5300, 7.9500, 0f);
        assertTrue(host.runUntil(() -> at(host, 52.5300, 7.9500, 1e-5), 10000));
        // the follow button turns it off: the next fix leaves the camera where it is
        host.activity().findViewById(R.id.mapFollowPositionButton).performClick();
        MapProbe.feed(host, 52.5400, 7.9600, 0f);
        host.runUntil(() -> false, 2000);
        assertTrue(at(host, 52.5300, 7.9500, 1e-5));
        // and on again: the camera follows the next fix
        host.activity().findViewById(R.id.mapFollowPositionButton).performClick();
        MapProbe.feed(host, 52.5500, 7.9700, 0f);
        assertTrue(host.runUntil(() -> at(host, 52.5500, 7.9700, 1e-5), 10000));

        // a task picked in the list: the map jumps to its field's reference point, zoomed in
        host.activity().findViewById(R.id.list_tab).performClick();
        RecyclerView list = host.activity().findViewById(R.id.taskList_listView);
        assertTrue(host.runUntil(() -> TaskJobs.row(list, "Harvest wheat") != null, 20000));
        TaskJobs.row(list, "Harvest wheat").performClick();
        assertTrue(host.runUntil(() -> at(host, 52.5095, 7.9880, 1e-5) && MapProbe.defaultMap(host).getCameraPosition().zoom >= 17f, 10000));
    }

    private static boolean at(AppHost host, double lat, double lng, double tolerance) {
        LatLng target = MapProbe.defaultMap(host).getCameraPosition().target;
        return Math.abs(target.latitude - lat) < tolerance && Math.abs(target.longitude - lng) < tolerance;
    }
}
