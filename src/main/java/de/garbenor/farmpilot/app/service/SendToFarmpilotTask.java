/*
 * Sends one event JSON as a POST to the server URL from the deployment settings on a background
 * thread, then reports the outcome to an optional listener. With traffic logging enabled, the
 * request and then either the response or the failure message are written to file logs. Any
 * exception from building the URL, logging or the POST is caught, logged and reported as a failure
 * with a null response, so the task itself always finishes with null.
 */
package de.garbenor.farmpilot.app.service;

import android.os.AsyncTask;
import android.util.Log;

import de.garbenor.farmpilot.app.DeploymentSettings;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.utils.FarmpilotFileLogger;

public class SendToFarmpilotTask extends AsyncTask<Void, Void, Void> {
    private static final String LOGTAG = SendToFarmpilotTask.class.getSimpleName();
    OnRequestFinishedListener listener;
    String event;

    SendToFarmpilotTask(String event, OnRequestFinishedListener listener) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            String url = DeploymentSettings.getFarmpilotUrl(MyApplicationContext.getInstance());
            if (FarmpilotFileLogger.isNetworkTrafficLoggingEnabled()) {
                FarmpilotFileLogger.logRequestToFile(MyApplicationContext.getInstance(),
                        "SYNC CALL : ", event);
            }
            // Uses the default timeout. Any status other than 200 throws and is handled by the
            // catch block below.
            String response = HTTPServiceHandler.makeServicePOSTCall(url, event);
            if (FarmpilotFileLogger.isNetworkTrafficLoggingEnabled()) {
                FarmpilotFileLogger.logResponseToFile(MyApplicationContext.getInstance(),
                        "SYNC CALL : ", response);
            }

            if (listener != null) {
                // Called from doInBackground, so the listener runs on the background thread.
                listener.onFinished(true, response);
            }
        } catch (Exception e) {
            if (FarmpilotFileLogger.isNetworkTrafficLoggingEnabled()) {
                FarmpilotFileLogger.logResponseToFile(MyApplicationContext.getInstance(),
                        "SYNC CALL",
                        "canceled sending because of exception: " + e.getMessage() + " Event:" + event);
            }
            Log.e(LOGTAG, " connection to farmpilot server failed:", e);
            if (listener != null) {
                listener.onFinished(false, null);
            }
        }
        return null;
    }

    interface OnRequestFinishedListener {

        /**
         * On failure, response is always null.
         */
        void onFinished(boolean successful, String response);
    }
}
