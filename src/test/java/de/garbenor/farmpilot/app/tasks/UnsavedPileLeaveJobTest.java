/*
 * Checks that pressing back in the pile editor after a pile was added asks about unsaved changes
 * first, and that discard closes the editor without sending a pile route. The helpers shown, find
 * and tap come from AdHocTaskJobTest; the pile count from PileEditJobTest is taken before and
 * compared after.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.find;
import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.shown;
import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.m4b.maps.MapView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.EditPileFragment;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.TaskFieldEditMainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class UnsavedPileLeaveJobTest {

    @Test
    public void leavingWithAnUnsavedPileAsksFirstAndDiscardSendsNothing() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        // Counted before editing, so the end can show that discard stored no new pile.
        int before = PileEditJobTest.piles();
        TaskJobs.openDetails(host, "Cut grass").findViewById(R.id.editFieldButton).performClick();
        assertTrue(host.runUntil(() -> shown(host, TaskFieldEditMainFragment.class) != null, 5000));
        shown(host, TaskFieldEditMainFragment.class).requireView().findViewById(R.id.add_pile).performClick();
        assertTrue(host.runUntil(() -> shown(host, EditPileFragment.class) != null, 5000));
        // The condition is never true, so the host just runs one more second before the editor is
        // used.
        host.runUntil(() -> false, 1000);
        View editor = shown(host, EditPileFragment.class).requireView();
        editor.findViewById(R.id.add_pile).performClick();
        // After add_pile, a tap on the map at 10, 50 leaves an unsaved change in the editor.
        tap(host, find(editor, MapView.class), 10, 50);

        host.activity().onBackPressed();
        host.runUntil(() -> false, 500);
        assertTrue(Steps.latestDialogShows(host.app.getString(R.string.unsaved_changes_alert_title)));
        // The editor stays shown while the dialog asks.
        assertNotNull(shown(host, EditPileFragment.class));

        Steps.clickInLatestDialog(host.app.getString(R.string.unsaved_changes_alert_discard));
        assertTrue(host.runUntil(() -> shown(host, EditPileFragment.class) == null, 5000));
        assertFalse(AppHost.server().commands.contains("SetpilerouteV2"));
        assertTrue(before == PileEditJobTest.piles());
    }
}
