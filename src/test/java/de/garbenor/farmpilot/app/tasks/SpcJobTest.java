/*
 * Extends sequential process chain task set 2000 on the server with field PFD22 ("Beet Field
 * North") and task TSK22 on it before user "other" logs in. The test checks the SPC status text in
 * the task list row and in the task details. It checks the rows of the SPC dialog. It plans the
 * harvest measure for 20.09.2030 and deletes that date again. Last, it finishes the measure of
 * TSK22. State is checked through the stored partfield's last SPC measure fields and the server's
 * task status. Because of that, the helpers reload a partfield freshly on each read and return
 * null instead of throwing, so the conditions passed to runUntil just keep polling.
 */
package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.spc.SpcDetailsDialog;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.util.Collections;

@RunWith(AppTestRunner.class)
public class SpcJobTest {

    /**
     * Task set 2000 is a sequential process chain: its structure and field states show in the list
     * and details; the SPC dialog lists the measures with their history; the planning measure gets
     * a date and loses it again; the task set's own measure is finished on a field without it.
     */
    @Test
    public void spcChainIsShownPlannedAndFinished() throws Exception {
        ServerState state = AppHost.server().getState();
        // Field, boundary and task are all added under the server's lock and before the app
        // starts, so the first download already includes them.
        synchronized (state) {
            ServerState.TaskSet set = state.taskSets.get("2000");
            Element field = set.xml.add("PFD", "A", "PFD22", "C", "Beet Field North", "D", "50000", "E", "CTR21", "F", "FRM21");
            Element line = set.xml.addChild(set.xml.addChild(field, "PLN", "A", "1"), "LSG", "A", "1");
            // The fourth point repeats the first, so the boundary ring closes back on its start.
            for (String[] p : new String[][] {{"52.3020", "8.0976"}, {"52.3020", "8.1024"}, {"52.3040", "8.1024"}, {"52.3020", "8.0976"}}) {
                set.xml.addChild(line, "PNT", "A", "2", "C", p[0], "D", p[1]);
            }
            // TSK22 starts with server status "1"; finishing its measure later must raise this to
            // "4".
            set.xml.add("TSK", "A", "TSK22", "B", "Prepare beet field", "C", "CTR21", "D", "FRM21", "E", "PFD22", "G", "1");
        }
        AppHost host = new AppHost().start();
        assertTrue(host.login("other", "secret"));
        host.activity().findViewById(R.id.list_tab).performClick();
        RecyclerView list = TaskJobs.list(host);
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 2
                && TaskJobs.row(list, "Sow sugar beet") != null && field("PFD21", f -> "M-1".equals(f.getLastSpcMeasureId())), 40000));
        host.closeTaskDataNotice(20000);
        assertTrue(host.runUntil(() -> TaskJobs.row(list, "Sow sugar beet") != null
                && TaskJobs.text(TaskJobs.row(list, "Sow sugar beet"), R.id.spcStatusCurrentText).contains("Soil preparation"), 10000));
        View row = TaskJobs.row(list, "Sow sugar beet");
        assertTrue(TaskJobs.text(row, R.id.spcStatusNextText).contains("Sowing"));
        // Exactly one chain overview request is expected for this whole load.
        assertEquals(1, Collections.frequency(AppHost.server().commands, "Getspkchainoverview"));

        View details = TaskJobs.openDetails(host, "Sow sugar beet");
        assertEquals("Soil preparation", TaskJobs.text(details, R.id.spcName));
        RecyclerView spc = openSpcDialog(host, details);
        // The dialog for this task lists three measures: row 1 is not yet handled and row 2 not
        // yet planned.
        assertEquals(3, spc.getAdapter().getItemCount());
        assertEquals(host.app.getString(R.string.spc_measure_not_handeled), TaskJobs.rowText(spc, 1, R.id.date));
        assertEquals(host.app.getString(R.string.spc_measure_not_planed), TaskJobs.rowText(spc, 2, R.id.date));

        // Plan the harvest (the measure of the own role) and delete the date again.
        edit(spc, 2).performClick();
        host.runUntil(() -> true, 0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 8 is September and the row later reads
        // "20.09.2030".
        picker.updateDate(2030, 8, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Planning is confirmed in storage: the last measure becomes "M-3" with a planned date
        // above zero.
        assertTrue(host.runUntil(() -> field("PFD21", f -> "M-3".equals(f.getLastSpcMeasureId())
                && f.getLastSpcMeasurePlanedDate() > 0), 20000));
        assertTrue(TaskJobs.rowText(spc, 2, R.id.date).contains("20.09.2030"));

        edit(spc, 2).performClick();
        host.runUntil(() -> true, 0);
        TaskJobs.tapInDialog(host, host.app.getString(R.string.spc_date_edit_delete_dialog_delete_button_text));
        // After the date is deleted the field's last measure falls back to "M-1", and row 2 shows
        // "not planned" again.
        assertTrue(host.runUntil(() -> field("PFD21", f -> "M-1".equals(f.getLastSpcMeasureId())), 20000));
        assertEquals(host.app.getString(R.string.spc_measure_not_planed), TaskJobs.rowText(spc, 2, R.id.date));
        spcDialog(host).dismiss();

        // Finish the task set's measure on the other field.
        details = TaskJobs.openDetails(host, "Prepare beet field");
        spc = openSpcDialog(host, details);
        // The edit button of the task set's own measure is visible before finishing and must turn
        // INVISIBLE after it.
        assertEquals(View.VISIBLE, edit(spc, 0).getVisibility());
        edit(spc, 0).performClick();
        host.runUntil(() -> true, 0);
        TaskJobs.tapInDialog(host, host.app.getString(R.string.spc_date_finish_measure_dialog_positiv_button_text));
        // This waits for both effects of finishing: server status "4" for TSK22, and a stored
        // measure date on PFD22 for "M-1".
        assertTrue(host.runUntil(() -> "4".equals(serverStatus("TSK22")) && field("PFD22",
                f -> "M-1".equals(f.getLastSpcMeasureId()) && f.getLastSpcMeasureDate() > 0), 20000));
        assertEquals(View.INVISIBLE, edit(spc, 0).getVisibility());
    }

    private static RecyclerView openSpcDialog(AppHost host, View details) throws Exception {
        details.findViewById(R.id.spc_conatiner).performClick();
        // A one-element array lets the lambda hand out the list it found, since a lambda cannot
        // assign a local variable.
        RecyclerView[] spc = new RecyclerView[1];
        assertTrue(host.runUntil(() -> {
            SpcDetailsDialog dialog = spcDialog(host);
            // While the dialog or its view does not exist yet, this yields null and the loop tries
            // again; an adapter is also required before the list counts as ready.
            spc[0] = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.spclist);
            return spc[0] != null && spc[0].getAdapter() != null;
        }, 20000));
        return spc[0];
    }

    /**
     * Returns the first SpcDetailsDialog among the activity's fragments, or null when none is
     * showing.
     */
    private static SpcDetailsDialog spcDialog(AppHost host) {
        for (Fragment fragment : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SpcDetailsDialog) return (SpcDetailsDialog) fragment;
        }
        return null;
    }

    private static View edit(RecyclerView spc, int position) {
        // rowText is called only for its side effect here and its result is discarded; the edit
        // button is then taken from the view holder at that position.
        TaskJobs.rowText(spc, position, R.id.date);
        return spc.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.editSpcMeasure);
    }

    private static Partfield field(String idRef) {
        try {
            // The cache is cleared first so the partfield is read from storage, not served as an
            // older cached entity.
            DaoFactoryIsoXml.getInstanceProductive().clearCache();
            return DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getPartfieldByIdRef(idRef);
        } catch (RuntimeException reopened) {
            return null;
        }
    }

    /** Whether the stored field is there and passes the test; read once, as a second read can come back null. */
    private static boolean field(String idRef, java.util.function.Predicate<Partfield> test) {
        Partfield field = field(idRef);
        return field != null && test.test(field);
    }

    private static String serverStatus(String idRef) {
        ServerState state;
        try {
            state = AppHost.server().getState();
        } catch (Exception e) {
            // getState's checked exception is wrapped in an AssertionError so this helper can be
            // called inside a runUntil lambda.
            throw new AssertionError(e);
        }
        synchronized (state) {
            // Returns the G attribute of the task in set 2000, read under the server's lock.
            return state.taskSets.get("2000").xml.attribute(idRef, "G");
        }
    }
}
