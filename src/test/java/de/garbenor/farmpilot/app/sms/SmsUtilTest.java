/*
 * Checks SmsUtil.sendSmsWithPermissionCheck under both permission states. With SEND_SMS granted
 * the message reaches the shadow SmsManager with number and text intact. With it denied nothing is
 * sent, and the permissions library's activity is started to ask for it.
 */
package de.garbenor.farmpilot.app.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.telephony.SmsManager;

import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.utils.SmsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

/** The SMS goes out only with SEND_SMS granted; otherwise the permission is asked for. */
@RunWith(AppTestRunner.class)
public class SmsUtilTest {

    @Test
    public void withSendSmsGrantedTheMessageIsSent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted on the application's shadow, which is where the permission check looks.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        SmsUtil.getInstance().sendSmsWithPermissionCheck("+4915112345678", "Field 3 started", "needed", activity);
        // The shadow keeps the parameters of the last text message sent, carrying number and text.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+4915112345678", sent.getDestinationAddress());
        assertEquals("Field 3 started", sent.getText());
    }

    @Test
    public void withoutSendSmsNothingIsSentAndThePermissionIsAskedFor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        SmsUtil.getInstance().sendSmsWithPermissionCheck("+4915112345678", "Field 3 started", "needed", activity);
        // No recorded message means the send never happened.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // The permission request is started from the passed activity, so its shadow holds the
        // started intent.
        assertEquals("com.nabinbhandari.android.permissions.PermissionsActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
