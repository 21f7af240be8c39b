/*
 * Turns a JSON array of numeric status codes into app actions. manageStatusCodes parses the array
 * and reorders the codes with sortStatusCodesInOrder. It then dispatches each code through a
 * switch that updates the shared AppStatus singleton, preference flags and local or service
 * broadcasts. Some cases depend on whether a task set id existed when processing started, or on
 * the application-wide task set download flag. onGuestAccountExpired and onAppVersionToOld hold
 * the larger handlers for codes 22 and 40, and getString resolves their resource texts.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StatusCodeEvaluator {

	private static final String LOGTAG = StatusCodeEvaluator.class.getName();

	/** Evaluates given string representing list of status codes and executes operations accordingly */
    public static void manageStatusCodes(String statusCodeListString){
        final AppStatus status = AppStatus.getInstance();

		try {
			// If the whole string fails to parse, the outer catch only prints the stack trace. The
			// same happens for an exception thrown by any handler below, and the codes after the
			// failing one are then not processed.
			final JSONArray array = new JSONArray(statusCodeListString);
			final List<Integer> statusCodes = new ArrayList<Integer>();
			// collect all status codes from the array
			for (int i = 0; i < array.length(); ++i) {
				int statusCode = -1;
				// Entries that are not integers are logged and dropped one by one, so one bad
				// element does not discard the rest of the array.
				try {
					statusCode = array.getInt(i);
					statusCodes.add(statusCode);
				} catch (Exception e) {
					Log.w(LOGTAG, "skipping invalid status code: ", e);
				}
			}

			// The next call handles the listed codes first, in the fixed order given, so 103 and
			// 104 come before 150 and 100, and 22 and 40 come last among them. Unlisted codes such
			// as 101, 106, 107, 140 or 190 follow in their arrival order.
			Log.d(LOGTAG, "Status Codes received: " + statusCodes.toString());

			// sort the status codes
			List<Integer> processStatusCodes = sortStatusCodesInOrder(statusCodes,
					103,
					104,
					150,
					100,
					110,
					105,
					109,
					102,
					160,
					170,
					22,
					40);

			// Both flags are read once before the loop, so every code in this batch sees the task
			// set state from the start of the call, even if an earlier handler changes it.
			final boolean gotTaskSetId = status.getTaskSetId() != null;
			final boolean noTaskSet = status.getTaskSetId() == null;

			for (final int statusCode : processStatusCodes) {
				switch (statusCode) {

					// Codes 103 and 104 set opposite master and slave roles. If both arrive, the
					// ordering handles 103 first, so 104 decides the final role.
					case 103:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 103.");
						status.setIsSlave(true);
						status.setIsMaster(false);
						AppLocalBroadcaster.broadcastTitleUpdate();
						break;

					case 104:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 104.");
						status.setIsMaster(true);
						status.setIsSlave(false);
						AppLocalBroadcaster.broadcastTitleUpdate();
						break;

					case 22:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 22.");
						onGuestAccountExpired();
						break;

					case 40:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 40.");
						onAppVersionToOld();
						break;

					case 100:
						// Skipped while the application flag says a task set download is running,
						// so availability is not set and broadcast during a download.
						if (!MyApplicationContext.getInstance().isTasksetDownloadRunning) {
							Log.d(LOGTAG, "### manageStatusCodes() CASE 100.");
							AppStatus.getInstance().setTaskSetDownloadAvailable(true);
							AppLocalBroadcaster.broadcastTaskSetDownloadAvailabilityChanged(true);
							Log.d(LOGTAG, "### manageStatusCodes() CASE 100 PROCESSED");
						}
						break;

					case 150:
						// Also skipped while a task set download is running; unlike 100, it sends
						// no broadcast.
						if (!MyApplicationContext.getInstance().isTasksetDownloadRunning) {
							Log.d(LOGTAG, "### manageStatusCodes() CASE 150.");
							AppStatus.getInstance().setTaskSetDownloadObligatory(true);
							Log.d(LOGTAG, "### manageStatusCodes() CASE 150 PROCESSED");
						}
						break;

					case 101:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 101.");
						Log.d(LOGTAG, "### manageStatusCodes() CASE 101 PROCESSED");
						AppToServiceBroadcaster.getMessage();
						break;

					case 102:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 102.");
						Log.d(LOGTAG, "### manageStatusCodes() CASE 102 PROCESSED");
						AppToServiceBroadcaster.sendConnectRequest();
						AppToServiceBroadcaster.requestVehicleData();
						break;

						/***** update informations  *****/

					case 110:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 110.");
						// An incremental update is requested only when a task set id existed at
						// the start of this call.
						if (gotTaskSetId) {
							Log.d(LOGTAG, "### manageStatusCodes() CASE 110 PROCESSED.");
							AppToServiceBroadcaster.getIncrementalUpdate();
						} else {
							Log.d(LOGTAG, "### manageStatusCodes() CASE 110 IGNORED.");
						}
						break;

					case 160:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 160.");
						AppToServiceBroadcaster.requestSpcStatus();
						break;
					case 105:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 105.");
						// When a task set exists, 105 also switches the role to slave before
						// requesting the complete master task data.
						if (noTaskSet) {
							Log.d(LOGTAG, "### manageStatusCodes() CASE 105 IGNORED. We have no task set");
						} else {
							Log.d(LOGTAG, "### manageStatusCodes() CASE 105 PROCESSED.");
							status.setIsSlave(true);
							status.setIsMaster(false);
							AppToServiceBroadcaster.getCompleteMasterTaskData();
						}
						break;

					case 106:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 106.");
						if (noTaskSet) {
							Log.d(LOGTAG, "### manageStatusCodes() CASE 106 IGNORED. we have no task set");
						} else {
							Log.d(LOGTAG, "### manageStatusCodes() CASE 106 PROCESSED.");
							AppToServiceBroadcaster.getCompleteMasterTaskData();
							AppLocalBroadcaster.broadcastShowAlertIntent("", getString(R.string.alertNotice), getString(R.string.alertMasterSetFinished), false, getString(R.string.alertOk), "");
						}
						break;

					case 109:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 109.");
						if (noTaskSet) {
							Log.d(LOGTAG, "### manageStatusCodes() CASE 109 IGNORED. we have no task set");
						} else {
							Log.d(LOGTAG, "### manageStatusCodes() CASE 109 PROCESSED.");
							status.setIsProcessMember(true);
							AppToServiceBroadcaster.getProcessChainMemberTaskStatusUpdate();
						}
						break;

					case 107:
						status.setIsProcessMember(true);
						Log.d(LOGTAG, "### manageStatusCodes() CASE 107.");
						break;

					case 190:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 190.");
						AppToServiceBroadcaster.sendGetNumberOfBalesInFieldRequest();
						break;

					case 170:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 170.");
						AppToServiceBroadcaster.requestDayTourList();
						break;

					case 140:
						Log.d(LOGTAG, "### manageStatusCodes() CASE 140.");
						// request the measure form only once per geofence violation
						if (!MyApplicationContext.getSharedPreferencesHandler().isGeofenceViolation()) {
							// The flag is set before the request and is never cleared in this
							// class. Further 140 codes therefore do nothing until other code
							// resets it.
							MyApplicationContext.getSharedPreferencesHandler().setGeofenceViolation(true);
							AppToServiceBroadcaster.requestGeofenceViolationMeasureForn();
						}
						break;

					default:
						break;
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Resets local state for an expired guest account. It sets the expiry preference, resets app
	 * status, deletes the current task set, refreshes the title, clears vehicle tracking and the
	 * running task, and deletes all stored measure form templates and forms.
	 */
	private static void onGuestAccountExpired(){
        MyApplicationContext.getSharedPreferencesHandler().setGuestAccessExpired(true);
		TaskSetHandler th = TaskSetHandler.getInstance();
		th.resetAppstatus();
		th.deleteCurrentTasksetFromDb();
        AppLocalBroadcaster.broadcastTitleUpdate();
		NewVehicleTrackingHandler.getInstance().clear();
		th.clearRunningTask();
        DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao().deleteAll();
        DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().deleteAll();
		NewVehicleTrackingHandler.getInstance().clear();
	}
	
	/**
	 * Asks the user to update or exit: the yes button opens the app's store listing, and the no
	 * button calls MainActivity.exit().
	 */
	private static void onAppVersionToOld(){
		String title = getString(R.string.version_to_old_title);
		String message = getString(R.string.version_to_old_message);
	    final String btnOneTxt = getString(R.string.version_to_old_option_update);
	    final String btnTwoTxt = getString(R.string.version_to_old_option_exit);
	    
	    final YesNoDialogClickListener listener = new YesNoDialogClickListener(){

			@Override
			public void onYesPressed(DialogInterface dialog) {
				 try {
					 MainActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.garbenor.farmpilot.app")));
				} catch (ActivityNotFoundException anfe) {
				    // When no activity handles the market scheme, the same listing is opened
				    // through its web address instead.
				    MainActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.garbenor.farmpilot.app")));
				}
				
			}

			@Override
			public void onNoPressed(DialogInterface dialog) {
				 MainActivity.getInstance().exit();
			}
	    	
	    };
	    
	    DialogUtil.showYesNoDialog(MainActivity.getInstance(), title, message , btnOneTxt, btnTwoTxt, listener, false);	

	}
    /**
     * Reads text from the application context's resources rather than from an activity.
     */
    private static String getString(int resId){
        return MyApplicationContext.getInstance().getResources().getString(resId);
    }

	/**
	 * This method sorts the given parameterList based on the given parameterOrder
	 */
	private static List<Integer> sortStatusCodesInOrder(final List<Integer> parameterList, final Integer... parameterOrder) {
		// Builds a new list in which each code from parameterOrder that occurs in parameterList is
		// moved over in that order, and the leftovers are then appended in their original order.
		// For example, [40, 7, 103, 110] gives [103, 110, 40, 7]. The caller's list is modified.
		final List<Integer> orderedList = new ArrayList<Integer>();

		for (int i = 0; i < parameterOrder.length; i++) {
			final Integer statusCodeConstant = parameterOrder[i];

			if (parameterList.contains(statusCodeConstant)) {
				orderedList.add(statusCodeConstant);
				// statusCodeConstant is an Integer, so this calls remove(Object), which drops the
				// first equal element rather than removing by index. Only one copy is moved per
				// listed code, so [110, 110] yields [110, 110], with the second copy appended
				// among the leftovers.
				parameterList.remove(statusCodeConstant);
			}
		}

		// after handling the sorted ones add the unsorted ones
		if (!parameterList.isEmpty()) {
			orderedList.addAll(parameterList);
		}

		return orderedList;
	}
	
}
