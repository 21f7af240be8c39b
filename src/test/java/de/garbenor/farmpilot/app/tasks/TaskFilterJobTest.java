package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.find;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.list;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.tasks.filter.FilterEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class TaskFilterJobTest {

    /** A customer typed into the filter dialog (overflow menu, Filter) narrows the task list. */
    @Test
    public void customerFilterNarrowsTheList() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        TaskJobs.overflowMenu(host, "Filter");
        FilterEditText customer = (FilterEditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof FilterEditText && "Customer".equals(String.valueOf(((FilterEditText) v).filterText.getHint())));
        customer.filterText.setText("Schulte");
        TaskJobs.tapInDialog(host, "Apply");

        assertTrue(host.runUntil(() -> list(host).getAdapter().getItemCount() == 2, 20000));
        assertNotNull(row(list(host), "Cut grass"));
        assertNotNull(row(list(host), "Transport grass"));
        assertNull(row(list(host), "Harvest wheat"));
        assertEquals(View.VISIBLE, host.activity().findViewById(de.garbenor.farmpilot.app.R.id.actionbutton_filter).getVisibility());
    }
}
