/*
 * Opens a new "Harvest report" form, types 7.5 into its first measure field and presses the form's
 * print button. It then expects the printer class to receive both the labelled value line and a
 * line naming the form.
 */
package de.garbenor.farmpilot.app.forms;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.bixolon.printer.BixolonPrinter;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

@RunWith(AppTestRunner.class)
public class PrintMeasureFormJobTest {

    @Test
    public void printButtonSendsTheFormsLinesToThePrinter() throws Exception {
        AppHost host = FormJobs.startLoggedIn();
        View form = FormJobs.openNewForm(host, "Harvest report");
        ((EditText) FormJobs.all(form, R.id.measure_form_element_edit1, new ArrayList<>()).get(0)).setText("7.5");
        // PRINTED is static and outlives a single test, so it is cleared first and only lines from
        // this click are matched.
        BixolonPrinter.PRINTED.clear();
        form.getRootView().findViewById(R.id.measure_form_print).performClick();
        // The match is exact, so the label, the colon, the typed value and the trailing newline
        // must all agree: "Yield (t): " + "7.5" + "\n".
        assertTrue(host.runUntil(() -> BixolonPrinter.PRINTED.contains("Yield (t): 7.5\n"), 20000));
        assertTrue(BixolonPrinter.PRINTED.stream().anyMatch(l -> String.valueOf(l).contains("Harvest report")));
    }
}
