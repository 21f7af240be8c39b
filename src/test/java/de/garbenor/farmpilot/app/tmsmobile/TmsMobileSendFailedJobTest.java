/*
 * Gives the bonded TMS-1 device sockets that refuse every connect, stores that device and the
 * enabled switch in the default preferences before the app starts, logs in and presses Start on
 * the loader task. It expects the sending-failed dialog while the server has recorded no task
 * start, then picks going on without TMS and waits for the task to count as started on the server.
 */
package de.garbenor.farmpilot.app.tmsmobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Collections;

@RunWith(AppTestRunner.class)
@Config(shadows = TmsMobileJobTest.TmsDevice.class)
public class TmsMobileSendFailedJobTest {

    /** When TMS Mobile cannot be reached, the task starts only once the user chooses to go on without it. */
    @Test
    public void unreachableDeviceAsksAndTheTaskStartsWithoutTmsMobile() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("TMS-1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Static on the shared shadow, so every socket made from here on throws this from connect;
        // it must be set before the app opens a socket.
        TmsMobileJobTest.TmsDevice.refuse = new IOException("out of range");
        AppHost host = new AppHost();
        // Written before start(), so the app comes up with TMS-1 chosen by name and switched on,
        // and no settings screen is needed.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("pref_tms_mobile_device", "TMS-1").putBoolean("pref_tms_mobile_enabled", true).commit();
        host.start();
        assertTrue(host.login("loader", "secret"));
        host.activity().findViewById(R.id.list_tab).performClick();
        RecyclerView list = host.activity().findViewById(R.id.taskList_listView);
        assertTrue(host.runUntil(() -> TmsMobileJobTest.row(list, "Verladen") != null, 40000));
        host.closeTaskDataNotice(60000);

        TmsMobileJobTest.row(list, "Verladen").performClick();
        View details = ((FragmentActivity) host.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.taskDetailFragment).getView();
        // Waits until the detail pane shows this task, so Start acts on it.
        assertTrue(host.runUntil(() -> "Verladen".equals(TmsMobileJobTest.text(details, R.id.taskDetail_header_measureDescription)), 5000));
        details.findViewById(R.id.buttonStart).performClick();
        String failed = host.app.getString(R.string.tms_sending_task_failed_message);
        assertTrue(host.runUntil(() -> Steps.latestDialogShows(failed), 15000));
        // While the dialog is open the server's command log must hold no "Taskstart": the start
        // waits for the user's answer.
        assertFalse(AppHost.server().commands.contains("Taskstart"));

        Steps.clickInLatestDialog(host.app.getString(R.string.tms_option_without_tms));
        // Attribute G of TSK31 in task set 3000 turning "2" is what the sibling test also takes as
        // the started task.
        assertTrue(host.runUntil(() -> "2".equals(TmsMobileJobTest.serverStatus("TSK31")), 20000));
    }
}
