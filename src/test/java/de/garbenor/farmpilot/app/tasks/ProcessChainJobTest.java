/*
 * Simulates a partner terminal on task set 1000 that starts and then stops task TSK2. The app
 * learns of each step only when a ping broadcast makes it poll the server. The app must first mark
 * TSK2 as worked by the partner. After the stop it must show TSK2 finished and no longer worked by
 * the partner. The server log must also show that the process chain status was requested.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.server.ReplacementServer;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ProcessChainJobTest {

    /**
     * A partner on the task set finishes the task it worked on: the ping (109) brings the process
     * chain status, the task shows finished and no longer worked by the partner.
     */
    @Test
    public void taskFinishedByAPartnerIsFinishedHere() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        ReplacementServer server = AppHost.server();
        ServerState state = server.getState();
        ServerState.Session partner;
        // The server state is shared with the server's own thread, so the new session is created
        // under its lock.
        synchronized (state) {
            // This creates a second session for user "chief" on terminal C100 with the vehicle of
            // T-TRACTOR-2; its guid is the partner terminal named in the answers below.
            partner = state.newSession(state.users.get("chief"), "C100", state.vehicleForTerminal("T-TRACTOR-2", "C100"), null);
        }
        // This sets up the server's reply carrying a Taskstart by the partner for TSK2 in task set
        // 1000; the ping below makes the app fetch it.
        server.answer("{\"command\":\"Taskstart\",\"terminalGUId\":\"" + partner.guid + "\",\"values\":[\"1000\",\"TSK2\"]}");
        host.app.sendBroadcast(new Intent("farmpilot.ping"));
        assertTrue(host.runUntil(() -> localTask("TSK2", Task::getIsWorkedByPartnerOrDefaultValue), 30000));

        // The same pattern with Taskstop; only a second ping lets the app see the change.
        server.answer("{\"command\":\"Taskstop\",\"terminalGUId\":\"" + partner.guid + "\",\"values\":[\"1000\",\"TSK2\"]}");
        host.app.sendBroadcast(new Intent("farmpilot.ping"));
        assertTrue(host.runUntil(() -> {
            Task task = localTask("TSK2");
            // All three conditions must hold at once, so a local task that is finished but still
            // flagged as worked by the partner keeps the loop waiting.
            return task != null && !task.getIsWorkedByPartnerOrDefaultValue() && task.getStatusEnum() == TaskStatus.FINISHED;
        }, 30000));
        assertTrue(server.commands.contains("Getprocesschaintaskdatastatus"));
    }
}
