/*
 * Checks that a message another terminal sends to the app's vehicle appears as a MessageFragment.
 * The message must also be stored once in the device database as unread, carrying the text and no
 * position. shown() is shared with other tests that wait for this pop-up.
 */
package de.garbenor.farmpilot.app.fleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Message;
import de.garbenor.farmpilot.app.messages.MessageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(AppTestRunner.class)
public class ReceiveMessageJobTest {

    @Test
    public void aMessageOnTheServerPopsUpAndIsStoredUnread() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("driver", "secret"));
        new OtherVehicle().sendMessage("Come to field 7", OtherVehicle.appVehicleId());

        assertTrue(host.runUntil(() -> shown(host), 60000));
        // Exactly one unread message is expected after the pop-up, so showing it does not mark it
        // read.
        List<Message> unread = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedMessageDao().getAllUnreadMessages();
        assertEquals(1, unread.size());
        // The stored text doubles as the assertion message, so a failure prints what was actually
        // stored.
        assertTrue(unread.get(0).getMessage(), unread.get(0).getMessage().contains("Come to field 7"));
        // sent without position (though the sender's is known): none shows
        assertEquals(null, unread.get(0).getLatitude());
    }

    /**
     * True when any fragment of the activity is a MessageFragment that is currently added; one
     * already removed does not count.
     */
    static boolean shown(AppHost host) {
        for (androidx.fragment.app.Fragment fragment : ((androidx.fragment.app.FragmentActivity) host.activity())
                .getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageFragment && fragment.isAdded()) return true;
        }
        return false;
    }
}
