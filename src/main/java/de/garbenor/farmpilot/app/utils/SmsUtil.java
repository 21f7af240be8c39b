package de.garbenor.farmpilot.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.telephony.SmsManager;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;

public class SmsUtil {
    private static SmsUtil instance;

    public static SmsUtil getInstance() {
        if (instance == null) {
            instance = new SmsUtil();
        }
        return instance;
    }


    private SmsUtil() {
    }


    /**
     * Sends a text message, split into parts when needed, with no sent or delivery intents, so no result is reported back;
     * any failure is only printed.
     */
    public void sendSmsWithoutPermissionCheck(String number, String smsMessage) {
        //Get the SmsManager instance, divide the message into parts and send them
        try {
            SmsManager sms = SmsManager.getDefault();
            // up to 70 characters always fit one SMS, in any encoding
            if (smsMessage.length() <= 70) {
                sms.sendTextMessage(number, null, smsMessage, null, null);
            } else {
                ArrayList<String> parts = sms.divideMessage(smsMessage);
                sms.sendMultipartTextMessage(number, null, parts, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requesting the permission and handling a denial
     * happens in the {@link PermissionHandler}.
     */
    public void sendSmsWithPermissionCheck(final String number, final String smsMessage, String rationaleMessage, Activity activity) {

        // SEND_SMS is the only permission checked here.
        String[] permissions = {Manifest.permission.SEND_SMS};

        // The SMS is sent only from onGranted, so without the permission nothing is sent.
        Permissions.check(activity/*context*/, permissions, rationaleMessage/*rationale*/, null/*options*/, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        sendSmsWithoutPermissionCheck(number, smsMessage);
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        // Denial gets the library's default handling only; no message is sent.
                        super.onDenied(context, deniedPermissions);
                    }
                }
        );

    }

}
