package de.garbenor.farmpilot.app.utils.broadcaster;

import android.content.Intent;

import de.garbenor.farmpilot.app.MyApplicationContext;

/**
 * setPackage limits delivery to receivers inside this app's package.
 */
public class SimpleBroadcaster {

    public static final String BOOLEAN_PAYLOAD = "booleanPayload";

    public static void broadcastIntent(String intentActionString) {
        Intent intent = new Intent();
        intent.setAction(intentActionString);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    /**
     * Send out a broadcast intent with a boolean payload
     *
     * @param intentAction The action of the intent
     * @param booleanPayload The value stored under BOOLEAN_PAYLOAD
     */
    public static void broadcastIntent(String intentAction, boolean booleanPayload) {
        Intent intent = new Intent();
        intent.setAction(intentAction);
        // Receivers read the flag under this key.
        intent.putExtra(BOOLEAN_PAYLOAD, booleanPayload);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

}
