/*
 * Checks how saving in the access/exit editor handles a way with too few points. Two new access
 * paths are started on one field's map: the first gets two taps, the second only one. Save must
 * show the not-possible alert built with the argument "2" and write nothing to field PFD3 on the
 * server. Choosing to delete incomplete ways then saves only the complete way.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.find;
import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.tap;
import static de.garbenor.farmpilot.app.tasks.PathCopyPasteJobTest.header;
import static de.garbenor.farmpilot.app.tasks.PathCopyPasteJobTest.openEditor;
import static de.garbenor.farmpilot.app.tasks.PathCopyPasteJobTest.serverWays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.m4b.maps.MapView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.fleet.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class IncompletePathJobTest {

    /** Saving with a one-point way names it as incomplete; deleting incomplete ways saves the rest. */
    @Test
    public void aOnePointWayIsNamedAndDroppedOnSave() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        View editor = openEditor(host, "Cut grass");
        MapView map = find(editor, MapView.class);
        newAccessPath(host, editor);
        tap(host, map, 150, 150);
        tap(host, map, 250, 200);
        newAccessPath(host, editor);
        tap(host, map, 350, 220);
        header(host, R.id.actionbutton_editpath_save).performClick();
        String message = host.app.getString(R.string.task_field_edit_save_not_possible_alert_message, "2");
        assertTrue(host.runUntil(() -> Ui.dialog() != null && Ui.text(Ui.dialog(), message) != null, 5000));
        assertTrue(serverWays("PFD3").isEmpty());

        Ui.click(Ui.dialog(), host.app.getString(R.string.task_field_edit_delete_incomplete_pathes));
        assertTrue(host.runUntil(() -> serverWays("PFD3").size() == 1, 15000));
        // A saved way is its type followed by one entry per point, so three entries mean the two
        // points tapped for the first path.
        assertEquals(3, serverWays("PFD3").get(0).size());
    }

    private static void newAccessPath(AppHost host, View editor) throws Exception {
        editor.findViewById(R.id.newAccessExitButton).performClick();
        // A condition that never holds makes the host run for the whole 500. The first wait lets
        // the new-path dialog appear before its button is clicked, and the second lets the new
        // path mode settle before the map is tapped.
        host.runUntil(() -> false, 500);
        Steps.clickInLatestDialog(host.app.getString(R.string.path_new_dialog_button_access));
        host.runUntil(() -> false, 500);
    }
}
