package de.garbenor.farmpilot.app.jobs16;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;

import java.lang.reflect.Field;

/** Steps the jobs of step 16 share: start and log in, open a task's details, read the server. */
final class Jobs16 {

    private Jobs16() {
    }

    /** Starts the app, logs in as driver and waits for the task set. */
    static AppHost startLoggedIn() throws Exception {
        // Spinners select as on a device: the listener hears of a change at the next layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        AppHost host = new AppHost().start();
        if (!host.login("driver", "secret")
                || !host.runUntil(Jobs16::tasksStored, 30000)) {
            throw new AssertionError("no task set after login");
        }
        return host;
    }

    /** True once the task set is stored (the parser reopens the database meanwhile). */
    private static boolean tasksStored() {
        try {
            return !DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll().isEmpty();
        } catch (RuntimeException reopened) {
            return false;
        }
    }

    /** Opens the task list tab and taps the first task, as the user does; returns the details view. */
    static View openFirstTaskDetails(AppHost host) throws Exception {
        FragmentActivity activity = (FragmentActivity) host.activity();
        activity.findViewById(R.id.list_tab).performClick();
        RecyclerView list = activity.findViewById(R.id.taskList_listView);
        if (!host.runUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.status_imageview) != null;
        }, 15000)) {
            throw new AssertionError("task list shows no task");
        }
        list.getChildAt(0).performClick();
        host.runUntil(() -> activity.findViewById(R.id.deliveryNoteButton) != null
                && activity.findViewById(R.id.deliveryNoteButton).isShown(), 5000);
        return activity.findViewById(R.id.deliveryNoteButton).getRootView();
    }

    /** A private field of the replacement server's command handler (what the server stored). */
    @SuppressWarnings("unchecked")
    static <T> T serverField(String name) throws Exception {
        Field more = AppHost.server().getClass().getDeclaredField("more");
        more.setAccessible(true);
        Object handler = more.get(AppHost.server());
        Field field = handler.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(handler);
    }

    /** The first view of the class under root, or null. */
    static <V extends View> V find(View root, Class<V> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V v = find(((ViewGroup) root).getChildAt(i), cls);
                if (v != null) return v;
            }
        }
        return null;
    }
}
