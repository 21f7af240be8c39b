/*
 * Drives the choose-master flow against the replacement server. It logs in, opens the
 * choose-master dialog from the drawer and taps the "Harvester 1" row. It then checks both sides:
 * the server session of this terminal must name the harvester as master, and AppStatus must report
 * the app as slave.
 */
package de.garbenor.farmpilot.app.fleet;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.members.VehicleInfo;
import de.garbenor.farmpilot.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ChooseMasterJobTest {

    @Test
    public void aChosenMasterIsFollowedOnTheServerAndTheAppBecomesItsSlave() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        host.closeTaskDataNotice(60000);

        Steps.clickDrawer(host, R.string.title_fleet_choose_master);
        // Waits for the adapter as well as the list view, since rows can only be looked up once an
        // adapter is set.
        assertTrue(host.runUntil(() -> Ui.dialogView(R.id.listView) != null
                && ((ListView) Ui.dialogView(R.id.listView)).getAdapter() != null, 20000));
        ListView list = Ui.dialogView(R.id.listView);
        // row stays -1 if no vehicle is named "Harvester 1"; with several matches the last one
        // wins.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Harvester 1".equals(((VehicleInfo) list.getAdapter().getItem(i)).vehicleName)) row = i;
        }
        // A null view is enough: performItemClick only needs the position to act like a tap on
        // that row.
        list.performItemClick(null, row, row);

        ServerState state = AppHost.server().getState();
        ServerState.Vehicle harvester = state.findVehicle("T-HARVESTER");
        assertTrue(host.runUntil(() -> {
            ServerState.Session session = state.sessions.get(AppStatus.getInstance().getTerminalGuid());
            // Identity comparison: the session's master must be the very Vehicle object the server
            // state holds for T-HARVESTER.
            return session != null && session.master == harvester;
        }, 30000));
        assertTrue(host.runUntil(() -> AppStatus.getInstance().isSlave(), 30000));
    }
}
