/*
 * Copies the vehicle name and comment from a successful server response into the shared AppStatus
 * and requests a title refresh. The method is synchronized on the class, so concurrent calls run
 * one at a time.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleDataEvaluator {

    private static final String LOGTAG = VehicleDataEvaluator.class.getName();

    public synchronized static void evaluate(ServerResponseInformation result){
        try {
            // Runs only when the status codes contain the quoted "0" and isSuccess is set. Only
            // the first object of resultList is read.
            if(result.statusCodes.contains("\"0\"") && result.isSuccess){
                AppStatus status = AppStatus.getInstance();
                JSONArray array = new JSONArray(result.resultList);
                JSONObject obj = array.getJSONObject(0);
                // getString throws on a missing key, so a response without "comment" leaves the
                // new name set but sends no title update. The exception is only printed.
                status.setTerminalName(obj.getString("vehicleName"));
                status.setTerminalComment(obj.getString("comment"));
                AppLocalBroadcaster.broadcastTitleUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
