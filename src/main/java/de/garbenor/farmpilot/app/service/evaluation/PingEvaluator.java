/*
 * Reads from a ping result which master, if any, this device follows, stores that in AppStatus,
 * and broadcasts the master's online state and a title update.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MasterOnlineStatus;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

import org.json.JSONArray;
import org.json.JSONObject;

public class PingEvaluator {
	private static final String LOGTAG = PingEvaluator.class.getName();

	public synchronized static void evaluate(
			ServerResponseInformation responseInformation) {
		try {
			AppStatus appStatus = AppStatus.getInstance();

			String master = null;
			String masterName = null;
			MasterOnlineStatus masterStatus = null;

			// A null result or an empty array leaves master null and takes the no-master branch. A
			// missing key makes getString throw, and the catch then leaves AppStatus unchanged and
			// sends nothing.
			if (responseInformation.eventResult != null) {
				JSONArray json = new JSONArray(responseInformation.eventResult);
				if (json.length() > 0) {
					String masterString = json.getString(0);
					JSONObject jsonMaster = new JSONObject(masterString);
					master = jsonMaster.getString("master");
					masterName = jsonMaster.getString("masterName");
					masterStatus = MasterOnlineStatus
							.getStatusByValue(jsonMaster.getString("masterStatus"));
				}
			}
			// A non-empty master id makes this device a slave and not a master. The broadcast is
			// true only for ONLINE.
			if (master != null && !"".equals(master)) {
				appStatus.setMasterName(masterName);
				appStatus.setMasterVehicleId(master);
				appStatus.setIsSlave(true);
				appStatus.setIsMaster(false);
				ServiceToAppBroadcaster.broadcastMasterStatus(
						masterStatus == MasterOnlineStatus.ONLINE);
			} else {
				// Without a master the online broadcast is always true, and the master flag is
				// left as it was.
				appStatus.setMasterName(null);
				appStatus.setMasterVehicleId(null);
				appStatus.setIsSlave(false);
				ServiceToAppBroadcaster.broadcastMasterStatus(true);
			}

			AppLocalBroadcaster.broadcastTitleUpdate();
		} catch (Exception e) {
			Log.e(LOGTAG, "failed to evaluate ping result:", e);
		}
	}
}
