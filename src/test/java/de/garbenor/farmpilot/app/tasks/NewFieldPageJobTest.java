package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.openFieldChoice;
import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.shown;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.tasks.adhoc.CreateAdHocTaskDialog;
import de.garbenor.farmpilot.app.tasks.adhoc.SelectAdHocFieldDialog;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.CreateFieldFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class NewFieldPageJobTest {

    /**
     * Save on a new field's page before its map is ready asks to complete the field, and the page
     * goes with a re-created screen without reopening the task dialog (CreateFieldFragment).
     */
    @Test
    public void theNewFieldPageSavedBeforeItsMapOrLeftWithTheScreen() throws Exception {
        AppHost host = new AppHost().start();
        openFieldChoice(host);
        shown(host, SelectAdHocFieldDialog.class).requireView().findViewById(R.id.adHocCreateButton).performClick();
        // the main looper's tasks one by one, up to the page's view: its map comes in a later task
        for (int i = 0; i < 200 && shown(host, CreateFieldFragment.class) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ((android.widget.EditText) shown(host, CreateFieldFragment.class).requireView().findViewById(R.id.field_name)).setText("Early");
        host.activity().findViewById(R.id.actionbutton_editpile_save).performClick();
        String incomplete = host.app.getString(R.string.save_not_poosible_message);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && AppHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), incomplete) != null, 5000));
        TaskJobs.tapInDialog(host, host.app.getString(R.string.alertOk));

        host.recreate();
        assertTrue(host.runUntil(() -> host.activity().findViewById(R.id.list_tab) != null, 10000));
        assertTrue(shown(host, CreateAdHocTaskDialog.class) == null);
    }
}
