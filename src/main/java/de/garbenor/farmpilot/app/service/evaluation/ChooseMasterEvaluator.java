/*
 * Reports a successful user change to the app by broadcasting LOGIN_SUCCESS without reading the
 * server response; a failure to broadcast is only logged.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.util.Log;

import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ChangeUserResult;

public class ChooseMasterEvaluator {
	private static final String LOGTAG = ChooseMasterEvaluator.class.getName();

	public synchronized static void evaluate(ServerResponseInformation serverResponseInformation) {
		try {
			AppLocalBroadcaster.broadcastChangeUserResult(ChangeUserResult.LOGIN_SUCCESS);
		} catch (Exception e) {
			Log.e(LOGTAG, "failed to evaluate change master result:", e);
		}
	}

}
