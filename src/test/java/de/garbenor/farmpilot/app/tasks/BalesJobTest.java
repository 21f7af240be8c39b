package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertTrue;

import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;

@RunWith(AppTestRunner.class)
public class BalesJobTest {

    /** For a task set that counts bales, the details show the bales still in the field (produced less stacked and loaded). */
    @Test
    public void theBalesLeftInTheFieldShowInTheTaskDetails() throws Exception {
        ServerState state = AppHost.server().getState();
        synchronized (state) {
            for (Element info : state.taskSets.get("1000").xml.all("P0_INF")) {
                if ("customerIdentification".equals(info.getAttribute("A"))) info.setAttribute("B", "CLARIANT");
            }
        }
        AppHost host = TaskJobs.startWithTaskList();
        View details = TaskJobs.openDetails(host, "Harvest wheat");
        // the next ping brings the notice (190) that the set has bale counts
        host.app.sendBroadcast(new android.content.Intent("farmpilot.ping"));
        // 120 produced, 30 in the stack, 40 loaded on trucks
        assertTrue(host.runUntil(() -> "50".equals(TaskJobs.text(details, R.id.numberOfBalesInFieldTextField)), 30000));
        assertTrue(AppHost.server().commands.contains("GetNumberOfBalesInField"));
        assertTrue(details.findViewById(R.id.numberOfBalesInFieldTextField).isShown());
    }
}
