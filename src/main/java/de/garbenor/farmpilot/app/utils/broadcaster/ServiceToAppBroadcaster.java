package de.garbenor.farmpilot.app.utils.broadcaster;

import android.content.Intent;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;

/**
 * Every broadcast is limited to this app's package and sent through the application context.
 */
public class ServiceToAppBroadcaster {

    public static final String MESSAGE_RECIVED_INTENT =
            "message.recived";
    public static final String MASTER_STATUS_UPDATE_INTENT =
            "master.status.update";
    public static final String JOB_XML_PARSING_FINISHED_INTENT =
            "job.xml.parsing.finished.intent";
    /**
     * Boolean extra read from MASTER_STATUS_UPDATE_INTENT broadcasts.
     */
    public static final String IS_MASTER_ONLINE_KEY = "is.master.online";
    public static final String DAY_TOUR_LIST_RECEIVED = "daytourlist.received";


    /**
     * Send out a broadcast intent with the result of a finished evaluation
     *
     * @param action The action of the intent
     * @param eventSuccess Whether the event succeeded
     * @param updateInformation The update information attached to the intent
     */
    public static void broadcastEvaluationFinished(String action, boolean eventSuccess, UpdateInformation updateInformation) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Receivers must read these extras by the literal keys "eventSuccess" and
        // "TASK_UPDATE_EVENT_KEY".
        intent.putExtra("eventSuccess", eventSuccess);
        intent.putExtra("TASK_UPDATE_EVENT_KEY", updateInformation);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }
    /**
     * Send out a broadcast intent JOB_XML_PARSING_FINISHED_INTENT
     *
     * @param eventSuccess Whether the job update succeeded
     */
    public static void broadcastJobUpdateFinished(boolean eventSuccess) {
        // The flag is stored under SimpleBroadcaster.BOOLEAN_PAYLOAD, not under "eventSuccess".
        SimpleBroadcaster.broadcastIntent(JOB_XML_PARSING_FINISHED_INTENT, eventSuccess);
    }

    /**
     * Send out a broadcast intent with just the Intent action
     *
     * @param action The action to message
     */
    public static void broadcastSimpleIntent(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }


    /**
     *
     * Send out a broadcast intent with the new MasterStatus
     *
     * @param isMasterOnline The new MasterStatus
     */
    public static void broadcastMasterStatus(boolean isMasterOnline) {
        Intent intent = new Intent();
        intent.setAction(MASTER_STATUS_UPDATE_INTENT);
        intent.putExtra(IS_MASTER_ONLINE_KEY, isMasterOnline);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }
}
