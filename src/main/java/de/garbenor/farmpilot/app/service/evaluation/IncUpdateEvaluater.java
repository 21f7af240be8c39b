/*
 * Processes an incremental taskset update from the server. A failed reply only notifies the user.
 * A successful one is first acknowledged by a direct POST, and if that throws the acknowledgement
 * is handed to the service by broadcast. The update text, taken from the second element of the
 * event result array, is then merged into the database by DatabaseParser while AppStatus marks an
 * unprocessed update. A SUCCESS merge clears the DAO cache, plays sounds and broadcasts success; a
 * FAIL merge or any exception shows a status bar notification and broadcasts failure.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.DeploymentSettings;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.parser.isoxml.DatabaseParser;
import de.garbenor.farmpilot.app.service.FarmpilotService;
import de.garbenor.farmpilot.app.service.HTTPServiceHandler;
import de.garbenor.farmpilot.app.service.ServerRequestQueueHandler;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.FarmpilotFileLogger;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

import org.json.JSONArray;

public class IncUpdateEvaluater {
    private static final String LOGTAG = IncUpdateEvaluater.class.getName();

    public synchronized static void evaluate(ServerResponseInformation serverResponseInformation) {
        // set flag an synchronize threads
        if (!serverResponseInformation.isSuccess) {
            onUpdateFailed();
            return;
        }
        //do this before... it takes lots of time (could be canceled by network disconnect)
        confirmIncrementalUpdateReceived(serverResponseInformation);

        // The flag is reset in the finally block, so it is true only while the update is being
        // parsed and merged, whether or not that succeeds.
        AppStatus.getInstance().setIsUnprocessedIncrementalUpdate(true);
        try {
            Log.d(LOGTAG, "evaluating incremental taskset update: " + serverResponseInformation.eventResult);
            // eventResult is parsed as a Gson array and element 1 holds the update, so ["a","b"]
            // yields "b"; an array with fewer than two elements throws and is handled as a failed
            // update.
            String content = ((JsonArray) new JsonParser().parse(serverResponseInformation.eventResult)).get(1).getAsString();

            // Null or blank content is skipped with no merge and no broadcast, though the
            // acknowledgement has already been sent.
            if (content != null && (!content.trim().equals(""))) {
                parseAndMergeIncrementalUpdate(content);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "consumeIncrementalUpdate() failed:", e);
            onUpdateFailed();
        } finally {
            AppStatus.getInstance().setIsUnprocessedIncrementalUpdate(false);
        }
    }

    private static void confirmIncrementalUpdateReceived(ServerResponseInformation serverResponseInformation) {
        // The update id is the first element of resultList; when that cannot be read, the
        // acknowledgement is still sent with a null id.
        String incUpdateUid = null;
        boolean isNetworkLogging = FarmpilotFileLogger.isNetworkTrafficLoggingEnabled();;

        try {
            JSONArray result = new JSONArray(serverResponseInformation.resultList);
            incUpdateUid = result.getString(0);
        } catch (Throwable t) {
            Log.e(LOGTAG, "Received incremental update without update ID. Confirming without ID");
        }
        // Label for the log file entries; it stays "unknown" if building or reading the
        // acknowledgement JSON throws first.
        String incomingJson = "unknown";
        try {
            String jsonString = JSONUtils.createIncrementalUpdateAcknowledgeEventJSON(AppStatus.getInstance().getTaskSetId(), incUpdateUid);

            incomingJson = ServerRequestQueueHandler.extractEventCommandFromJson(jsonString);
            if (isNetworkLogging) {
                FarmpilotFileLogger.logRequestToFile(MyApplicationContext.getInstance(), incomingJson, jsonString);
            }
           // The POST runs synchronously on the calling thread, and its result is only logged,
           // never checked.
           String result = HTTPServiceHandler.makeServicePOSTCall(DeploymentSettings.getFarmpilotUrl(MyApplicationContext.getInstance()), jsonString);
            if (isNetworkLogging) {
                FarmpilotFileLogger.logResponseToFile(MyApplicationContext.getInstance(), incomingJson, result);
            }
        } catch (Throwable t) {
            if (isNetworkLogging) {
                FarmpilotFileLogger.logResponseToFile(MyApplicationContext.getInstance(), incomingJson, "Failed to send acknowledge event instantly. Pushing event to queue instead. ");
            }
            // Any throwable in building, logging or posting leads here, so the service receives
            // the same id, possibly null, to send the acknowledgement later.
            AppToServiceBroadcaster.informIncrementalUpdateReceived(incUpdateUid);
        }
    }

    public static void parseAndMergeIncrementalUpdate(String incrementalUpdate) {
        UpdateInformation updateInformation = DatabaseParser.getInstance().parseAndMergeIncrementalUpdate(MyApplicationContext.getInstance(), incrementalUpdate);
        // Statuses other than SUCCESS and FAIL do nothing, so neither a broadcast nor a
        // notification follows.
        switch (updateInformation.getStatus()) {
            case SUCCESS:
                onUpdateSuccess(updateInformation);
                break;
            case FAIL:
                onUpdateFailed();
                break;
            default:
                break;
        }
    }

    private static void onUpdateSuccess(UpdateInformation updateInformation) {
        DaoFactoryIsoXml daoFactorProductive = DaoFactoryIsoXml.getInstanceProductive();
        // Clearing the cache keeps later reads from returning entities cached before the merge.
        daoFactorProductive.clearCache();
        MyApplicationContext.getInstance().playUpdateEventSounds(updateInformation);
        ServiceToAppBroadcaster.broadcastEvaluationFinished("farmpilot.tasksetupdate.received.intent", true, updateInformation);
    }

    private static void onUpdateFailed() {
        // notify the user that the update failed
        FarmpilotService.displayStatusBarNotification(getString(R.string.incremental_update_failed_title), getString(R.string.incremental_update_failed_message_short));
        // The failure broadcast carries no UpdateInformation, so receivers must accept null.
        ServiceToAppBroadcaster.broadcastEvaluationFinished("farmpilot.tasksetupdate.received.intent", false, null);
    }

    private static String getString(int stringResourceId) {
        // Resolves the resource through the application context, because the static methods here
        // have no context of their own.
        return MyApplicationContext.getInstance().getResources().getString(stringResourceId);
    }

}
