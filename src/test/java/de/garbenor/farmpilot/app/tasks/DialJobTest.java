/*
 * Checks that tapping the customer's phone number in a task's details starts a dial intent with
 * that number. A dialer activity is registered with the shadow package manager so the intent can
 * resolve. The test opens the details of one task and drains the activities already started. It
 * then clicks the number and inspects the next started activity.
 */
package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DialJobTest {

    /** A tap on the customer's phone number in the details opens the dialer with that number. */
    @Test
    public void tapOnTheCustomerPhoneOpensTheDialer() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        // The registered activity gives a dial intent a handler under the host; the tel:0 data
        // gives the registered intent a tel: URI.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0")), dialer);
        View details = TaskJobs.openDetails(host, "Harvest wheat");
        assertEquals("05431 1234", TaskJobs.text(details, R.id.stationPhoneNumberValue));
        // Empties the queue of started activities, so the intent read after the click is the one
        // the tap produced and not one left from start-up or from opening the details.
        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // earlier starts are not the job's
        }
        details.findViewById(R.id.stationPhoneNumberValue).performClick();
        Intent dial = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:05431 1234", dial.getData().toString());
    }
}
