/*
 * Runs the message history flow end to end. Another terminal (OtherVehicle) messages the app's
 * vehicle, and the test waits for the pop-up before opening the history from the drawer. It checks
 * that the history's container is opaque and consumes a tap on the title. It then writes a message
 * to "Tractor 1" through two dialogs, vehicle choice then body, and waits until the other terminal
 * holds it on the server. The history list must then show two rows, the received and the sent
 * message.
 */
package de.garbenor.farmpilot.app.fleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.frame.Steps;
import de.garbenor.farmpilot.app.messages.MessageHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MessageHistoryJobTest {

    @Test
    public void historyListsReceivedAndSentAndAWrittenMessageReachesTheChosenVehicle() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        OtherVehicle other = new OtherVehicle();
        other.sendMessage("Where are you?", OtherVehicle.appVehicleId());
        // Reuses the pop-up check of ReceiveMessageJobTest, which looks for an added
        // MessageFragment.
        assertTrue(host.runUntil(() -> ReceiveMessageJobTest.shown(host), 60000));
        host.closeTaskDataNotice(60000);

        Steps.clickDrawer(host, R.string.title_fleet_message);
        assertTrue(host.runUntil(() -> host.fragment(MessageHistoryFragment.class.getName()) != null, 5000));
        android.view.View history = host.fragment(MessageHistoryFragment.class.getName()).getView();
        // the history is drawn on an opaque container that takes a tap on its empty title, so the map beneath neither shows nor gets it
        android.view.View container = host.activity().findViewById(R.id.main_content_container);
        assertEquals(android.view.View.VISIBLE, container.getVisibility());
        // The unsigned shift keeps only the alpha byte of the ARGB colour; 0xFF means fully
        // opaque.
        assertEquals(0xFF, ((android.graphics.drawable.ColorDrawable) container.getBackground()).getColor() >>> 24);
        int[] at = new int[2], title = new int[2];
        container.getLocationInWindow(at);
        android.view.View titleView = AppHost.withText(history, "Messages");
        titleView.getLocationInWindow(title);
        // Centre of the title relative to the container: a title at window x 140 and width 200 in
        // a container at x 40 gives x = 140 - 40 + 100 = 200.
        float x = title[0] - at[0] + titleView.getWidth() / 2f, y = title[1] - at[1] + titleView.getHeight() / 2f;
        assertTrue(x > 0 && y > 0);
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // dispatchTouchEvent returns true only if a view under the container handled the
            // event, checked for both down and up.
            assertTrue(container.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0)));
        }
        history.findViewById(R.id.newMessageButton).performClick();
        assertTrue(host.runUntil(() -> Ui.dialog() != null && Ui.text(Ui.dialog(), "Tractor 1") != null, 20000));
        Ui.row(Ui.dialog(), "Tractor 1");
        Ui.click(Ui.dialog(), host.app.getString(R.string.alertOk));
        // A condition that is never true makes runUntil run the app for the whole second, time for
        // the body dialog to follow the first OK.
        host.runUntil(() -> false, 1000);
        EditText body = Ui.dialog().findViewById(R.id.messageBody);
        assertNotNull(body);
        body.setText("At field 7");
        Ui.click(Ui.dialog(), host.app.getString(R.string.alertOk));

        // received returns the other terminal's waiting messages as JSON text, so contains finds
        // the body anywhere in it.
        assertTrue(host.runUntil(() -> OtherVehicle.received(other).contains("At field 7"), 30000));
        ListView list = history.findViewById(R.id.messageList);
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 2, 5000));
    }
}
