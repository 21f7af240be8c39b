/*
 * Walks a delivery note created from a task's details. Once addresses are stored, it opens the
 * create fragment and tries to save, checking each refusal toast. It then saves for real and waits
 * for the note in the device database. The note the replacement server received, read from its
 * "deliveryNotes" field, is compared with the stored one: the server's id becomes the stored id
 * ref.
 */
package de.garbenor.farmpilot.app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.gridlayout.widget.GridLayout;

import com.google.gson.JsonObject;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.deliverynote.CreateDeliveryNoteFragment;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote;
import de.garbenor.farmpilot.app.tasks.filter.FilterEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class CreateDeliveryNoteJobTest {

    @Test
    public void noteFromTaskDetailsIsRefusedWithoutAddressThenSavedOnServerAndStored() throws Exception {
        AppHost host = FormJobs.startLoggedIn();
        // The addresses must be in the device database before the form opens, as its spinner is
        // expected to list them.
        assertTrue(host.runUntil(() -> !DaoFactoryDeviceMemoryXml.getInstanceProductive()
                .getExtendedDeliveryNoteAddressDao().getAll().isEmpty(), 15000));
        FormJobs.openFirstTaskDetails(host).findViewById(R.id.deliveryNoteButton).performClick();
        assertTrue(host.runUntil(() -> host.fragment(CreateDeliveryNoteFragment.class.getName()) != null
                && host.fragment(CreateDeliveryNoteFragment.class.getName()).getView() != null, 5000));
        View form = host.fragment(CreateDeliveryNoteFragment.class.getName()).getView();

        form.findViewById(R.id.saveDeliveryNoteButton).performClick();
        // Saving with nothing chosen is refused first for the missing address.
        assertEquals(host.app.getString(R.string.select_address), ShadowToast.getTextOfLatestToast());

        Spinner addresses = form.findViewById(R.id.addressSuggestions);
        assertEquals(3, addresses.getCount());
        // Choosing the entry at index 1 must fill the letterhead with that address.
        addresses.setSelection(1);
        assertTrue(host.runUntil(() -> ((android.widget.TextView) form.findViewById(R.id.letterhead)).getText().toString()
                .startsWith("Agrarhandel Nord GmbH, Quakenbrueck"), 5000));
        GridLayout grid = form.findViewById(R.id.fruitFilterGrid);
        ((FilterEditText) grid.getChildAt(0)).setText("Maize");
        ((FilterEditText) grid.getChildAt(2)).setText("t");
        // Grid children 0 and 2 are filled but child 1 is still empty, so this save must be
        // refused with the fill-all-fields toast.
        form.findViewById(R.id.saveDeliveryNoteButton).performClick();
        assertEquals(host.app.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());

        ((FilterEditText) grid.getChildAt(1)).setText("12,5");
        ((FilterEditText) form.findViewById(R.id.vehicleLicensePlate)).setText("OS-AB 12");
        // "12,5" uses a decimal comma; the server must receive it as 12.5.
        form.findViewById(R.id.saveDeliveryNoteButton).performClick();
        assertTrue(host.runUntil(() -> !DaoFactoryDeviceMemoryXml.getInstanceProductive()
                .getExtendedDeliveryNoteDao().getAllDeliveryNotes().isEmpty(), 30000));

        // serverField reads the replacement server's map of received notes.
        Map<String, JsonObject> onServer = AppHost.serverField("deliveryNotes");
        assertEquals(1, onServer.size());
        JsonObject sent = onServer.values().iterator().next();
        assertEquals("A-1", sent.get("addressPk").getAsString());
        assertEquals(12.5, sent.get("deliveryAmount").getAsDouble(), 0);
        List<DeliveryNote> stored = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedDeliveryNoteDao().getAllDeliveryNotes();
        assertEquals(sent.get("deliveryNoteId").getAsString(), stored.get(0).getIdRef());
        assertEquals("Maize", stored.get(0).getChargeItemDescription());
        assertEquals("OS-AB 12", stored.get(0).getLkwLicensePlate());
        // Street and client company are never typed in the test, so they must come from the chosen
        // address and the task data.
        assertEquals("Hafenstrasse 12", stored.get(0).getDestinationStreet());
        assertEquals("Lohnunternehmen Brinkmann GmbH", stored.get(0).getClientCompanyName());
    }
}
