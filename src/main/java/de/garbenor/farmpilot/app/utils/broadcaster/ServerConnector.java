/*
 * Sends a JSON event as an HTTP POST to the deployment's server URL on a background AsyncTask and
 * reports the outcome through OnResultRecivedListener once the task finishes, on the UI thread. A
 * request is repeated while the response is missing or is a failure marked as retryable, until a
 * time budget or a retry cap runs out. The sendEvent overloads only create and start a
 * ServerRequestTask. sendEventAndBlockUi wraps the caller's listener so that a loading-dialog
 * broadcast brackets the request, and on failure it can offer a retry/cancel dialog that restarts
 * the whole call.
 */
package de.garbenor.farmpilot.app.utils.broadcaster;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import de.garbenor.farmpilot.app.DeploymentSettings;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.service.HTTPServiceHandler;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.utils.NetworkUtil;

import java.util.Date;

public class ServerConnector {

    public static final long DEFAULT_TIME_TO_RETRY_MS = 20000;
    /**
     * Any value of zero or below makes sendRequest fall back to TIME_OUT_SYNCHRON_REQUEST_MS; -1
     * is simply one such value.
     */
    public static final long NO_CUSTOM_TIMEOUT = -1;
    private static final String LOGTAG = ServerConnector.class.getName();

    /**
     * Subtracted from the retry deadline so that no new attempt starts in the last 100 ms of the
     * budget.
     */
    private static final int MIN_TIME_TO_EXECUTE_REQUEST_MS = 100;
    /**
     * Counts retries only, not the first attempt, so at most 101 requests are sent per task.
     */
    private static final int MAX_NUMBER_OF_RETRYES = 100;
    public static final long TIME_OUT_SYNCHRON_REQUEST_MS = 10 * 1000;

    /**
     * Driven by the buttons of createNoNetworkAlert; cancel is also called directly when no dialog
     * can be shown.
     */
    public interface RetryCallback {
        void retry();
        void cancel();
    }

    /**
     * onFailure receives three nulls when there was no response at all or the user cancelled the
     * retry dialog.
     */
    public interface OnResultRecivedListener {
        void onSuccess(String statusCodes, String eventResult, String resultList);
        void onFailure(String statusCodes, String eventResult, String resultList);
    }

    public static void sendEvent(String eventJSON, OnResultRecivedListener onResultCallback, Context context, long maxTimeToRetryMs) {
        sendEvent(eventJSON, onResultCallback, context, maxTimeToRetryMs, NO_CUSTOM_TIMEOUT);
    }

    /**
     * Holds the state of one send: startTime, retryCount and the caller's listener; a new instance
     * is created per sendEvent call.
     */
    private static class ServerRequestTask extends AsyncTask<Void, Void, ServerResponseInformation> {

        private static final int DELAY_BEFORE_RETRY = 500;
        private static final int DELAY_BEFORE_RETRY_LOOKING_FOR_NETWORK = 1000;
        private Date startTime;
        private String eventJsonString;
        private Context context;
        private OnResultRecivedListener onResultCallback;
        private long maxTimeToRetryMs;
        private long customTimeout;

        private int retryCount = 0;


        private ServerRequestTask(String eventJsonString, OnResultRecivedListener onResultCallback, Context context, long maxTimeToRetryMs, long customTimeout) {
            this.eventJsonString = eventJsonString;
            this.context = context;
            this.onResultCallback = onResultCallback;
            this.maxTimeToRetryMs = maxTimeToRetryMs;
            this.customTimeout = customTimeout;
        }

        @Override
        protected ServerResponseInformation doInBackground(Void... params) {
            // Must be set before the first isRetryPossible call, which measures the time budget
            // from here.
            startTime = new Date();
            ServerResponseInformation responseInfo = sendRequest();

            // A null response (an exception or no answer) or a failure with isRetry set loops
            // again; success or a non-retryable failure ends the loop at once.
            while ((responseInfo == null || (!responseInfo.isSuccess && responseInfo.isRetry)) && isRetryPossible()) {
                whaitForNetworkOrRetryTimeout();
                // Returning after cancellation means AsyncTask calls onCancelled instead of
                // onPostExecute, so the listener is never told.
                if(isCancelled()) {
                  return null;
                }
                responseInfo = retrySendRequest();
            }
            return responseInfo;
        }

        /**
         * When online, waits a fixed 500 ms; when offline, polls every 1000 ms until the network
         * returns, the budget is spent or the task is cancelled.
         */
        private void whaitForNetworkOrRetryTimeout() {
            if (NetworkUtil.isOnline(context)) {
                sleepForMs(DELAY_BEFORE_RETRY);
            } else {
                while (isRetryPossible() && !NetworkUtil.isOnline(context)) {
                    if(isCancelled()) break;
                    sleepForMs(DELAY_BEFORE_RETRY_LOOKING_FOR_NETWORK);
                }
            }
        }

        /**
         * An interrupt is swallowed, so it only shortens this wait and does not stop the retry
         * loop.
         */
        private void sleepForMs(long durationMs) {
            try {
                Log.d(LOGTAG, "waiting for internet connection");
                Thread.sleep(durationMs);
            } catch (InterruptedException e) {
            }
        }

        private ServerResponseInformation sendRequest() {
            ServerResponseInformation responseInformation = null;
            // The URL is read again on every attempt, so a retry uses the current setting.
            String farmpilotUrl = DeploymentSettings.getFarmpilotUrl(context);
            try {
                Log.d(LOGTAG, "Syncron request: " + eventJsonString);
                // A positive custom timeout wins; otherwise each attempt is limited to 10 s.
                if(customTimeout > 0){
                    responseInformation = ServerResponseInformation.create("SyncronReuest", HTTPServiceHandler.makeServicePOSTCall(farmpilotUrl, eventJsonString, customTimeout));
                }else{
                    responseInformation = ServerResponseInformation.create("SyncronReuest", HTTPServiceHandler.makeServicePOSTCall(farmpilotUrl, eventJsonString, TIME_OUT_SYNCHRON_REQUEST_MS));
                }
            } catch (Exception e) {
                Log.w(LOGTAG, "Failed to send event: " + eventJsonString);
                e.printStackTrace();
            }

            if (responseInformation == null) {
                Log.w(LOGTAG, "Didn't get a response for event: " + eventJsonString);
            }

            return responseInformation;
        }

        private ServerResponseInformation retrySendRequest() {
            // Incremented before sending, so the cap check in isRetryPossible counts attempts
            // already made.
            retryCount++;
            Log.d(LOGTAG, "sendEvent failed, retrying: " + eventJsonString);
            return sendRequest();
        }

        private boolean isRetryPossible() {
            // Example: with maxTimeToRetryMs 20000, retries are allowed only while less than 19900
            // ms have passed since startTime; a budget of 100 ms or less allows no retry.
            boolean isTimeLeftForRetry = (startTime.getTime() + maxTimeToRetryMs - MIN_TIME_TO_EXECUTE_REQUEST_MS) > new Date().getTime();
            boolean retryLimitNotYetReached = retryCount < MAX_NUMBER_OF_RETRYES;

            return isTimeLeftForRetry && retryLimitNotYetReached;
        }

        @Override
        protected void onPostExecute(ServerResponseInformation serverResponse) {
            super.onPostExecute(serverResponse);
            // A null here covers both a final exception and a cancelled-by-budget run, and both
            // are reported as failure.
            if (serverResponse != null && serverResponse.isSuccess) {
                onSuccess(serverResponse);
            } else {
                Log.d(LOGTAG, "sendEvent finally failed");
                onFailure(serverResponse);
            }
        }

        protected void onFailure(ServerResponseInformation serverResponse){
            if(serverResponse != null) {
                onResultCallback.onFailure(serverResponse.statusCodes, serverResponse.eventResult, serverResponse.resultList);
            } else {
                onResultCallback.onFailure(null, null, null);
            }
        }

        /**
         * Only reached with a non-null successful response, so no null check is needed.
         */
        protected void onSuccess(ServerResponseInformation serverResponse){
            onResultCallback.onSuccess(serverResponse.statusCodes, serverResponse.eventResult,
                    serverResponse.resultList);
        }

    }

    public static void sendEventAndBlockUi(final String eventJSON, final OnResultRecivedListener onResultCallback,
                                           final Context context, final long maxTimeToRetryMs, final boolean isDisplayRetryDialogOnFailure){
        sendEventAndBlockUi(eventJSON, onResultCallback, context, maxTimeToRetryMs, isDisplayRetryDialogOnFailure, NO_CUSTOM_TIMEOUT);
    }

    public static void sendEventAndBlockUi(final String eventJSON, final OnResultRecivedListener onResultCallback,
                                           final Context context, final long maxTimeToRetryMs, final boolean isDisplayRetryDialogOnFailure, final long customTimeout){
        sendEventAndBlockUi(eventJSON, onResultCallback, context, maxTimeToRetryMs, isDisplayRetryDialogOnFailure, customTimeout, null);
    }

    /**
     * The full overload: the wrapper listener hides the loading dialog before any result reaches
     * the caller.
     */
    public static void sendEventAndBlockUi(final String eventJSON, final OnResultRecivedListener onResultCallback,
                                           final Context context, final long maxTimeToRetryMs, final boolean isDisplayRetryDialogOnFailure,
                                           final long customTimeout, final FailureEvaluator failureEvaluator){
        OnResultRecivedListener o = new OnResultRecivedListener() {
            @Override
            public void onSuccess(String statusCodes, String eventResult, String resultList) {
                AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();
                onResultCallback.onSuccess(statusCodes, eventResult, resultList);
            }

            @Override
            public void onFailure(String statusCodes, String eventResult, String resultList) {
                AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();
                // Without an evaluator every failure counts as retryable.
                boolean canRetry = true;
                if(failureEvaluator != null){
                    canRetry = failureEvaluator.canRetry(statusCodes, eventResult, resultList);
                }
                if (isDisplayRetryDialogOnFailure && canRetry) {
                    createNoNetworkAlert(context, new RetryCallback() {
                        @Override
                        public void retry() {
                            // The retry keeps the timeout and the evaluator, and always
                            // offers the dialog again on failure.
                            sendEventAndBlockUi(eventJSON, onResultCallback, context,
                                    maxTimeToRetryMs, true, customTimeout, failureEvaluator);
                        }

                        @Override
                        public void cancel() {
                            // A cancel drops the original failure details and reports nulls
                            // instead.
                            onResultCallback.onFailure(null, null, null);
                        }
                    });
                } else {
                    onResultCallback.onFailure(statusCodes, eventResult, resultList);
                }
            }
        };
        // Broadcast before the task starts, so the matching hide from the wrapper cannot arrive
        // first.
        AppLocalBroadcaster.broadcastShowLoadingStatusDialogIntent();
        ServerConnector.sendEvent(eventJSON, o, context, maxTimeToRetryMs, customTimeout);
    }

    /**
     * Returns at once; the result arrives later through the listener.
     */
    public static void sendEvent(String eventJSON, OnResultRecivedListener onResultCallback,
                                 Context context, long maxTimeToRetryMs, long customTimeout) {
        new ServerRequestTask(eventJSON, onResultCallback, context, maxTimeToRetryMs, customTimeout)
                .execute();
    }

    private static void createNoNetworkAlert(Context context, final RetryCallback retryCallback) {
        // With no MainActivity, or one in the background, no dialog is shown and cancel is called
        // instead, so the caller still receives onFailure.
        MainActivity mainActivity = MainActivity.getInstance();
        if(mainActivity == null){
            retryCallback.cancel();
            return;
        }
        if(!mainActivity.isInForground()){
            retryCallback.cancel();
            return;
        }
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(context);

        builder.setTitle(R.string.no_network_dialog_title);
        builder.setMessage(R.string.no_network_dialog_message);

        builder.addButton(R.string.fp_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                retryCallback.cancel();
            }
        });

        builder.addButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new request and its loading dialog start before this dialog is dismissed.
                retryCallback.retry();
                dialog.dismiss();
            }
        });

        builder.create().show();
    }


    /**
     * Returning false suppresses the retry dialog and passes the failure straight to the caller.
     */
    public interface FailureEvaluator {
        boolean canRetry(String statusCodes, String eventResult, String result);
    }
}
