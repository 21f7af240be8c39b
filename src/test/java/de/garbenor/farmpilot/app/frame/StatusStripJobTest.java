/*
 * Follows the status strip from a fresh start without credentials, through login, to states driven
 * by status broadcasts. Each state is checked by the strip's text and background colour. A daily
 * traffic limit must then show the mobile and Wi-Fi traffic views. The status helper sends the
 * service's status intent and runs the main looper, so each change is applied before its
 * assertions.
 */
package de.garbenor.farmpilot.app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

@RunWith(AppTestRunner.class)
public class StatusStripJobTest {

    @Test
    public void theStripShowsEachConnectionStateWithItsColourAndTheTrafficBars() throws Exception {
        AppHost host = new AppHost().start();
        TextView strip = host.activity().findViewById(R.id.service_general_status);
        String wrong = host.app.getString(R.string.service_status_wrong_credentials);
        // A new user has no credentials: red, and the login error below.
        assertTrue(host.runUntil(() -> wrong.equals(strip.getText().toString()) && strip.getVisibility() == View.VISIBLE, 15000));
        // The background is a ColorDrawable, so its ARGB int can be compared directly with the
        // resolved resource colour.
        assertEquals(color(host, R.color.fp_red), ((ColorDrawable) strip.getBackground()).getColor());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.service_login_status).getVisibility());

        assertTrue(host.login("driver", "secret"));
        // After a successful login with nothing cached, the strip hides itself.
        assertTrue(host.runUntil(() -> strip.getVisibility() == View.GONE, 15000));
        assertEquals(View.GONE, host.activity().findViewById(R.id.service_login_status).getVisibility());

        // Cached events: the count, green up to 50, orange above.
        status(host, "SENDING_CACHED_EVENTS", 3);
        assertTrue(strip.getText().toString().contains("3"));
        assertEquals(color(host, R.color.fp_green), ((ColorDrawable) strip.getBackground()).getColor());
        // 60 is above 50, so the same state turns orange.
        status(host, "SENDING_CACHED_EVENTS", 60);
        assertTrue(strip.getText().toString().contains("60"));
        assertEquals(color(host, R.color.fp_orange), ((ColorDrawable) strip.getBackground()).getColor());
        // INITIAL shows its own fixed text on blue; its count of 0 is not used.
        status(host, "INITIAL", 0);
        assertEquals(host.app.getString(R.string.service_status_initial), strip.getText().toString());
        assertEquals(color(host, R.color.fp_blue), ((ColorDrawable) strip.getBackground()).getColor());
        // CONNECTED hides the strip again.
        status(host, "CONNECTED", 0);
        assertEquals(View.GONE, strip.getVisibility());

        // A daily traffic limit shows the mobile and Wi-Fi bars.
        MyApplicationContext.getSharedPreferencesHandler().setMaxNetworkTraffic(2);
        AppLocalBroadcaster.broadcastTrafficUpdate();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.mobileTrafficProgress).getVisibility());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.wifiTrafficText).getVisibility());
        // A non-empty mobile traffic text shows that the figures were filled in, not just made
        // visible.
        assertTrue(((TextView) host.activity().findViewById(R.id.mobileTrafficText)).getText().length() > 0);
    }

    /** The status broadcast the service sends on each change of its connection state. */
    private static void status(AppHost host, String state, int cached) {
        // setPackage limits delivery to the app's own package; the extras carry the state name and
        // the cached event count.
        Intent intent = new Intent("farmpilot.status.intent").setPackage(host.app.getPackageName())
                .putExtra("farmpilot.message.status.value", state)
                .putExtra("farmpilot.message.status.cached.event.count", cached);
        // The broadcast is only queued; idling the main looper next delivers it, so callers can
        // assert right after.
        host.app.sendBroadcast(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resolves a colour resource to its ARGB int through the app's theme.
     */
    private static int color(AppHost host, int id) {
        return ContextCompat.getColor(host.app, id);
    }
}
