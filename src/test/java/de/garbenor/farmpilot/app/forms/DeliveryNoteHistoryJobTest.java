/*
 * Follows one delivery note from the history list into its detail view and uses each action there:
 * save as PDF, open, send, print and cancel. The note made by createNote is read back from the
 * device store first. Its id reference and keys are then compared with what the detail view, the
 * file name, the printout and the server show. Each step waits on a visible result rather than a
 * fixed delay: the open button appearing, a started intent, printed lines or the server's status.
 */
package de.garbenor.farmpilot.app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bixolon.printer.BixolonPrinter;
import com.google.gson.JsonObject;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.deliverynote.DeliveryNoteDetailFragment;
import de.garbenor.farmpilot.app.deliverynote.DeliveryNoteHistoryFragment;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class DeliveryNoteHistoryJobTest {

    @Test
    public void historyDetailMakesPdfOpensSendsPrintsAndCancelsOnServer() throws Exception {
        AppHost host = FormJobs.startLoggedIn();
        FormJobs.createNote(host);
        // Only one note exists after createNote, so index 0 is that note.
        DeliveryNote note = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedDeliveryNoteDao().getAllDeliveryNotes().get(0);

        FormJobs.drawerEntry(host, R.string.delivery_note_history);
        String historyTag = DeliveryNoteHistoryFragment.class.getName();
        assertTrue(host.runUntil(() -> host.fragment(historyTag) != null && host.fragment(historyTag).getView() != null, 5000));
        ListView list = host.fragment(historyTag).getView().findViewById(R.id.deliveryNoteList);
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        String detailTag = DeliveryNoteDetailFragment.class.getName();
        assertTrue(host.runUntil(() -> host.fragment(detailTag) != null && host.fragment(detailTag).getView() != null, 5000));
        View detail = host.fragment(detailTag).getView();
        // The detail view must show the id reference of the tapped row.
        assertTrue(((TextView) detail.findViewById(R.id.idTextView)).getText().toString().contains(note.getIdRef()));

        detail.findViewById(R.id.savePDFButton).performClick();
        assertTrue(host.runUntil(() -> detail.findViewById(R.id.openPDFButton).getVisibility() == View.VISIBLE, 10000));
        // The expected path is built from the public Downloads folder, the plural string resource
        // and the note's _id; for example, _id 1 gives "LS 1.pdf". startLoggedIn made Downloads'
        // parent the external storage directory, so the file lands there.
        File pdf = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
                "Farmpilot/" + host.app.getString(R.string.delivery_note_plural) + "/LS " + note.get_id() + ".pdf");
        // Only the first four bytes, the PDF header, are compared; ISO-8859-1 maps each byte to
        // one char.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "ISO-8859-1"));

        detail.findViewById(R.id.openPDFButton).performClick();
        // The started activity carries the real view intent in EXTRA_INTENT. Its URI must come
        // from the app's provider authority, not a raw file path.
        Intent view = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("de.garbenor.farmpilot.app.provider", view.getData().getAuthority());
        detail.findViewById(R.id.sendPDFButton).performClick();
        Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Send must attach the very URI that open used.
        assertEquals(view.getData(), send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));

        // Cleared so the checks below see only lines from this print.
        BixolonPrinter.PRINTED.clear();
        detail.findViewById(R.id.printButton).performClick();
        // Waits up to 20 s for the fruit set by createNote to be printed, then also requires the
        // note's id reference.
        assertTrue(host.runUntil(() -> BixolonPrinter.PRINTED.stream().anyMatch(l -> String.valueOf(l).contains("Maize")), 20000));
        assertTrue(BixolonPrinter.PRINTED.stream().anyMatch(l -> String.valueOf(l).contains(note.getIdRef())));

        detail.findViewById(R.id.cancelButton).performClick();
        // Half a second for the confirm dialog to show before it is fetched.
        host.runUntil(() -> false, 500);
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        FormJobs.clickText(confirm.getWindow().getDecorView(), host.app.getString(R.string.cancel_delivery_note));
        Map<String, JsonObject> onServer = AppHost.serverField("deliveryNotes");
        // The server map is keyed by the note's pk. The test waits until its status becomes 0, and
        // the device copy must be flagged canceled too.
        assertTrue(host.runUntil(() -> onServer.get(note.getPk()).get("status").getAsInt() == 0, 20000));
        assertTrue(DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedDeliveryNoteDao().getAllDeliveryNotes().get(0).getCanceled());
    }
}
