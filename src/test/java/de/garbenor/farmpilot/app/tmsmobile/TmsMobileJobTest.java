package de.garbenor.farmpilot.app.tmsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.settings.SettingsActivity;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(AppTestRunner.class)
@Config(shadows = TmsMobileJobTest.TmsDevice.class)
public class TmsMobileJobTest {

    /** The bonded TMS Mobile device: each socket the app opens to it is kept, to read what came in. */
    @Implements(BluetoothDevice.class)
    public static class TmsDevice extends ShadowBluetoothDevice {
        static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<>();
        /** When set, the device does not take the connection (the socket's connect throws it). */
        static volatile java.io.IOException refuse;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws java.io.IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            if (refuse != null) {
                ((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(refuse);
                socket.close();
            }
            sockets.add(socket);
            return socket;
        }
    }

    /**
     * On a sugar beet task set with a loader task, the device chosen in the settings gets the
     * test message, and starting the loader task sends grower and field number before the task
     * starts on the server.
     */
    @Test
    public void chosenDeviceGetsTheTestAndTheFieldOfTheStartedLoaderTask() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("TMS-1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        AppHost host = new AppHost().start();
        assertTrue(host.login("loader", "secret"));
        host.activity().findViewById(R.id.list_tab).performClick();
        RecyclerView list = host.activity().findViewById(R.id.taskList_listView);
        assertTrue(host.runUntil(() -> row(list, "Verladen") != null, 40000));
        host.closeTaskDataNotice(60000);

        // Settings: choose the bonded device; the test message goes to it.
        Steps.clickDrawer(host, R.string.title_config);
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        while (!SettingsActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(host.activity()).getNextStartedActivity();
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Preference devicePref = settings.findPreference(SettingsActivity.PREF_TMS_MOBILE_DEVICE);
        devicePref.getOnPreferenceClickListener().onPreferenceClick(devicePref);
        ListView choices = (ListView) Steps.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(2, choices.getCount());
        shadowOf(choices).performItemClick(1);
        assertEquals("TMS-1", MyApplicationContext.getSharedPreferencesHandler().getTMSMobileDeviceName());
        assertEquals("TMS-1", devicePref.getSummary().toString());
        String success = host.app.getString(R.string.tms_test_success_message);
        assertTrue(host.runUntil(() -> Steps.latestDialogShows(success), 15000));
        assertEquals("\u00021F111,111112=\u0003", received(0));
        Steps.clickInLatestDialog(host.app.getString(R.string.alertOk));

        // Switch TMS Mobile on.
        clickInList(settings, settings.findPreference("pref_tms_mobile_enabled"));
        assertTrue(MyApplicationContext.getSharedPreferencesHandler().isTMSMobileEnabled());

        // Start the loader task: field 4711001023 gives field number 4711001 and grower 023.
        row(list, "Verladen").performClick();
        View details = ((FragmentActivity) host.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.taskDetailFragment).getView();
        assertTrue(host.runUntil(() -> "Verladen".equals(text(details, R.id.taskDetail_header_measureDescription)), 5000));
        details.findViewById(R.id.buttonStart).performClick();
        assertTrue(host.runUntil(() -> TmsDevice.sockets.size() == 2 && "2".equals(serverStatus("TSK31")), 20000));
        assertEquals("\u00021F023,471100198\u0003", received(1));
    }

    static String received(int socket) throws Exception {
        InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(TmsDevice.sockets.get(socket))).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static void clickInList(SettingsActivity settings, Preference preference) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + preference.getKey() + " in the settings");
    }

    static String serverStatus(String idRef) {
        try {
            ServerState state = AppHost.server().getState();
            synchronized (state) {
                return state.taskSets.get("3000").xml.attribute(idRef, "G");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The list row whose description is the given text, or null. */
    static View row(RecyclerView list, String description) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && description.equals(text(holder.itemView, R.id.task_description_textview))) {
                return holder.itemView;
            }
        }
        return null;
    }
}
