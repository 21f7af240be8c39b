/*
 * Checks through the app's screens that a customer created from the ad-hoc task form is sent to
 * the server and then filled into that form. From the task list it opens the task-set screen
 * through the overflow menu, starts a new ad-hoc task and opens the customer choice. Once the
 * server has been asked for the customer list, it creates "Kruse Farm" with id CTR9. The form view
 * taken at the start is read again at the end, so the check expects that same form to receive the
 * new customer. withText finds a view by its exact text.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.openOverflowItem;
import static de.garbenor.farmpilot.app.tasks.AdHocTaskJobTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.tasks.adhoc.CreateAdHocCustomerDialog;
import de.garbenor.farmpilot.app.tasks.adhoc.CreateAdHocTaskDialog;
import de.garbenor.farmpilot.app.tasks.adhoc.SelectAdHocCustomerDialog;
import de.garbenor.farmpilot.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AdHocNewCustomerJobTest {

    @Test
    public void aNewCustomerIsCreatedOnTheServerAndChosen() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        ReplacementServer server = AppHost.server();
        openOverflowItem(host, 1);
        assertTrue(host.runUntil(() -> shown(host, TaskSetManagementFragment.class) != null, 5000));
        shown(host, TaskSetManagementFragment.class).requireView().findViewById(R.id.addButton).performClick();
        assertTrue(host.runUntil(() -> shown(host, CreateAdHocTaskDialog.class) != null, 5000));
        View form = shown(host, CreateAdHocTaskDialog.class).requireView();

        form.findViewById(R.id.adHocCustomer).performClick();
        // Both conditions are needed, since the dialog can appear before the ADHCustomerList
        // request has reached the server.
        assertTrue(host.runUntil(() -> shown(host, SelectAdHocCustomerDialog.class) != null && server.commands.contains("ADHCustomerList"), 15000));
        host.runUntil(() -> false, 500);
        shown(host, SelectAdHocCustomerDialog.class).requireView().findViewById(R.id.adHocCreateButton).performClick();
        assertTrue(host.runUntil(() -> shown(host, CreateAdHocCustomerDialog.class) != null, 5000));
        View dialog = shown(host, CreateAdHocCustomerDialog.class).requireView();
        ((EditText) dialog.findViewById(R.id.adHocCustomerNameInput)).setText("Kruse Farm");
        ((EditText) dialog.findViewById(R.id.adHocCustomerIdInput)).setText("CTR9");
        // The confirm button is found by its label from the string resource, not by id; if no view
        // carries that text, withText returns null and the click throws a NullPointerException.
        withText(dialog, host.app.getString(R.string.adhoc_create_customer_ok_button)).performClick();

        assertTrue(host.runUntil(() -> server.commands.contains("ADHCustomerCreate"), 15000));
        // The name is polled because the form is only filled after the create command; the id is
        // then read once, as it is expected to arrive together with the name.
        assertTrue(host.runUntil(() -> "Kruse Farm".equals(((TextView) form.findViewById(R.id.adHocCustomerName)).getText().toString()), 10000));
        assertEquals("CTR9", ((TextView) form.findViewById(R.id.adHocCustomerId)).getText().toString());
    }

    /**
     * Depth-first in child order, returning the first TextView whose text equals the given one
     * exactly; a matching root is returned without descending, and null comes back when nothing in
     * the tree matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
