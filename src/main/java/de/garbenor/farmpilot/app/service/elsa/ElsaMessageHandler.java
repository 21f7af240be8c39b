/*
 * Receives broadcast intents from the ELSA app, turns a loading point message into a JSON server
 * request queued through ServerRequestQueueHandler, and broadcasts an acknowledgement or a failure
 * back with the original bundle. isElsaMessage checks the action first. handleMessageFromElsaApp
 * then reads the nested bundle, fills JSONUtils.LoadingPointFinishedParams, builds the JSON and
 * enqueues it. Messages of any other non-null type are acknowledged without being queued.
 */
package de.garbenor.farmpilot.app.service.elsa;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.service.ServerRequestQueueHandler;
import de.garbenor.farmpilot.app.service.database.ServerRequest;
import de.garbenor.farmpilot.app.utils.JSONUtils;

public class ElsaMessageHandler {
	private static final String LOGTAG = ElsaMessageHandler.class.getName();

	private ServerRequestQueueHandler serverRequestQueueHandler;
	/**
	 * Prefix put in front of ELSA job ids to form the task id sent to the server.
	 */
	public static final String TSK = "TSK";

	public ElsaMessageHandler(ServerRequestQueueHandler serverRequestQueueHandler) {
		super();
		this.serverRequestQueueHandler = serverRequestQueueHandler;
	}

	public static boolean isElsaMessage(Intent intent) {
		// Returns false for a null intent or for any action other than ELSA_INTENT, so callers can
		// test intents before handing them to handleMessageFromElsaApp.
		return intent != null && ElsaConstants.ELSA_INTENT.equals(intent.getAction());
	}

	public void handleMessageFromElsaApp(Intent intent) {
		Bundle bundle = intent.getExtras().getBundle(ElsaConstants.ELSA_MESSAGE_BUNDLE_ID);
		String messageType;

		// Every exception from reading the bundle, building the JSON or enqueueing is caught below
		// and answered with a failure broadcast instead of reaching the caller.
		try {
			messageType = bundle.getString(ElsaConstants.ELSA_MESSAGE_TYPE);

			// A message without a type is neither queued nor answered.
			if (bundle != null && messageType != null) {
				if (ElsaConstants.ELSA_MESSAGE_TYPE_LOADING_POINT.equals(messageType)) {
					JSONUtils.LoadingPointFinishedParams loadingPointFinishedParams = new JSONUtils.LoadingPointFinishedParams();

					loadingPointFinishedParams.taskSetId = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_TASKSET_ID);
					loadingPointFinishedParams.jobId = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_JOB_ID);
					// The id is converted after it is read, so "42" becomes "TSK42"; a missing id
					// becomes "TSKnull" through string concatenation.
					loadingPointFinishedParams.jobId = convertElsaTaskIdToFarmpilotTaskId(loadingPointFinishedParams.jobId);
					loadingPointFinishedParams.imeiOrKfz = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_IMEI_OR_KFZ);
					// Bundle.getInt and getDouble give 0 and 0.0 for missing keys, so an absent
					// revision or weight is sent as zero rather than failing.
					loadingPointFinishedParams.revision = bundle.getInt(ElsaConstants.ELSA_MESSAGE_BUNDLE_REVISION);
					loadingPointFinishedParams.deliveryNo = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_DELIVERY_NO);
					loadingPointFinishedParams.deliveryAddress = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_DELIVERY_ADDRESS);
					loadingPointFinishedParams.loadingDate = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_LOADING_DATE);
					loadingPointFinishedParams.loadingTime = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_LOADING_TIME);
					loadingPointFinishedParams.latitude = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_LATITUDE);
					loadingPointFinishedParams.longitude = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_LONGITUDE);
					loadingPointFinishedParams.loaderId = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_LOADER_ID);
					loadingPointFinishedParams.loaderName = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_LOADER_NAME);
					loadingPointFinishedParams.loaderDevice = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_LOADER_DEVICE);
					loadingPointFinishedParams.carrierId = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_CARRIER_ID);
					loadingPointFinishedParams.carrierName = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_CARRIER_NAME);
					loadingPointFinishedParams.splitLoadWeight = bundle.getDouble(ElsaConstants.ELSA_MESSAGE_BUNDLE_SPLIT_LOAD_WEIGHT);
					loadingPointFinishedParams.truckImei = bundle.getString(ElsaConstants.ELSA_MESSAGE_BUNDLE_TRUCK_IMEI);

					String jsonString = JSONUtils.createElsaLoadingPointEventJSON(loadingPointFinishedParams);
					// The request pairs the loading point server command with the JSON body;
					// delivery to the server is left to the queue handler.
					ServerRequest serverRequest = new ServerRequest(ElsaConstants.ELSA_LOADING_POINT_SERVER_INTENT, jsonString);
					serverRequestQueueHandler.enqueueServerRequest(serverRequest);
				}
				// The acknowledgement goes out only after enqueueing returned without throwing, so
				// ELSA receives either this reply or the failure reply for a message, not both.
				sendEventRecivedToElsa(bundle);
			}
		} catch (Throwable e) {
			Log.e(LOGTAG, "failed to unpack elsa message", e);
			sendEventFailedToElsa(bundle);
		}
	}

	/**
	 * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages that are in the
	 * stopped state, and the application context sends it so no activity is needed.
	 */
	private void sendEventFailedToElsa(Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(ElsaConstants.ELSA_EVENT_FAILED_INTENT);
		intent.putExtra(ElsaConstants.ELSA_MESSAGE_BUNDLE_ID, bundle);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		MyApplicationContext.getInstance().sendBroadcast(intent);
	}

	/**
	 * Built the same way as the failure reply, differing only in the action.
	 */
	private void sendEventRecivedToElsa(Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(ElsaConstants.ELSA_EVENT_RECIVED_INTENT);
		intent.putExtra(ElsaConstants.ELSA_MESSAGE_BUNDLE_ID, bundle);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		MyApplicationContext.getInstance().sendBroadcast(intent);
	}

	private String convertElsaTaskIdToFarmpilotTaskId(String jobId) {
		// Plain concatenation with no check for an existing prefix, so an id that already starts
		// with TSK gets a second one.
		return TSK + jobId;
	}
}
