/*
 * Checks the members timeline. After the app's own GPS position reaches the server, a second
 * terminal joins the app's vehicle as slave and sends two positions nearby. A refresh must show
 * "Tractor 1" as the next vehicle. The timeline is then measured and laid out by hand, and a tap
 * on that row opens a dialog of preset texts. Choosing the drive-to-started-field text must
 * deliver it to the other terminal on the server.
 */
package de.garbenor.farmpilot.app.fleet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TimelineJobTest {

    @Test
    public void theTimelineListsAnArrivingMemberAndATapMessagesIt() throws Exception {
        AppHost host = new AppHost().shortIntervals().start();
        assertTrue(host.login("driver", "secret"));
        host.gps(52.5123, 7.9845);
        // The own position must be on the server before the slave joins. runUntil's lambda cannot
        // throw checked exceptions, so the lookup's are wrapped.
        assertTrue(host.runUntil(() -> {
            try {
                return AppHost.server().getState().findVehicle(OtherVehicle.appVehicleId()).hasPosition();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 60000));
        host.closeTaskDataNotice(60000);
        OtherVehicle other = new OtherVehicle(OtherVehicle.appVehicleId());
        other.moveTo(52.50, 7.99);
        other.moveTo(52.505, 7.988);

        host.activity().findViewById(R.id.refreshMembersTimelineButton).performClick();
        TextView next = host.activity().findViewById(R.id.nextVehicleName);
        assertTrue(host.runUntil(() -> "Tractor 1".equals(next.getText().toString()), 30000));

        RecyclerView timeline = host.activity().findViewById(R.id.membersTimeline);
        // A RecyclerView creates its rows only when laid out; without measuring and laying it out
        // at 800 by 1200, Ui.text would find no "Tractor 1" row.
        timeline.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        timeline.layout(0, 0, 800, 1200);
        TextView item = Ui.text(timeline, "Tractor 1");
        assertNotNull(item);
        ((View) item.getParent()).performClick();
        String text = host.app.getString(R.string.message_drive_to_started_field);
        assertTrue(host.runUntil(() -> Ui.dialog() != null && Ui.text(Ui.dialog(), text) != null, 5000));
        Ui.row(Ui.dialog(), text);
        assertTrue(host.runUntil(() -> OtherVehicle.received(other).contains(text), 30000));
    }

}
