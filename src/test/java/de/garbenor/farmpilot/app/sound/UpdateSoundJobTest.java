/*
 * Checks that a partner starting a task is signalled. After login and the task set's download, a
 * second session for the same client is opened on the test server, and its Taskstart for the first
 * stored task is pushed to the app. Once the ping broadcast is sent, some media player must be
 * playing and the vibrator must have run for 500 ms. The task must also be marked as worked by a
 * partner.
 */
package de.garbenor.farmpilot.app.sound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.server.ReplacementServer;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(AppTestRunner.class)
public class UpdateSoundJobTest {

    @Test
    public void aPartnerStartingATaskIsSignalledBySoundAndVibration() throws Exception {
        // The device plays whatever it is given: one long track per data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Collects the shadow of each player as it is created, from whatever thread creates it,
        // for the check below.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        // The task set is in once the app acknowledges its download.
        List<String> sent = AppHost.server().commands;
        assertTrue(host.runUntil(() -> sent.contains("Tasksetupdatestatus"), 30000));
        Task task = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll().get(0);

        // A partner vehicle of the same client starts the task on its own terminal.
        ReplacementServer server = AppHost.server();
        ServerState state = server.getState();
        ServerState.Session partner;
        // The server state is shared with the server's threads, so the session is added under its
        // lock.
        synchronized (state) {
            // Partner session for user chief on client C100, using the vehicle for terminal
            // T-HARVESTER.
            partner = state.newSession(state.users.get("chief"), "C100", state.vehicleForTerminal("T-HARVESTER", "C100"), null);
        }
        // The Taskstart carries the partner's GUID, the app's own task set id and the task's id
        // ref, so the app sees another terminal starting one of its tasks.
        server.answer("{\"command\":\"Taskstart\",\"terminalGUId\":\"" + partner.guid + "\",\"values\":[\""
                + AppStatus.getInstance().getTaskSetId() + "\",\"" + task.getIdRef() + "\"]}");

        // The ping alarm comes due (the system sends its broadcast).
        host.app.sendBroadcast(new Intent("farmpilot.ping"));
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(host.runUntil(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED)
                && shadowOf(vibrator).getMilliseconds() == 500, 60000));
        // Reloaded from the database by id ref to read the partner flag as stored.
        assertTrue(DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTaskByIdRef(task.getIdRef()).getIsWorkedByPartner());
    }
}
