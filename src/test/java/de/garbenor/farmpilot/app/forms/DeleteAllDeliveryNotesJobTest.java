/*
 * Drives the delivery-note history through the UI as a user would: logs in, creates one note,
 * opens the history from the drawer, taps delete all and confirms with yes. It then checks that
 * both the device store and the shown list are empty.
 */
package de.garbenor.farmpilot.app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.deliverynote.DeliveryNoteHistoryFragment;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class DeleteAllDeliveryNotesJobTest {

    @Test
    public void deleteAllEmptiesTheHistoryListAndTheStore() throws Exception {
        AppHost host = FormJobs.startLoggedIn();
        FormJobs.createNote(host);
        FormJobs.drawerEntry(host, R.string.delivery_note_history);
        String tag = DeliveryNoteHistoryFragment.class.getName();
        // The fragment is looked up by its class name as tag; the wait lasts up to 5 s until it
        // exists and has a view to search.
        assertTrue(host.runUntil(() -> host.fragment(tag) != null && host.fragment(tag).getView() != null, 5000));
        ListView list = host.fragment(tag).getView().findViewById(R.id.deliveryNoteList);
        // One row from the note just created, so the later zero proves a deletion.
        assertEquals(1, list.getCount());

        host.fragment(tag).getView().findViewById(R.id.deleteAllDeliveryNotesButton).performClick();
        // A condition that is never true just runs the app for 500 ms, so the confirm dialog is
        // showing before it is fetched.
        host.runUntil(() -> false, 500);
        FormJobs.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.app.getString(R.string.alertYes));
        host.runUntil(() -> false, 500);
        assertTrue(DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedDeliveryNoteDao().getAllDeliveryNotes().isEmpty());
        // The same ListView instance is checked, so it must have been refreshed in place.
        assertEquals(0, list.getCount());
    }
}
