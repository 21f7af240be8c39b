package de.garbenor.farmpilot.app.fleet;

import static org.junit.Assert.assertTrue;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class RequestVehicleJobTest {

    @Test
    public void aMasterRequestsAVehicleWithItsPosition() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        OtherVehicle other = new OtherVehicle(OtherVehicle.appVehicleId());
        // The task set download resets the master flag; the next ping sets it again.
        assertTrue(host.runUntil(() -> AppStatus.getInstance().getTaskSetId() != null, 60000));
        host.closeTaskDataNotice(60000);
        // The ping alarm is set on the wall clock, which the host does not move: it is sent as the alarm would.
        host.app.sendBroadcast(new android.content.Intent("farmpilot.ping"));
        assertTrue(host.runUntil(() -> AppStatus.getInstance().isMaster(), 60000));
        host.gps(52.5123, 7.9845);

        Steps.clickDrawer(host, R.string.title_request_vehicle);
        assertTrue(host.runUntil(() -> Ui.dialog() != null && Ui.text(Ui.dialog(), "Tractor 1") != null, 20000));
        Ui.row(Ui.dialog(), "Tractor 1");
        Ui.click(Ui.dialog(), host.app.getString(R.string.request_vehicle_dialog_button_request));
        String text = host.app.getString(R.string.request_vehicle_message);
        assertTrue(host.runUntil(() -> OtherVehicle.received(other).contains(text + "\\n#!#position= [52.5123,7.9845]"), 30000));
    }
}
