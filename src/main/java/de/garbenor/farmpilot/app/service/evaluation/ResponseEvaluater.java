/*
 * Central dispatcher for every server response. It first sets the connection status from the
 * status codes, then routes the response by its resultIntentName to a matching evaluator. After
 * the master data, partner data, incremental update and task set download evaluators it releases
 * the matching ServerRequestQueue guard. Names that match no case are broadcast raw to the app
 * package, except measure form answers. A result above a size threshold is written to a file and
 * replaced by a marker. Finally, the status codes of every non-null response are passed to
 * StatusCodeEvaluator.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.content.Intent;
import android.util.Log;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.service.ConnectionStatusProperty;
import de.garbenor.farmpilot.app.service.FarmpilotConnectionStatus;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.service.database.ServerRequestQueue;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;

import java.io.FileOutputStream;

/**
 * broadcast incoming response from server
 */
public class ResponseEvaluater
{
    // Define a threshold which seem for you appropriate to be the threshold between a big size and a normal size
    // of the eventResult. Basically this threshold is related to store the file to filesystem and give a hint about
    // it to the broadcast listener.
    private final static int BIG_RESULT_LENGTH_TRESHOLD = 500000;

    private final static String LOGTAG = ResponseEvaluater.class.getName();

    private ConnectionStatusProperty connectionStatusProperty;
    private MyApplicationContext context;

    private ServerRequestQueue serverRequestQueue;

    /**
     * The application context is taken from the MyApplicationContext singleton once, at
     * construction time.
     */
    public ResponseEvaluater(ConnectionStatusProperty connectionStatusProperty, ServerRequestQueue serverRequestQueue)
    {
        this.connectionStatusProperty = connectionStatusProperty;
        this.context = MyApplicationContext.getInstance();
        this.serverRequestQueue = serverRequestQueue;
    }

    /**
     * A null response only sets FAILED_TO_CONNECT_UNKNOWN_REASON and returns, so no evaluator and
     * no StatusCodeEvaluator run for it.
     */
    public void evaluateServerResponse(ServerResponseInformation serverRequestInformation)
    {
        if (serverRequestInformation == null)
        {
            Log.e(LOGTAG, "Unable to evaluate server response. Aborting evaluation.");
            connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.FAILED_TO_CONNECT_UNKNOWN_REASON);
            return;
        }

        // A quoted "17" or "3" means ACCES_DENIED; otherwise the status becomes CONNECTED even
        // when isSuccess is false. Dispatch below still runs after access is denied.
        if(serverRequestInformation.statusCodes != null && (serverRequestInformation.statusCodes.contains("\"17\"") || serverRequestInformation.statusCodes.contains("\"3\"")))
        {
            connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.ACCES_DENIED);
        }
        else
        {
            connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.CONNECTED);
        }

        // resultIntentName must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (serverRequestInformation.resultIntentName)
        {
            case "farmpilot.get.daytourlist.intent":
                DayTourListEvaluator.evaluate(serverRequestInformation, this.serverRequestQueue);
                break;
            case "farmpilot.connected.intent":
                // On connect, the delivery note addresses are requested before the remote settings
                // are applied.
                AppToServiceBroadcaster.requestDeliveryNotesAddresses();
                RemoteSettingsEvaluator.evaluate(serverRequestInformation);
                break;
            case "farmpilot.newactivitydata.received.intent":
                JobDataEvaluator.evaluate(serverRequestInformation);
                break;
            case "farmpilot.GetVehicleData.received.intent":
                VehicleDataEvaluator.evaluate(serverRequestInformation);
                break;
            case "farmpilot.getmastertaskdata.received.intent":
                MasterTaskDataEvaluator.evaluate(serverRequestInformation);
                // The guard is released only after the evaluator returns, so an exception escaping
                // the evaluator would skip the unlock.
                this.serverRequestQueue.unlockGuard("RELEASE_GUARD_MASTERDATA_UPDATE");
                break;
            case "farmpilot.getprocesschaintaskdatastatus.received.intent":
                ProcessChainTaskDataEvaluator.evaluate(serverRequestInformation);
                this.serverRequestQueue.unlockGuard("RELEASE_GUARD_PARTNERDATA_UPDATE");
                break;
            case "farmpilot.tasksetupdate.received.intent":
                IncUpdateEvaluater.evaluate(serverRequestInformation);
                this.serverRequestQueue.unlockGuard("RELEASE_GUARD_INC_UPDATE");
                break;
            case "farmpilot.newtaskdata.received.intent":
                NewTasksetEvaluator.evaluate(serverRequestInformation);
                this.serverRequestQueue.unlockGuard("RELEASE_GUARD_TASKSETDOWNLOAD");
                break;
            case "farmpilot.newmeasuredata.received.intent":
                MeasureDataEvaluator.evaluate(serverRequestInformation);
                break;
            case "farmpilot.message.received.intent":
                MessageEvaluator.evaluate(serverRequestInformation);
                break;
            case "farmpilot.deliverynote.addresses.received.intent":
                DeliveryNotesAddressesEvaluator.evaluate(serverRequestInformation);
                break;
            case "farmpilot.ping.answer.received.intent":
                PingEvaluator.evaluate(serverRequestInformation);
                break;
            case "farmpilot.keywords.update.received.intent":
                KeywordEvaluator.evaluate(serverRequestInformation, "farmpilot.crop.types.update.received.intent");
                break;
            case "farmpilot.keywords.received.intent":
                KeywordEvaluator.evaluate(serverRequestInformation, "farmpilot.crop.types.received.intent");
                break;
            case "farmpilot.crop.types.update.received.intent":
                CropTypeEvaluator.evaluate(serverRequestInformation, "farmpilot.crop.types.update.received.intent");
                break;
            case "farmpilot.crop.types.received.intent":
                CropTypeEvaluator.evaluate(serverRequestInformation, "farmpilot.crop.types.received.intent");
                break;
            case "farmpilot.choose.master.finished.intent":
                ChooseMasterEvaluator.evaluate(serverRequestInformation);
                // Both evaluators read the same response, with ChooseMasterEvaluator running
                // first.
                VehicleDataEvaluator.evaluate(serverRequestInformation);
                break;
            case "farmpilot.districts.update.received.intent":
                DistrictsEvaluator.evaluate(serverRequestInformation, "farmpilot.districts.update.received.intent");
                break;
            case "farmpilot.districts.received.intent":
                DistrictsEvaluator.evaluate(serverRequestInformation, "farmpilot.districts.received.intent");
                break;
            case "farmpilot.number.of.bales.in.field.intent":
                NumberOfBalesInFieldEvaluator.evaluate(serverRequestInformation);
                break;
            case "farmpilot.spc.structure.received.intent":
                SpcStructureEvaluator.evaluate(serverRequestInformation, "farmpilot.spc.structure.received.intent");
                break;
            case "farmpilot.spc.status.received.intent":
                SpcStatusEvaluator.evaluate(serverRequestInformation, "farmpilot.spc.status.received.intent");
                break;
            case "farmpilot.geofence.violation.form.sended.intent":
                // This response is only logged; nothing is broadcast for it.
                Log.d(this.getClass().getSimpleName(), serverRequestInformation.toString());
                break;
            default:
                // an action starting with farmpilot.measureform.sent. is the server's answer to a sent measure form
                if (serverRequestInformation.resultIntentName.startsWith("farmpilot.measureform.sent."))
                {
                    // Only the action name is passed on; the response payload is not used here.
                    MeasureFormEvaluator.evaluate(serverRequestInformation.resultIntentName);
                }
                else
                {
                    // Every name without its own case ends up here and is re-sent as an in-app
                    // broadcast carrying the raw result.
                    broadcastServerRequestResult(serverRequestInformation);
                    Log.w(LOGTAG, "BROADCASTING:" + serverRequestInformation.toString());
                }
                break;
        }

        // Runs after dispatch for every non-null response, whatever branch was taken.
        StatusCodeEvaluator.manageStatusCodes(serverRequestInformation.statusCodes);
    }

    /**
     * Each optional extra is added only when non-null. eventData is always added and is an empty
     * array when no values are passed, as in the only call here.
     */
    private void broadcastServerRequestResult(ServerResponseInformation serverRequestInformation,
                                              String... eventData)
    {
        Intent servicerequestSuccessIntent = new Intent();

        servicerequestSuccessIntent.setAction(serverRequestInformation.resultIntentName);
        servicerequestSuccessIntent.putExtra("eventSuccess", serverRequestInformation.isSuccess);
        if (serverRequestInformation.statusCodes != null)
        {
            servicerequestSuccessIntent.putExtra("statusCodes", serverRequestInformation.statusCodes);
        }

        if (serverRequestInformation.resultList != null)
        {
            servicerequestSuccessIntent.putExtra("resultList", serverRequestInformation.resultList);
        }

        if (serverRequestInformation.eventResult != null)
        {
            // The threshold counts characters, not bytes. A result of 600000 characters is written
            // to file and only the marker "bigsize_eventresult" is sent; one of exactly 500000 is
            // still sent inline.
            if (serverRequestInformation.eventResult.length() > BIG_RESULT_LENGTH_TRESHOLD)
            {
                // eventResult is too big, so save it to the filesystem and only broadcast a marker
                this.saveBigSizeEventResultToFileSystem(serverRequestInformation.eventResult);
                servicerequestSuccessIntent.putExtra("eventResult", "bigsize_eventresult");
            }
            else
            {
                servicerequestSuccessIntent.putExtra("eventResult", serverRequestInformation.eventResult);
            }
        }

        servicerequestSuccessIntent.putExtra("eventData", eventData);

        // Restricting the intent to the app package keeps other apps from receiving the result.
        servicerequestSuccessIntent.setPackage("de.garbenor.farmpilot.app");

        this.context.sendBroadcast(servicerequestSuccessIntent);
    }

    /**
     * Writes an eventResult that is too big for a broadcast to a file of the app.
     * Only one such result is kept; a new one replaces the previous file.
     */
    private void saveBigSizeEventResultToFileSystem(String eventResult)
    {
        try
        {
            // A null or empty result writes nothing, so any earlier file stays in place.
            if (eventResult != null && !eventResult.equals(""))
            {
                String targetFile = "farmpilot.app.bigsize.eventresult.data";
                // delete file if it exists
                this.context.deleteFile(targetFile);

                // Matches Android's Context.MODE_APPEND value. The file was deleted just before,
                // so appending writes a fresh file holding only this result.
                final int MODE_APPEND = 0x8000;

                FileOutputStream bigSizeEventresultFileOutput = this.context.openFileOutput(targetFile, MODE_APPEND);

                try
                {
                    // getBytes uses the platform default charset, so readers of the file must
                    // decode with the same one.
                    bigSizeEventresultFileOutput.write(eventResult.getBytes());
                }
                finally
                {
                    // The stream is closed even if the write fails. That failure is only logged by
                    // the outer catch, while the caller still broadcasts the marker.
                    bigSizeEventresultFileOutput.close();
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOGTAG, "saveBigSizeEventResultToFileSystem() failed: " + e.getMessage());
        }
    }
}
