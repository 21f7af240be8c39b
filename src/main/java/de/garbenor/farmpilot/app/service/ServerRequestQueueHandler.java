/*
 * Drains a queue of server requests to a JSON service URL on the handler's looper thread, and
 * registers the terminal again whenever an account change is pending. Each handled message
 * refreshes the online state. While online, it sends queued requests in batches grouped by result
 * intent, then reports an empty queue and a traffic update. It ends by starting a reconnect if a
 * pending change exists and none is running. A reconnect sends a disconnect event when a terminal
 * GUID is known, then a register event built from the change type. On success it stores the GUID,
 * enqueues a connect event and restores saved preference history. The pending change and the
 * connecting flag share one lock because callers on other threads set them.
 */
package de.garbenor.farmpilot.app.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.DeploymentSettings;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.login.LoginSwitchType;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.service.database.ServerRequest;
import de.garbenor.farmpilot.app.service.database.ServerRequestFromQueue;
import de.garbenor.farmpilot.app.service.database.ServerRequestQueue;
import de.garbenor.farmpilot.app.service.evaluation.ResponseEvaluater;
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler;
import de.garbenor.farmpilot.app.utils.FarmpilotFileLogger;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.NetworkUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ChangeUserResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerRequestQueueHandler extends Handler {

    private final static String LOGTAG = ServerRequestQueueHandler.class.getSimpleName();

    /**
     * Key of the boolean that extractTerminalGuId requires to be true before it reads the GUID.
     */
    private static final String IS_REQUEST_SUCCESS = "succeeded";

    private ServerRequestQueue serverRequestQueue;

    private ConnectionStatusProperty connectionStatusProperty;

    private AppStatus appStatus;

    /**
     * Set only by stop() and never cleared, so after stopping every later message is ignored.
     */
    private boolean isStopped = false;

    private String farmpilotJSONServiceURL = "";

    /**
     * Recomputed by checkOnlineState on each handled message and on each enqueue; sending happens
     * only while it is true.
     */
    private boolean isReadyToSend;

    private ResponseEvaluater responseEvaluater;

    /**
     * Invoked at the end of any handler cycle that finds the queue empty.
     */
    private QueueEmptyCallBack queueEmptyCallBack;

    /**
     * Placed between event JSON strings when several queued requests are sent as one body;
     * extractEventCommandFromJson looks for it to label a body as a batch.
     */
    public final static String BATCH_ENTRY_DIVIDER = "-----BATCH-----";

    /**
     * Non-null means a registration is wanted: each handler cycle starts a reconnect for it unless
     * one is already running. Both register outcomes clear it.
     */
    private PendingAccountChange pendingAccountChange = null;

    // multiple threads (i.e. the mainthread) can change this for some cycles of the ServerRequestQueueHandler-looper-thread. so lock it.
    private final Object pendingAccountChangeLock = new Object();

    /**
     * True from the start of reconnectToServer until onRegisterFailed or onRegisterSuccess; it
     * keeps handleMessage and enqueueServerRequest from starting a second registration in
     * parallel.
     */
    private boolean isConnecting = false;

    public ServerRequestQueueHandler(Looper looper,
                                     ServerRequestQueue serverRequestQueue,
                                     ConnectionStatusProperty connectionStatusProperty,
                                     ResponseEvaluater responseEvaluater,
                                     QueueEmptyCallBack queueEmptyCallBack) {
        super(looper);
        this.serverRequestQueue = serverRequestQueue;
        this.connectionStatusProperty = connectionStatusProperty;
        this.appStatus = AppStatus.getInstance();
        // The service URL is read once here, so a later change to the deployment settings is not
        // seen by this instance.
        this.farmpilotJSONServiceURL = DeploymentSettings.getFarmpilotUrl(MyApplicationContext.getInstance());
        this.responseEvaluater = responseEvaluater;
        this.queueEmptyCallBack = queueEmptyCallBack;
    }

    public void stop() {
        isStopped = true;
        isReadyToSend = false;
        this.removeCallbacks(null);
    }

    /**
     * The message content is ignored; any message, such as the empty ones sent after enqueueing,
     * runs one full cycle. The online check comes first so that isReadyToSend is current before
     * sending.
     */
    @Override
    public void handleMessage(Message msg) {
        if (isStopped) {
            return;
        }
        checkOnlineState();
        if (!serverRequestQueue.isEmpty() && isReadyToSend) {
            sendQueuedServerRequests();
        }
        // The queue is checked again after sending because a send can empty it. A send that fails
        // on an exception leaves entries in place, so the callback is skipped.
        if (serverRequestQueue.isEmpty()) {
            queueEmptyCallBack.onQueueIsEmpty();
        }
        AppLocalBroadcaster.broadcastTrafficUpdate();

        reconnectToServer();
    }

    private void reconnectToServer() {
        // The connecting check stops repeated messages from launching overlapping registrations
        // for the same pending change.
        if (getPendingAccountChange() != null && !isConnecting()) {
            reconnectToServer(getPendingAccountChange());
        }
    }

    public boolean isConnecting() {
        synchronized (this.pendingAccountChangeLock) {
            return isConnecting;
        }
    }

    public void setConnecting(boolean isConnecting) {
        synchronized (this.pendingAccountChangeLock) {
            this.isConnecting = isConnecting;
        }
    }

    /**
     * @param pendingAccountChangeParam is captured by anonymous code inside the AsyncTask. But pendingAccountChange could probably be set to null by the async-task before it finished.
     */
    public void reconnectToServer(final PendingAccountChange pendingAccountChangeParam) {
        // The flag is set before any asynchronous work, so handler cycles that run while the tasks
        // are in flight skip the reconnect.
        setConnecting(true);
        this.connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.CONNECTING);

        String terminalGuid = AppStatus.getInstance().getTerminalGuid();
        // A known GUID means the terminal is currently registered, so a disconnect event goes out
        // first. The register follows in its completion callback whether or not the disconnect
        // succeeded.
        if (terminalGuid != null) {
            String disconnectJson = JSONUtils.createDisconnectEventJSON(MyApplicationContext.getAppVersion(),
                    MyApplicationContext.getInstance().getString(R.string.fp_version_description));
            new SendToFarmpilotTask(disconnectJson, new SendToFarmpilotTask.OnRequestFinishedListener() {
                @Override
                public void onFinished(boolean isSucceeded, String result) {
                    // Stored login data is cleared only for switch types that ask for it; the new
                    // credentials come from the pending change itself.
                    if (pendingAccountChangeParam.getLoginSwitchType().isResetLoginData()) {
                        AppStatus.getInstance().setLoginUserName(null);
                        AppStatus.getInstance().setLoginUserPassword(null);
                    }
                    registerAtServer(createRegisterEvent(pendingAccountChangeParam));
                }
            }).execute();
        } else {
            // Without a GUID there is nothing to disconnect, so registration starts at once, and
            // the stored credentials are left as they are.
            registerAtServer(createRegisterEvent(pendingAccountChangeParam));
        }
    }

    private String createRegisterEvent(PendingAccountChange pendingAccountChangeParam) {

        // A null change still produces a register event, using placeholder credentials. The
        // default branch treats unknown types like a user change.
        if (pendingAccountChangeParam == null) {
            return createRegisterEventForUser(new UserCredentials("invalid", "invalid"), "invalid");
        }

        switch (pendingAccountChangeParam.getLoginSwitchType()) {
            case CHANGE_USER:
                return createRegisterEventForUser(pendingAccountChangeParam.getUserCredentials(), pendingAccountChangeParam.getTerminalId());
            case CHANGE_VEHICLE:
                return createRegisterEventForVehicleSwitch(pendingAccountChangeParam.getTerminalGuid());
            case VEHICLE_RADAR:
                return createRegisterEventForVehicleRadar(pendingAccountChangeParam.getTargetVehicleId(), pendingAccountChangeParam.getTerminalId());

            default:
                return createRegisterEventForUser(pendingAccountChangeParam.getUserCredentials(), pendingAccountChangeParam.getTerminalId());
        }
    }

    private String createRegisterEventForVehicleSwitch(String terminalGuid) {
        return JSONUtils.createChangeVehicleEventJson(terminalGuid);
    }

    private String createRegisterEventForVehicleRadar(String hostTerminalId, String masterTerminalId) {
        return JSONUtils.createRegisterForMasterAccountEventJSON(hostTerminalId, masterTerminalId);
    }

    private String createRegisterEventForUser(UserCredentials loginUserCredentials, String terminalId) {
        String registerEvent = JSONUtils.createRegisterEventJSON(terminalId, loginUserCredentials.getUsername(),
                loginUserCredentials.getPassword(), MyApplicationContext.getAppVersion(),
                MyApplicationContext.getInstance().getString(R.string.fp_version_description));
        // If no register JSON can be built, the failure is reported as wrong credentials and null
        // is returned, which makes registerAtServer do nothing.
        if (registerEvent == null || registerEvent.length() <= 0) {
            Log.e(LOGTAG, "connectToFarmpilotIfNecessary() failed. Unable to build register request.");
            this.connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.WRONG_CREDENTIALS);
            onRegisterFailed(ChangeUserResult.WRONG_CREDENTIALS);
            registerEvent = null;
        }
        return registerEvent;
    }

    private void registerAtServer(String jsonRegisterEvent) {
        // Null means the failure was already reported while building the event.
        if (jsonRegisterEvent == null) {
            return;
        }
        new SendToFarmpilotTask(jsonRegisterEvent, new SendToFarmpilotTask.OnRequestFinishedListener() {
            @Override
            public void onFinished(boolean isSucceeded, String result) {
                // The request itself failed, so no response body is inspected.
                if (!isSucceeded) {
                    connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.FAILED_TO_CONNECT_UNKNOWN_REASON);
                    onRegisterFailed(ChangeUserResult.SERVER_ERROR);
                } else {
                    PendingAccountChange pendingAccountChange1 = getPendingAccountChange();
                    String guId;
                    // For a vehicle change the GUID comes from the pending change. Every other
                    // type takes element 0 of the response's eventResult.
                    if (pendingAccountChange1 != null && pendingAccountChange1.getLoginSwitchType() == LoginSwitchType.CHANGE_VEHICLE) {
                        guId = getPendingAccountChange().getTerminalGuid();
                    } else {
                        guId = extractTerminalGuId(result);
                    }
                    String statusCode = getStatusCode(result);
                    // Registration counts as accepted only with a GUID and status "0" or "17".
                    // Example: a user change answered with status "1002" gives WRONG_CREDENTIALS;
                    // status "8" is logged as SERVER_ERROR without changing the connection status.
                    // Any failing code for other change types gives UNKNOWN.
                    if (guId == null || (!"0".equals(statusCode) && !"17".equals(statusCode))) {

                        if (pendingAccountChange1 != null && pendingAccountChange1.getLoginSwitchType() == LoginSwitchType.CHANGE_USER) {
                            if ("1".equals(statusCode) || "1002".equals(statusCode) || "1005".equals(statusCode) || "1006".equals(statusCode)) {
                                connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.WRONG_CREDENTIALS);
                                onRegisterFailed(ChangeUserResult.WRONG_CREDENTIALS);
                            } else if ("8".equals(statusCode)) {
                                Log.e(LOGTAG, "The farmpilot server experienced an internal error. Result: " + result);
                                onRegisterFailed(ChangeUserResult.SERVER_ERROR);
                            } else if ("151".equals(statusCode)) {
                                connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.WRONG_CREDENTIALS);
                                onRegisterFailed(ChangeUserResult.TERMINAL_GUEST_HAS_NO_SETTLEMENT);
                            } else {
                                onRegisterFailed(ChangeUserResult.UNKNOWN);
                            }
                        } else {
                            onRegisterFailed(ChangeUserResult.UNKNOWN);
                        }
                    } else {
                        // worked
                        AppStatus.getInstance().setTerminalGuid(guId);

                        // The connect event goes through enqueueServerRequest, so it faces the
                        // same terminalGUId check and queue rules as any other event.
                        ServerRequest serverRequest = new ServerRequest();
                        serverRequest.resultIntentName = "farmpilot.connected.intent";
                        String jsonConnectEvent = JSONUtils.createConnectEventJSON(MyApplicationContext.getAppVersion(),
                                MyApplicationContext.getInstance().getString(R.string.fp_version_description));
                        serverRequest.eventJson = jsonConnectEvent;
                        enqueueServerRequest(serverRequest);
                        // Both accepted codes lead to onRegisterSuccess: "0" sets CONNECTED and
                        // "17" sets ACCES_DENIED.
                        if ("0".equals(statusCode)) {
                            connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.CONNECTED);
                        } else {
                            connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.ACCES_DENIED);
                        }
                        onRegisterSuccess(guId);
                    }
                }
            }
        }).execute();
    }

    /**
     * The pending change is cleared, so a failed registration is not retried automatically; a
     * caller must set a new pending change.
     */
    private void onRegisterFailed(final ChangeUserResult resultReason) {
        AppLocalBroadcaster.broadcastChangeUserResult(resultReason);
        resetPendingAccountChange();
        setConnecting(false);
    }

    public void resetPendingAccountChange() {
        synchronized (this.pendingAccountChangeLock) {
            this.pendingAccountChange = null;
        }
    }

    /**
     * Credentials are copied from the pending change into AppStatus before it is cleared, so
     * enqueueServerRequest can reconnect with them later.
     */
    private void onRegisterSuccess(String guId) {
        AppStatus.getInstance().setTerminalGuid(guId);
        AppLocalBroadcaster.broadcastChangeUserResult(ChangeUserResult.LOGIN_SUCCESS);

        PendingAccountChange pendingAccount = getPendingAccountChange();
        if (pendingAccount != null && pendingAccount.getUserCredentials() != null) {
            AppStatus.getInstance().setLoginUserName(pendingAccount.getUserCredentials().getUsername());
            AppStatus.getInstance().setLoginUserPassword(pendingAccount.getUserCredentials().getPassword());
        }

        // relapse set restricted mode if necessary
        boolean showVehicleRadarAlert = false;
        // For every change except VEHICLE_RADAR, saved history values for restricted mode and the
        // constricted task list are written back as current settings and then removed. Restoring
        // either one raises the restart alert.
        if (pendingAccount != null && pendingAccount.getLoginSwitchType() != LoginSwitchType.VEHICLE_RADAR) {
            SharedPreferencesHandler sharedPreferencesHandler = MyApplicationContext.getSharedPreferencesHandler();

            // restricted mode
            if (sharedPreferencesHandler.getRestrictedModeHistoryValue() != null) {
                sharedPreferencesHandler.setRestrictedMode(sharedPreferencesHandler.getRestrictedModeHistoryValue());
                sharedPreferencesHandler.removeRestrictedModeHistoryValue();

                showVehicleRadarAlert = true;
            }

            // simplified taskList
            if (sharedPreferencesHandler.getConstrictedTaskListHistoryValue() != null) {
                sharedPreferencesHandler.setIsConstrictedTaskList(sharedPreferencesHandler.getConstrictedTaskListHistoryValue());
                sharedPreferencesHandler.removeConstrictedTaskListHistoryValue();

                showVehicleRadarAlert = true;
            }
        }
        // The pending change is cleared only after it has been read above for credentials and
        // switch type.
        resetPendingAccountChange();
        setConnecting(false);

        if (showVehicleRadarAlert) {
            // show the restart dialog after a short delay
            long timeoutDuration = 1500;
            // Posted to the main looper because the dialog needs the UI thread, and delayed by
            // 1500 ms. With no MainActivity nothing is shown, although the settings have already
            // been restored. Confirming the dialog restarts the app.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {

                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity == null) {
                    return;
                }
                new FarmpilotDialogBuilder(MainActivity.getInstance())
                        .setTitle(R.string.title_fleet_vehicle_radar)
                        .setMessage(R.string.app_config_changed_message)
                        .setCancelable(false)
                        .addButton(R.string.alertOk, (dialog, id) -> {
                            dialog.dismiss();
                            MyApplicationContext.getInstance().restartApp();
                        })
                        .create()
                        .show();

            }, timeoutDuration);
        }
    }

    /**
     * Returns element 0 of eventResult only when "succeeded" is true; for example
     * {"succeeded":true,"eventResult":["g1"]} gives "g1". A missing key or a parse error is logged
     * and gives null.
     */
    private String extractTerminalGuId(String registerResultString) {
        if (registerResultString == null) {
            return null;
        }

        try {
            JSONObject registerResultObject = new JSONObject(registerResultString);
            if (!registerResultObject.getBoolean(IS_REQUEST_SUCCESS)) {
                return null;
            }
            JSONArray resultArray = registerResultObject.getJSONArray("eventResult");
            //resultArray[0] := terminalGuId

            String guId;
            if (resultArray != null) {
                guId = resultArray.getString(0);
            } else {
                guId = null;
            }

            return guId;
        } catch (JSONException e) {
            Log.w(LOGTAG, "extractTerminalGuId() failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads element 0 of statusCodes without looking at "succeeded"; for example
     * {"statusCodes":["17"]} gives "17". A missing key, bad JSON or null input gives null.
     */
    private String getStatusCode(String registerResultString) {
        if (registerResultString == null) {
            return null;
        }
        String statusCode = null;

        try {
            JSONObject registerResultObject = new JSONObject(registerResultString);
            JSONArray resultArray = registerResultObject.getJSONArray("statusCodes");
            if (resultArray != null) {
                statusCode = resultArray.getString(0);
            }
        } catch (JSONException e) {
            Log.w(LOGTAG, "getStatusCode() failed: " + e.getMessage());
        }
        return statusCode;
    }

    /**
     * Going offline sets WAITING_FOR_NETWORK; coming back online leaves the connection status
     * unchanged and only allows sending again.
     */
    private void checkOnlineState() {
        boolean isOnline = NetworkUtil.isOnline(MyApplicationContext.getInstance());
        if (!isOnline) {
            this.connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.WAITING_FOR_NETWORK);
            isReadyToSend = false;
        } else {
            isReadyToSend = true;
        }
    }

    /**
     * Loops until the queue is empty, each pass sending one group of requests that share a result
     * intent. The loop relies on sendQueuedRequestsAsBatch either removing the group or throwing.
     * Any exception ends the whole drain and leaves the remaining entries for a later message.
     * Status becomes SENDING_CACHED_EVENTS while more than two entries are queued.
     */
    private void sendQueuedServerRequests() {
        List<ServerRequestFromQueue> recordsToSend = null;
        try {
            while (!serverRequestQueue.isEmpty()) {
                if (serverRequestQueue.getCount() > 2) {
                    this.connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.SENDING_CACHED_EVENTS);
                }
                recordsToSend = serverRequestQueue.peekRequestsWithSameIntent();
                sendQueuedRequestsAsBatch(recordsToSend);
            }
        } catch (Exception e) {
            // The log label is the result intent of the group that was being sent, or "unknown" if
            // none was fetched.
            String loggerIntent = "unknown";
            if (recordsToSend != null && recordsToSend.size() > 0) {
                loggerIntent = recordsToSend.get(0).resultIntentName;
                FarmpilotFileLogger.logTimeAccountingServiceIfIntentMatches(loggerIntent, "canceled sending because of exception: " + e);
            }
            if (FarmpilotFileLogger.isNetworkTrafficLoggingEnabled()) {
                FarmpilotFileLogger.logResponseToFile(MyApplicationContext.getInstance(), loggerIntent, "canceled sending because of exception: " + e.getMessage());
            }

            this.connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.FAILED_TO_CONNECT_UNKNOWN_REASON);
            Log.e(LOGTAG, "sendQueuedServerRequests() failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Requires a non-empty list, because the intent name is read from element 0. The event JSON
     * strings are joined with the divider: requests A, B and C become
     * "A-----BATCH-----B-----BATCH-----C".
     */
    public void sendQueuedRequestsAsBatch(List<ServerRequestFromQueue> requests) throws Exception {
        ServerRequest batchRequest = new ServerRequest();
        batchRequest.resultIntentName = requests.get(0).resultIntentName;
        batchRequest.eventJson = "";
        for (ServerRequestFromQueue singleRequest : requests) {
            if (batchRequest.eventJson.length() > 0) {
                batchRequest.eventJson += BATCH_ENTRY_DIVIDER;
            }
            batchRequest.eventJson += singleRequest.eventJson;
        }
        FarmpilotFileLogger.logTimeAccountingServiceIfIntentMatches(batchRequest.resultIntentName, "sending: " + batchRequest.eventJson);
        String rawResponse = sendServerRequest(batchRequest);
        FarmpilotFileLogger.logTimeAccountingServiceIfIntentMatches(batchRequest.resultIntentName, "server response: " + rawResponse);
        ServerResponseInformation responseInformation = ServerResponseInformation.create(batchRequest.resultIntentName, rawResponse);

        // Entries are removed when the response is unparsable (null), successful, or not marked
        // for retry; the evaluater then receives that result, possibly null. Only success=false
        // together with retry=true keeps them, and the exception stops the drain loop.
        if (responseInformation == null || responseInformation.isSuccess || !responseInformation.isRetry) {
            for (ServerRequestFromQueue singleRequest : requests) {
                this.serverRequestQueue.remove(singleRequest);
            }
            Log.d(LOGTAG, "Server batch request sended: " + batchRequest);
            this.responseEvaluater.evaluateServerResponse(responseInformation);
        } else {
            throw new Exception("Server request bounced (success=false, retry=true). Will retry request later: " + batchRequest.toString());
        }
    }

    /**
     * Exceptions from the POST call are not caught here; they reach the catch in
     * sendQueuedServerRequests.
     */
    private String sendServerRequest(ServerRequest request) throws Exception {
        Log.d(LOGTAG, "sending:" + request);
        boolean isNetworkTrackingEnabled = FarmpilotFileLogger.isNetworkTrafficLoggingEnabled();
        String loggerIntent = extractEventCommandFromJson(request.eventJson);
        if (isNetworkTrackingEnabled) {
            FarmpilotFileLogger.logRequestToFile(MyApplicationContext.getInstance(), loggerIntent, request.eventJson);
        }
        String jsonResponseString = null;
        jsonResponseString = HTTPServiceHandler.makeServicePOSTCall(farmpilotJSONServiceURL, request.eventJson);
        if (isNetworkTrackingEnabled) {
            FarmpilotFileLogger.logResponseToFile(MyApplicationContext.getInstance(), loggerIntent, jsonResponseString);
        }
        return jsonResponseString;
    }

    /**
     * Gives a label for traffic logs only. A batch body gives "BATCH". Otherwise the text after
     * the first "command" is split on quotes and piece 2 is taken: {"command":"x"} leaves ":"x"},
     * which splits into "", ":", "x", "}" and gives "x". Any exception, such as null input or no
     * match, gives "EventParsingFailed".
     */
    public static String extractEventCommandFromJson(String eventJson) {
        try {
            if (eventJson.contains(BATCH_ENTRY_DIVIDER)) {
                return "BATCH";
            }
            return eventJson.split("command")[1].split("\"")[2];
        } catch (Exception e) {
            return "EventParsingFailed";
        }
    }

    /**
     * Enqueues the given ServerRequest if all required parameters are filled
     *
     * @param serverRequest the request to enqueue
     */
    public void enqueueServerRequest(ServerRequest serverRequest) {
        // Refreshes isReadyToSend for the handler cycle that the enqueue triggers.
        checkOnlineState();
        boolean isAllRequiredParametersFilled = checkRequirdParamsFilled(serverRequest);

        if (isAllRequiredParametersFilled) {
            enqueueRequestIfAllowed(serverRequest);
        } else {
            Log.e(LOGTAG, "dropped event because of missing terminalGuId:"
                    + serverRequest.resultIntentName + " : " + serverRequest.eventJson);
            // A message is sent even for a dropped event, so a cycle still runs and can start a
            // pending reconnect.
            this.sendEmptyMessage(0);
        }
        // Without a GUID, a reconnect starts on the caller's thread using the stored credentials,
        // unless one is already running. This change is passed directly and not stored as the
        // pending change. Without stored credentials only the status is set.
        String terminalGuid = AppStatus.getInstance().getTerminalGuid();
        if (terminalGuid == null && !isConnecting()) {
            String loginUserName = AppStatus.getInstance().getLoginUserName();
            String loginUserPassword = AppStatus.getInstance().getLoginUserPassword();
            if (loginUserName != null && loginUserPassword != null) {
                reconnectToServer(new PendingAccountChange(LoginSwitchType.CHANGE_USER, appStatus.getTerminalId(),
                        new UserCredentials(loginUserName, loginUserPassword), null, null));
            } else {
                this.connectionStatusProperty.setConnectionStatus(FarmpilotConnectionStatus.WRONG_CREDENTIALS);
            }
        }
    }

    /**
     * A task-set update is dropped while an incremental update is unprocessed. When guest access
     * has expired, the whole queue is cleared and the new request is not added. Only the last
     * branch adds the request and triggers a send cycle.
     */
    private void enqueueRequestIfAllowed(ServerRequest serverRequest) {
        Log.d(LOGTAG, "try to enqueue: " + serverRequest);
        boolean isGuestAccess = MyApplicationContext.getSharedPreferencesHandler().isGuestAccessExpired();
        if ("farmpilot.tasksetupdate.received.intent".equals(serverRequest.resultIntentName) && appStatus.isUnprocessedIncrementalUpdate()) {
            //don't add while an incremental update is unprocessed
        } else if (isGuestAccess) {
            // queue needs to be empty in guest access.
            serverRequestQueue.removeAll();
        } else {
            this.serverRequestQueue.add(serverRequest);
            this.sendEmptyMessage(0);
        }
    }

    /**
     * Requires parseable JSON with a non-empty "terminalGUId" string; a missing key throws and
     * gives false.
     */
    private boolean checkRequirdParamsFilled(ServerRequest serverRequest) {
        boolean isAllRequiredParametersFilled = false;

        try {
            JSONObject jsonEvent = new JSONObject(serverRequest.eventJson);
            String terminalGuidFromJsonEvent = jsonEvent.getString("terminalGUId");
            if (terminalGuidFromJsonEvent != null && !"".equals(terminalGuidFromJsonEvent)) {
                isAllRequiredParametersFilled = true;
            }
        } catch (JSONException e) {
            isAllRequiredParametersFilled = false;
        }
        return isAllRequiredParametersFilled;
    }

    /**
     * Reads under the lock so that callers on other threads see the latest value set through the
     * setters.
     */
    public synchronized PendingAccountChange getPendingAccountChange() {
        synchronized (this.pendingAccountChangeLock) {
            if (this.pendingAccountChange == null) {
                return null;
            }
            return this.pendingAccountChange;
        }
    }

    /**
     * Each of these setters replaces any change already pending, and a null key argument clears
     * it. The setters send no message; the change is acted on at the next handler cycle when no
     * connect is running.
     */
    public synchronized void setPendingAccountChangeVehicleChange(String terminalGuid, String terminalId) {
        synchronized (this.pendingAccountChangeLock) {
            if (terminalGuid == null) {
                this.pendingAccountChange = null;
            } else {
                this.pendingAccountChange = new PendingAccountChange(LoginSwitchType.CHANGE_VEHICLE,
                        terminalGuid, null, null, terminalId);
            }
        }
    }

    public synchronized void setPendingAccountChangeUserLogin(UserCredentials loginUserCredentials, String terminalId) {
        synchronized (this.pendingAccountChangeLock) {
            if (loginUserCredentials == null) {
                this.pendingAccountChange = null;
            } else {
                this.pendingAccountChange = new PendingAccountChange(LoginSwitchType.CHANGE_USER,
                        terminalId, new UserCredentials(loginUserCredentials), null, null);
            }
        }
    }

    /**
     * The master account terminal ID goes in the slot where the user-login setter places its
     * terminal ID, and the new vehicle's ID in the target slot that createRegisterEvent reads for
     * VEHICLE_RADAR.
     */
    public synchronized void setPendingAccountChangeVehicleRadar(String newVehicleTerminalId, String masterAccountTerminalId) {
        synchronized (this.pendingAccountChangeLock) {
            if (newVehicleTerminalId == null) {
                this.pendingAccountChange = null;
            } else {
                this.pendingAccountChange = new PendingAccountChange(LoginSwitchType.VEHICLE_RADAR,
                        masterAccountTerminalId, null, newVehicleTerminalId, null);
            }
        }
    }

    abstract class CallBack {
        abstract void onReceive(boolean result);
    }
}
