/*
 * Runs the life cycle of field tasks on the device: starting, pausing, finishing and claiming
 * them, and tracking which task is running and which is shown in the details panel. Every status
 * change takes the same path. A public entry point runs checks such as alert comments, obligatory
 * downloads, required measure forms and forced comments, and may wait on dialogs and callbacks. It
 * then calls an internal method that updates the in-memory running task, writes the status through
 * ExtendedTaskDao and notifies the background service. That method also notifies the optional
 * remote order connection and mail, then broadcasts so the details, map and task list refresh. One
 * lazily created instance holds all of this shared state, and MainActivity.getInstance() supplies
 * the UI for dialogs and forms.
 */
package de.garbenor.farmpilot.app.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.measureform.MeasureFormHandler;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.ropa.RopaConnection;
import de.garbenor.farmpilot.app.ropa.RopaResponse;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToOtherAppBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.OkDialogClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Singleton reached through getInstance(); all task state below lives on that one instance.
 */
public class TaskHandler {
    /**
     * Created on the first getInstance() call and never reset by this class.
     */
    private static TaskHandler instance;
    /**
     * In-memory mirror of the active task; the start, pause and finish paths set it before they
     * write the database status, and refreshRunningTask() reloads it from the DAO.
     */
    private Task runningTask;
    /**
     * Last task ever shown in details; hiding details leaves it set, and only clearSelectedTask()
     * empties it.
     */
    private Task selectedTask;
    /**
     * Task currently open in the details panel, or null when the panel is hidden.
     */
    private Task taskDisplayedInDetails;
    /**
     * Assigned in getInstance() and used as the sender for every broadcast method below.
     */
    private MyApplicationContext context;
    /**
     * Holds only the light copies built by setTaskInPreviousDayTour(), never the full entities
     * passed in.
     */
    private List<Task> taskInPreviousDayTour;

    /**
     * Intent actions and extra keys for the app-internal broadcasts sent below; receivers must
     * match these strings exactly.
     */
    public static final String MAP_UPDATE_INTENT = "map.update.intent";
    public static final String MAP_OVERLAY_REFRESH_INTENT = "map.overlay.refresh.intent";
    public static final String TASKLIST_UPDATE_INTENT = "tasklist.update.intent";
    public static final String TASK_LIST_UPDATE_ARG_SHOW_SPINNER = "show.spinner";
    public static final String TASK_STATUS_CHANGE = "change.task.status.intent";
    /**
     * Extra keys read by receivers of TASK_STATUS_CHANGE: the task's idRef and its TaskStatus enum
     * name.
     */
    public static final String TASK_STATUS_CHANGE_ARG_TASK_REFID = "change.task.status.intent.task.refid";
    public static final String TASK_STATUS_CHANGE_TARG_ASK_STATUS = "change.task.status.intent.task.status";
    public static final String SHOW_TASK_DETAILS_INTENT = "show.task.details.intent";
    public static final String UPDATE_TASK_DETAILS_INTENT = "update.task.details.intent";
    public static final String HIDE_TASK_DETAILS_INTENT = "hide.task.details.intent";
    public static final String DAY_TOUR_LIST_UPDATE_INTENT = "day.tour.list.update.intent";
    public static final String JUMP_TO_SELECTED_TASK_INTENT = "jump.to.selected.task.intent";

    /**
     * Lazily builds the singleton and loads the running task from the database once, so a task
     * already marked active survives an app restart. Later calls return the same instance without
     * reloading.
     */
    public static TaskHandler getInstance(){
        if (instance == null){
            instance = new TaskHandler();
            instance.refreshRunningTask();
            instance.context = MyApplicationContext.getInstance();
        }
        return instance;
    }


    public List<Task> getTaskInPreviousDayTour() {
        return taskInPreviousDayTour;
    }

    /**
     * Stores a stripped copy of each task that carries only _id, idRef and day tour order number.
     * The result is a list suitable for comparing order and identity, and it keeps no other field
     * of the originals. Order and duplicates follow the input list.
     */
    public void setTaskInPreviousDayTour(List<Task> taskInPreviousDayTour) {
        List<Task> light = new ArrayList<>();
        for (Task t : taskInPreviousDayTour){
            Task tMini = new Task();
            tMini.set_id(t.get_id());
            tMini.setIdRef(t.getIdRef());
            tMini.setDayTourOrderNumber(t.getDayTourOrderNumber());
            light.add(tMini);
        }
        this.taskInPreviousDayTour = light;
    }

    /**
     * Replaces the in-memory running task with whatever the DAO reports as active, which may be
     * null.
     */
    public void refreshRunningTask() {
        this.runningTask = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getActiveTask();
    }

    /**
     * Reloads the details task from the database by idRef so callers see current status and
     * comment. The reloaded object is also stored as the last selected task.
     */
    private void refreshSelectedTasks(){
        if (taskDisplayedInDetails != null){
            this.selectedTask = taskDisplayedInDetails = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTaskByIdRef(taskDisplayedInDetails.getIdRef());
        }
    }

    /**
     * Notifies the remote order connection only when it is enabled in preferences. Success
     * responses are ignored; a failure shows a long toast on MainActivity and prints the stack
     * trace, and the task start itself is not undone.
     */
    private void sendStartTaskToRopa(Task task){
        if(MyApplicationContext.getSharedPreferencesHandler().isRopaConnectionEnabled()) {
            RopaConnection.startOrder(task, new RopaConnection.OnResponseListener() {
                @Override
                public void onResponse(RopaResponse response) {

                }
                @Override
                public void onError(Exception exception) {
                    Toast.makeText(MainActivity.getInstance(), R.string.ropa_sending_failed, Toast.LENGTH_LONG).show();
                    exception.printStackTrace();
                }
            });
        }
    }

    /**
     * Same preference gate and error handling as the start message, sent from
     * finishTaskInternal(); the call passes no task.
     */
    private void sendStoppTaskToRopa() {
        if(MyApplicationContext.getSharedPreferencesHandler().isRopaConnectionEnabled()) {
            RopaConnection.stopOrder(new RopaConnection.OnResponseListener() {
                @Override
                public void onResponse(RopaResponse response) {

                }
                @Override
                public void onError(Exception exception) {
                    Toast.makeText(MainActivity.getInstance(), R.string.ropa_sending_failed, Toast.LENGTH_LONG).show();
                    exception.printStackTrace();
                }
            });
        }
    }

    /**
     * Same preference gate and error handling as the start message, sent from pauseTask(); the
     * call passes no task.
     */
    private void sendPauseTaskToRopa() {
        if(MyApplicationContext.getSharedPreferencesHandler().isRopaConnectionEnabled()) {
            RopaConnection.pauseOrder(new RopaConnection.OnResponseListener() {
                @Override
                public void onResponse(RopaResponse response) {

                }
                @Override
                public void onError(Exception exception) {
                    Toast.makeText(MainActivity.getInstance(), R.string.ropa_sending_failed, Toast.LENGTH_LONG).show();
                    exception.printStackTrace();
                }
            });
        }
    }

    /**
     * Default entry point: if another task is running, the user is asked whether to pause or stop
     * it first.
     */
    public void startTask(final Task task){
        startTask(task, true);
    }

    /**
     * First check: a comment containing "!!!" marks an alert that must be acknowledged before
     * anything else happens. The start continues only from the OK button of that non-cancelable
     * dialog. finishFormerActiveTask is passed through to the next step unchanged.
     */
    public void startTask(final Task task, boolean finishFormerActiveTask){

        if (task.getCommentAllocation() != null && task.getCommentAllocation().contains("!!!")){
            String alertMsg = extractAlertMessageFromComment(task.getCommentAllocation());

            DialogUtil.showOkDialog(
                    MainActivity.getInstance(),
                    MyApplicationContext.getInstance().getString(R.string.alertNotice),
                    alertMsg,
                    MyApplicationContext.getInstance().getString(R.string.alertOk),
                    new OkDialogClickListener() {
                        @Override
                        public void onOkPressed(DialogInterface dialog) {
                            dialog.dismiss();
                            startTaskWithoutWarningcheck(task, finishFormerActiveTask);
                        }
                    },false
            );
        } else {
            startTaskWithoutWarningcheck(task, finishFormerActiveTask);
        }
    }

    /**
     * Returns the text after the last "!!!" marker. For "Check gate!!!Beware dog" the split gives
     * ["Check gate", "Beware dog"], so "Beware dog" is shown. For "Note!!!Alert!!!", String.split
     * drops the trailing empty element, which leaves ["Note", "Alert"] and returns "Alert".
     */
    private String extractAlertMessageFromComment(String commentAllocation) {
        if (commentAllocation==null || !commentAllocation.contains("!!!")){
            return "";
        }

        // A comment made only of markers, such as "!!!", splits into an empty array, so index
        // length-1 is -1 and the exception is caught here.
        try{
            String[] commentArr = commentAllocation.split("!!!");
            return commentArr[commentArr.length-1];
        }catch (IndexOutOfBoundsException e){
            return "";
        }
    }

    /**
     * Blocks every start while a new task set download is obligatory; it shows only a notice, with
     * no callback. Otherwise it makes sure no other task is still running before it starts the new
     * one.
     */
    private void startTaskWithoutWarningcheck(final Task task, boolean finishFormerActiveTask){

        if (AppStatus.getInstance().isTaskSetDownloadObligatory()){
            String alertMsg = MyApplicationContext.getInstance().getString(R.string.alertNewTaskDataObligatory);
            DialogUtil.showOkDialog(MainActivity.getInstance(),
                    MyApplicationContext.getInstance().getString(R.string.alertNotice),
                    alertMsg,
                    MyApplicationContext.getInstance().getString(R.string.alertOk),
                    null,
                    false);
        }else{
            if (getRunningTask() != null){
                // With true, the user picks pause, stop or cancel for the running task. With
                // false, the running task goes straight into the finish checks with no dialog.
                if (finishFormerActiveTask){
                    finishActiveTaskConfirm(new OnConfirmStopActiveTask() {
                        @Override
                        public void onPauseClicked() {
                            // The new task starts only from the pause callback. If pausing stops
                            // on a missing required form or waits on a comment dialog that is
                            // never saved, the new task does not start.
                            pauseTaskWithChecks(getRunningTask(), new OnTaskPausedListener() {
                                @Override
                                public void onTaskPaused() {
                                    startTaskInternal(task);
                                }
                            });
                        }

                        @Override
                        public void onStopClicked() {
                            // Starts the new task only after the finish actually completed.
                            // finishTaskWithChecks calls the listener only when it finishes, and
                            // it always passes true.
                            finishTaskWithChecks(getRunningTask(), new OnTaskFinishedListener() {
                                @Override
                                public void onTaskFinished(boolean isTaskFinished) {
                                    if (isTaskFinished) {
                                        startTaskInternal(task);
                                    }
                                }
                            });
                        }
                    });
                }else{
                    finishTaskWithChecks(getRunningTask(), new OnTaskFinishedListener() {
                        @Override
                        public void onTaskFinished(boolean isTaskFinished) {
                            if (isTaskFinished) {
                                startTaskInternal(task);
                            }
                        }
                    });
                }
            } else {
                startTaskInternal(task);
            }
        }
    }


    /**
     * Order matters: the running task is set before the DAO status write, because updateTaskStatus
     * receives getRunningTask(). The service hears of the start first and then of the unclaim,
     * because a task that starts is no longer just claimed.
     */
    private void startTaskInternal(Task task) {
        setRunningTask(task);
        sendStartTaskToRopa(task);

        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().updateTaskStatus(getRunningTask(), TaskStatus.RUNNING);
        AppToServiceBroadcaster.taskStart(task);
        AppToServiceBroadcaster.unclaimTask(task);

        // The email is built before the claim is cleared on the object below. getEmailMessageText
        // picks its template from the task's active and claimed state.
        if (MyApplicationContext.getSharedPreferencesHandler().isSendMailForTaskStartEnabled()) {
            sendStatusEmail(task);
        }

        // Clears the claim on the in-memory object so the broadcasts that follow carry the
        // unclaimed state.
        task.setIdOfClaimingVehicle(null);
        broadcastStatusChangeToDependents(task);

        AppToOtherAppBroadcaster.sendTaskInformationToElsa(task, "TASK_INFORMATION_ACTION_STARTET");
    }

    /**
     * Pause without a follow-up action, for example from a pause button.
     */
    public void pauseTaskWithChecks(Task task){
        pauseTaskWithChecks(task, null);
    }

    /**
     * Inner (non-static) callback passed to MainActivity.showMeasureForm; onFormSubmitted receives
     * the stored form after the user submits it.
     */
    public abstract class RequiredFormSubmittedCallback{
        public abstract void onFormSubmitted(MeasureForm form);
    }

    /**
     * For the CLARIANT customer identification, a required measure form template for the task must
     * be filled in before pausing. The submitted form is tagged with the PAUSE event and then the
     * pause continues. Without a template, the general "measure form required" preference applies.
     * When it blocks, only an error is shown and the listener is never called. Other customers
     * skip all form checks.
     */
    public void pauseTaskWithChecks(final Task task, final OnTaskPausedListener listener){
        if (CustomerIdentification.getFarmpilotCustomerIdentification() == CustomerIdentification.CLARIANT) {
            MeasureFormTemplate requiredTemplateForTask = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao().getRequiredTemplateForTask(task.getIdRef());
            boolean requiredFormExists = requiredTemplateForTask != null;

            if (requiredFormExists) {
                // -> pause Task on form submit
                MainActivity.getInstance().showMeasureForm(requiredTemplateForTask.getGuid(), task, null, new RequiredFormSubmittedCallback() {
                    @Override
                    public void onFormSubmitted(MeasureForm form) {
                        //set Pause event value
                        form.setSendEventValue(MeasureForm.SendEventEnum.PAUSE.getValue());
                        // The event value must be saved before the pause, so the stored form
                        // already records why it was submitted.
                        DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().update(form);

                        if (MyApplicationContext.getSharedPreferencesHandler().isForceComentOnPause()) {
                            showCommentDialogToPauseTask(task, listener);
                        } else {
                            pauseTask(task);
                            if (listener != null)
                                listener.onTaskPaused();
                        }
                    }
                });
            } else {
                // Either a submitted or a pending form for this task satisfies the requirement, so
                // a form still waiting to be sent does not block the pause.
                boolean measureFormRequired = MyApplicationContext.getSharedPreferencesHandler().isMeasureFormRequired();
                boolean submittedFormExists = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().hasSubmittedOrPendingMeasureForm(task);

                if (measureFormRequired && !submittedFormExists) {
                    MeasureFormHandler.getInstance().showErrorMessageMeasureFormRequired();
                } else {
                    // -> pause Task
                    if (MyApplicationContext.getSharedPreferencesHandler().isForceComentOnPause()) {
                        showCommentDialogToPauseTask(task, listener);
                    } else {
                        pauseTask(task);
                        if (listener != null)
                            listener.onTaskPaused();
                    }
                }
            }
        }else{
            // Every branch ends the same way: a forced comment routes through the dialog,
            // otherwise the task pauses at once and the listener is called.
            if (MyApplicationContext.getSharedPreferencesHandler().isForceComentOnPause()) {
                showCommentDialogToPauseTask(task, listener);
            } else {
                pauseTask(task);
                if (listener != null)
                    listener.onTaskPaused();
            }
        }
    }

    /**
     * Prefills the current comment and pauses only when Save is pressed with non-blank text. A
     * blank or whitespace-only entry shows a toast and leaves the dialog open. Closing through the
     * dismiss button runs neither pauseTask nor the listener, so a start waiting on this pause is
     * dropped.
     */
    private void showCommentDialogToPauseTask(final Task task, final OnTaskPausedListener listener) {
        final View dialogLayout = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.edit_comment_dialog, null, false);

        final EditText commentEditText = (EditText) dialogLayout.findViewById(R.id.message);
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(MainActivity.getInstance());
        commentEditText.setText(task.getCommentAllocation());

        builder.setTitle(R.string.edit_comment);
        builder.setView(dialogLayout);
        builder.setDismissButtonDisplayed(true);
        builder.addButton(R.string.alertSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read again from the inflated layout at click time, so the value is
                // the one the user typed.
                String comment = ((EditText) dialogLayout.findViewById( R.id.message )).getText().toString();

                if (comment == null || comment.trim().length() == 0) {
                    String nullCommentMessage = MainActivity.getInstance().getString(R.string.edit_comment_empty);
                    Toast.makeText(MainActivity.getInstance(), nullCommentMessage, Toast.LENGTH_SHORT).show();
                }else{
                    task.setCommentAllocation(comment);
                    // Persists the comment before the pause so the status broadcasts below carry
                    // the new text.
                    DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(task);

                    // Refreshes the details panel; sent only when MainActivity exists, because it
                    // is the sender.
                    Intent intent = new Intent();
                    intent.setAction(UPDATE_TASK_DETAILS_INTENT);
                    intent.setPackage("de.garbenor.farmpilot.app");
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().sendBroadcast(intent);
                    }

                    // Marks this task as changed for local listeners such as the map.
                    UpdateInformation updateInfo = new UpdateInformation();
                    updateInfo.addChangedTask(task.getIdRef());
                    AppLocalBroadcaster.broadcastTasksChanged(updateInfo);

                    // broadcast comment edit to the service
                    AppToServiceBroadcaster.editComment(AppStatus.getInstance().getTaskSetId(), task.getIdRef(), comment);

                    //now pause task
                    pauseTask(task);
                    if (listener != null){
                        listener.onTaskPaused();
                    }

                    dialog.dismiss();
                }
            }
        });

        builder.create().show();
        // Focus is requested after show() so the keyboard targets the comment field.
        commentEditText.requestFocus();

    }

    /**
     * Clears the running task and the remote state, writes PAUSED, then tells the service, the UI
     * and the other app. It runs no form or comment checks; callers that need them go through
     * pauseTaskWithChecks.
     */
    public void pauseTask(Task task){
        setRunningTask(null);
        sendPauseTaskToRopa();
        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().updateTaskStatus(task, TaskStatus.PAUSED);

        AppToServiceBroadcaster.taskPause(task);

        broadcastStatusChangeToDependents(task);

        AppToOtherAppBroadcaster.sendTaskInformationToElsa(task, "TASK_INFORMATION_ACTION_PAUSED");
    }


    /**
     * Toggles this terminal's claim on the task. Releasing the claim only nulls the vehicle id.
     * Claiming first releases any other task claimed by this terminal, so at most one task holds
     * this terminal's id. Every change is saved to the DAO and sent to the service. One status
     * broadcast covers both cases, and an email follows if that preference is on.
     */
    public void onClaimClicked(Task task) {
        //claiming
        ExtendedTaskDao extendedTaskDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao();

        if (task.isClaimedByMe()) {
            task.setIdOfClaimingVehicle(null);
            extendedTaskDao.update(task);
            AppToServiceBroadcaster.unclaimTask(task);
        }else{
            Task oldClaimedTask = extendedTaskDao.getTaskClaimedByMe();
            if(oldClaimedTask!=null){
                oldClaimedTask.setIdOfClaimingVehicle(null);
                extendedTaskDao.update(oldClaimedTask);
                AppToServiceBroadcaster.unclaimTask(oldClaimedTask);
            }

            // The claim is recorded as this terminal's id, which is what getTaskClaimedByMe()
            // looks up next time.
            task.setIdOfClaimingVehicle(AppStatus.getInstance().getTerminalId());
            extendedTaskDao.update(task);
            AppToServiceBroadcaster.claimTask(task);
        }

        broadcastStatusChangeToDependents(task);

        if (MyApplicationContext.getSharedPreferencesHandler().isSendMailForTaskClaimEnabled()) {
            sendStatusEmail(task);
        }
    }

    /**
     * Keeps the part before the first "-": "TR01-C42" becomes "TR01", and an id with no "-" is
     * returned whole. Null passes through.
     */
    private String removeCustomerFromVehicleId(String vehicleId){
        if (vehicleId == null){
            return vehicleId;
        }
        String[] splitted = vehicleId.split("-");
        vehicleId =  splitted[0];
        return vehicleId;
    }


    /**
     * Finish without a follow-up action.
     */
    public void finishTaskWithChecks(Task task){
        finishTaskWithChecks(task, null);
    }

    /**
     * Plays tone type 55 for 500 ms at volume 100 on the notification stream, then releases the
     * generator after 1000 ms on the main looper. That is after the tone has ended, so the native
     * resource is not held open. Failures are only logged, so the caller's flow goes on.
     */
    private void playErrorSound() {
        try{
            final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            tg.startTone(55, 500); // Play error sound
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        tg.release();
                    }catch (Throwable t){
                        Log.e(TaskHandler.class.getName(), "error while releasing soundgenerator in playErrorSound()",t);
                    }
                }
            }, 1000); // Define a Handler and a Runnable to stop the sound

        }catch (Exception e){
            Log.e(TaskHandler.class.getName(), "error playing sound in playErrorSound()",e);
        }
    }

    /**
     * With a required template, an already submitted required form lets the finish go ahead at
     * once. Otherwise the form is shown, and the finish happens only after it is submitted and
     * tagged with the STOP event. Without a template, the general form preference applies as in
     * pausing. When blocked, the listener is never called, and every call that is made passes
     * true.
     */
    public void finishTaskWithChecks(final Task task, final OnTaskFinishedListener listener){
        MeasureFormTemplate requiredTemplateForTask = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao().getRequiredTemplateForTask(task.getIdRef());
        boolean requiredFormExists = requiredTemplateForTask != null;

        if (requiredFormExists){
            boolean submittedRequiredFormAlreadyExists = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().isRequiredFormSubmitted(task.getIdRef(), requiredTemplateForTask.getGuid());

            if (submittedRequiredFormAlreadyExists){
                finishTaskInternal(task);
                if (listener != null){
                    listener.onTaskFinished(true);
                }
            }else {
                // The required form can only be shown while MainActivity is in the foreground. In
                // the background the finish is refused with a toast and the error sound, and the
                // task keeps running.
                if (MainActivity.getInstance().isInForground()) {
                    //start required form -> after submission -> finish task
                    MainActivity.getInstance().showMeasureForm(requiredTemplateForTask.getGuid(), task, null, new RequiredFormSubmittedCallback() {
                        @Override
                        public void onFormSubmitted(MeasureForm form) {
                            //set STOP event value
                            form.setSendEventValue(MeasureForm.SendEventEnum.STOP.getValue());
                            DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().update(form);
                            finishTaskInternal(task);
                            if (listener != null){
                                listener.onTaskFinished(true);
                            }
                        }
                    });
                }else{
                    Toast.makeText(MainActivity.getInstance(), R.string.field_detection_required_form_in_background, Toast.LENGTH_LONG).show();
                    playErrorSound();
                }
            }
        }else {
            // Unlike pausing, this preference is checked for every customer identification.
            boolean measureFormRequired =  MyApplicationContext.getSharedPreferencesHandler().isMeasureFormRequired();
            boolean submittedFormExists = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().hasSubmittedOrPendingMeasureForm(task);

            if (measureFormRequired && !submittedFormExists){
                MeasureFormHandler.getInstance().showErrorMessageMeasureFormRequired();
            } else {
                //finish task
                finishTaskInternal(task);
                if (listener != null){
                    listener.onTaskFinished(true);
                }
            }
        }
    }

    /**
     * Order: the running task is cleared and the remote connection stopped before the FINISHED
     * write and the service notice. A sequential process chain also requests fresh chain status
     * from the service, since finishing may change it. The NZ customer identification additionally
     * reports loading as finished for the current task set.
     */
    private void finishTaskInternal(Task task){
        setRunningTask(null);
        sendStoppTaskToRopa();
        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().updateTaskStatus(task, TaskStatus.FINISHED);

        AppToServiceBroadcaster.taskFinish(task);

        if (MyApplicationContext.getSharedPreferencesHandler().isSendMailForTaskFinishEnabled()) {
            sendStatusEmail(task);
        }

        boolean isSpc = DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao().isSequentialProceccChain();
        if (isSpc){
            AppToServiceBroadcaster.requestSpcStatus();
        }

        broadcastStatusChangeToDependents(task);

        AppToOtherAppBroadcaster.sendTaskInformationToElsa(task, "TASK_INFORMATION_ACTION_STOPPED");

        if (CustomerIdentification.getFarmpilotCustomerIdentification() == CustomerIdentification.NZ){
            AppToServiceBroadcaster.sendLoadingFinished(AppStatus.getInstance().getTaskSetId(), task.getIdRef());
        }
    }

    /**
     * Mail needs MainActivity for resources; without it the email is skipped silently. Newlines
     * become <br> because the message goes into a mail order as HTML-style text. A customer with
     * no usable address gets a dialog instead of a mail.
     */
    private void sendStatusEmail(Task task) {
        final MainActivity instance = MainActivity.getInstance();
        if(instance == null){
            return;
        }
        String customerEmail = getCustomerEmail(task.getCustomer());
        final String message = getEmailMessageText(instance.getResources(), task).replace("\n", "<br>");
        if(customerEmail != null){
            AppToServiceBroadcaster.sendCreateMailOrder(instance.getResources().getString(R.string.auto_mail_subject), message, customerEmail, null);
        }else{
            showCustomerEmailNotFoundDialog(instance);
        }
    }

    private void showCustomerEmailNotFoundDialog(MainActivity instance){
        DialogUtil.showOkDialog(MainActivity.getInstance(),
                instance.getString(R.string.auto_mail_no_email_found_title),
                instance.getString(R.string.auto_mail_no_email_found),
                "Ok",
                null,
                false);
    }

    /**
     * Returns null when the address is null or empty. For several addresses in one field, such as
     * "first;second", only "first" is used.
     */
    private String getCustomerEmail(Customer customer) {
        String customerEmail = null;

        if(customer.getEmail() != null && !customer.getEmail().isEmpty()){
            if(customer.getEmail().contains(";")) { //several addresses separated by semicolons: use the first
                customerEmail = customer.getEmail().split(";")[0];
            }else{
                customerEmail = customer.getEmail();
            }
        }

        return customerEmail;
    }

    /**
     * The name combines firstname and description with a space. Date and time use the device's
     * default time zone, for example dd.MM.yyyy and HH:mm:ss. An active task gets the start
     * template, otherwise a claimed task gets the claim template, and anything else gets the stop
     * template.
     */
    private String getEmailMessageText(Resources resources, Task task) {
        String firstName = task.getCustomer().getFirstname();
        String lastName = task.getCustomer().getDescription();
        String customerName = firstName + " " + lastName;
        String fieldName = task.getPartfield().getDescription();
        Date actualDate = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String dateText = dateFormat.format(actualDate);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        String timeText = timeFormat.format(actualDate);

        String message = null;
        if (task.isActive()) {
            message = resources.getString(R.string.auto_mail_message_task_start, customerName, fieldName, dateText, timeText);
        } else if(task.isClaimed()){
            message = resources.getString(R.string.auto_mail_message_task_claimed, customerName, fieldName, dateText, timeText);
        } else{
            message = resources.getString(R.string.auto_mail_message_task_stop, customerName, fieldName, dateText, timeText);
        }
        return message;
    }

    /**
     * Three-button choice shown when a new task starts while another runs; back and outside taps
     * cannot cancel it. Cancel only dismisses, so nothing starts. With no MainActivity the method
     * returns silently, and the start is dropped.
     */
    private void finishActiveTaskConfirm(final OnConfirmStopActiveTask listener) {
        Activity activity = MainActivity.getInstance();
        if(activity == null){
            return;
        }
        FarmpilotDialogBuilder dialog = new FarmpilotDialogBuilder(activity);
        dialog.setTitle(activity.getString(R.string.alertTaskStartTitle));
        dialog.setMessage(activity.getString(R.string.alert_task_start_message));
        dialog.setCancelable(false);

        dialog.addButton(R.string.alert_task_start_pause, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onPauseClicked();
                dialogInterface.dismiss();
            }
        });
        dialog.addButton(R.string.alert_task_start_stop, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onStopClicked();
                dialogInterface.dismiss();
            }
        });
        dialog.addButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.create().show();
    }


    /**
     * Toggles on idRef: a tap on the task already in details hides the panel, and any other task
     * replaces it. getTaskDisplayedInDetails() reloads from the database, so a task deleted
     * meanwhile is handled by that reload.
     */
    public void showOrHideTaskDetails(Task task) {
        Task currentlySelectedTask = getTaskDisplayedInDetails();
        if (currentlySelectedTask != null && currentlySelectedTask.getIdRef().equals(task.getIdRef())){
            hideTaskDetails();
        }else{
            showTaskDetails(task);
        }
    }

    /**
     * The task is stored before the broadcasts, so receivers reading getTaskDisplayedInDetails()
     * get the new task.
     */
    public void showTaskDetails(Task task){
        setTaskDisplayedInDetails(task);
        broadcastShowTaskDetails();
        broadcastTaskDetailsUpdate();
        broadcastMapUpdate();
    }

    /**
     * broadcastHideTaskDetails() also clears the details task; the last selected task stays set.
     */
    public void hideTaskDetails(){
        broadcastHideTaskDetails();
        broadcastMapUpdate();
    }

    public void broadcastShowTaskDetails(){
        Intent intent = new Intent();
        intent.setAction(SHOW_TASK_DETAILS_INTENT);
        intent.setPackage("de.garbenor.farmpilot.app");
        context.sendBroadcast(intent);
    }

    /**
     * Tells the map to move to the selected task; the two booleans go out as extras for animation
     * and whether the zoom type may change.
     */
    public void broadcastJumpToSelectedTask(boolean isAnimated, boolean isZoomChnageTypeAllowed){
        Intent intent = new Intent();
        intent.setAction(JUMP_TO_SELECTED_TASK_INTENT);
        intent.putExtra("jump.is.animated", isAnimated);
        intent.putExtra("jump.is.zoom.changeType.allowed", isZoomChnageTypeAllowed);
        intent.setPackage("de.garbenor.farmpilot.app");
        context.sendBroadcast(intent);
    }

    /**
     * Clears the details task after sending, so getTaskDisplayedInDetails() returns null from then
     * on.
     */
    public void broadcastHideTaskDetails(){
        Intent intent = new Intent();
        intent.setAction(HIDE_TASK_DETAILS_INTENT);
        intent.setPackage("de.garbenor.farmpilot.app");
        context.sendBroadcast(intent);
        setTaskDisplayedInDetails(null);
    }

    public void broadcastTaskDetailsUpdate(){
        Intent intent = new Intent();
        intent.setAction(UPDATE_TASK_DETAILS_INTENT);
        intent.setPackage("de.garbenor.farmpilot.app");
        context.sendBroadcast(intent);
    }

    /**
     * Status travels as the enum name, so receivers must convert it back with TaskStatus.valueOf.
     */
    public void broadcastTaskStatusChanged(String taskRefId, TaskStatus status){
        Intent intent = new Intent();
        intent.setAction(TASK_STATUS_CHANGE);
        intent.putExtra(TASK_STATUS_CHANGE_ARG_TASK_REFID, taskRefId);
        intent.putExtra(TASK_STATUS_CHANGE_TARG_ASK_STATUS, status.name());
        intent.setPackage("de.garbenor.farmpilot.app");
        context.sendBroadcast(intent);
    }

    /**
     * The extra tells receivers whether to show a loading spinner while the list reloads.
     */
    public void broadcastTaskListUpdate(boolean showSpinner){
        Intent intent = new Intent();
        intent.setAction(TASKLIST_UPDATE_INTENT);
        intent.putExtra(TASK_LIST_UPDATE_ARG_SHOW_SPINNER, showSpinner);
        context.sendBroadcast(intent);
    }

    public void broadcastMapUpdate(){
        Intent intent = new Intent();
        intent.setAction(MAP_UPDATE_INTENT);
        intent.setPackage("de.garbenor.farmpilot.app");
        context.sendBroadcast(intent);
    }

    public void broadcastMapOverlayRefresh() {
        Intent intent = new Intent();
        intent.setAction(MAP_OVERLAY_REFRESH_INTENT);
        intent.setPackage("de.garbenor.farmpilot.app");
        context.sendBroadcast(intent);
    }

    /**
     * Fans one status change out to three listeners: the details overlay, local map listeners
     * keyed by idRef, and the task list. The status comes from the task object, so callers update
     * it before calling.
     */
    private void broadcastStatusChangeToDependents(Task task) {
        //refresh Details overlay with new data status
        broadcastTaskDetailsUpdate();
        //refresh Map Colors
        UpdateInformation mapUpdate = new UpdateInformation();
        mapUpdate.addChangedTask(task.getIdRef());
        AppLocalBroadcaster.broadcastTasksChanged(mapUpdate);
        //refresh Tasklist
        broadcastTaskStatusChanged(task.getIdRef(), task.getStatusEnum());
    }

    /**
     * Each read reloads the task from the DAO and updates the last selected task as a side effect.
     */
    public Task getTaskDisplayedInDetails() {
        refreshSelectedTasks();
        return taskDisplayedInDetails;
    }

    public Task getRunningTask() {
        return runningTask;
    }

    /**
     * A null value hides the details, but the last selected task is kept for
     * getLastSelectedTask(). Every call triggers a map update broadcast.
     */
    public void setTaskDisplayedInDetails(Task taskDisplayedInDetails) {
        this.taskDisplayedInDetails = taskDisplayedInDetails;
        if (taskDisplayedInDetails != null){
            this.selectedTask = taskDisplayedInDetails;
        }
        broadcastMapUpdate();
    }

    /**
     * Touches only memory; the DAO status is written by the callers.
     */
    public void setRunningTask(Task runningTask) {
        this.runningTask = runningTask;
    }

    /**
     * Clears both fields in one statement; sends no broadcast, so the UI does not refresh from
     * this call.
     */
    public void clearSelectedTask(){
        selectedTask = taskDisplayedInDetails = null;
    }


    public Task getLastSelectedTask() {
        return selectedTask;
    }

    /**
     * Called only after a task actually finished; blocked finishes never call it.
     */
    public interface OnTaskFinishedListener {
        void onTaskFinished(boolean isTaskFinished);
    }

    public interface OnTaskPausedListener {
        void onTaskPaused();
    }

    /**
     * Answers the pause, stop or cancel dialog shown before a new task starts; cancel has no
     * callback.
     */
    public interface OnConfirmStopActiveTask {
        void onPauseClicked();
        void onStopClicked();
    }

}
