/*
 * Manages the lifecycle of the active task set and the map data derived from it. loadTaskSet first
 * runs the finish chain when a task set id is stored: a yes/no dialog, an optional admin PIN
 * dialog, finishing any running task, then a check for unsubmitted measure forms, before the
 * service is told and local data is wiped. updatePointsAndTasks builds a new field-to-points map
 * on a single-thread executor, installs it on the UI thread, reloads the filtered tasks and queues
 * a new TaskSearch build on the same executor. The spatial query methods read that TaskSearch and
 * return empty lists until the first build finishes.
 */
package de.garbenor.farmpilot.app.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.measureform.MeasureFormOverviewFragment;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.search.LatLngBoundingBox;
import de.garbenor.farmpilot.app.search.TaskSearch;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.KeyboardUtil;
import de.garbenor.farmpilot.app.utils.NetworkUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.fieldmap.StopWatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class TaskSetHandler {
    /**
     * Prepended to the tracking task's id refs and to the keys of tracking point lists, so
     * tracking entries sit beside productive field entries in the same structures without sharing
     * keys.
     */
    private static final String TRACKING_REF_ID_PREFIX = "TRACKING_";
    private static TaskSetHandler instance;
    /**
     * Set once the new-task-data alert has been shown, so onNewTaskSetAvailable alerts only once
     * until setUserInformedAboutNewTaskdata resets it.
     */
    private boolean isUserInformedAboutNewTaskdata = false;

    /**
     * Built by BuildSearchStructuresTask and swapped in on the UI thread; it stays null until the
     * first build finishes, and while it is null each query method returns an empty list.
     */
    private TaskSearch taskSearch = null;
    /**
     * Replaced as a whole by updateFilteredTasks and never modified in place by this class.
     */
    private List<Task> currentFilteredTasks = new ArrayList<Task>();

    /**
     * Field id to point lists. Background tasks clone this map, or the newest result not yet
     * assigned, and fill the copy; only onPostExecute assigns the result here.
     */
    public HashMap<String, SparseArray<List<SmallPartFieldPoint>>> fieldIdToPointLists = new HashMap<String, SparseArray<List<SmallPartFieldPoint>>>();

    /**
     * One thread runs both background task kinds, so point cache updates and search structure
     * builds run one after another in submission order, never at the same time.
     */
    private static final Executor MAP_DATA_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Newest map a background update has produced but that is not yet assigned to
     * fieldIdToPointLists. The next update clones this instead of the older assigned map, so
     * back-to-back updates build on each other; onPostExecute clears it only if it still holds
     * that task's own result.
     */
    private final AtomicReference<HashMap<String, SparseArray<List<SmallPartFieldPoint>>>> pendingFieldIdToPointLists
            = new AtomicReference<HashMap<String, SparseArray<List<SmallPartFieldPoint>>>>();

    /**
     * Returns a shallow copy of the newest point map: the pending one if set, otherwise the
     * assigned one. HashMap.clone copies only the map, so the SparseArray values are shared with
     * the source.
     */
    private HashMap<String, SparseArray<List<SmallPartFieldPoint>>> clonePointListsBase() {
        HashMap<String, SparseArray<List<SmallPartFieldPoint>>> base = pendingFieldIdToPointLists.get();
        return (HashMap<String, SparseArray<List<SmallPartFieldPoint>>>) (base != null ? base : fieldIdToPointLists).clone();
    }

    /**
     * Lazily creates the shared handler on the first call.
     */
    public static TaskSetHandler getInstance() {
        if (instance == null) {
            instance = new TaskSetHandler();
        }
        return instance;
    }

    /**
     * requests the download of the given taskset, finishing the current taskset first if there is one. the taskset id can be null.
     *
     * @param taskSetId this id represents the taskset which will be send to the service for further handling
     */
    public void loadTaskSet(final String taskSetId) {
        String currentTaskSetId = AppStatus.getInstance().getTaskSetId();
        // is there already an active parsed taskset?
        if (currentTaskSetId != null) {
            // The download is requested only when the finish chain reports success; a refusal or a
            // failed check leaves the current task set in place.
            finishTaskSet(new OnTaskSetFinishedListener() {
                @Override
                public void onTaskSetFinished(boolean sucess) {
                    if (sucess) {
                        requestLoadTaskSet(taskSetId);
                    }
                }
            });
        } else {
            requestLoadTaskSet(taskSetId);
        }
    }

    /**
     * Does nothing when offline. Otherwise it clears the selected and running task, shows the
     * loading dialog and sets the download flag before asking the service for the task set. While
     * that flag is set, onNewTaskSetAvailable neither loads automatically nor alerts.
     */
    private void requestLoadTaskSet(String taskSetId) {
        if (NetworkUtil.isOnline(MyApplicationContext.getInstance())) {
            TaskHandler taskHandler = TaskHandler.getInstance();
            taskHandler.broadcastHideTaskDetails();
            taskHandler.clearSelectedTask();
            taskHandler.setRunningTask(null);

            AppLocalBroadcaster.broadcastShowLoadingStatusDialogIntent();

            MyApplicationContext.getInstance().isTasksetDownloadRunning = true;
            AppToServiceBroadcaster.downloadTaskset(taskSetId);
        }
    }

    /**
     * Entry point of the finish chain: confirmation, optional PIN, running-task check, unsubmitted
     * measure forms check, then local cleanup. resultListener may be null; each step checks it
     * before calling it.
     */
    public void finishTaskSet(final OnTaskSetFinishedListener resultListener) {
        finishTaskSetWithConfirmation(resultListener);
    }

    /**
     * The dialog cannot be cancelled. No reports false. Yes goes on to the PIN dialog when the
     * preferences require a password for sending, and otherwise straight to the running-task
     * check.
     */
    private void finishTaskSetWithConfirmation(final OnTaskSetFinishedListener resultListener) {
        final Activity activity = MainActivity.getInstance();

        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(activity);

        builder.setTitle(activity.getString(R.string.alertNotice));

        builder.setMessage(activity.getString(R.string.alertFinishTaskSetMessage)).setCancelable(false)
               .addButton(activity.getString(R.string.alertNo), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                       if (resultListener != null) {
                           resultListener.onTaskSetFinished(false);
                       }
                   }
               }).addButton(activity.getString(R.string.alertYes), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       if (MyApplicationContext.getInstance().getSharedPreferencesHandler()
                                               .isPasswordRequiredForSendingTaskset()) {
                           finishTaskSetWithPasswordCheck(resultListener);
                       } else {
                           finishTaskSetWithActiveTaskCheck(resultListener);
                       }
                       dialog.dismiss();
                   }
               });
        builder.create().show();
    }

    /**
     * Asks for the admin PIN. An empty field, an unset stored PIN or a mismatch reports false and
     * shows a toast while the dialog stays open. Only a match dismisses the dialog, hides the
     * keyboard and continues with the running-task check.
     */
    private void finishTaskSetWithPasswordCheck(final OnTaskSetFinishedListener resultListener) {
        final Activity activity = MainActivity.getInstance();

        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(activity);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_password_protection, null, false);
        builder.setView(view);
        final EditText passwordInput = (EditText) view.findViewById(R.id.dialogpassword);
        builder.setTitle(R.string.alertDialogPasswordProtectionTitel);

        builder.setMessage(R.string.alertDialogPasswordProtectionMessage).setCancelable(false)
               .addButton(activity.getString(R.string.alertCancel), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                       if (resultListener != null) {
                           resultListener.onTaskSetFinished(false);
                       }
                   }
               }).addButton(activity.getString(R.string.alertOk), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       if (passwordInput.getText().length() > 0) {
                           String inputString = passwordInput.getText().toString();
                           String pin = MyApplicationContext.getSharedPreferencesHandler().getAdminPin();

                           if (pin.equals("")) {
                               Toast.makeText(activity,
                                       R.string.alertDialogPasswordProtectionInfoPwNotAvailable,
                                       Toast.LENGTH_SHORT).show();
                               if (resultListener != null) {
                                   resultListener.onTaskSetFinished(false);
                               }
                           } else if (inputString.equals(pin)) {
                               Toast.makeText(activity,
                                       R.string.alertDialogPasswordProtectionInfoPwIsCorrect,
                                       Toast.LENGTH_SHORT).show();
                               KeyboardUtil.hideKeyboard(activity, passwordInput);
                               dialog.dismiss();
                               finishTaskSetWithActiveTaskCheck(resultListener);
                           } else {
                               if (resultListener != null) {
                                   resultListener.onTaskSetFinished(false);
                               }
                               Toast.makeText(activity,
                                       R.string.alertDialogPasswordProtectionInfoPwIsNotCorrect,
                                       Toast.LENGTH_SHORT).show();
                           }
                       } else {
                           if (resultListener != null) {
                               resultListener.onTaskSetFinished(false);
                           }
                           Toast.makeText(activity,
                                   R.string.alertDialogPasswordProtectionInfoPwFieldIsEmpty,
                                   Toast.LENGTH_SHORT).show();
                       }
                   }
               });
        builder.create().show();
    }

    /**
     * Refreshes the running task first so the check sees its current state. A running task must be
     * finished through TaskHandler's own checks, and only its success continues to the measure
     * form check; otherwise false is reported.
     */
    public void finishTaskSetWithActiveTaskCheck(final OnTaskSetFinishedListener resultListener) {
        TaskHandler.getInstance().refreshRunningTask();
        if (TaskHandler.getInstance().getRunningTask() != null) {
            // need to finish running task first
            TaskHandler.getInstance().finishTaskWithChecks(TaskHandler.getInstance().getRunningTask(),
                    new TaskHandler.OnTaskFinishedListener() {
                        @Override
                        public void onTaskFinished(boolean success) {
                            if (success) {
                                finishTaskSetWithUnsentMeasureFormsCheck(resultListener);
                            } else {
                                if (resultListener != null) {
                                    resultListener.onTaskSetFinished(false);
                                }
                            }
                        }
                    });
        } else {
            finishTaskSetWithUnsentMeasureFormsCheck(resultListener);
        }
    }

    /**
     * Looks for measure forms that are not submitted and reference any task. If such forms exist,
     * their overview is shown, the task set is kept, and resultListener is not called on that
     * branch. If none exist, the task set is finished and success is reported.
     */
    private void finishTaskSetWithUnsentMeasureFormsCheck(OnTaskSetFinishedListener resultListener) {
        List<MeasureForm> offeneMeasureForms = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao()
                                                                   .getAllMeasureFormsNotSubmittedWithAnyTaskReference();
        // Both a null result and an empty list count as no open forms.
        boolean offeneMeasureFormsExistieren = offeneMeasureForms != null && offeneMeasureForms.size() > 0;

        if (offeneMeasureFormsExistieren) {
            showUnsubmittedMeasureFormsDialog();
        } else {
            processFinishTaskSetInternal();
            if (resultListener != null) {
                resultListener.onTaskSetFinished(true);
            }
        }
    }

    /**
     * Opens the overview in the mode that lists unsent forms with a task reference. Picking a
     * template opens a new form for that template; picking a form opens that existing form.
     */
    private void showUnsubmittedMeasureFormsDialog() {
        MeasureFormOverviewFragment.MeasureFormOverviewListener dataViewListener
                = new MeasureFormOverviewFragment.MeasureFormOverviewListener() {

            @Override
            public void onTemplateSelected(MeasureFormTemplate measureFormTemplate) {
                MainActivity.getInstance().showMeasureForm(measureFormTemplate.getGuid(), null, null);
            }

            @Override
            public void onFormSelected(MeasureForm measureForm) {
                MainActivity.getInstance().showMeasureForm(measureForm.getTemplateGuid(), null, measureForm);
            }
        };

        MeasureFormOverviewFragment newFragment = MeasureFormOverviewFragment.createInstance(
                MeasureFormOverviewFragment.Mode.UNSENDET_WITH_ANY_TASK_REFERENCE, null, dataViewListener);

        newFragment.show(MainActivity.getInstance().getSupportFragmentManager(), MeasureFormOverviewFragment.TAG);
    }

    /**
     * Tells the service the task set is finished, then wipes local state. No dialog or check runs
     * here, which is why loadNextTaskset can call it directly.
     */
    public void processFinishTaskSetInternal() {
        AppToServiceBroadcaster.informFinishTaskSet();
        removeTaskSetFromApp();
    }

    /**
     * Works only on local state and the UI; unlike processFinishTaskSetInternal it sends nothing
     * to the service.
     */
    public void removeTaskSetFromApp() {
        resetAppstatus();
        deleteCurrentTasksetFromDb();
        AppLocalBroadcaster.broadcastTitleUpdate();
        NewVehicleTrackingHandler.getInstance().clear();

        clearRunningTask();
        MainActivity.getInstance().getHeaderMenu().updateButtons();
    }

    public void clearRunningTask(){
        TaskHandler taskHandler = TaskHandler.getInstance();
        taskHandler.setRunningTask(null);
        taskHandler.broadcastHideTaskDetails();

        // All four flags are set, so the change is described as covering every task and field,
        // plus a filter change made by the user.
        UpdateInformation tasksChangedInfo = new UpdateInformation();
        tasksChangedInfo.setToManyTasksChanged(true);
        tasksChangedInfo.setToManyFieldsChanged(true);
        tasksChangedInfo.setFilterChanged(true);
        tasksChangedInfo.setFilterChangedByUser(true);
        AppLocalBroadcaster.broadcastTasksChanged(tasksChangedInfo);
    }

    /**
     * Both the productive and the update ISO-XML databases are cleared. For measure data, only the
     * entries that depend on the task set are dropped from the productive store, while the update
     * store is cleared completely.
     */
    public void deleteCurrentTasksetFromDb() {
        DaoFactoryIsoXml.getInstanceProductive().clearDb();
        DaoFactoryIsoXml.getInstanceUpdate().clearDb();
        DaoFactoryMeasureXml.getInstanceProductive().dropTasksetDependingEntries();
        DaoFactoryMeasureXml.getInstanceUpdate().clearDb();
    }

    public void resetAppstatus() {
        AppStatus appStatus = AppStatus.getInstance();
        appStatus.setIsMaster(false);
        appStatus.setIsProcessMember(false);
        appStatus.setTaskSetId(null);
        appStatus.setLastAdHocTask(null);
    }

    public void onNewTaskSetAvailable() {
        // Automatic handling applies only to a slave in restricted mode with no download already
        // running: the current set is finished and the next one is fetched without asking.
        // Otherwise the user is alerted once, and only while no download is running.
        boolean automaticHandlingRequired = AppStatus.getInstance().isSlave() && MyApplicationContext
                                                                                                   .getSharedPreferencesHandler()
                                                                                                   .isRestrictedMode()
                && !MyApplicationContext.getInstance().isTasksetDownloadRunning;
        if (automaticHandlingRequired) {
            loadNextTaskset();
        } else if (!isUserInformedAboutNewTaskdata && !MyApplicationContext.getInstance().isTasksetDownloadRunning) {
            alertUserAboutAvailableTaskset();
        }
    }

    /**
     * Adds the obligatory note when AppStatus requires the download. If the locking screen is
     * shown, the dialog opens directly on MainActivity; otherwise the alert goes out as a local
     * broadcast.
     */
    private void alertUserAboutAvailableTaskset() {
        String message = MyApplicationContext.getInstance().getString(R.string.alertNewTaskDataAvailable);

        if (AppStatus.getInstance().isTaskSetDownloadObligatory()) {
            message += ("\n" + MyApplicationContext.getInstance().getString(R.string.alertNewTaskDataObligatory));
        }

        if (MainActivity.getInstance().isLockingScreenShown()) {
            DialogUtil.showOkDialog(MainActivity.getInstance(),
                    MyApplicationContext.getInstance().getString(R.string.alertNotice),
                    message,
                    MyApplicationContext.getInstance().getString(R.string.alertOk), null, true);
        } else {
            AppLocalBroadcaster.broadcastShowAlertIntent("",
                    MyApplicationContext.getInstance().getString(R.string.alertNotice),
                    message,
                    false,
                    MyApplicationContext.getInstance().getString(R.string.alertOk),
                    "",
                    true);
        }

        isUserInformedAboutNewTaskdata = true;
    }

    /**
     * Sets the automatic-download flag, then finishes the set without any dialog and requests the
     * next one. processFinishTaskSetInternal has already cleared the task set id, so loadTaskSet
     * goes straight to requestLoadTaskSet.
     */
    private void loadNextTaskset() {
        MyApplicationContext.getInstance().isAutomaticDownloadingRunning = true;
        TaskSetHandler.getInstance().processFinishTaskSetInternal();
        TaskSetHandler.getInstance().loadTaskSet(null);

    }

    public void setUserInformedAboutNewTaskdata(boolean isUserInformedAboutNewTaskdata) {
        this.isUserInformedAboutNewTaskdata = isUserInformedAboutNewTaskdata;
    }

    /**
     * Queries the tasks with the current filter asynchronously. The callback stores the list,
     * broadcasts a list update, takes the first task from the tracking database as the tracked
     * task, and hands both to a new search structure build. changeInfo is not read here.
     */
    public void updateFilteredTasks(final UpdateInformation changeInfo) {
        getFilteredTasks(new BufferedTasksQuery.OnQueryFinished() {
            @Override
            public void onFinished(List<Task> newFilteredTasks) {
                TaskSetHandler.this.currentFilteredTasks = newFilteredTasks;

                TaskHandler.getInstance().broadcastTaskListUpdate(false);
                List<Task> trackingTasks = DaoFactoryIsoXml.getInstanceTracking().getExtendedTaskDao().getAllTasks();
                Task trackedTask = null;
                if (trackingTasks != null && !trackingTasks.isEmpty()) {
                    trackedTask = trackingTasks.get(0);
                    // The tracked task gets the same prefix that its tracking point lists get as
                    // keys in the point map; for example, part field ref P1 becomes TRACKING_P1.
                    trackedTask.setIdRef(TaskSetHandler.TRACKING_REF_ID_PREFIX + trackedTask.getIdRef());
                    trackedTask.setPartfieldIdRef(
                            TaskSetHandler.TRACKING_REF_ID_PREFIX + trackedTask.getPartfieldIdRef());
                }
                TaskSetHandler.this.updateTaskSearchStructures(newFilteredTasks, trackedTask);
            }
        });
    }

    private void getFilteredTasks(BufferedTasksQuery.OnQueryFinished resultListener) {
        MyApplicationContext.getInstance().bufferedTasksQuery.getAllTasksUsingCurrentFilter(resultListener, BufferedTasksQuery.ID_TASKLIST);
    }

    private void updateTaskSearchStructures(List<Task> tasks, Task trackedTask) {
        // Queued on the shared single-thread executor, so the build runs after any point cache
        // update already waiting there.
        BuildSearchStructuresTask buildSearchStructuresTask = new BuildSearchStructuresTask(tasks, trackedTask);
        buildSearchStructuresTask.executeOnExecutor(MAP_DATA_EXECUTOR);
    }

    /**
     * takes a UpdateInformation describing changes in the tasks and fields.
     * will update the cached small PartfieldPoints
     * and afterwards the filtered tasks
     *
     * @param changeInfo information about the changes in the data
     */
    public void updatePointsAndTasks(final UpdateInformation changeInfo) {
        // Its onPostExecute refreshes the filtered tasks, and that refresh queues the search
        // structure build, so points, task list and search are updated in that order.
        UpdatePointCacheAndTasksTask updatePointsAndTasksTask = new UpdatePointCacheAndTasksTask(changeInfo);
        updatePointsAndTasksTask.executeOnExecutor(MAP_DATA_EXECUTOR);
    }

    /**
     * Builds a fresh TaskSearch off the UI thread and swaps it in only when the build is complete,
     * so queries keep using the previous structure in the meantime.
     */
    class BuildSearchStructuresTask extends AsyncTask<Void, Void, Void> {
        private TaskSearch newTaskSearch;
        private List<Task> tasks;
        private Task trackedTask;

        BuildSearchStructuresTask(List<Task> tasks, Task trackedTask) {
            this.tasks = tasks;
            this.trackedTask = trackedTask;
        }

        @Override
        protected Void doInBackground(Void... params) {
            StopWatch sw = new StopWatch("Building Task search structures");

            newTaskSearch = new TaskSearch();
            newTaskSearch.setData(tasks, trackedTask);

            sw.stop("Finished building Task search structures");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            TaskSetHandler.this.taskSearch = newTaskSearch;
            // and now redraw the tasks on the map
            TaskHandler.getInstance().broadcastMapUpdate();

            AppLocalBroadcaster.broadcastShowMapSpinnerIntent(false);
        }
    }

    /**
     * Rebuilds the field-to-points cache in the background and returns the new map, or null when
     * no points changed.
     */
    class UpdatePointCacheAndTasksTask extends AsyncTask<Void, Void, HashMap<String, SparseArray<List<SmallPartFieldPoint>>>> {
        UpdateInformation changeInfo;

        UpdatePointCacheAndTasksTask(UpdateInformation changeInfo) {
            this.changeInfo = changeInfo;
        }

        @Override
        protected HashMap<String, SparseArray<List<SmallPartFieldPoint>>> doInBackground(Void... params) {
            HashMap<String, SparseArray<List<SmallPartFieldPoint>>> newFieldIdToPointLists = null;
            // There are three cases. Too many changed fields reloads every productive point. A
            // non-empty changed-field list reloads only those fields and merges them into a copy.
            // Otherwise the map stays null. Example: changed fields A and B with no tracking
            // update give a copy of the newest map with A and B replaced.
            if (changeInfo.isToManyFieldsChanged()) {
                newFieldIdToPointLists = loadAllFieldPoints();
            } else if (changeInfo.getChangedFields().size() > 0) {
                newFieldIdToPointLists = loadPointsForChangedFields();
            }

            // add the tracking points
            if (changeInfo.isTrackingUpdate() || changeInfo.isToManyFieldsChanged()) {
                // if no field points changed yet, clone the current in memory points, for adding the tracking points
                if (newFieldIdToPointLists == null) {
                    newFieldIdToPointLists = clonePointListsBase();
                }

                // Tracking points go under prefixed keys; for example, key F7 becomes TRACKING_F7
                // and replaces any entry already stored under that key.
                HashMap<String, SparseArray<List<SmallPartFieldPoint>>> trackingPoints
                        = DaoFactoryIsoXml.getInstanceTracking().getExtendedPartfieldPointDao().getSmallPoints(null);
                for (Map.Entry<String, SparseArray<List<SmallPartFieldPoint>>> entry : trackingPoints.entrySet()) {
                    newFieldIdToPointLists.put(TRACKING_REF_ID_PREFIX + entry.getKey(), entry.getValue());
                }
            }

            // Publishing the result before returning lets an update queued right behind this one
            // clone it, even though onPostExecute has not yet assigned it.
            if (newFieldIdToPointLists != null) {
                pendingFieldIdToPointLists.set(newFieldIdToPointLists);
            }
            return newFieldIdToPointLists;
        }

        /**
         * Loads points only for the changed fields and puts each one into a copy of the newest
         * map. A changed field missing from the loaded result is stored with a null value rather
         * than removed.
         */
        private HashMap<String, SparseArray<List<SmallPartFieldPoint>>> loadPointsForChangedFields() {
            StopWatch sw = new StopWatch();

            HashMap<String, SparseArray<List<SmallPartFieldPoint>>> newFieldIdToPointLists
                    = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldPointDao()
                                      .getSmallPoints(changeInfo.getChangedFields());

            sw.stop("loaded points for " + changeInfo.getChangedFields().size() + " fields");

            HashMap<String, SparseArray<List<SmallPartFieldPoint>>> mergedFieldIdToPointLists
                    = clonePointListsBase();

            for (String fieldId : changeInfo.getChangedFields()) {
                mergedFieldIdToPointLists.put(fieldId, newFieldIdToPointLists.get(fieldId));
            }
            return mergedFieldIdToPointLists;
        }

        /**
         * A null filter loads points for every productive field. The result replaces the cache as
         * a whole rather than being merged, so entries for fields that are gone disappear.
         */
        private HashMap<String, SparseArray<List<SmallPartFieldPoint>>> loadAllFieldPoints() {
            StopWatch sw = new StopWatch();

            HashMap<String, SparseArray<List<SmallPartFieldPoint>>> newFieldIdToPointLists
                    = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldPointDao().getSmallPoints(null);

            sw.stop("loaded ALL points");
            return newFieldIdToPointLists;
        }

        @Override
        protected void onPostExecute(HashMap<String, SparseArray<List<SmallPartFieldPoint>>> newFieldIdToPointLists) {
            if (newFieldIdToPointLists != null) {
                fieldIdToPointLists = newFieldIdToPointLists;
                // compareAndSet clears the pending slot only if no newer update has replaced it
                // meanwhile; a newer map stays pending so the next clone uses it.
                pendingFieldIdToPointLists.compareAndSet(newFieldIdToPointLists, null);
            }

            // Runs even when the result was null, so every update also refreshes the filtered
            // tasks and the search structures.
            updateFilteredTasks(changeInfo);
        }
    }

    public List<Task> getTaskIntersectingArea(LatLngBoundingBox visibleArea) {
        if (taskSearch == null) {
            return new ArrayList<Task>();
        }
        return taskSearch.getTasksByTaskArea(visibleArea);
    }

    /**
     * finds all tasks whos CENTERPOINT is on the given area
     */
    public List<Task> getTaskWithCenterInBounds(LatLngBoundingBox visibleArea) {
        if (taskSearch == null) {
            return new ArrayList<Task>();
        }
        return taskSearch.getTasksByCenterPoint(visibleArea);
    }

    public List<Task> getTaskWithCenter(LatLng point) {
        // Delegates to the coordinate overload, which handles the case where no search has been
        // built yet.
        return getTaskWithCenter(point.latitude, point.longitude);
    }

    public List<Task> getTaskContaining(LatLng point) {
        if (taskSearch == null) {
            return new ArrayList<Task>();
        }
        return taskSearch.getTaskContaining(point);
    }

    public List<Task> getTaskWithCenter(double latitude, double longitude) {
        if (taskSearch == null) {
            return new ArrayList<Task>();
        }
        return taskSearch.getTasksByCenterPoint(latitude, longitude);
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Task> getCurrentFilteredTasks() {
        return currentFilteredTasks;
    }

    /**
     * Receives the outcome of the finish chain: false means the user declined, a check failed, or
     * the PIN was wrong.
     */
    public interface OnTaskSetFinishedListener {
        public void onTaskSetFinished(boolean success);
    }
}
