/*
 * Handles the server reply to a crop type request: a failed request is broadcast as a FAIL update,
 * otherwise CropTypeParser writes the received list to the database and the status it returns sets
 * the success flag of the broadcast sent to callerIntent.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.util.Log;

import de.garbenor.farmpilot.app.parser.json.CropTypeParser;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

public class CropTypeEvaluator {
	private static final String LOGTAG = CropTypeEvaluator.class.getName();

	public synchronized static void evaluate(ServerResponseInformation serverResponseInformation, String callerIntent) {
		if (!serverResponseInformation.isSuccess) {
			Log.e(LOGTAG, "unable to update crop type. Request returned without success");
			UpdateInformation updateInformation = new UpdateInformation();
			updateInformation.setStatus(UpdateInformation.UpdateStatus.FAIL);
			ServiceToAppBroadcaster.broadcastEvaluationFinished(callerIntent, false, updateInformation);
		} else {
			// The count logged is the character length of the raw result string, not a number of
			// crop types.
			Log.d(CropTypeParser.class.getName(), "Trying to parse new crop types. (" + serverResponseInformation.resultList.length() + " caracters)");
			UpdateInformation updateInformation = CropTypeParser.parseToDb(serverResponseInformation.resultList);
			// Any status other than SUCCESS is reported as false, but the parser's
			// UpdateInformation is still passed along.
			ServiceToAppBroadcaster.broadcastEvaluationFinished(callerIntent, (updateInformation.getStatus().equals(UpdateInformation.UpdateStatus.SUCCESS)), updateInformation);
		}
	}
}
