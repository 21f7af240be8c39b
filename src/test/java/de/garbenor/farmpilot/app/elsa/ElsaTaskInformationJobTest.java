/*
 * Starts, pauses and stops the first stored task through its detail buttons. Each step must send
 * START_SEND_TASK_INFORMATION to the ELSA package, carrying the task's id and the matching action,
 * in that order.
 */
package de.garbenor.farmpilot.app.elsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.tasks.TaskHandler;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import static de.garbenor.farmpilot.app.ropa.RopaJobTest.button;

@RunWith(AppTestRunner.class)
public class ElsaTaskInformationJobTest {

    @Test
    public void taskStartPauseStopAreBroadcastToElsa() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        // The task set is in once the app acknowledges its download.
        List<String> sent = AppHost.server().commands;
        // Waits up to 30 s for the download acknowledgement, after which the tasks are stored.
        assertTrue(host.runUntil(() -> sent.contains("Tasksetupdatestatus"), 30000));
        // Uses whichever task loadAll returns first; at least one must exist or get(0) throws.
        Task task = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll().get(0);

        TaskHandler.getInstance().showTaskDetails(task);
        assertTrue(host.runUntil(() -> button(host, R.id.buttonStart) != null, 10000));
        button(host, R.id.buttonStart).performClick();
        // A condition that is never true just runs the looper for the full second, so each click's
        // work finishes and the next button appears.
        host.runUntil(() -> false, 1000);
        button(host, R.id.buttonPause).performClick();
        host.runUntil(() -> false, 1000);
        button(host, R.id.buttonStop).performClick();
        host.runUntil(() -> false, 1000);

        List<String> actions = new ArrayList<>();
        // The shadow keeps every broadcast sent so far, so unrelated actions are filtered out.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("arvato.systems.elsa.maus.START_SEND_TASK_INFORMATION".equals(intent.getAction())) {
                assertEquals(ElsaJobTest.ELSA, intent.getPackage());
                assertEquals(task.getIdRef(), intent.getStringExtra("TASK_INFORMATION_TASK_ID"));
                actions.add(intent.getStringExtra("TASK_INFORMATION_ACTION"));
            }
        }
        // The exact list also fails on a duplicate or missing broadcast, not only on a wrong
        // order.
        assertEquals(List.of("TASK_INFORMATION_ACTION_STARTET", "TASK_INFORMATION_ACTION_PAUSED",
                "TASK_INFORMATION_ACTION_STOPPED"), actions);
    }
}
