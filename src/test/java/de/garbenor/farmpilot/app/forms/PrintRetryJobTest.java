/*
 * Prints a filled form while the printer is switched off and waits for the printing dialog to
 * enable its retry button. It then asks for a PDF, which must open a chooser wrapping a VIEW
 * intent whose uri comes from the app's own content provider. Finally the printer is switched back
 * on, and a retry must print the form's line and close the dialog.
 */
package de.garbenor.farmpilot.app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.bixolon.printer.BixolonPrinter;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.printing.PrintingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

@RunWith(AppTestRunner.class)
public class PrintRetryJobTest {

    @Test
    public void failedPrintOffersPdfAndRetryWhichPrintsOnceThePrinterIsBack() throws Exception {
        AppHost host = FormJobs.startLoggedIn();
        View form = FormJobs.openNewForm(host, "Harvest report");
        ((EditText) FormJobs.all(form, R.id.measure_form_element_edit1, new ArrayList<>()).get(0)).setText("7.5");
        BixolonPrinter.PRINTED.clear();
        // With the static switchedOff flag set, the print attempt fails, which is what brings up
        // the retry state.
        BixolonPrinter.switchedOff = true;
        form.getRootView().findViewById(R.id.measure_form_print).performClick();

        String tag = PrintingDialog.class.getName();
        String retry = host.app.getString(R.string.retry);
        // Retry is found by its label in the dialog's decor view; it counts only once enabled, so
        // the wait does not end while the print attempt is still running.
        assertTrue(host.runUntil(() -> {
            DialogFragment dialog = (DialogFragment) host.fragment(tag);
            View button = dialog == null || dialog.getDialog() == null ? null
                    : AppHost.withText(dialog.getDialog().getWindow().getDecorView(), retry);
            return button != null && button.isEnabled();
        }, 30000));
        // Nothing may reach the printer while it is switched off.
        assertTrue(BixolonPrinter.PRINTED.isEmpty());
        // The decor view is kept so both later clicks, PDF and retry, go to the same dialog
        // window.
        View dialog = ((DialogFragment) host.fragment(tag)).getDialog().getWindow().getDecorView();

        FormJobs.clickText(dialog, host.app.getString(R.string.printing_create_pdf));
        // A one-element array lets the lambda store the chooser, since a lambda can only capture
        // effectively final locals.
        Intent[] chooser = new Intent[1];
        assertTrue(host.runUntil(() -> {
            // Drains every activity start queued so far, because other starts may come before the
            // chooser; the last chooser seen is kept.
            for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            }
            return chooser[0] != null;
        }, 20000));
        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewed document must be served through the app's provider authority.
        assertEquals("de.garbenor.farmpilot.app.provider", view.getData().getAuthority());

        // The flag must be cleared before the retry click, otherwise the retry fails again.
        BixolonPrinter.switchedOff = false;
        FormJobs.clickText(dialog, retry);
        // Success needs both the printed line and the dialog gone, so a print that leaves the
        // dialog open does not pass.
        assertTrue(host.runUntil(() -> BixolonPrinter.PRINTED.contains("Yield (t): 7.5\n") && host.fragment(tag) == null, 30000));
    }
}
