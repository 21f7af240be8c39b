/*
 * Checks the link to a ROPA terminal over UDP. terminal plays that terminal on a loopback socket,
 * recording every datagram and answering data queries from a fixed map. The app, set to that
 * address, logs in and drives a task through start, pause and stop with the detail buttons. The
 * terminal must receive the three task messages, and the queried values must then reach the server
 * as the vehicle's machine data.
 */
package de.garbenor.farmpilot.app.ropa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.tasks.TaskDetailFragment;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(AppTestRunner.class)
public class RopaJobTest {

    /** The ROPA port the app sends to (RopaConnection). */
    static final int PORT = 30345;

    /** Plays the terminal on 127.0.0.1: records each message and answers the data queries. */
    static List<String> terminal(Map<String, String> values) throws Exception {
        // Thread-safe list, since the receiver thread appends while the test thread polls it.
        List<String> received = new CopyOnWriteArrayList<>();
        // Bound before the app starts so no early datagram is missed; binding throws if the port
        // is already taken.
        DatagramSocket socket = new DatagramSocket(PORT, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // One buffer serves every packet: the text is copied out before the next receive, and
            // a datagram longer than 1024 bytes is cut off.
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    received.add(message);
                    if (message.startsWith("Farmpilot:Hole_Daten:")) {
                        String name = message.substring("Farmpilot:Hole_Daten:".length());
                        // For the query Farmpilot:Hole_Daten:Diesel the reply reads
                        // Terminal:VIN7$$$2.1:Diesel:$$$1.6$$$; a name missing from the map puts
                        // the text null in the value's place.
                        byte[] reply = ("Terminal:VIN7$$$2.1:" + name + ":$$$" + values.get(name) + "$$$")
                                .getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // Any failure ends the thread, including the exception receive throws once the
                    // socket is closed.
                    return;
                }
            }
        });
        // Daemon, so the receiver never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return received;
    }

    @Test
    public void taskStartPauseStopGoToTheTerminalAndItsDataGoesWithThePositions() throws Exception {
        List<String> received = terminal(Map.of("Flaeche", "12.5", "Bunker", "40.4", "Diesel", "1.6",
                "AdBlue", "7.5", "Motordrehzahl", "1.2"));
        AppHost host = new AppHost().shortIntervals();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_ropa_terminal_enabled", true).putString("pref_ropa_ip", "127.0.0.1").commit();
        host.start();
        assertTrue(host.login("driver", "secret"));
        // The task set is in once the app acknowledges its download.
        List<String> sent = AppHost.server().commands;
        assertTrue(host.runUntil(() -> sent.contains("Tasksetupdatestatus"), 30000));
        // Takes the first stored task; the wait above makes sure the downloaded task set has been
        // stored.
        Task task = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll().get(0);

        TaskHandler.getInstance().showTaskDetails(task);
        assertTrue(host.runUntil(() -> button(host, R.id.buttonStart) != null, 10000));
        button(host, R.id.buttonStart).performClick();
        // The start message must begin with its header and end with the task's id ref between a
        // semicolon and $$$; what lies between is not checked.
        assertTrue(host.runUntil(() -> received.stream().anyMatch(m -> m.startsWith("Farmpilot:Auftrag_Start:$$$")
                && m.endsWith(";" + task.getIdRef() + "$$$")), 10000));
        // Clicked without waiting, so the pause button must be shown as soon as the start message
        // has gone out.
        button(host, R.id.buttonPause).performClick();
        assertTrue(host.runUntil(() -> received.contains("Farmpilot:Auftrag_Pause"), 10000));
        button(host, R.id.buttonStop).performClick();
        assertTrue(host.runUntil(() -> received.contains("Farmpilot:Auftrag_Stopp"), 10000));

        // Takes the vehicle of the first session the server holds.
        ServerState.Vehicle vehicle = AppHost.server().getState().sessions.values().iterator().next().vehicle;
        // Waits for all five entries, then compares keys and values exactly; none of the expected
        // values is one the terminal sent, so this checks what the app derives from them.
        assertTrue(host.runUntil(() -> vehicle.machineData.size() == 5, 60000));
        assertEquals(Map.of("116", "13", "58001", "40", "394", "2000", "58002", "8", "390", "1000"), vehicle.machineData);
    }

    /** The shown button of the task details, or null. */
    public static View button(AppHost host, int id) {
        // Looks only at TaskDetailFragment instances with a view and returns the first match that
        // is shown, so a hidden button counts as absent and runUntil keeps polling.
        for (Fragment fragment : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TaskDetailFragment && fragment.getView() != null) {
                View view = fragment.getView().findViewById(id);
                if (view != null && view.isShown()) return view;
            }
        }
        return null;
    }
}
