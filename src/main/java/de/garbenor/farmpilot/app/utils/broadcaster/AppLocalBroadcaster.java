/*
 * Sends broadcasts that stay inside this app. Each method builds an Intent with one action string
 * and, for some, extras. It then either limits the intent to the app's own package and sends it
 * through MyApplicationContext.getInstance(), or hands the action to SimpleBroadcaster. The action
 * and extra-key constants are the contract with receivers, which must match them exactly. No state
 * is kept between calls, so the methods can be called in any order.
 */
package de.garbenor.farmpilot.app.utils.broadcaster;

import android.content.Intent;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;

/**
 * Klasse für alle App-lokalen Broadcaster-Events
 */
public class AppLocalBroadcaster {
    /**
     * Action for an alert request; the ALERT_* keys below name the extras that
     * broadcastShowAlertIntent fills and a receiver reads back.
     */
    public final static String SHOW_ALERT_INTENT = "show.alert.intent";
    public static final String ALERT_MESSAGE = "alert.message";
    public static final String ALERT_TITLE = "alert.title";
    public static final String ALERT_NEED_NEGATIVE = "alert.need.negative";
    public static final String ALERT_METHOD = "alert.method";
    public static final String ALERT_TIMEOUT = "alert.timeout";
    public static final String ALERT_NEGATIVE_BUTTON = "alert.negative";
    public static final String ALERT_POSITIVE_BUTTON = "alert.positive";

    public final static String DAY_TOUR_LIST_RECEIVED = "DAYTOURLIST_RECEIVED";

    public final static String TITLE_UPDATE_INTENT = "title.update.intent";

    public final static String MESSAGE_SENDED_INTENT = "message.sended";

    public final static String MASTER_STATUS_CHANGED_INTENT = "master.status.changed";

    public static final String DAILY_MOBILE_TRAFFIC_EXHAUSTED_INTENT = "DAILY_MOBILE_TRAFFIC_EXHAUSTED_INTENT";

    public final static String TRAFFIC_UPDATE_INTENT = "TRAFFIC_UPDATE_INTENT";

    public final static String NEW_JOBRECORD_START_INTENT = "NEW_JOBRECORD_START_INTENT";

    /** Mit diesem Intent wird, nachdem ein neuer JobRecord angelegt wurde, eine
     * Liste der aktuellen Mitarbeiter gesendet.
     */
    public final static String EMPLOYEE_NAMES = "EMPLOYEE_NAMES";

    /**
     * Action sent by broadcastTasksChanged; its payload sits under TASKS_CHANGED_ARG_INFORMATIONS.
     */
    public static final String TASKS_CHANGED_INTENT = "tasks.changed.intent";

    public static final String TASKS_CHANGED_ARG_INFORMATIONS = "informations";

    /**
     * Sends the same alert without a timeout by delegating to the full overload with timeout set
     * to false.
     */
    public static void broadcastShowAlertIntent(String method, String title, String message, boolean withNegativeButton, String positive, String negative) {
        broadcastShowAlertIntent(method, title, message, withNegativeButton, positive, negative, false);
    }

    /**
     * Copies every argument into its own extra without checks, so a null title or button text
     * arrives as null from getStringExtra. The receiver decides what method and timeout mean.
     */
    public static void broadcastShowAlertIntent(String method, String title, String message, boolean withNegativeButton, String positive, String negative, boolean timeout) {
        Intent intent = new Intent();
        intent.setAction(SHOW_ALERT_INTENT);
        intent.putExtra(ALERT_TITLE, title);
        intent.putExtra(ALERT_MESSAGE, message);
        intent.putExtra(ALERT_NEED_NEGATIVE, withNegativeButton);
        intent.putExtra(ALERT_NEGATIVE_BUTTON, negative);
        intent.putExtra(ALERT_POSITIVE_BUTTON, positive);
        intent.putExtra(ALERT_METHOD, method);
        intent.putExtra(ALERT_TIMEOUT, timeout);
        // Limiting the intent to this package keeps other apps from receiving it; every method
        // here that builds its own intent makes the same call.
        intent.setPackage("de.garbenor.farmpilot.app");
        // Sent through the application-context singleton rather than an activity.
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    /**
     * Carries no extras; the action alone is the signal.
     */
    public static void broadcastMessageSended () {
        Intent intent = new Intent();
        intent.setAction(MESSAGE_SENDED_INTENT);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    public static void broadcastMasterStatusChanged () {
        Intent intent = new Intent();
        intent.setAction(MASTER_STATUS_CHANGED_INTENT);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    public static final String SHOW_LOADING_DIALOG_INTENT = "show.loading.dialog.intent";
    /**
     * Show and hide are separate actions, not one action with a flag, so a receiver must register
     * for both.
     */
    public static void broadcastShowLoadingStatusDialogIntent() {
        SimpleBroadcaster.broadcastIntent(SHOW_LOADING_DIALOG_INTENT);
    }
    public static final String HIDE_LOADING_DIALOG_INTENT = "hide.loading.dialog.intent";
    public static void broadcastHideLoadingStatusDialogIntent() {
        SimpleBroadcaster.broadcastIntent(HIDE_LOADING_DIALOG_INTENT);
    }

    /**
     * The action is a literal with no constant, so a receiver must repeat the exact text.
     */
    public static void broadRequestConnectionStatusIntent() {
        SimpleBroadcaster.broadcastIntent("farmpilot.status.request.intent");
    }

    /**
     * Unlike the show/hide loading pair, one action carries the on/off flag, which is passed to
     * SimpleBroadcaster.
     */
    public static void broadcastShowMapSpinnerIntent(boolean aktivieren) {
        SimpleBroadcaster.broadcastIntent("map.loading.intent",aktivieren);
    }

    public static void broadcastTitleUpdate() {
        SimpleBroadcaster.broadcastIntent(TITLE_UPDATE_INTENT);
    }

    public static void broadcastTrafficUpdate() {
        SimpleBroadcaster.broadcastIntent(TRAFFIC_UPDATE_INTENT);
    }

    public static final String JUMP_TO_TASK_IN_LIST_ARG_TASK_REF_ID = "taskRefId";

    public static final String JUMP_TO_TASK_IN_LIST_INTENT = "jump.to.task.in.list.intent";
    /**
     * The reference id goes under JUMP_TO_TASK_IN_LIST_ARG_TASK_REF_ID; a null id is sent as it
     * is.
     */
    public static void broadcastJumpListToTask(String taskRefId) {
        Intent intent = new Intent();
        intent.setAction(JUMP_TO_TASK_IN_LIST_INTENT);
        intent.putExtra(JUMP_TO_TASK_IN_LIST_ARG_TASK_REF_ID, taskRefId);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    public static void broadcastDailyMobileTrafficExhausted () {
        SimpleBroadcaster.broadcastIntent(DAILY_MOBILE_TRAFFIC_EXHAUSTED_INTENT);
    }

    public final static String TASK_SET_DOWNLOAD_AVAILABLE = "taskSetDownloadAvailable.intent";
    public final static String IS_TASK_SET_DOWNLOAD_AVAILABLE = "IS_TASK_SET_DOWNLOAD_AVAILABLE";

    /**
     * The new availability travels as a boolean extra, so one action covers both directions.
     */
    public static void broadcastTaskSetDownloadAvailabilityChanged(boolean isTaskSetDownloadAvailable) {
        Intent intent = new Intent();
        intent.setAction(TASK_SET_DOWNLOAD_AVAILABLE);
        intent.putExtra(IS_TASK_SET_DOWNLOAD_AVAILABLE, isTaskSetDownloadAvailable);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    /**
     * Names go in as a String array extra, which receivers read with getStringArrayExtra under
     * EMPLOYEE_NAMES.
     */
    public static void broadcastNewJobRecordStarted(String[] employeeNames) {
        Intent intent = new Intent();
        intent.setAction(NEW_JOBRECORD_START_INTENT);
        intent.putExtra(EMPLOYEE_NAMES, employeeNames);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    /**
     * Sends result.getValue() under a literal key with a literal action; a null result throws
     * NullPointerException before anything is sent.
     */
    public static void broadcastChangeUserResult (ChangeUserResult result) {
        Intent intent = new Intent();
        intent.setAction("farmpilot.change.user.result.intent");
        intent.putExtra("CHANGE_USER_RESULT_CODE", result.getValue());
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    /**
     * putExtra takes the UpdateInformation object, so it is Serializable or Parcelable; the
     * receiver gets it back under TASKS_CHANGED_ARG_INFORMATIONS.
     */
    public static void broadcastTasksChanged(UpdateInformation updateInformation) {
        Intent intent = new Intent();
        intent.setAction(TASKS_CHANGED_INTENT);
        intent.putExtra(TASKS_CHANGED_ARG_INFORMATIONS, updateInformation);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    public static final String SPC_STRUCTURE_CHANGED_INTENT = "spc.structure.changed.intent";
    public static void broadcastSpcStructureChanged() {
        Intent intent = new Intent();
        intent.setAction(SPC_STRUCTURE_CHANGED_INTENT);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    public static final String OBSTACLE_WARNING = "OBSTACLE_WARNING";
    public static final String OBSTACLE_WARNING_KEY_DISTANCE = "OBSTACLE_WARNING_KEY_DISTANCE";

    /**
     * Distance is stored as a float extra, so receivers must read it with getFloatExtra and the
     * same key.
     */
    public static void broadObstacleWarning(float distance) {
        Intent intent = new Intent();
        intent.setAction(OBSTACLE_WARNING);
        intent.setPackage("de.garbenor.farmpilot.app");
        intent.putExtra(OBSTACLE_WARNING_KEY_DISTANCE,distance);
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    public static final String DELIVERY_NOTES_CHANGED_INTENT = "delivery.notes.changed.intent";

    /**
     * Carries no extras, so receivers learn only that a change happened, not what changed.
     */
    public static void broadcastDeliveryNotesChanged() {
        Intent intent = new Intent();
        intent.setAction(DELIVERY_NOTES_CHANGED_INTENT);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }
}
