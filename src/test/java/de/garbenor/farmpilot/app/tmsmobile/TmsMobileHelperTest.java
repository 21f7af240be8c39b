/*
 * Tests what the Bluetooth sender reports when sending fails and when no device is chosen. Before
 * each test a shadow adapter is enabled with one bonded device named TMS-1; each test sets a
 * device name in the preferences and collects every state the helper reports. The TmsDevice shadow
 * from TmsMobileJobTest holds the opened sockets and the exception to refuse with.
 */
package de.garbenor.farmpilot.app.tmsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the sender reports when the chosen device is not bonded or does not take the connection. */
@RunWith(AppTestRunner.class)
@Config(shadows = TmsMobileJobTest.TmsDevice.class)
public class TmsMobileHelperTest {

    /**
     * A CopyOnWriteArrayList, as the helper may report states from another thread while send polls
     * the size on the test thread.
     */
    private final List<TmsState> states = new CopyOnWriteArrayList<>();
    private SharedPreferencesHandler preferences;

    @Before
    public void bondTmsDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("TMS-1");
        // Only TMS-1 is bonded, so choosing TMS-2 must end in NOT_BONDED.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        preferences = MyApplicationContext.getSharedPreferencesHandler();
    }

    @Test
    public void aDeviceNotBondedIsReportedAndNothingIsSent() throws Exception {
        preferences.setTMSMobileDeviceName("TMS-2");
        send();
        assertEquals(Arrays.asList(TmsState.SENDING, TmsState.NOT_BONDED), states);
        assertTrue(TmsMobileJobTest.TmsDevice.sockets.isEmpty());
    }

    @Test
    public void aRefusedConnectionIsReportedAsFailedAndNothingIsSent() throws Exception {
        preferences.setTMSMobileDeviceName("TMS-1");
        TmsMobileJobTest.TmsDevice.refuse = new IOException("refused");
        send();
        assertEquals(Arrays.asList(TmsState.SENDING, TmsState.SEND_FAILED), states);
        assertEquals("", TmsMobileJobTest.received(0));
    }

    @Test
    public void noDeviceOrTheNoDeviceEntryMeansNoneSelected() {
        preferences.setTMSMobileDeviceName(null);
        assertFalse(new TmsMobileHelper(states::add).isBluetoothDeviceSelected());
        // The summary string is the no-device entry; it counts as no selection, as null does.
        preferences.setTMSMobileDeviceName(RuntimeEnvironment.getApplication().getString(R.string.pref_tms_mobile_device_summary));
        assertFalse(new TmsMobileHelper(states::add).isBluetoothDeviceSelected());
    }

    private void send() throws Exception {
        new TmsMobileHelper(states::add).sendTestInformationToTMSMobile();
        long end = System.currentTimeMillis() + 10000;
        // Polls until two states arrive or ten seconds pass, idling the main looper each round so
        // posted callbacks run; the asserts then check the exact list.
        while (states.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
