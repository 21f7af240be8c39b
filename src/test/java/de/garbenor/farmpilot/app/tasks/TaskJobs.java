package de.garbenor.farmpilot.app.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.server.ServerState;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Steps a user takes in the task jobs, and what the server and the local database hold. */
public final class TaskJobs {

    private TaskJobs() {
    }

    /** Starts the app, logs in as driver and opens the list tab once the 4 tasks show. */
    static AppHost startWithTaskList() throws Exception {
        AppHost host = new AppHost().start();
        if (!host.login("driver", "secret")) throw new AssertionError("login failed");
        host.activity().findViewById(R.id.list_tab).performClick();
        RecyclerView list = list(host);
        if (!host.runUntil(() -> list.getAdapter().getItemCount() == 4
                && rowText(list, 0, R.id.task_description_textview) != null, 60000)) {
            throw new AssertionError("task list not shown");
        }
        host.closeTaskDataNotice(20000);
        return host;
    }

    static RecyclerView list(AppHost host) {
        return host.activity().findViewById(R.id.taskList_listView);
    }

    static View details(AppHost host) {
        return ((FragmentActivity) host.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.taskDetailFragment).getView();
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    static String rowText(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : text(holder.itemView, id);
    }

    /** The list row whose description is the given text, or null. */
    public static View row(RecyclerView list, String description) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (description.equals(rowText(list, i, R.id.task_description_textview))) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    /** Taps the row of the task and waits until the details show it. */
    static View openDetails(AppHost host, String description) throws Exception {
        row(list(host), description).performClick();
        View details = details(host);
        if (!host.runUntil(() -> description.equals(text(details, R.id.taskDetail_header_measureDescription)), 5000)) {
            throw new AssertionError("details of " + description + " not shown");
        }
        return details;
    }

    /**
     * Fires the service's ping alarm now, as the system does when its time comes (the alarm is
     * set on the real wall clock, a minute ahead, which the host's clock does not move).
     */
    static void firePingAlarm(AppHost host) throws Exception {
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (operation != null && "farmpilot.ping".equals(Shadows.shadowOf(operation).getSavedIntent().getAction())) {
                alarms.cancel(operation);
                operation.send();
                return;
            }
        }
        throw new AssertionError("no ping alarm set");
    }

    /** Opens the header's overflow menu and taps the entry with this title. */
    static void overflowMenu(AppHost host, String title) throws Exception {
        host.activity().findViewById(R.id.actionbutton_overflow).performClick();
        host.runUntil(() -> true, 0);
        ListView items = Shadows.shadowOf(host.app).getLatestListPopupWindow().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View item = items.getAdapter().getView(i, null, items);
            if (title.equals(text(item, R.id.title))) {
                item.performClick();
                host.runUntil(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no overflow entry " + title);
    }

    /** The first view under root that satisfies the test, or null. */
    static View find(View root, java.util.function.Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing this text in the latest dialog. */
    static void tapInDialog(AppHost host, String text) throws Exception {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View button = find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        if (button == null) throw new AssertionError("no " + text + " in the dialog");
        button.performClick();
        host.runUntil(() -> true, 0);
    }

    /**
     * The task as stored in the app's productive database (null while the app reopens or rebuilds
     * it, and while it merges an incremental update: a read then can lock out the merge's writes).
     */
    static Task localTask(String idRef) {
        if (AppStatus.getInstance().isUnprocessedIncrementalUpdate()) return null;
        try {
            return DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTaskByIdRef(idRef);
        } catch (RuntimeException reopened) {
            return null;
        }
    }

    /** Whether the stored task is there and passes the test; read once, as a second read can come back null. */
    static boolean localTask(String idRef, java.util.function.Predicate<Task> test) {
        Task task = localTask(idRef);
        return task != null && test.test(task);
    }

    /** An attribute of a task in the server's task set 1000 (G: status, 1 initial .. 4 finished). */
    static String serverAttribute(String idRef, String attribute) {
        try {
            ServerState state = AppHost.server().getState();
            synchronized (state) {
                return state.taskSets.get("1000").xml.attribute(idRef, attribute);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
