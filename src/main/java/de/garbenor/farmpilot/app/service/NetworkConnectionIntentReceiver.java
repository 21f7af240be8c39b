/*
 * Reacts to broadcasts by checking connectivity and updating the service. Unless the app is
 * locked, it marks the service as connecting and queues a ping request when online, or marks the
 * connection as terminated when offline. The service is held weakly, so once it has been collected
 * every broadcast is a no-op.
 */
package de.garbenor.farmpilot.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.NetworkUtil;

import java.lang.ref.WeakReference;

public class NetworkConnectionIntentReceiver extends BroadcastReceiver {
    private WeakReference<FarmpilotService> weakServiceReference;

    public NetworkConnectionIntentReceiver(FarmpilotService serviceObj) {
        this.weakServiceReference = new WeakReference<>(serviceObj);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // If the service is gone, nothing happens, not even a status change.
        final FarmpilotService farmpilotService = weakServiceReference.get();
        if (farmpilotService != null) {
            MyApplicationContext.getInstance();
            boolean isAppLocked = MyApplicationContext.getSharedPreferencesHandler()
                    .isAppLocked();

            // A locked app ignores the broadcast entirely, leaving the current status as it was.
            if (!isAppLocked) {
                if (NetworkUtil.isOnline(context)) {
                    farmpilotService.setConnectionStatus(FarmpilotConnectionStatus.CONNECTING);
                    String intentName = "farmpilot.ping.answer.received.intent";
                    farmpilotService.enqueueServerRequest(intentName, JSONUtils.createPingEventJSON());

                } else {
                    farmpilotService.setConnectionStatus(FarmpilotConnectionStatus.CONNECTION_TERMINATED);
                }
            }
        }
    }
}
