/*
 * Checks the location-history flow for a job that another vehicle did on task TSK1. The server
 * state gets a past run by that vehicle, which then reports three positions, and the
 * location-history map preference is switched on before the app starts. The details button opens
 * the history dialog with one run listed; picking it stores the track in the vehicle
 * position-history DAO and closes the dialog. After the task is started and a GPS fix is recorded,
 * the map must hold a line through the track. A second tap on the button, confirmed with OK,
 * removes the stored track.
 */
package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Polyline;

import de.garbenor.farmpilot.app.fleet.OtherVehicle;
import de.garbenor.farmpilot.app.map.FarmpilotMapFragment;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedVehiclePositionHistoryDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PositionHistoryPoint;
import de.garbenor.farmpilot.fieldmap.ClusterMapFragment;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class LocationHistoryJobTest {

    /** Another vehicle's work on the field is listed; picking it stores its track, which the map shows; the button then deletes it. */
    @Test
    public void trackOfAnotherVehicleIsStoredAndDeleted() throws Exception {
        OtherVehicle other = new OtherVehicle();
        ServerState state = AppHost.server().getState();
        synchronized (state) {
            ServerState.Run run = new ServerState.Run();
            run.jobPk = "1000-TSK1-1";
            run.taskIdRef = "TSK1";
            run.vehicle = OtherVehicle.vehicle();
            // The run started 60000 ms before now, so it lies in the past when the app asks for
            // the task's runs.
            run.start = System.currentTimeMillis() - 60000;
            state.taskSets.get("1000").runs.add(run);
        }
        other.moveTo(52.5105, 7.9875);
        other.moveTo(52.5110, 7.9880);
        other.moveTo(52.5115, 7.9885);

        // The preference is written with commit, which stores it synchronously before the app is
        // started.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_map_show_location_history", true).commit();
        AppHost host = TaskJobs.startWithTaskList();
        View details = TaskJobs.openDetails(host, "Harvest wheat");
        details.findViewById(R.id.locationHistoryButton).performClick();
        // The one-element array lets the lambda passed to runUntil hand the found list back,
        // because locals captured by a lambda must be effectively final.
        RecyclerView[] jobs = new RecyclerView[1];
        assertTrue(host.runUntil(() -> {
            Fragment dialog = dialog(host);
            // The list is looked up again on each round, because the dialog fragment or its view
            // may not exist yet.
            jobs[0] = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.recyclerView);
            return jobs[0] != null && jobs[0].getAdapter() != null;
        }, 20000));
        assertEquals(1, jobs[0].getAdapter().getItemCount());
        assertEquals("Tractor 1", TaskJobs.rowText(jobs[0], 0, R.id.vehicleName));

        jobs[0].findViewHolderForAdapterPosition(0).itemView.performClick();
        ExtendedVehiclePositionHistoryDao dao = DaoFactoryIsoXml.getInstanceProductive().getExtendedVehiclePositionHistoryPointDao();
        assertTrue(host.runUntil(() -> dao.hasPositionHistory() && dialog(host) == null, 20000));
        assertEquals("Tractor 1", dao.getPositionHistory().getVehicleName());
        List<PositionHistoryPoint> points = dao.getAllPositionHistoryPoints();
        assertEquals(3, points.size());
        // The middle stored point has the second reported latitude, within 1e-9, so the stored
        // points keep the order of the moves.
        assertEquals(52.5110, points.get(1).getLatitude(), 1e-9);

        // The map draws the track with the running task's own history once it redraws it.
        details.findViewById(R.id.buttonStart).performClick();
        // A GPS fix while the task runs writes the task's own position history, which the next
        // wait checks before looking at the map.
        host.gps(52.5110, 7.9890);
        assertTrue(host.runUntil(() -> !DaoFactoryIsoXml.getInstanceProductive().getExtendedPositionHistoryPointDao()
                .getPositionHistoryPointsForTaskIdRef("TSK1").isEmpty(), 10000));
        assertTrue(host.runUntil(() -> trackOnMap(host), 20000));

        details.findViewById(R.id.locationHistoryButton).performClick();
        // A run of zero time only processes what is due now, which lets the confirm dialog appear
        // before OK is tapped.
        host.runUntil(() -> true, 0);
        TaskJobs.tapInDialog(host, host.app.getString(R.string.alertOk));
        assertTrue(!dao.hasPositionHistory() && dao.getAllPositionHistoryPoints().isEmpty());
    }

    /** True once a line on the map runs through the other vehicle's positions. */
    private static boolean trackOnMap(AppHost host) {
        // Reads the map fragment's private map and its drawn objects through reflection. It looks
        // for a polyline holding both the first and the last reported position. A missing map or
        // missing content counts as no track yet, so the caller keeps waiting.
        for (Fragment fragment : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FarmpilotMapFragment) {
                Object map = read(fragment, ClusterMapFragment.class, "defaultMap");
                Object content = map == null ? null : read(map, GoogleMap.class, "content");
                for (Object o : content == null ? List.of() : (List<?>) read(content, content.getClass(), "objects")) {
                    if (o instanceof Polyline && ((Polyline) o).getPoints().contains(new LatLng(52.5105, 7.9875))
                            && ((Polyline) o).getPoints().contains(new LatLng(52.5115, 7.9885))) return true;
                }
            }
        }
        return false;
    }

    /**
     * The field is looked up on the given owner class, so a field declared on a superclass is
     * reached by passing that class. Any reflection failure fails the test as an AssertionError.
     */
    private static Object read(Object target, Class<?> owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first LocationHistoryDialog among the activity's fragments, or null once it is
     * gone. The wait after picking a run uses this to see that the dialog closed.
     */
    private static Fragment dialog(AppHost host) {
        for (Fragment fragment : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LocationHistoryDialog) return fragment;
        }
        return null;
    }
}
