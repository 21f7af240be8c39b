/*
 * Checks the incremental task-set update. The server state is edited directly while holding its
 * lock, and each changed task gets a fresh change number; then a ping is fired. The test waits for
 * the local database to hold the added and the cancelled task, and checks the merged comment and
 * the updated flags. Finally it watches the server session until the update is acknowledged and
 * the new row is listed.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.localTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class IncrementalUpdateJobTest {

    /**
     * The server changes a comment, cancels a task and adds one; the next ping answers 110, the
     * app fetches the update (Gettasksetupdate), merges it and acknowledges it.
     */
    @Test
    public void changedCancelledAndAddedTasksArriveAsAnIncrementalUpdate() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        ServerState state = AppHost.server().getState();
        ServerState.Session session;
        synchronized (state) {
            ServerState.TaskSet set = state.taskSets.get("1000");
            set.xml.setComment(set.xml.task("TSK3"), "Gate is locked");
            set.xml.setAttribute("TSK4", "G", "6");
            set.xml.add("TSK", "A", "TSK5", "B", "Bale straw", "C", "CTR2", "D", "FRM2", "E", "PFD3", "G", "1");
            // Each of the three tasks gets its own increasing change number. With change at n
            // before the loop, TSK3, TSK4 and TSK5 get n+1, n+2 and n+3, and the set's change ends
            // at n+3.
            for (String id : new String[] {"TSK3", "TSK4", "TSK5"}) {
                set.change++;
                set.taskChange.put(id, set.change);
            }
            // Takes the first session in the state and keeps it, so its acknowledgement fields can
            // be read again after the lock is released.
            session = state.sessions.values().iterator().next();
        }

        TaskJobs.firePingAlarm(host);
        assertTrue(host.runUntil(() -> localTask("TSK5") != null
                && localTask("TSK4", task -> task.getStatusEnum() == TaskStatus.CANCELED), 30000));
        assertTrue(AppHost.server().commands.contains("Gettasksetupdate"));
        Task changed = localTask("TSK3");
        assertEquals("Gate is locked", changed.getCommentAllocation());
        assertTrue(changed.getUpdated());
        assertTrue(localTask("TSK5").getUpdated());
        // Acknowledged means the session has no pending update id and its known change equals the
        // set's latest change; both are read under the same lock the edits used.
        assertTrue(host.runUntil(() -> {
            synchronized (state) {
                return session.pendingUpdateId == null && session.knownChange == state.taskSets.get("1000").change;
            }
        }, 20000));
        assertTrue(host.runUntil(() -> TaskJobs.row(TaskJobs.list(host), "Bale straw") != null, 10000));
    }
}
