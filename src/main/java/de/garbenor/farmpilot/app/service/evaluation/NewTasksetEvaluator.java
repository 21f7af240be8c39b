/*
 * Installs a taskset downloaded from the server and starts the follow-up requests for related
 * data. The event result is a JSON array of taskset id and taskset content. The content is written
 * to a file and parsed into the productive database. Only a SUCCESS parse updates the app status,
 * sends the follow-up requests and reports success. Every other path reports failure through
 * onDownlaodFailed and returns false.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.parser.isoxml.DatabaseParser;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

import java.util.ArrayList;

import org.json.JSONArray;

public class NewTasksetEvaluator {

    private static final String LOGTAG = NewTasksetEvaluator.class.getName();

    /**
     * @return boolean true when evaluation was successful
     */
    public static boolean evaluate(ServerResponseInformation responseInformation) {
        if (!responseInformation.isSuccess) {
            onDownlaodFailed();
            return false;
        }

        try {
            String jsonResult = responseInformation.eventResult;
            String taskSet = null;
            String taskSetId = null;

            // Element 0 is the taskset id, trimmed, and element 1 the content. The file is written
            // before the parse result is known.
            JSONArray jsonArray = new JSONArray(jsonResult);
            taskSet = jsonArray.getString(1);
            taskSetId = jsonArray.getString(0).trim();

            DatabaseParser parser = DatabaseParser.getInstance();
            parser.writeXmlFile(MyApplicationContext.getInstance(), taskSet);

            AppStatus appStatus = AppStatus.getInstance();
            if (!responseInformation.isSuccess || taskSetId == null) {
                onDownlaodFailed();
                return false;
            }

            Log.d(LOGTAG, "starting parseTasksetToProductive");
            UpdateInformation parseSuccessful = parser.parseTasksetToProductive();

            if (UpdateInformation.UpdateStatus.SUCCESS == parseSuccessful.getStatus()) {
                Log.d(LOGTAG, "parseTasksetToProductive success");
                // On success the id is stored, the master and process-member flags are cleared,
                // both download flags are cleared, and the last incremental update is reset.
                appStatus.setTaskSetId(taskSetId);
                appStatus.setIsMaster(false);
                appStatus.setIsProcessMember(false);
                appStatus.setTaskSetDownloadAvailable(false);
                appStatus.setTaskSetDownloadObligatory(false);
                appStatus.resetLastSuccessFullIncrementalUpdate();
                AppLocalBroadcaster.broadcastTaskSetDownloadAvailabilityChanged(false);

                AppToServiceBroadcaster.informTasksetDownloaded();

                // Only a slave also requests the master's task data.
                if (appStatus.isSlave()) {
                    AppToServiceBroadcaster.getCompleteMasterTaskData();
                }

                AppToServiceBroadcaster.updateMeasureFormTemplates();

                // The partfield ids are read once and passed to the three initial requests below.
                ArrayList<String> partfieldIds = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao()
                        .getAllPartFieldIds();

                AppToServiceBroadcaster.requestDayTourList();

                // Structure and status requests go out only when the general information marks a
                // sequential process chain.
                if (DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao()
                        .isSequentialProceccChain()) {
                    AppToServiceBroadcaster.requestSpcStructure();
                    AppToServiceBroadcaster.requestSpcStatus();
                }

                // For these tasksets the user is told here that the download finished, and the
                // three partfield-based requests are skipped.
                if (CustomerIdentification.isAnySZOrNZTaskset()) {
                    Log.w(LOGTAG, "skipping crop type rrequest for "
                            + CustomerIdentification.getFarmpilotCustomerIdentification().name() + " taskset");
                    MyApplicationContext.getInstance().notifyUserAboutDownloadFinished(true);
                } else {
                    AppToServiceBroadcaster.requestInitialCropTypes(partfieldIds);
                    AppToServiceBroadcaster.requestInitialKeywords(partfieldIds);
                    AppToServiceBroadcaster.requestInitialDistricts(partfieldIds);
                }

                ServiceToAppBroadcaster.broadcastEvaluationFinished(
                        "farmpilot.newtaskdata.received.intent", true, parseSuccessful);
            } else {
                Log.d(LOGTAG, "parseTasksetToProductive failed");
                onDownlaodFailed();
                return false;

            }
        } catch (Exception e) {
            // An exception after the app status was changed still reports failure and returns
            // false, without undoing those changes.
            Log.e(LOGTAG, "evaluateNewTaskset() failed.", e);
            onDownlaodFailed();
            return false;
        }

        // Member positions are requested only after a successful evaluation.
        AppToServiceBroadcaster.getMemberPositions();
        return true;
    }

    /**
     * Reports failure with no UpdateInformation, clears both download flags and broadcasts locally
     * that download availability is now false.
     */
    private static void onDownlaodFailed() {
        ServiceToAppBroadcaster.broadcastEvaluationFinished(
                "farmpilot.newtaskdata.received.intent", false, null);
        AppStatus.getInstance().setTaskSetDownloadAvailable(false);
        AppStatus.getInstance().setTaskSetDownloadObligatory(false);
        AppLocalBroadcaster.broadcastTaskSetDownloadAvailabilityChanged(false);
    }
}
