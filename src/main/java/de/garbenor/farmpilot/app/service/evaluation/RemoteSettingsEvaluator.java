/*
 * Applies connection settings sent by the server unless the status codes contain the quoted code
 * "8". When they are applied, intervals taken from eventResult are converted to milliseconds,
 * resultList is stored as backend settings, and a title update is broadcast. In both cases the
 * connected intent is broadcast afterwards, unless an exception is thrown first.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

import org.json.JSONArray;

public class RemoteSettingsEvaluator
{
    private static final String LOGTAG = RemoteSettingsEvaluator.class.getName();

    public synchronized static void evaluate(ServerResponseInformation status)
    {
        try
        {
            // statusCodes is searched as text for the quoted token, so with the quotes a code such
            // as "18" does not match "8".
            if(status.statusCodes != null && status.statusCodes.contains("\"8\""))
            {
                // status code 8: settings are not applied
            }
            else
            {
                AppStatus appStatus = AppStatus.getInstance();

                JSONArray localSettings = new JSONArray(status.eventResult);

                // Index 1 is the update interval and index 2 the recording interval, both in
                // seconds; for example 30 becomes 30000 ms below.
                long updateInterval = localSettings.getLong(1);
                long recordingInterval = localSettings.getLong(2);

                appStatus.setUpdateIntervalMs(updateInterval * 1000);
                appStatus.setRecordingIntervalMs(recordingInterval * 1000);

                //store settings from server
                JSONArray remoteConfiguration = new JSONArray(status.resultList);
                MyApplicationContext.getSharedPreferencesHandler().setBackendSettings(remoteConfiguration);

                // set new Title
                AppLocalBroadcaster.broadcastTitleUpdate();
            }

            // An exception in the settings branch skips this broadcast, because the catch block
            // only prints the stack trace.
            ServiceToAppBroadcaster.broadcastSimpleIntent("farmpilot.connected.intent");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
