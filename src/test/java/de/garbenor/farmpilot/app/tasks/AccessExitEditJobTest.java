/*
 * Drives the app's screens to check that an access path drawn on a task's field is stored on the
 * device and sent to the replacement server. The test opens the details of "Cut grass", goes
 * through the field-edit screen into the access/exit editor, and draws a path with drawAccessPath.
 * It then saves and waits until the server has logged Setdriveroute and ways() reports exactly one
 * more stored way than before. ways() reads the partfield of task TSK3 from the productive
 * database, so its first call must come before any editing to give the baseline.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.find;
import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.shown;
import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.tap;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.m4b.maps.MapView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.EditAccessExitFragment;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.TaskFieldEditMainFragment;
import de.garbenor.farmpilot.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AccessExitEditJobTest {

    @Test
    public void anAccessPathDrawnOnTheTasksFieldIsSavedAndSent() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        ReplacementServer server = AppHost.server();
        // Taken before the editor is opened, so the final check can demand exactly one new way and
        // not just any count.
        int before = ways();
        View details = TaskJobs.openDetails(host, "Cut grass");
        details.findViewById(R.id.editFieldButton).performClick();
        assertTrue(host.runUntil(() -> shown(host, TaskFieldEditMainFragment.class) != null, 5000));
        shown(host, TaskFieldEditMainFragment.class).requireView().findViewById(R.id.edit_access_exit).performClick();
        assertTrue(host.runUntil(() -> shown(host, EditAccessExitFragment.class) != null, 5000));
        // A condition that never holds keeps the main loop running for the full second, giving the
        // editor and its map time to settle before touches are sent to it.
        host.runUntil(() -> false, 1000);

        View editor = shown(host, EditAccessExitFragment.class).requireView();
        drawAccessPath(host, editor);
        View save = host.activity().findViewById(R.id.actionbutton_editpath_save);
        assertTrue(save.isEnabled());
        save.performClick();

        // The server log is checked first, with a long limit for the round trip; the local count
        // is then polled on its own.
        assertTrue(host.runUntil(() -> server.commands.contains("Setdriveroute"), 15000));
        assertTrue(host.runUntil(() -> ways() == before + 1, 5000));
    }

    /** The access and exit ways stored for the field of "Cut grass". */
    static int ways() {
        de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield field =
                DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTaskByIdRef("TSK3").getPartfield();
        // resetWays clears the partfield's cached list of ways, so getWays reloads it and sees a
        // way saved since the last read.
        field.resetWays();
        return field.getWays().size();
    }

    /** Starts a new access path in the editor and taps its three points on the map. */
    static void drawAccessPath(AppHost host, View editor) throws Exception {
        // The new-path dialog must be answered with the access choice before map taps count as
        // path points; the half-second pauses let the dialog open and close between steps.
        editor.findViewById(R.id.newAccessExitButton).performClick();
        host.runUntil(() -> false, 500);
        de.garbenor.farmpilot.app.frame.Steps.clickInLatestDialog(host.app.getString(R.string.path_new_dialog_button_access));
        host.runUntil(() -> false, 500);
        MapView map = find(editor, MapView.class);
        // Three taps at distinct pixels give the path three points, which is enough for the save
        // button to be enabled.
        tap(host, map, 150, 150);
        tap(host, map, 250, 200);
        tap(host, map, 350, 220);
    }
}
