/*
 * Tests creating an ad-hoc task for a customer whose field must first be drawn, and supplies the
 * screen helpers that the other task tests import. openFieldChoice logs in and opens the field
 * choice. The test then draws a field on the CreateFieldFragment map with four taps and a long
 * press, saves it (ADHFieldCreate), returns to the form, picks the field and the third measure,
 * and creates the task (ADHOrderCreate). It then pings until the list shows a "Mowing" row naming
 * "New Meadow". The helpers find fragments and views and inject touch events, and after acting
 * each one lets the main loop run so the app can react.
 */
package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.tasks.adhoc.CreateAdHocTaskDialog;
import de.garbenor.farmpilot.app.tasks.adhoc.SelectAdHocCustomerDialog;
import de.garbenor.farmpilot.app.tasks.adhoc.SelectAdHocFieldDialog;
import de.garbenor.farmpilot.app.tasks.adhoc.SelectAdHocMeasureDialog;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.CreateFieldFragment;
import com.google.android.m4b.maps.MapView;
import android.os.SystemClock;
import android.view.MotionEvent;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AdHocTaskJobTest {

    @Test
    public void overflowTaskSetsAddCustomerFieldMeasureCreatesTheTask() throws Exception {
        // Unlike the tests built on TaskJobs.startWithTaskList, this one starts bare;
        // openFieldChoice logs in and waits for the tasks itself.
        AppHost host = new AppHost().start();
        de.garbenor.farmpilot.server.ReplacementServer server = AppHost.server();
        View form = openFieldChoice(host);
        // The customer's fields all have tasks: the user draws a new one.
        shown(host, SelectAdHocFieldDialog.class).requireView().findViewById(R.id.adHocCreateButton).performClick();
        assertTrue(host.runUntil(() -> shown(host, CreateFieldFragment.class) != null, 5000));
        host.runUntil(() -> false, 1000);
        View fieldView = shown(host, CreateFieldFragment.class).requireView();
        MapView map = find(fieldView, MapView.class);
        // The four taps mark the corners of the square from (100, 100) to (300, 300), and the long
        // press follows at its centre; the save button is only checked after both and the name are
        // set.
        tap(host, map, 100, 100);
        tap(host, map, 300, 100);
        tap(host, map, 300, 300);
        tap(host, map, 100, 300);
        longPress(host, map, 200, 200);
        ((android.widget.EditText) fieldView.findViewById(R.id.field_name)).setText("New Meadow");
        View save = host.activity().findViewById(R.id.actionbutton_editpile_save);
        assertTrue(save.isEnabled());
        save.performClick();
        assertTrue(host.runUntil(() -> server.commands.contains("ADHFieldCreate"), 15000));
        // Back leaves the field editor, and the form is then looked up again from the shown dialog
        // instead of reusing the earlier view reference.
        host.activity().onBackPressed();
        assertTrue(host.runUntil(() -> shown(host, CreateAdHocTaskDialog.class) != null, 5000));
        form = shown(host, CreateAdHocTaskDialog.class).requireView();
        form.findViewById(R.id.adHocField).performClick();
        clickRow(host, SelectAdHocFieldDialog.class, R.id.adHocSelectFieldList, 0);
        shown(host, SelectAdHocFieldDialog.class).requireView().findViewById(R.id.adHocReadyButton).performClick();
        form.findViewById(R.id.adHocMeasure).performClick();
        // Position 2 is the third measure row; clickRow waits until at least three rows are both
        // in the adapter and laid out.
        clickRow(host, SelectAdHocMeasureDialog.class, R.id.adHocSelectList, 2);
        host.runUntil(() -> false, 1000);
        form.findViewById(R.id.createTaskButton).performClick();

        assertTrue(host.runUntil(() -> server.commands.contains("ADHOrderCreate"), 15000));
        // The app learns of the new task at its next ping; the task list shows it once merged
        // (the test reads no stored task meanwhile: a read could lock out the merge's writes).
        host.activity().findViewById(R.id.list_tab).performClick();
        androidx.recyclerview.widget.RecyclerView list = TaskJobs.list(host);
        // pingUntil allows up to three minutes because the new task only reaches the app through
        // pings and the merge that follows them.
        assertTrue(host.pingUntil(() -> TaskJobs.row(list, "Mowing") != null, 180000));
        // All three list requests must have been sent during the flow: customers, fields and
        // measures.
        assertTrue(server.commands.containsAll(java.util.Arrays.asList("ADHCustomerList", "ADHFieldList", "ADHMeasureList")));
        assertTrue(TaskJobs.find(TaskJobs.row(list, "Mowing"), v -> v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().contains("New Meadow")) != null);
    }

    /**
     * Logs in, adds a task from the overflow's task sets, picks the second customer and opens the
     * field choice, waiting for the server's field list; returns the new task's form.
     */
    static View openFieldChoice(AppHost host) throws Exception {
        de.garbenor.farmpilot.server.ReplacementServer server = AppHost.server();
        assertTrue(host.login("driver", "secret"));
        // taskCount returns -1 while the app is busy with the database, so this wait ends only
        // once exactly four tasks can be read.
        assertTrue(host.runUntil(() -> taskCount() == 4, 60000));

        // Position 1 of the overflow menu is the entry that opens TaskSetManagementFragment, as
        // the next wait confirms.
        openOverflowItem(host, 1);
        assertTrue(host.runUntil(() -> shown(host, TaskSetManagementFragment.class) != null, 5000));
        shown(host, TaskSetManagementFragment.class).requireView().findViewById(R.id.addButton).performClick();
        assertTrue(host.runUntil(() -> shown(host, CreateAdHocTaskDialog.class) != null, 5000));
        View form = shown(host, CreateAdHocTaskDialog.class).requireView();

        form.findViewById(R.id.adHocCustomer).performClick();
        // Position 1 picks the second customer in the list.
        clickRow(host, SelectAdHocCustomerDialog.class, R.id.adHocSelectList, 1);
        form.findViewById(R.id.adHocField).performClick();
        assertTrue(host.runUntil(() -> shown(host, SelectAdHocFieldDialog.class) != null && server.commands.contains("ADHFieldList"), 15000));
        host.runUntil(() -> false, 1000);
        return form;
    }

    /**
     * The number of stored tasks, or -1 while the app holds the database (locked, reopened) or
     * merges an incremental update (a read then can lock out the merge's writes).
     */
    static int taskCount() {
        // Checked before reading, because a read during the merge of an incremental update could
        // block that merge's writes.
        if (de.garbenor.farmpilot.app.AppStatus.getInstance().isUnprocessedIncrementalUpdate()) return -1;
        try {
            return DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll().size();
        } catch (RuntimeException busy) {
            // Any RuntimeException from the read counts as busy, so a polling caller keeps waiting
            // instead of failing.
            return -1;
        }
    }

    /** The dialog of that class the activity shows, or null. */
    static <T extends Fragment> T shown(AppHost host, Class<T> cls) {
        // Only a fragment that is added and already has a view counts, so a fragment still being
        // created or already removed is skipped; the first match in the fragment manager's order
        // is returned.
        for (Fragment f : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.getView() != null && f.isAdded()) return cls.cast(f);
        }
        return null;
    }

    /** Opens the header's overflow menu and clicks its entry at that position. */
    static void openOverflowItem(AppHost host, int position) throws Exception {
        View button = host.activity().findViewById(R.id.actionbutton_overflow);
        button.performClick();
        host.runUntil(() -> false, 500);
        // Climbs the parent chain from the overflow button to the HeaderMenu that owns the popup;
        // without such an ancestor, getParent eventually gives null and the loop throws.
        View header = button;
        while (!(header instanceof de.garbenor.farmpilot.app.navigation.HeaderMenu)) header = (View) header.getParent();
        // The popup is read by reflection from the private field overflowPopupWindow, so renaming
        // that field breaks this helper.
        java.lang.reflect.Field popup = header.getClass().getDeclaredField("overflowPopupWindow");
        popup.setAccessible(true);
        ListView list = ((android.widget.ListPopupWindow) popup.get(header)).getListView();
        // A fresh row view is built from the adapter and clicked, instead of a row on screen, so
        // this relies on getView attaching the click handling to each row it builds.
        list.getAdapter().getView(position, null, list).performClick();
    }

    /** Waits for the dialog's list to fill, then clicks its row at that position. */
    static void clickRow(AppHost host, Class<? extends Fragment> dialog, int listId, int position) throws Exception {
        boolean ok = host.runUntil(() -> {
            Fragment f = shown(host, dialog);
            if (f == null) return false;
            RecyclerView list = f.requireView().findViewById(listId);
            // Both counts must exceed the position because getChildAt only sees laid-out rows; for
            // position 2 the adapter must hold at least three items and three rows must be laid
            // out.
            return list.getAdapter() != null && list.getAdapter().getItemCount() > position && list.getChildCount() > position;
        }, 15000);
        assertTrue(ok);
        RecyclerView list = shown(host, dialog).requireView().findViewById(listId);
        // getChildAt indexes laid-out rows, which match adapter positions only while the list is
        // scrolled to its top.
        list.getChildAt(position).performClick();
        host.runUntil(() -> false, 500);
    }

    /** A finger's tap on the view at (x, y); the tap counts once the double-tap time has passed. */
    static void tap(AppHost host, View view, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down and up share the same down time t, and the up event is stamped 50 ms later so the
        // pair forms a single short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.runUntil(() -> false, 500);
    }

    /**
     * Holds the finger down while the main loop runs for a second, then stamps the up event with
     * the current uptime so the gesture's length matches the time actually waited.
     */
    static void longPress(AppHost host, View view, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.runUntil(() -> false, 1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.runUntil(() -> false, 500);
    }

    /**
     * Depth-first search returning the first view in the tree that is an instance of the class,
     * the root included, or null.
     */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
