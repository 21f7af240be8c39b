/*
 * Turns a raw JSON server response into plain fields for the response evaluater and for the retry
 * decision in ServerRequestQueueHandler. create requires "succeeded", treats "retry" as optional
 * with false as default, and requires the statusCodes, resultList and eventResult keys. Those
 * three keys are kept as JSON text only when their value is an array. Null input or any parse
 * error gives null instead of an object.
 */
package de.garbenor.farmpilot.app.service;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponseInformation implements Cloneable {
    public String resultIntentName;
    public String statusCodes;
    public String resultList;
    public String eventResult;
    /**
     * ServerRequestQueueHandler keeps queued requests only when isSuccess is false and isRetry is
     * true.
     */
    public boolean isSuccess;
    public boolean isRetry;

    private final static String LOGTAG = ServerResponseInformation.class.getName();

    @Override
    public ServerResponseInformation clone() {
        ServerResponseInformation otherServerResponseInfo = new ServerResponseInformation();
        otherServerResponseInfo.statusCodes = statusCodes;
        otherServerResponseInfo.resultList = resultList;
        otherServerResponseInfo.eventResult = eventResult;
        otherServerResponseInfo.isSuccess = isSuccess;
        otherServerResponseInfo.resultIntentName = resultIntentName;
        otherServerResponseInfo.isRetry = isRetry;

        return otherServerResponseInfo;
    }

    @Override
    public String toString() {
        return statusCodes + ", " + resultList + ", " + eventResult + ", " + isSuccess + ", " + isRetry + ", " + resultIntentName;
    }

    /**
     * Parse the JSON return value into a more usable intent object.
     * (to split up JSON arrays into more easily readable values)
     *
     * @param resultIntent  the intent
     * @param responseRawString the raw JSON string
     * @return ServerResponseInformation object (status codes, success value etc.)
     */
    public static ServerResponseInformation create(final String resultIntent, final String responseRawString) {
        if (responseRawString == null) {
            Log.e(LOGTAG, "evaluateServerResponse(): Got empty response. Canceling evaluation");
            return null;
        }

        // Long responses are logged only in part, as their first 500 characters.
        if (responseRawString.length() > 501) {
            Log.d(LOGTAG, "Server response: " + resultIntent + " :" + responseRawString.substring(0, 500));
        } else {
            Log.d(LOGTAG, "Server response: " + resultIntent + " :" + responseRawString);
        }

        // A null intent ends parsing with null, even though the response has already been logged.
        if (resultIntent == null) {
            Log.e(LOGTAG, "evaluateServerResponse() with resultIntent = null. Canceling evaluation");
            return null;
        }

        try {
            JSONObject jsonResponse = new JSONObject(responseRawString);

            ServerResponseInformation responseInfo = new ServerResponseInformation();
            responseInfo.resultIntentName = resultIntent;
            responseInfo.isSuccess = jsonResponse.getBoolean("succeeded");
            responseInfo.isRetry = jsonResponse.optBoolean("retry", false);

            // get throws JSONException when a key is missing, which makes the whole parse fail. A
            // value that is present but not an array leaves its field null; ["0"] is stored as the
            // text ["0"].
            Object statusCodes = jsonResponse.get("statusCodes");
            if (statusCodes instanceof JSONArray) {
                responseInfo.statusCodes = ((JSONArray) statusCodes).toString();
            }
            Object resultList = jsonResponse.get("resultList");
            if (resultList instanceof JSONArray) {
                responseInfo.resultList = jsonResponse.getJSONArray("resultList").toString();
            }
            Object eventResult = jsonResponse.get("eventResult");
            if (eventResult instanceof JSONArray) {
                responseInfo.eventResult = jsonResponse.getJSONArray("eventResult").toString();
            }
            return responseInfo;
        } catch (JSONException e) {
            Log.e(LOGTAG, "evaluateServerResponse() failed: " + e.getMessage());
        }
        return null;
    }
}
