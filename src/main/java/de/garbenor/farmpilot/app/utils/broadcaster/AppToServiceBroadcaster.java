/*
 * Sends the app's requests and status events as broadcasts limited to the app's own package. Most
 * public methods build a JSON payload with JSONUtils, choose a result intent name, and pass both
 * to the private broadcastSendFarmpilotEvent pair. That pair wraps them in one
 * "farmpilot.send.event.intent" broadcast. Events tied to a task set read the current task set id
 * from the AppStatus singleton through getStatus, and events that carry a position read the last
 * known location from the LocationProvider singleton. The account, shutdown and unlock helpers
 * broadcast their own actions directly and bypass the send-event wrapper.
 */
package de.garbenor.farmpilot.app.utils.broadcaster;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.SlaveDirection;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryJobXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedJobRecordDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecord;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.members.VehicleInfo;
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class AppToServiceBroadcaster {

    private static final String LOGTAG = AppToServiceBroadcaster.class.getName();
    /**
     * Equals 300,000 milliseconds; it is public so other classes can use the same age limit.
     */
    public static final int MAX_POSITION_AGE_MS = 5 * 60_000; //5 min.


    public static void informFinishTaskSet() {
        // When no task set is on the device the id is null, so only a debug log is written and
        // nothing is broadcast.
        String taskSetId = getStatus().getTaskSetId();
        if(taskSetId == null) {
            Log.d(LOGTAG, "task set id is null. Probably there is no task set on the device");
        }
        else {
            broadcastSendFarmpilotEvent("farmpilot.statuscode.received.intent", JSONUtils.createFinishTasksetUpdateEventJSON(taskSetId));
        }
    }

    public static void informMessageReceived() {
        // The status value is always "0", because the method takes no message or status argument.
        broadcastSendFarmpilotEvent("farmpilot.message.status.sended", JSONUtils.createSetMessageStatusEventJSON("0"));
    }

    public static void informIncrementalUpdateReceived(String updateId) {
        // The acknowledgement pairs the current task set id with the given update id, so it refers
        // to whatever task set AppStatus holds at call time.
        broadcastSendFarmpilotEvent("farmpilot.tasksetupdatestatus.received.intent", JSONUtils.createIncrementalUpdateAcknowledgeEventJSON(getStatus().getTaskSetId(), updateId));
    }

    public static void informTasksetDownloaded() {
        // Reuses the incremental-update acknowledgement builder with a null update id, which
        // acknowledges the whole download rather than a single update.
        broadcastSendFarmpilotEvent("farmpilot.tasksetdownload.acknowledged.intent", JSONUtils.createIncrementalUpdateAcknowledgeEventJSON(getStatus().getTaskSetId(), null));
    }

    public static void downloadTaskset(String taskSetHistoryId) {
        // A ping goes out first, so the receiver gets two broadcasts in order: the ping, then the
        // data request.
        ping();
        // A null history id requests the current task data; a non-null id requests that history
        // item.
        broadcastSendFarmpilotEvent("farmpilot.newtaskdata.received.intent", taskSetHistoryId == null ? JSONUtils.createGettaskdataEventJSON() : JSONUtils.createGetTaskSetHistoryItemEventJSON(taskSetHistoryId));
    }

    public static void updateMeasureFormTemplates() {
        broadcastSendFarmpilotEvent("farmpilot.newmeasuredata.received.intent", JSONUtils.createGetmeasuredataEventJSON());
    }

    public static void getCompleteMasterTaskData() {
        broadcastSendFarmpilotEvent("farmpilot.getmastertaskdata.received.intent", JSONUtils.createGetCompleteMasterStatusListEventJSON());
    }

    public static void editComment(String jobRecordId, String comment, String employeeID) {
        // Uses the same result intent name as ping, so its answer comes back under the ping answer
        // action.
        broadcastSendFarmpilotEvent("farmpilot.ping.answer.received.intent", JSONUtils.createEditCommentEventJason(jobRecordId, comment, employeeID));
    }

    public static void getIncrementalUpdate() {
        broadcastSendFarmpilotEvent("farmpilot.tasksetupdate.received.intent", JSONUtils.createGetTasksetUpdateEventJSON(getStatus().getTaskSetId()));
    }

    public static void getProcessChainMemberTaskStatusUpdate() {
        broadcastSendFarmpilotEvent("farmpilot.getprocesschaintaskdatastatus.received.intent", JSONUtils.createGetProcessChainTaskdataStatusEventJSON(getStatus().getTaskSetId()));
    }

    public static void getMemberPositions() {
        broadcastSendFarmpilotEvent("farmpilot.getmemberposition.received.intent", JSONUtils.createGetmemberpositionEventJSON());
    }

    public static void getAllMemberPositions(){
        broadcastSendFarmpilotEvent("farmpilot.getallmemberposition.received.intent", JSONUtils.createGetAllMemberPositionEventJSON());
    }

    public static void getMessage() {
        broadcastSendFarmpilotEvent("farmpilot.message.received.intent", JSONUtils.createGetmessageEventJSON());
    }

    public static void ping() {
        broadcastSendFarmpilotEvent("farmpilot.ping.answer.received.intent", JSONUtils.createPingEventJSON());
    }

    public static void taskStart(Task task) {
        // The task start, pause, finish, claim and unclaim events share this result intent name
        // and the current task set id, and differ only in the JSON builder used.
        broadcastSendFarmpilotEvent("farmpilot.statuscode.recived.from.time.consuming.request.intent",
                JSONUtils.createTaskStartEventJSON(getStatus().getTaskSetId(), task));
    }

    public static void sendVehicleLoadingStatus(SharedPreferencesHandler.VehicleLoadingStatus vehicleLoadingStatus) {
        broadcastSendFarmpilotEvent("farmpilot.send.event.intent", JSONUtils.createVehicleLoadingStatusRequest(vehicleLoadingStatus));
    }

    public static void taskPause(Task task) {
        broadcastSendFarmpilotEvent("farmpilot.statuscode.recived.from.time.consuming.request.intent",
                JSONUtils.createTaskPauseEventJSON(getStatus().getTaskSetId(), task));
    }

    public static void taskFinish(Task task) {
        broadcastSendFarmpilotEvent("farmpilot.statuscode.recived.from.time.consuming.request.intent",
                JSONUtils.createTaskStopEventJSON(getStatus().getTaskSetId(), task));
    }

    public static void claimTask(Task task) {
        broadcastSendFarmpilotEvent("farmpilot.statuscode.recived.from.time.consuming.request.intent",
                JSONUtils.createTaskClaimEventJSON(getStatus().getTaskSetId(), task));
    }

    public static void unclaimTask(Task task) {
        broadcastSendFarmpilotEvent("farmpilot.statuscode.recived.from.time.consuming.request.intent",
                JSONUtils.createTaskUnclaimEventJSON(getStatus().getTaskSetId(), task));
    }


    public static void timeStart(JobRecord activity) {
        // The event carries the last known location from LocationProvider at the moment of the
        // call.
        broadcastSendFarmpilotEvent("farmpilot.start.activity.received.intent", JSONUtils.createStartTimeEventJson(activity, LocationProvider.getInstance().getLastKnownLocation()));
    }

    public static void timeStop(JobRecord activity) {
        // The stop time is the current system time, not a value stored on the record. The distance
        // must be non-null, because it is converted with intValue.
        broadcastSendFarmpilotEvent("farmpilot.stop.activity.received.intent", JSONUtils.createStopTimeEventJson(activity.getEmployeeID(), Calendar.getInstance().getTime(), activity.getComment(),activity.getDistanceInMeters().intValue()));

    }

    public static void sendSlaveDirection(SlaveDirection slaveDirection) {
        broadcastSendFarmpilotEvent("farmpilot.statuscode.received.intent", JSONUtils.createSlaveWorkStateEventJson(slaveDirection));
    }

    public static void sendImage(String taskid, String imageDescription, String moduleId) {
        // This full event, with task id, description and location, goes into shared preferences,
        // while the broadcast below carries a reduced copy.
        String jsonString = JSONUtils.createSaveImageEventJSON(taskid, LocationProvider.getInstance().getLastKnownLocation(), imageDescription, moduleId);

        // Opens the preferences file under the service's name; mode 0 is MODE_PRIVATE.
        android.content.SharedPreferences sp = MyApplicationContext.getInstance().getSharedPreferences("de.garbenor.farmpilot.service.farmpilot", 0);
        android.content.SharedPreferences.Editor sedit = sp.edit();
        sedit.putString("farmpilot.shared.prefs.image", jsonString);
        // commit writes synchronously, so the stored JSON is already saved when the broadcast is
        // sent.
        sedit.commit();

        // The broadcast copy has an empty task id and a null description and keeps only the module
        // id and location; its result name equals the send action itself.
        broadcastSendFarmpilotEvent("farmpilot.send.event.intent", JSONUtils.createSaveImageEventJSON("", LocationProvider.getInstance().getLastKnownLocation(), null, moduleId));
    }

    //creates the position event or null if location permission are missing
    public static String createPositionSendJson(Context context) {
        // Only fine location is checked, so a grant of coarse location alone still returns null.
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasLocationPermission) {
            return null;
        }

        String versionname;
        try {
            // If the version name lookup throws, the error is logged and the placeholder "unknwon"
            // is used, so the event is still built.
            versionname = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(AppToServiceBroadcaster.class.getName(), e.getMessage(), e);
            versionname = "unknwon";
        }

        // Unlike most members of this class, this method returns the JSON instead of broadcasting
        // it, and the caller decides how to send it.
        return JSONUtils.createPositiondataEventJSON(LocationProvider.getInstance().getLastKnownLocation(), versionname, context.getString(R.string.fp_version_description));
    }

    //<editor-fold desc="create new partfield">
    public static void createAdHocField(String name, String description, double area, double distance, List<PartfieldPoint> points) {
        // Name, description, area, distance and points go to the builder unchanged; no check is
        // made here.
        broadcastSendFarmpilotEvent("farmpilot.statuscode.received.intent", JSONUtils.createAdHocFieldEventJson(name, description, area, distance, points));
    }
    //</editor-fold>

    //<editor-fold desc="send measure form">

    public static void sendMeasureForm(MeasureForm measureForm) {

        // The employee id comes from the first job record in state "RUNNING". When there is none,
        // or the list is null, the event is built with a null employee id.
        ExtendedJobRecordDao extendedJobRecordDao = DaoFactoryJobXml.getInstance().getExtendedJobRecordDao();
        DaoFactoryJobXml.getInstance();
        List<JobRecord> jobRecordByState = extendedJobRecordDao.getJobRecordByState("RUNNING");
        String employeeId = null;
        if(jobRecordByState != null && !jobRecordByState.isEmpty()) {
            JobRecord jobRecord = jobRecordByState.get(0);
            employeeId = jobRecord.getEmployeeID();
        }
        String sendMeasureEvent = JSONUtils.createSaveMeasureDataEventJSON(measureForm, employeeId);
        // The result name ends with the form's id; for example, id 42 gives
        // "farmpilot.measureform.sent.42", so a listener can wait for one specific form.
        broadcastSendFarmpilotEvent("farmpilot.measureform.sent." + measureForm.get_id(), sendMeasureEvent);
    }

    public static void sendMeasureForm(MeasureForm measureForm, String geoFenceId, String violationId) {
        // Looks up the employee the same way as the one-argument overload, but uses a fixed result
        // intent name and adds the violation and geofence ids.
        ExtendedJobRecordDao extendedJobRecordDao = DaoFactoryJobXml.getInstance().getExtendedJobRecordDao();
        DaoFactoryJobXml.getInstance();
        List<JobRecord> jobRecordByState = extendedJobRecordDao.getJobRecordByState("RUNNING");
        String employeeId = null;
        if(jobRecordByState != null && !jobRecordByState.isEmpty()) {
            JobRecord jobRecord = jobRecordByState.get(0);
            employeeId = jobRecord.getEmployeeID();
        }
        broadcastSendFarmpilotEvent("farmpilot.geofence.violation.form.sended.intent",JSONUtils.createSaveMeasureDataGeoFenceEventJSON(measureForm, violationId, geoFenceId, employeeId));
    }
    //</editor-fold>

    //<editor-fold desc="report app version and version description to server">

    public static void sendConnectRequest() {
        // Needs a live MainActivity instance, because the app version and version description are
        // read from it; disconnectFromFarmpilot reads them from the application context instead.
        broadcastSendFarmpilotEvent("farmpilot.connected.intent", JSONUtils.createConnectEventJSON(MainActivity.getInstance().getAppVersion(), MainActivity.getInstance().getString(R.string.fp_version_description)));
    }
    //</editor-fold>

    public static void sendGetNumberOfBalesInFieldRequest() {
        broadcastSendFarmpilotEvent("farmpilot.number.of.bales.in.field.intent",
                JSONUtils.createGetNumberOfBalesInFieldEventJSON(getStatus().getTaskSetId()));
    }

    public static void sendTasksetUpdate(String updateId, String updateValue) {
        broadcastSendFarmpilotEvent("farmpilot.statuscode.received.intent",
                JSONUtils.createSendTasksetUpdateEventJSON(getStatus().getTaskSetId(), updateId, updateValue));
    }

    public static void sendSwitchMaster(String masterVehicleGuid) {
        // A ping follows the master switch, so it is broadcast after the switch event.
        broadcastSendFarmpilotEvent("farmpilot.choose.master.finished.intent", JSONUtils.createSwitchMasterEventJson(masterVehicleGuid));
        ping();
    }

    public static void sendMessages(String messageText, List<VehicleInfo> targetVehicles) {
        broadcastSendFarmpilotEvent("farmpilot.statuscode.received.intent",
                JSONUtils.createSendMessageEventJson(messageText, targetVehicles));
    }

    public static void sendFieldAccessExitUpdate(Partfield partfield) {
        // Tasks are looked up in the productive ISO-XML store by the partfield's id ref; each
        // matching task gets its own event.
        List<Task> taskList = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTasksByPartfieldIdRef(partfield.getIdRef());
        // With no matching task, an error is logged and no event is sent at all.
        if(taskList == null || taskList.isEmpty()) {
            Log.e(LOGTAG, "unable to send field update. Missing task for partfield");
            return;
        }
        for (Task task : taskList) {
            broadcastSendFarmpilotEvent("farmpilot.statuscode.recived.from.time.consuming.request.intent",
                    JSONUtils.createFieldAccessExitUpdateEventJson(task.getIdRef(), partfield));
        }
    }

    public static void sendPileUpdate(Partfield partfield) {
        // Works like sendFieldAccessExitUpdate: it broadcasts one pile event per task linked to
        // the partfield, and sends nothing if there are no such tasks.
        List<Task> taskList = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTasksByPartfieldIdRef(partfield.getIdRef());
        if(taskList == null || taskList.isEmpty()) {
            Log.e(LOGTAG, "unable to send pile update. Missing task for partfield");
            return;
        }
        for (Task task : taskList) {
            broadcastSendFarmpilotEvent("farmpilot.statuscode.recived.from.time.consuming.request.intent",
                    JSONUtils.createPileEventJson(task.getIdRef(), partfield));
        }
    }

    public static void getVehicleTrackingData(String forVehicleId){
        broadcastSendFarmpilotEvent("farmpilot.Getvehicletrackingdata.received.intent", JSONUtils.getVehicleTrackingData(forVehicleId));
    }

    public static void requestSpcStructure() {
        broadcastSendFarmpilotEvent("farmpilot.spc.structure.received.intent", JSONUtils.createGetspcChainoverview());
    }

    public static void setSpkMeasurePlanedDate(String spkId, String plantOrderNr, Date planedDate) {
        broadcastSendFarmpilotEvent("farmpilot.statuscode.received.intent",
                JSONUtils.setspkmeasuredataEventJson(spkId, plantOrderNr, planedDate));
    }

    public static void deleteSpkMeasurePlanedDate(String spkId, String plantOrderNr) {
        broadcastSendFarmpilotEvent("farmpilot.statuscode.received.intent",
                JSONUtils.deleteSpkmeasuredataEventJson(spkId, plantOrderNr));
    }

    public static void requestSpcStatus() {
        // If no SPC measures are stored yet, the structure request is broadcast first, so that
        // request always comes before the status request.
        if(DaoFactoryIsoXml.getInstanceProductive().getExtendedSpcMeasureDao().getAllMeasuresOrderedByOrderNrAsc().size() == 0) { //load block structure if it is not done yet
            requestSpcStructure();
        }

        broadcastSendFarmpilotEvent("farmpilot.spc.status.received.intent", JSONUtils.createGetSpcStatus());
    }

    public static void requestInitialCropTypes(Collection<String> existingCropTypes) {
        // Crop type requests are skipped, with a warning that names the customer identification,
        // when CustomerIdentification reports an SZ or NZ task set.
        if(CustomerIdentification.isAnySZOrNZTaskset()) {
            Log.w(LOGTAG, "skipping crop type request for " + CustomerIdentification.getFarmpilotCustomerIdentification().name() + " taskset");
            return;
        }
        broadcastSendFarmpilotEvent("farmpilot.crop.types.received.intent", JSONUtils.createUpdateCropTypesEventJson(existingCropTypes));
    }

    public static void requestCropTypeUpdate(Collection<String> existingCropTypes) {
        // Same SZ/NZ gate as requestInitialCropTypes; only the result intent name differs.
        if(CustomerIdentification.isAnySZOrNZTaskset()) {
            Log.w(LOGTAG, "skipping crop type request for " + CustomerIdentification.getFarmpilotCustomerIdentification().name() + " taskset");
            return;
        }
        broadcastSendFarmpilotEvent("farmpilot.crop.types.update.received.intent", JSONUtils.createUpdateCropTypesEventJson(existingCropTypes));
    }


    public static void requestInitialKeywords(Collection<String> existingCropTypes) {
        // The keyword requests share the SZ/NZ gate used for crop types; the collection passed in
        // goes to the keywords builder.
        if(CustomerIdentification.isAnySZOrNZTaskset()) {
            Log.w(LOGTAG, "skipping keywords request for " + CustomerIdentification.getFarmpilotCustomerIdentification().name() + " taskset");
            return;
        }
        broadcastSendFarmpilotEvent("farmpilot.keywords.received.intent", JSONUtils.createUpdateKeywordsEventJson(existingCropTypes));
    }

    public static void requestKeywordsUpdate(Collection<String> existingCropTypes) {
        if(CustomerIdentification.isAnySZOrNZTaskset()) {
            Log.w(LOGTAG, "skipping keywords request for " + CustomerIdentification.getFarmpilotCustomerIdentification().name() + " taskset");
            return;
        }
        broadcastSendFarmpilotEvent("farmpilot.keywords.update.received.intent", JSONUtils.createUpdateKeywordsEventJson(existingCropTypes));
    }


    /**
     * District requests have no customer gate, unlike the crop type and keyword requests.
     */
    public static void requestInitialDistricts(Collection<String> existingDistricts) {

        broadcastSendFarmpilotEvent("farmpilot.districts.received.intent", JSONUtils.createUpdateDistrictsEventJson(existingDistricts));
    }

    public static void requestDistrictsUpdate(Collection<String> existingDistricts) {

        broadcastSendFarmpilotEvent("farmpilot.districts.update.received.intent", JSONUtils.createUpdateDistrictsEventJson(existingDistricts));
    }

    public static void getActivityXmlForallUsers(){
        // The login user name and password from AppStatus are placed in the event payload.
        broadcastSendFarmpilotEvent("farmpilot.newactivitydata.received.intent", JSONUtils.createGetActivityXmlForAllUsersEventJson(getStatus().getLoginUserName(), getStatus().getLoginUserPassword()));
    }

    public static void disconnectFromFarmpilot(){
        String appVersion = MyApplicationContext.getAppVersion();
        String buildNumber = MyApplicationContext.getInstance().getString(R.string.fp_version_description);
        // Takes the version from MyApplicationContext, so unlike sendConnectRequest it does not
        // need an activity; it also uses the ping answer result name.
        broadcastSendFarmpilotEvent("farmpilot.ping.answer.received.intent", JSONUtils.createDisconnectEventJSON(appVersion, buildNumber));
    }

    public static void sendLoadingFinished(String vehicleGuid, String loadingLocationName) {
        // The result intent name here has a "de.farmpilot.elsa" prefix instead of the "farmpilot."
        // prefix the other events use.
        broadcastSendFarmpilotEvent("de.farmpilot.elsa.loading.finished", JSONUtils.createElsaLoadingFinishedEventJSON(vehicleGuid, loadingLocationName));
    }



    //<editor-fold desc="broadcastSendFarmpilotEvent">
    private static void broadcastSendFarmpilotEvent(String resultIntentName, String eventJSON) {
        // Uses the application context singleton, so callers need no Context of their own.
        broadcastSendFarmpilotEvent(resultIntentName, eventJSON, MyApplicationContext.getInstance());
    }

    private static void broadcastSendFarmpilotEvent(String resultIntentName, String eventJSON, Context context) {
        // Every event leaves with the same action. The reply action is stored in
        // "resultIntent.name" and the payload in "event.json".
        Intent intent = new Intent();
        intent.setAction("farmpilot.send.event.intent");
        intent.putExtra("resultIntent.name", resultIntentName);
        intent.putExtra("event.json", eventJSON);
        // setPackage limits delivery to receivers in the app's own package.
        intent.setPackage("de.garbenor.farmpilot.app");
        context.sendBroadcast(intent);
    }
    //</editor-fold>

    //<editor-fold desc="broadcast helpers">
    public static void broadcastEventUnlockSignal(String payload, Context context) {
        // Sends the payload under its own unlock action, outside the send-event wrapper.
        Intent intent = new Intent();
        intent.setAction("quue.guard.unlock.signal");
        intent.putExtra("quue.guard.unlock.payload", payload);
        intent.setPackage("de.garbenor.farmpilot.app");
        context.sendBroadcast(intent);
    }

    public static void broadcastEventShuttingDown(Context context) {
        // Carries no extras; the action name alone signals the shutdown.
        Intent intent = new Intent();
        intent.setAction("farmpilot.service.shutdown.intent");
        intent.setPackage("de.garbenor.farmpilot.app");
        context.sendBroadcast(intent);
    }

    public static void broadcastEventCancelShuttingDown(Context context) {
        // The counterpart of broadcastEventShuttingDown; it also carries no extras.
        Intent intent = new Intent();
        intent.setAction("cancel.farmpilot.service.shutdown.intent");
        intent.setPackage("de.garbenor.farmpilot.app");
        context.sendBroadcast(intent);
    }

    //</editor-fold>


    private static AppStatus getStatus() {
        // Gives every task-set event one access point to the AppStatus singleton.
        return AppStatus.getInstance();
    }


    //<editor-fold desc="change user">
    public static void switchToAccount(String username, String password, String terminalId) {

        // The user name, password and terminal id travel as intent extras under their own
        // change-user action.
        Intent intent = new Intent();
        intent.setAction("farmpilot.change.user.intent");
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("terminalId", terminalId);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    public static void switchToAccountByVehicleRadar(String targetVehicleId, String terminalId) {

        // Identifies the target by vehicle id instead of by credentials.
        Intent intent = new Intent();
        intent.setAction("farmpilot.change.user.by.vehicle.radar.intent");
        intent.putExtra("targetVehicleId", targetVehicleId);
        intent.putExtra("terminalId", terminalId);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    public static void switchToVehicle(String vehicleId, String terminalGuid) {

        Intent intent = new Intent();
        intent.setAction("farmpilot.change.vehicle.intent");
        // The vehicle id is stored under the extra key "terminalId", so receivers must read it
        // from that key.
        intent.putExtra("terminalId", vehicleId);
        intent.putExtra("terminalGuid", terminalGuid);
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }

    public static void cancelChangeUser() {
        // Carries no extras; the action name alone cancels a pending change of user.
        Intent intent = new Intent();
        intent.setAction("farmpilot.cancel.change.user.intent");
        intent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(intent);
    }
    //</editor-fold>

    //<editor-fold desc="request geofence violation measureform">
    public static void requestGeofenceViolationMeasureForn() {
        // The request payload has no arguments; the reply comes back under the geofence violation
        // intent name.
        broadcastSendFarmpilotEvent("farmpilot.geofence.violation.intent", JSONUtils.createGeofenceViolationRequest());
    }
    //</editor-fold>

    //<editor-fold desc="request dayTourList">
    public static void requestDayTourList() {
        broadcastSendFarmpilotEvent("farmpilot.get.daytourlist.intent", JSONUtils.createDayTourListRequestEventJson());
    }

    public static void sendDayTourAcknowledge(String daytourlistId) {
        // Acknowledges one day tour list by its id under a dedicated result intent name.
        broadcastSendFarmpilotEvent("farmpilot.daytourlist.recived.intent", JSONUtils.createDayTourListAcknowledgeEventJson(daytourlistId));
    }

    public static void sendDayTourList(List<Task> tasks, List<String> receiverIds) {
        // The tasks and receiver ids go into one event with the shared status code result name.
        broadcastSendFarmpilotEvent("farmpilot.statuscode.received.intent", JSONUtils.createSendDayTourListEventJson(tasks, receiverIds));
    }
    //</editor-fold>

    //<editor-fold desc="request vehicle data">
    public static void requestVehicleData() {
        broadcastSendFarmpilotEvent("farmpilot.GetVehicleData.received.intent", JSONUtils.createGetVehicleDataJSON());
    }
    //</editor-fold>

    //<editor-fold desc="update vehicle data">
    public static void updateVehicleData(String vehicleGuid, String vehicleId) {
        // Sends the vehicle guid together with the vehicle id under the vehicledata result intent
        // name.
        broadcastSendFarmpilotEvent("farmpilot.vehicledata.sended.intent", JSONUtils.createUpdateVehicleDataJSON(vehicleGuid, vehicleId));
    }
    //</editor-fold>

    //<editor-fold desc="deactivate delivery note">
    public static void deactivateDeliveryNote(String deliveryNoteId) {
        // Deactivates one delivery note by id; no local state changes here.
        broadcastSendFarmpilotEvent("farmpilot.deliverynote.deactivate.intent", JSONUtils.createDeactivateDeliveryNoteEventJson(deliveryNoteId));
    }
    //</editor-fold>

    //<editor-fold desc="request delivery note addresses">
    public static void requestDeliveryNotesAddresses() {
        broadcastSendFarmpilotEvent("farmpilot.deliverynote.addresses.received.intent", JSONUtils.createGetDeliveryNotesAddressesJSON());
    }
    //</editor-fold>

    //<editor-fold desc="create mail order">
    public static void sendCreateMailOrder(String sapId, String articleId, String recipents, String text) {
        // All four values are passed to the builder unchanged.
        broadcastSendFarmpilotEvent("farmpilot.createmailorder.sended.intent", JSONUtils.createCreateMailOrderJSON(sapId, articleId, recipents, text));
    }
    //</editor-fold>


}
