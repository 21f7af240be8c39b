/*
 * Applies a day tour list sent by the server. The first element of the result array is a JSON
 * object whose first key is the tour key and whose value is an ordered array of task references.
 * The tour is acknowledged, and if day tours are visible and the list is not being edited, all
 * existing order numbers are cleared and each listed task gets its position as order number, after
 * which the app is told that many tasks changed. Paths without an acknowledgement, and any
 * exception, release the queue's day tour list guard instead.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.service.database.ServerRequestQueue;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayTourListEvaluator {
    private static final String LOGTAG = DayTourListEvaluator.class.getName();

    public synchronized static void evaluate(ServerResponseInformation serverResponseInformation, ServerRequestQueue serverRequestQueue) {
        try {
            if (serverResponseInformation.isSuccess && serverResponseInformation.resultList != null) {
                // resultList holds the reply as a JSON array string.
                JSONArray resultArray = new JSONArray(serverResponseInformation.resultList);
                if (resultArray.length() == 0) {
                    Log.d(LOGTAG, "dayTourList resultList is empty " + serverResponseInformation);
                    serverRequestQueue.unlockGuard("RELEASE_GUARD_GET_DAY_TOUR_LIST");
                } else {
                    // Element 0 is itself a JSON string, so it is parsed a second time into an
                    // object; later elements are ignored.
                    JSONObject resultObject = new JSONObject(resultArray.getString(0));
                    Iterator<String> iterator = resultObject.keys();
                    if (iterator.hasNext()) {
                        String dayTourPk = iterator.next();
                        // The acknowledgement is sent before the visibility and editing checks, so
                        // a list that is then dropped is still acknowledged.
                        AppToServiceBroadcaster.sendDayTourAcknowledge(dayTourPk);
                        if (isDayTourVisisbleToUser()) {
                            // In editing mode the received list is discarded, and this branch
                            // neither releases the guard nor broadcasts.
                            if (!MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode()) {
                                updateDayTourList(new JSONArray(resultObject.getString(dayTourPk)));
                                UpdateInformation updateInformation = new UpdateInformation();
                                updateInformation.setToManyTasksChanged(true);
                                ServiceToAppBroadcaster.broadcastEvaluationFinished("daytourlist.received", true, updateInformation);
                            } else {
                                // the day tour list was edited in the meantime. Do not process it here but throw it out
                            }
                        }
                    } else {
                        Log.d(LOGTAG, "dayTourList resultList is empty " + serverResponseInformation);
                        serverRequestQueue.unlockGuard("RELEASE_GUARD_GET_DAY_TOUR_LIST");
                    }
                }
            } else {
                serverRequestQueue.unlockGuard("RELEASE_GUARD_GET_DAY_TOUR_LIST");
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "failed to parse received dayTourList " + serverResponseInformation, e);
            serverRequestQueue.unlockGuard("RELEASE_GUARD_GET_DAY_TOUR_LIST");
        }
    }

    private static boolean isDayTourVisisbleToUser() {
        // Slave devices show the tour only when the preference for following vehicles is set;
        // other devices always show it.
        if (AppStatus.getInstance().isSlave()) {
            return MyApplicationContext.getSharedPreferencesHandler().isDayTripFollowingVehicles();
        } else {
            return true;
        }
    }

    private static void updateDayTourList(JSONArray dayTourList) throws JSONException {
        // Clearing first means tasks absent from the new list lose their order number; for
        // ["A","B","C"] the loop then sets A to 0, B to 1 and C to 2.
        deleteCurrentTourList();
        int orderNumber;
        // A JSONException or other failure part way leaves earlier tasks numbered and later ones
        // cleared; evaluate catches it and releases the guard.
        for (orderNumber = 0; orderNumber < dayTourList.length(); orderNumber++) {
            updateDayTourListOrderNumber(dayTourList, orderNumber);
        }
    }

    private static void updateDayTourListOrderNumber(JSONArray dayTourList, int orderNumber) throws JSONException {
        // The array holds task id references, and the array index becomes the stored order number.
        Task task = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTaskByIdRef(dayTourList.getString(orderNumber));
        task.setDayTourOrderNumber(Integer.valueOf(orderNumber));
        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(task);
    }

    public static void deleteCurrentTourList() {
        // Resets every task that currently has an order number, one update per task; it is public
        // so callers elsewhere can clear the tour too.
        for (Task task : DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getAllTaskWithDayTourNumber()) {
            task.setDayTourOrderNumber(null);
            DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(task);
        }

    }
}
