package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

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
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        host.activity().findViewById(R.id.list_tab).performClick();
        RecyclerView list = host.activity().findViewById(R.id.taskList_listView);
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 4
                && rowText(list, 0, R.id.task_description_textview) != null, 40000));

        View row = row(list, "Harvest wheat");
        assertEquals("Long Acre", text(row, R.id.task_information_field_value).split("\\|")[0].trim());
        assertTrue(text(row, R.id.task_information_customer_value).contains("Meyer"));

        row.performClick();
        View details = ((FragmentActivity) host.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.taskDetailFragment).getView();
        assertTrue(host.runUntil(() -> "Harvest wheat".equals(text(details, R.id.taskDetail_header_measureDescription)), 5000));
        assertEquals("Long Acre", text(details, R.id.taskDetail_header_fieldData));
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.detail_fragment).getVisibility());
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    static String rowText(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : text(holder.itemView, id);
    }

    /** The list row whose description is the given text. */
    static View row(RecyclerView list, String description) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (description.equals(rowText(list, i, R.id.task_description_textview))) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + description);
    }
}
