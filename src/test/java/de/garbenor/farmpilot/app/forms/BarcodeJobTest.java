/*
 * Checks the barcode entry of a form. The scan button must start CustomScannerActivity, which
 * Robolectric builds to check it opens without finishing. The result the scanner would return is
 * handed to the host activity by hand, and the decoded code must appear in the form's text field.
 */
package de.garbenor.farmpilot.app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.barcode.CustomScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class BarcodeJobTest {

    @Test
    public void scanButtonOpensTheScannerAndItsResultFillsTheEntry() throws Exception {
        AppHost host = FormJobs.startLoggedIn();
        View form = FormJobs.openNewForm(host, "Harvest report");
        form.findViewById(R.id.scanButton).performClick();
        // Takes the intent the scan button started; the result below is delivered as the answer to
        // this same request.
        Intent scan = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(CustomScannerActivity.class.getName(), scan.getComponent().getClassName());
        Activity scanner = Robolectric.buildActivity(CustomScannerActivity.class, scan).setup().get();
        assertTrue(!scanner.isFinishing());

        // The camera is a device: the host hands back what the scanner would have decoded.
        shadowOf(host.activity()).receiveResult(scan, Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "4006381333931")
                        .putExtra(Intents.Scan.RESULT_FORMAT, "EAN_13"));
        // A condition that is never true runs the app half a second so the result is handled
        // before the field is read.
        host.runUntil(() -> false, 500);
        assertEquals("4006381333931", ((TextView) form.findViewById(R.id.scannedCodeTxt)).getText().toString());
    }
}
