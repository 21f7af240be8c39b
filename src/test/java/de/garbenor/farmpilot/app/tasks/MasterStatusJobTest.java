/*
 * Checks that the app, made slave of a master vehicle, follows the master's task start, comment
 * and stop. Under the state's lock, a second session is created for the master on task set 1000,
 * and the app's own session is pointed at the master's vehicle. The master's commands are then
 * sent to the server as JSON. Each step is awaited by pinging until the local task shows the
 * expected mark, comment or status.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static org.junit.Assert.assertTrue;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.server.ReplacementServer;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MasterStatusJobTest {

    /**
     * The app follows a master vehicle on the same task set: the master starting and then finishing
     * a task reaches the app through the ping (105) and the master's status list.
     */
    @Test
    public void tasksOfTheMasterAreMarkedAndFinishedOnTheSlave() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        ReplacementServer server = AppHost.server();
        ServerState state = server.getState();
        ServerState.Session master;
        synchronized (state) {
            master = state.newSession(state.users.get("chief"), "C100", state.vehicleForTerminal("T-HARVESTER", "C100"), null);
            master.taskSetId = "1000";
            // The app's own session is found by its terminal GUID and given the master's vehicle;
            // the first wait then checks that the app reports itself as slave.
            state.sessions.get(AppStatus.getInstance().getTerminalGuid()).master = master.vehicle;
        }
        // Each command carries the master's terminal GUID, so the server handles it as coming from
        // the master. Its values are the task set id and the task id, plus the text for
        // Setcomment.
        server.answer("{\"command\":\"Taskstart\",\"terminalGUId\":\"" + master.guid + "\",\"values\":[\"1000\",\"TSK3\"]}");
        assertTrue(host.pingUntil(() -> AppStatus.getInstance().isSlave() && localTask("TSK3", Task::getIsWorkedByMasterOrDefaultValue), 60000));
        // an update of the running task (the master's comment) keeps the mark
        server.answer("{\"command\":\"Setcomment\",\"terminalGUId\":\"" + master.guid + "\",\"values\":[\"1000\",\"TSK3\",\"Wet corner\"]}");
        // The array keeps the task read inside the condition, so the master mark can be checked on
        // that same object after the wait.
        Task[] merged = new Task[1];
        assertTrue(host.pingUntil(() -> (merged[0] = localTask("TSK3")) != null
                && "Wet corner".equals(merged[0].getCommentAllocation()), 60000));
        assertTrue(merged[0].getIsWorkedByMasterOrDefaultValue());

        server.answer("{\"command\":\"Taskstop\",\"terminalGUId\":\"" + master.guid + "\",\"values\":[\"1000\",\"TSK3\"]}");
        assertTrue(host.pingUntil(() -> {
            Task task = localTask("TSK3");
            return task != null && !task.getIsWorkedByMasterOrDefaultValue() && task.getStatusEnum() == TaskStatus.FINISHED;
        }, 60000));
    }
}
