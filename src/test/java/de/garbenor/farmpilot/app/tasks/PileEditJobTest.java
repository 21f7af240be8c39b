/*
 * Drives the app from the task list into the field editor of "Cut grass", adds a pile there with
 * two map taps, and saves it. It then checks that the server received a SetpilerouteV2 command and
 * that the stored field holds exactly one more pile. The static piles() counts the stored piles
 * both before and after the edit.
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
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.EditPileFragment;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.TaskFieldEditMainFragment;
import de.garbenor.farmpilot.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PileEditJobTest {

    @Test
    public void aPileAddedOnTheTasksFieldIsSavedAndSent() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        ReplacementServer server = AppHost.server();
        // The count is taken before any editing, so the final check can demand exactly one new
        // pile and not merely some piles.
        int before = piles();
        View details = TaskJobs.openDetails(host, "Cut grass");
        details.findViewById(R.id.editFieldButton).performClick();
        assertTrue(host.runUntil(() -> shown(host, TaskFieldEditMainFragment.class) != null, 5000));
        shown(host, TaskFieldEditMainFragment.class).requireView().findViewById(R.id.add_pile).performClick();
        assertTrue(host.runUntil(() -> shown(host, EditPileFragment.class) != null, 5000));
        // The condition is never true, so this only runs the app loop for one second to let the
        // pile editor finish laying out before its views are read.
        host.runUntil(() -> false, 1000);

        View editor = shown(host, EditPileFragment.class).requireView();
        // the pile list hides the task details beneath it
        assertTrue(editor.getBackground() instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) editor.getBackground()).getAlpha() == 255);
        editor.findViewById(R.id.add_pile).performClick();
        MapView map = find(editor, MapView.class);
        // These are two taps at different screen points on the same map; after them the save
        // action must be enabled.
        tap(host, map, 10, 50);
        tap(host, map, 12, 120);
        View save = host.activity().findViewById(R.id.actionbutton_editpile_save);
        assertTrue(save.isEnabled());
        save.performClick();

        // Waits up to 15 s for the server to log the command, because the upload runs
        // asynchronously after save.
        assertTrue(host.runUntil(() -> server.commands.contains("SetpilerouteV2"), 15000));
        assertTrue(host.runUntil(() -> piles() == before + 1, 5000));
    }

    /** The piles stored for the field of "Cut grass". */
    static int piles() {
        Partfield field = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTaskByIdRef("TSK3").getPartfield();
        // The field's pile list is reset before it is read, so the count is loaded again from
        // storage instead of coming from a list cached on the entity.
        field.resetPiles();
        return field.getPiles().size();
    }
}
