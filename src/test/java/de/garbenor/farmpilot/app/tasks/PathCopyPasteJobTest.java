/*
 * Exercises copy, paste and delete of access/exit paths in the field editor, and holds helpers
 * that other tests use. openEditor goes from the task list to the access/exit page and returns its
 * view, and header finds action-bar buttons. serverWays reads the saved lines straight from the
 * server's task-set XML under the state's lock. The test draws a path on one field, undoes a
 * point, copies and saves it, then goes back two screens. It pastes the path on another field,
 * flips its direction, saves, and finally deletes it there.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.find;
import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.shown;
import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;


import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.EditAccessExitFragment;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.TaskFieldEditMainFragment;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class PathCopyPasteJobTest {

    /**
     * An access path drawn on one field, its last point taken back, is copied, saved and pasted
     * into another field's editor as an exit path; deleting a path there and saving clears it on the server.
     */
    @Test
    public void aPathCopiedFromOneFieldIsPastedIntoAnotherAndDeletedThere() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        View editor = openEditor(host, "Cut grass");
        AccessExitEditJobTest.drawAccessPath(host, editor);
        editor.findViewById(R.id.btn_edit_undo).performClick();
        // The first row is ticked before copy, and later before delete, so the action has a
        // selected path to work on.
        check(editor, 0);
        header(host, R.id.actionbutton_editpath_copy).performClick();
        header(host, R.id.actionbutton_editpath_save).performClick();
        assertTrue(host.runUntil(() -> serverWays("PFD3").size() == 1, 15000));
        List<String> copied = serverWays("PFD3").get(0);
        // Three entries are the type plus two points, which is what is left of the drawn path
        // after the undo.
        assertEquals(3, copied.size());

        // Each back press is followed by a run of 500 with a condition that never holds, so the
        // screen change finishes before the next step.
        host.activity().onBackPressed();
        host.runUntil(() -> false, 500);
        host.activity().onBackPressed();
        host.runUntil(() -> false, 500);
        View other = openEditor(host, "Harvest wheat");
        assertTrue(header(host, R.id.actionbutton_editpath_paste).isEnabled());
        header(host, R.id.actionbutton_editpath_paste).performClick();
        // Pasted as access, turned into an exit path.
        other.findViewById(R.id.btn_change_direction).performClick();
        header(host, R.id.actionbutton_editpath_save).performClick();
        assertTrue(host.runUntil(() -> serverWays("PFD1").size() == 1, 15000));
        // The only expected difference between the copied and the pasted way is the type entry,
        // which is "3" after the direction change.
        copied.set(0, "3");
        assertEquals(copied, serverWays("PFD1").get(0));

        check(other, 0);
        header(host, R.id.actionbutton_editpath_delete).performClick();
        header(host, R.id.actionbutton_editpath_save).performClick();
        assertTrue(host.runUntil(() -> serverWays("PFD1").isEmpty(), 15000));
        // The source field still has its one way, so deleting on PFD1 left PFD3 untouched.
        assertEquals(1, serverWays("PFD3").size());
    }

    static View openEditor(AppHost host, String task) throws Exception {
        // If the task's row is not found in the current list, the list tab is tapped first so the
        // details can be opened.
        if (TaskJobs.row(TaskJobs.list(host), task) == null) host.activity().findViewById(R.id.list_tab).performClick();
        View details = TaskJobs.openDetails(host, task);
        details.findViewById(R.id.editFieldButton).performClick();
        // Each fragment is awaited before its view is used. The final run of 1000 with a condition
        // that never holds gives the editor time to settle before its view is returned.
        assertTrue(host.runUntil(() -> shown(host, TaskFieldEditMainFragment.class) != null, 5000));
        shown(host, TaskFieldEditMainFragment.class).requireView().findViewById(R.id.edit_access_exit).performClick();
        assertTrue(host.runUntil(() -> shown(host, EditAccessExitFragment.class) != null, 5000));
        host.runUntil(() -> false, 1000);
        return shown(host, EditAccessExitFragment.class).requireView();
    }

    /**
     * Action-bar buttons are looked up in the whole activity rather than in the editor view.
     */
    static View header(AppHost host, int id) {
        return host.activity().findViewById(id);
    }

    /** Ticks the checkbox of the path list's row. */
    private static void check(View editor, int row) {
        ListView list = editor.findViewById(R.id.wayList);
        // The row's view is built from the adapter instead of being taken from a laid-out child of
        // the list.
        View item = list.getAdapter().getView(row, null, list);
        ((CheckBox) item.findViewById(R.id.pathCheck)).setChecked(true);
    }

    /** The access/exit lines of the field in the server's task set: type, then "lat,lon" per point. */
    static List<List<String>> serverWays(String fieldId) {
        try {
            ServerState state = AppHost.server().getState();
            synchronized (state) {
                List<List<String>> ways = new ArrayList<>();
                // Only task set 1000 is read. The field is its PFD element with the given id, and
                // only that element's direct children are scanned.
                NodeList children = state.taskSets.get("1000").xml.element("PFD", fieldId).getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    if (!(children.item(i) instanceof Element)) continue;
                    Element line = (Element) children.item(i);
                    String type = line.getAttribute("P0_type");
                    // Keeps LSG lines whose P0_type is 2 or 3, skipping other line types and
                    // non-element nodes. Each PNT adds its C and D joined by a comma, so C=52.1
                    // and D=7.9 give "52.1,7.9".
                    if (!"LSG".equals(line.getTagName()) || !("2".equals(type) || "3".equals(type))) continue;
                    List<String> way = new ArrayList<>();
                    way.add(type);
                    NodeList points = line.getElementsByTagName("PNT");
                    for (int j = 0; j < points.getLength(); j++) {
                        Element point = (Element) points.item(j);
                        way.add(point.getAttribute("C") + "," + point.getAttribute("D"));
                    }
                    ways.add(way);
                }
                return ways;
            }
        } catch (Exception e) {
            // Any exception, including a missing task set or field, fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }
}
