/*
 * Builds a day tour from the drawer's day-trip entry and checks how order numbers are given out
 * and sent. Barley (TSK2) is added before wheat (TSK1), so they get 0 and 1, and "send all" must
 * make the server store the tour TSK2, TSK1. Removing and re-adding barley then leaves it at 2. A
 * move through the adapter must swap the two numbers without bringing a third task into the tour.
 * Task numbers are read from the local database with TaskJobs.localTask, and server data is read
 * under the lock of ServerState.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.list;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class DayTourJobTest {

    /** Day tour editing from the drawer: two tasks added in order, sent to all (Settourlist). */
    @Test
    public void dayTourIsBuiltInTheListAndSent() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        ListView drawer = host.activity().findViewById(R.id.drawer_list_primary);
        String entry = host.app.getString(R.string.title_day_trip_list);
        // Each drawer row is built fresh from the adapter and searched for the day-trip title, and
        // every row that matches is clicked.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (TaskJobs.find(drawer.getAdapter().getView(i, null, drawer),
                    v -> v instanceof android.widget.TextView && entry.equals(((android.widget.TextView) v).getText().toString())) != null) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getAdapter().getItemId(i));
            }
        }
        host.runUntil(() -> false, 1000);

        row(list(host), "Harvest barley").findViewById(R.id.day_tour_editing_add_button).performClick();
        host.runUntil(() -> false, 1000);
        row(list(host), "Harvest wheat").findViewById(R.id.day_tour_editing_add_button).performClick();
        // Order numbers follow the order of adding, from 0: barley first gets 0, then wheat gets
        // 1.
        assertTrue(host.runUntil(() -> localTask("TSK1", task -> Integer.valueOf(1).equals(task.getDayTourOrderNumber())), 5000));
        assertEquals(Integer.valueOf(0), localTask("TSK2").getDayTourOrderNumber());

        host.activity().findViewById(R.id.actionbutton_daytour_send).performClick();
        host.runUntil(() -> true, 0);
        TaskJobs.tapInDialog(host, host.app.getString(R.string.messaging_send_all));
        ServerState state = AppHost.server().getState();
        assertTrue(host.runUntil(() -> {
            synchronized (state) {
                // The server keeps tours by id; any stored tour equal to TSK2, TSK1 counts, with
                // barley first as its lower number gives.
                for (List<String> tour : state.taskSets.get("1000").tours.values()) {
                    if (tour.equals(Arrays.asList("TSK2", "TSK1"))) return true;
                }
                return false;
            }
        }, 20000));

        // Taken out and added again, barley leaves a gap (wheat 1, barley 2). Dropped on the first row
        // outside the day tour, as the drag helper reports it, wheat lands on the block's last row:
        // the two swap their numbers and no other task joins the day tour.
        Steps.clickDrawer(host, R.string.title_day_trip_list);
        // After the drawer entry is clicked again, the list is rebuilt, so the wait looks up the
        // barley row afresh until its remove button shows.
        assertTrue(host.runUntil(() -> row(list(host), "Harvest barley") != null && row(list(host), "Harvest barley")
                .findViewById(R.id.day_tour_editing_remove_button).getVisibility() == android.view.View.VISIBLE, 5000));
        row(list(host), "Harvest barley").findViewById(R.id.day_tour_editing_remove_button).performClick();
        // The add button showing again is the sign that the removal has been applied before barley
        // is re-added.
        assertTrue(host.runUntil(() -> row(list(host), "Harvest barley") != null && row(list(host), "Harvest barley")
                .findViewById(R.id.day_tour_editing_add_button).getVisibility() == android.view.View.VISIBLE, 5000));
        row(list(host), "Harvest barley").findViewById(R.id.day_tour_editing_add_button).performClick();
        assertTrue(host.runUntil(() -> localTask("TSK2", task -> Integer.valueOf(2).equals(task.getDayTourOrderNumber())), 5000));
        ((TaskListAdapter) list(host).getAdapter()).onItemMove(0, 2);
        assertEquals(Integer.valueOf(2), localTask("TSK1").getDayTourOrderNumber());
        assertEquals(Integer.valueOf(1), localTask("TSK2").getDayTourOrderNumber());
        // Exactly two tasks must carry a day-tour number after the move.
        assertEquals(2, DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getAllTaskWithDayTourNumber().size());
    }
}
