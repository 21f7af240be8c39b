/*
 * Turns broadcast intents into server requests for the service. The extras supply a result intent
 * name and an event JSON, and an event containing "Saveimage" has its JSON replaced by the payload
 * stored in shared preferences. When the weakly held service is gone, or no event JSON is present,
 * only a line is written to the file log and nothing is queued.
 */
package de.garbenor.farmpilot.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import de.garbenor.farmpilot.app.service.database.ServerRequest;
import de.garbenor.farmpilot.app.utils.FarmpilotFileLogger;

import java.lang.ref.WeakReference;

public class SendFarmpilotEventIntentReceiver extends BroadcastReceiver {

    public static final String EVENT_JSON = "event.json";
    public static final String SHARED_PREFS_IMAGE = "farmpilot.shared.prefs.image";
    public static final String RESULT_INTENT_NAME = "resultIntent.name";

    private static final String LOGTAG = SendFarmpilotEventIntentReceiver.class.getName();
    private WeakReference<FarmpilotService> weakServiceReference;
    private SharedPreferences sharedPreferences;

    public SendFarmpilotEventIntentReceiver(FarmpilotService serviceObj, SharedPreferences sharedPreferences) {
        this.weakServiceReference = new WeakReference<>(serviceObj);
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        FarmpilotService farmpilotService = weakServiceReference.get();
        // Extraction runs before the service check, so it happens even when the service has
        // already been collected.
        ServerRequest request = extractServerRequest(intent);

        if (farmpilotService != null && request != null) {
            farmpilotService.enqueueServerRequest(request);

        } else {
            // The message embeds the request's string form, which reads null when extraction
            // returned nothing.
            String logMessage = LOGTAG + " request failed. service or request is null: " + request;
            FarmpilotFileLogger.logTimeAccountingService(logMessage);
        }
    }

    /**
     * Expects the intent to carry extras. A missing result intent name simply stays null, but a
     * missing event JSON makes this return null.
     */
    private ServerRequest extractServerRequest(Intent intent) {

        Bundle bundle = intent.getExtras();
        ServerRequest result = new ServerRequest();

        result.resultIntentName = bundle.getString(RESULT_INTENT_NAME);
        result.eventJson = bundle.getString(EVENT_JSON);

        if (result.eventJson == null) {
            return null;
        }
        // Image events carry a placeholder; the real payload is kept in the shared preferences
        if (result.eventJson.contains("Saveimage")) {
            // When no image payload is stored, the empty default replaces the event, and that
            // empty event is still returned and queued.
            result.eventJson = sharedPreferences.getString(SHARED_PREFS_IMAGE, "");
        }

        return result;
    }
}
