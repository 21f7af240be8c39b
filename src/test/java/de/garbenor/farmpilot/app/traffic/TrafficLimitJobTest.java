/*
 * Puts a fake netstats service in place that reports fixed byte counts, sets a 1 GB monthly limit
 * and logs in. It checks the mobile traffic header and the map's satellite option, then raises the
 * mobile count past the daily share and checks the notice, the new header text and the option's
 * removal.
 */
package de.garbenor.farmpilot.app.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.IInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.GregorianCalendar;

@RunWith(AppTestRunner.class)
public class TrafficLimitJobTest {

    private static final long MB = 1024 * 1024;

    /** Today's bytes of the app as the device's network statistics service (netstats) counts them. */
    private static volatile long mobileBytes, wifiBytes;

    /**
     * With a monthly limit of 1 GB, the header shows today's mobile traffic against the daily
     * share; once the share is used up, the user is told and the map offers no satellite view.
     */
    @Test
    public void headerShowsTodaysMobileTrafficAndTheUsedUpShareIsAnnounced() throws Exception {
        // The service must be registered before the app starts and looks it up.
        installNetstats();
        mobileBytes = 8 * MB;
        wifiBytes = 3 * MB;
        AppHost host = new AppHost();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_key_max_network_traffic", "1").commit();
        host.start();
        assertTrue(host.login("driver", "secret"));
        host.closeTaskDataNotice(60000);

        // The gigabyte less 500 MB, split over this month's days in whole bytes, then in whole MB:
        // a 30-day month gives 549453824 / 30 = 18315127, then 17 MB; a 31-day month gives 16 MB.
        long daily = ((1L << 30) - 500 * MB) / new GregorianCalendar().getActualMaximum(GregorianCalendar.DAY_OF_MONTH) / MB;
        TextView mobile = host.activity().findViewById(R.id.mobileTrafficText);
        // The 3 MB of Wi-Fi must not be added: only the 8 MB of mobile traffic is expected.
        String shown = host.app.getString(R.string.mobile_wasted_traffic, "8", "" + daily);
        assertTrue(host.runUntil(() -> shown.equals(mobile.getText().toString()) && mobile.isShown(), 20000));
        assertTrue(mapOptions(host).contains(host.app.getString(R.string.map_type_satellite)));

        // One MB over the share; the proxy reads the volatile field on its next query.
        mobileBytes = (daily + 1) * MB;
        host.app.sendBroadcast(new Intent("farmpilot.ping"));
        String exhausted = host.app.getString(R.string.daily_volumen_exhausted_message);
        assertTrue(host.runUntil(() -> Steps.latestDialogShows(exhausted), 20000));
        assertEquals(host.app.getString(R.string.mobile_wasted_traffic, "" + (daily + 1), "" + daily), mobile.getText().toString());
        assertTrue(!mapOptions(host).contains(host.app.getString(R.string.map_type_satellite)));
    }

    /**
     * Uses the first map fragment the activity holds; with none, get() throws and the test fails.
     */
    private static java.util.List<CharSequence> mapOptions(AppHost host) {
        de.garbenor.farmpilot.app.map.FarmpilotMapFragment map = (de.garbenor.farmpilot.app.map.FarmpilotMapFragment)
                ((androidx.fragment.app.FragmentActivity) host.activity()).getSupportFragmentManager().getFragments().stream()
                        .filter(f -> f instanceof de.garbenor.farmpilot.app.map.FarmpilotMapFragment).findFirst().get();
        return java.util.Arrays.asList(map.getMapOptionItems());
    }

    /** Registers the netstats service: one bucket per query with today's bytes of the asked transport. */
    private static void installNetstats() {
        ClassLoader loader = INetworkStatsService.class.getClassLoader();
        // Only the history query is answered; its first argument is the template and its sixth the
        // start time.
        INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(loader,
                new Class<?>[] {INetworkStatsSession.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("getHistoryIntervalForUid")) return plain(proxy, method, args);
                    // Every template other than a Wi-Fi match counts as mobile.
                    long bytes = ((NetworkTemplate) args[0]).getMatchRule() == NetworkTemplate.MATCH_WIFI ? wifiBytes : mobileBytes;
                    long start = (Long) args[5];
                    // One one-hour bucket: received gets half the bytes and sent gets the rest, so
                    // both add up to the full count even when it is odd, e.g. 8 MB gives 4 MB
                    // each.
                    return new NetworkStatsHistory.Builder(3600000, 1)
                            .addEntry(new NetworkStatsHistory.Entry(start, 0, bytes / 2, 1, bytes - bytes / 2, 1, 0)).build();
                });
        INetworkStatsService service = (INetworkStatsService) Proxy.newProxyInstance(loader,
                new Class<?>[] {INetworkStatsService.class},
                (proxy, method, args) -> method.getName().startsWith("openSession") ? session : plain(proxy, method, args));
        // Registered under the name the system looks up for network statistics.
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, (IInterface) service);
    }

    /** Object's methods for a service proxy; any other call has no answer. */
    private static Object plain(Object proxy, java.lang.reflect.Method method, Object[] args) {
        switch (method.getName()) {
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "toString": return "netstats";
            default: return null;
        }
    }
}
