/*
 * Checks that after login the list tab shows the downloaded tasks and that tapping a row opens its
 * details. TaskJobs.startWithTaskList leaves the app on a list of four rows; row, text and
 * openDetails then read the text views of the row and of the details pane.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.list;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.row;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TaskListJobTest {

    /** The downloaded task set shows one row per task in the list tab; a tap opens its details. */
    @Test
    public void listShowsTheTasksAndATapOpensTheDetails() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        View row = row(list(host), "Harvest wheat");
        // The field cell can hold more after a '|', so only the part before the first '|',
        // trimmed, is compared.
        assertEquals("Long Acre", text(row, R.id.task_information_field_value).split("\\|")[0].trim());
        assertTrue(text(row, R.id.task_information_customer_value).contains("Meyer"));

        View details = TaskJobs.openDetails(host, "Harvest wheat");
        assertEquals("Long Acre", text(details, R.id.taskDetail_header_fieldData));
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.detail_fragment).getVisibility());
    }
}
