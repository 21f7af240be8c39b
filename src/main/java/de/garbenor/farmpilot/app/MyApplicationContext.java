/*
 * Acts as the Android Application object. At start-up it builds the process-wide state
 * (preferences handler, singleton instance, AppStatus, task handler, buffered queries), applies
 * the stored language and night mode, and runs status migrations before the first points-and-tasks
 * update. onStart is not an Application callback, so app code has to call it; it registers inner
 * broadcast receivers, all as not exported. Those receivers turn service broadcasts about task
 * sets, incremental updates, chain status, ISO-XML data, messages, obstacles and master status
 * into UI refreshes, local rebroadcasts and dialogs on the MainActivity singleton. They share the
 * download flags, AppStatus and four outer flags that group ISO-XML answers in threes. Device
 * replacement and its undo stop the service, empty its event cache and the data stores, rewrite
 * the terminal identity and restart the process.
 */
package de.garbenor.farmpilot.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.jakewharton.processphoenix.ProcessPhoenix;

import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.AutomaticFieldDetectionSetting;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Message;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.map.kml.KmlIconDownloader;
import de.garbenor.farmpilot.app.measureform.MeasureFormEditorFragment;
import de.garbenor.farmpilot.app.measureform.MeasureFormHandler;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.members.VehicleInfo;
import de.garbenor.farmpilot.app.messages.MessageLib;
import de.garbenor.farmpilot.app.parser.FileHandler;
import de.garbenor.farmpilot.app.parser.isoxml.UpdateEventType;
import de.garbenor.farmpilot.app.service.FarmpilotConnectionStatus;
import de.garbenor.farmpilot.app.service.FarmpilotService;
import de.garbenor.farmpilot.app.service.database.helper.EventCacheSQLiteHelper;
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler;
import de.garbenor.farmpilot.app.tasks.BufferedTasksBoundingBoxQuery;
import de.garbenor.farmpilot.app.tasks.BufferedTasksQuery;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.Clipboard;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.LogingUtils;
import de.garbenor.farmpilot.app.utils.NotificationUtils;
import de.garbenor.farmpilot.app.utils.SoundUtil;
import de.garbenor.farmpilot.app.utils.VibrateUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.OkDialogClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Hauptklasse, Einstiegspunkt
 */
public class MyApplicationContext extends MultiDexApplication {

	/**
	 * Set in onCreate only while still null, so getInstance returns null to any caller that runs
	 * before onCreate, and the first Application object keeps the slot.
	 */
	private static MyApplicationContext instance;
	public static final String TAG = MyApplicationContext.class.getSimpleName();
    public static final String BIG_SIZE_EVENT_RESULT_DATA = "farmpilot.app.bigsize.eventresult.data";// Data to big to use Intent

	/**
	 * Popup timing values published for other code: with a 1000 ms check and a 15000 ms lifetime,
	 * a check loop would see 15000 / 1000 = 15 ticks before the time is up.
	 */
	public static final int POPUP_AUTO_CLOSE_CHECK_INTERVALL_MS = 1000;
	public static final int POPUP_AUTO_CLOSE_DURATION_MS = 15000;
	/**
	 * Every notification from notifyUser is posted under this one id, so a newer new-task-data
	 * notification replaces the one still shown instead of adding a second.
	 */
	private static final int NEW_TASK_DATA_NOTIFICATION_ID = 1;
    /**
     * Backup file names that migrateReplacementMode reads from and then passes null for; the
     * replacement methods below keep their state in the preferences and AppStatus instead of these
     * files.
     */
    public static final String BACKUP_REPLACEMENT_GUI_ID_FILENAME = "farmpilot_replaced_gui_id.far";
	public static final String BACKUP_REPLACEMENT_TERMINAL_ID_FILENAME = "farmpilot_replaced_terminal_id.far";

	/**
	 * Static and shared by the whole process; it starts as NONE and nothing in this class changes
	 * it.
	 */
	public static AutomaticFieldDetectionSetting automaticFieldDetectionAction = AutomaticFieldDetectionSetting.NONE;
    public static boolean showTaskDetailOverlayAtAutomaticFieldDetection = true;// TODO: Perhaps needed in settings to define

    /**
     * The AppStatus singleton, fetched in onCreate; getStatus returns null before that. Several
     * methods below fetch AppStatus.getInstance() again into a local of the same name.
     */
    private AppStatus status;

	private KmlIconDownloader kmlIconDownloader;

	private TaskHandler taskHandler;
    /**
     * Public so other code can run queries through them; both are created in onCreate and have
     * their queries cancelled in onTerminate.
     */
    public BufferedTasksQuery bufferedTasksQuery;
    public BufferedTasksBoundingBoxQuery bufferedTasksBoundingBoxQuery;

    //BroadcastReceiver
    private StatusUpdateReceiver statusUpdateIntentReceiver;
    /**
     * The receiver fields double as registration markers: registerAllBroadcastReceiver creates and
     * registers one only while its field is null, so repeated onStart calls never register a
     * second copy, and onTerminate nulls each one it unregisters.
     */
    private ConnectReceiver connectIntentReceiver;
    private NewTasksetLoadedReceiver newTasksetLoadedReceiver;
    private IncrementalUpdateFinishedReciver incrementalUpdateFinishedReceiver;
    private SpcStatusChangedReciver spcStatusChangedReciver;
    private SpcStructureChangedReciver spcStructureChangedReciver;
    private TasksetDownloadAcknowledgedReceiver tasksetDownloadAcknowledgedReceiver;
    private GeofenceViolationMeasureDateFormReceiver geofenceViolationMeasureDateFormReceiver;
    private GetMasterTaskDataReceiver getMasterTaskDataReceiver;
    private GetProcessChainTaskDataStatusReceiver getProcessChainTaskDataStatusReceiver;
    private IsoxmlDataReceiver isoxmlDataReceiver;
    private CropDataUpdateReciver cropDataUpdateReceiver;
    private MasterStatusUpdateReciver masterStatusUpdateReciver;
    private NewMessageReceiver newMessageReceiver;
    private ObstacleWarningReceiver obstacleWarningReceiver;
    private NewDayTourListReceiver newDayTourListReceiver;
    private TasksChangedReceiver tasksChangedReceiver;

    /**
     * Cleared by the acknowledged-download receiver, by a failed new task set and by purgeAppData;
     * nothing in this class sets it to true.
     */
    public boolean isTasksetDownloadRunning = false;
	/**
	 * Read and reset by notifyUserAboutDownloadFinished, which shows the automatic-download dialog
	 * only while it is true; it is set elsewhere.
	 */
	public boolean isAutomaticDownloadingRunning = false;

    private Clipboard clipboard = new Clipboard();

    /**
     * Static so the static getter, and getResources before onCreate, can test it for null;
     * onCreate creates it once per process.
     */
    private static SharedPreferencesHandler sharedPreferencesHandler;
    /**
     * Built on the first getResources call after the preferences handler exists and reused after
     * that, so a language stored later only applies once the process restarts and this field is
     * null again.
     */
    private Resources customResources;

    public static MyApplicationContext getInstance(){
		return instance;
	}

    /**
     * MultiDex.install has to run here, before onCreate and before classes from secondary dex
     * files are loaded; calling super first gives it a base context to work with.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public Resources getResources() {
        //Determine the language (the host may ask before onCreate has made the handler)
        if(getSharedPreferencesHandler()==null) return super.getResources();
        // The stored language code becomes the locale, e.g. a code "de" yields new Locale("de").
        // updateConfiguration changes the Resources object that super.getResources() returns in
        // place, and that same object is kept as customResources.
        if(customResources==null) {
            Configuration configuration = super.getResources().getConfiguration();
            configuration.setLocale(new Locale(getSharedPreferencesHandler().getLanguage()));

            customResources = super.getResources();
            customResources.updateConfiguration(configuration, super.getResources().getDisplayMetrics());
        }

        return customResources;
    }

    @Override
	public void onCreate() {
        // Created before super.onCreate and before everything else, because getResources,
        // getSelectedNightMode and later steps all read it through the static getter.
        if(sharedPreferencesHandler==null) sharedPreferencesHandler = new SharedPreferencesHandler(this);

        super.onCreate();

		//Save the instance
		if(instance==null){
			// Only the first instance is kept; getSelectedNightMode reaches this object through
			// getInstance, so this assignment has to come before setNightMode.
			instance = this;
		}

		kmlIconDownloader = new KmlIconDownloader();

		// Runs before any DAO, status or task handler access so every database they open lives in
		// internal storage.
		FileHandler.ensureAllDbsUseInternalStorage(this);
		status = AppStatus.getInstance();
		// A fresh process starts with no unprocessed incremental update pending.
		status.setIsUnprocessedIncrementalUpdate(false);
		taskHandler = TaskHandler.getInstance();

        // Needs the status field assigned above, since it reads the stored and target status
        // versions from it.
        migrateIfNecessary();

		//BufferQuerys create and updated
        bufferedTasksQuery = new BufferedTasksQuery();
        bufferedTasksBoundingBoxQuery = new BufferedTasksBoundingBoxQuery();

        // The loading dialog shown here is hidden again by notifyUserAboutDownloadFinished, or by
        // a connection failure or a failed task set reported to the receivers below.
        AppLocalBroadcaster.broadcastShowLoadingStatusDialogIntent();

        setNightMode();

        // Sets the fields-changed, both filter-changed flags and status SUCCESS, so the first
        // updatePointsAndTasks call receives every change flag rather than a narrower delta.
        UpdateInformation updateInformation = new UpdateInformation();
        updateInformation.setToManyFieldsChanged(true);
        updateInformation.setToManyFieldsChanged(true);
        updateInformation.setFilterChanged(true);
        updateInformation.setFilterChangedByUser(true);
        updateInformation.setStatus(UpdateInformation.UpdateStatus.SUCCESS);

        TaskSetHandler.getInstance().updatePointsAndTasks(updateInformation);
	}

    /**
     * Applies the preference as the process-wide default; restartAppIfNightModeChanged later
     * compares against the value set here.
     */
    private void setNightMode() {
        AppCompatDelegate.setDefaultNightMode(getSelectedNightMode());
    }

    /**
     * Maps the boolean preference to MODE_NIGHT_YES or MODE_NIGHT_NO only, never a follow-system
     * mode. It goes through getInstance and the preferences handler, so both must be set, which
     * onCreate does before setNightMode.
     */
    @AppCompatDelegate.NightMode
    private int getSelectedNightMode(){
        MyApplicationContext app = MyApplicationContext.getInstance();
        SharedPreferencesHandler prefs = app.getSharedPreferencesHandler();

        return prefs.isTaskListNightMode() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
    }

    /**
     * Example: the app started with the preference off, so the default is MODE_NIGHT_NO; after the
     * user turns it on, getSelectedNightMode returns MODE_NIGHT_YES, the two differ and the whole
     * process restarts. With no change nothing happens.
     */
    public void restartAppIfNightModeChanged() {
        int newNightMode = getSelectedNightMode();
        int oldNightMode = AppCompatDelegate.getDefaultNightMode();

        if ( oldNightMode != newNightMode ){
            restartApp();
        }
    }

    /**
     * The platform calls onTerminate only in emulated processes, never on production devices, so
     * this teardown does not run when a real device ends the process.
     */
    @Override
	public void onTerminate(){
		super.onTerminate();

		// All teardown steps share one try block: if unregisterReceiver throws for a receiver that
		// was never registered, for example when onStart never ran, every later step, including
		// the handler releases and the query cancellation, is skipped and only the stack trace is
		// printed.
		try{
			unregisterReceiver(statusUpdateIntentReceiver);
			// Nulling each field lets a later registerAllBroadcastReceiver call create and
			// register a fresh receiver.
			statusUpdateIntentReceiver = null;

			unregisterReceiver(newTasksetLoadedReceiver);
			newTasksetLoadedReceiver = null;

			unregisterReceiver(incrementalUpdateFinishedReceiver);
			incrementalUpdateFinishedReceiver = null;

			unregisterReceiver(spcStatusChangedReciver);
			spcStatusChangedReciver = null;

			unregisterReceiver(tasksetDownloadAcknowledgedReceiver);
			tasksetDownloadAcknowledgedReceiver = null;

			unregisterReceiver(geofenceViolationMeasureDateFormReceiver);
			geofenceViolationMeasureDateFormReceiver = null;

            unregisterReceiver(getMasterTaskDataReceiver);
            getMasterTaskDataReceiver = null;

            unregisterReceiver(getProcessChainTaskDataStatusReceiver);
            getProcessChainTaskDataStatusReceiver = null;

            unregisterReceiver(isoxmlDataReceiver);
            isoxmlDataReceiver = null;

            unregisterReceiver(cropDataUpdateReceiver);
            cropDataUpdateReceiver = null;

            unregisterReceiver(masterStatusUpdateReciver);
            masterStatusUpdateReciver = null;

            unregisterReceiver(newMessageReceiver);
            newMessageReceiver = null;

            unregisterReceiver(obstacleWarningReceiver);
            obstacleWarningReceiver = null;

            unregisterReceiver(newDayTourListReceiver);
            newDayTourListReceiver = null;

            unregisterReceiver(tasksChangedReceiver);
            tasksChangedReceiver = null;

            //Release VehicleTrackingHandler
			NewVehicleTrackingHandler.getInstance().deactivate();

            //Release Measure Form Handler
            MeasureFormHandler.getInstance().unRegisterBroadcastReceiver();

            //Cancel all the running querys
            bufferedTasksQuery.cancelAllQuerys();
            bufferedTasksBoundingBoxQuery.cancelAllQuerys();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

    public void onResume() {
    }

    /**
     * MainActivity must already exist, because updateUi uses its singleton. After registering the
     * receivers and refreshing header, drawer and title, it broadcasts a task change with fields,
     * tasks and both filter flags set, then a task detail update, so listeners get a full change.
     */
    public void onStart(){
		registerAllBroadcastReceiver();

		updateUi();

		UpdateInformation updateInformation = new UpdateInformation();
	    updateInformation.setToManyFieldsChanged(true);
	    updateInformation.setToManyTasksChanged(true);
	    updateInformation.setFilterChanged(true);
        updateInformation.setFilterChangedByUser(true);
	    AppLocalBroadcaster.broadcastTasksChanged(updateInformation);

	    TaskHandler.getInstance().broadcastTaskDetailsUpdate();
	}

	/**
	 * Runs on the tasksetdownload.acknowledged broadcast: clears the running flag, the
	 * informed-about-new-data flag and both availability flags, then redraws the header buttons,
	 * which requires the MainActivity singleton.
	 */
	public class TasksetDownloadAcknowledgedReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
		    MyApplicationContext.getInstance().isTasksetDownloadRunning = false;

			TaskSetHandler.getInstance().setUserInformedAboutNewTaskdata(false);

			status.setTaskSetDownloadAvailable(false);
			status.setTaskSetDownloadObligatory(false);

			MainActivity.getInstance().getHeaderMenu().updateButtons();// TODO: Is it necessary here? How about onResume()?
		}
	}

	/**
	 * Shows a modal OK dialog on the current MainActivity; a null button label is passed on and
	 * the listener only dismisses. The last argument is false, unlike the automatic-download
	 * dialog, which passes the locking-screen state.
	 */
	private void alertIncrementalUpdateFailed(){
        final MainActivity mainActivity = MainActivity.getInstance();
		DialogUtil.showOkDialog(mainActivity,
				getString(R.string.incremental_update_failed_title),
				getString(R.string.incremental_update_failed_message),
				null, new OkDialogClickListener() {

                    @Override
                    public void onOkPressed(DialogInterface dialog) { dialog.dismiss(); }
                }, false);
	}

    // TODO: Perhaps instead of notify use an event UPDATE_STATES_WITH_EVENT_TYPE, that will clear obsolete states?
    public void notifyUserAboutDownloadFinished(boolean newTaskdata) {
        // The loading dialog is hidden both first and last, so it is gone before either branch
        // shows anything. The automatic branch applies while isAutomaticDownloadingRunning is true
        // and clears it; otherwise an in-app alert and a system notification through notifyUser
        // are posted.
        AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();

        // Notify user about automatic download completed
        if ( MyApplicationContext.getInstance().isAutomaticDownloadingRunning ){
            // Reset before the dialog is shown, so this dialog appears once per automatic download
            // and the next completion takes the other branch.
            this.isAutomaticDownloadingRunning = false;

            String title = getString(R.string.alertNotice);
            String message = getString(R.string.incTaskHandling_notification_body_automatic_download);
            String ok = getString(R.string.alertOk);

            final MainActivity mainActivity = MainActivity.getInstance();
            DialogUtil.showOkDialog(mainActivity, title, message, ok, new OkDialogClickListener() {

                @Override
                public void onOkPressed(DialogInterface dialog) { dialog.dismiss(); }
            }, mainActivity.isLockingScreenShown());
        } else {
            //Notify the user about new task data
            String dialogTitel = getResources().getString(R.string.alertNotice);
            String notificationTitel = getString(R.string.incTaskHandling_notification_titel);
            String notificationText = getString(R.string.incTaskHandling_notification_body);
            String notificationAlert = getString(R.string.incTaskHandling_notification_alert);

            // The alert text is the new-data message when newTaskdata is true and the variant
            // without extras when it is false; the system notification below is posted in the same
            // branch either way.
            AppLocalBroadcaster.broadcastShowAlertIntent("", dialogTitel, newTaskdata ? getString(R.string.alertNewTaskDataLoaded) : getString(R.string.alertNewTaskDataLoadedWithoutExtras), false, getResources().getString(R.string.alertOk), "");

            notifyUser(notificationAlert, notificationTitel, notificationText);
        }

        AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();
    }

    /**
     * Null is ignored. The update sounds only when it contains at least one of these eight event
     * types, and then only once: one normal vibration and one sound signal, however many matching
     * events it holds.
     */
    public void playUpdateEventSounds(UpdateInformation updateInformation){
        if(updateInformation==null){
            return;
        }

        ArrayList<UpdateEventType> eventsToCheck = new ArrayList<UpdateEventType>();
        eventsToCheck.add(UpdateEventType.MASTER_TASK_START);
        eventsToCheck.add(UpdateEventType.PARTNER_TASK_START);
        eventsToCheck.add(UpdateEventType.MASTER_TASK_CLAIM);
        eventsToCheck.add(UpdateEventType.PARTNER_TASK_CLAIM);
        eventsToCheck.add(UpdateEventType.MASTER_TASK_STOP);
        eventsToCheck.add(UpdateEventType.TASK_ADDED);
        eventsToCheck.add(UpdateEventType.TASK_CANCELED);
        eventsToCheck.add(UpdateEventType.TASK_FINISHED);
        if(updateInformation.containsAtLeastOne(eventsToCheck)){

            VibrateUtil.vibrateNormal(MyApplicationContext.getInstance());
            SoundUtil.getInstance().playSoundSignal(MyApplicationContext.getInstance(), SoundUtil.SoundFile.ANSWERQUICKLY);
        }
    }

	/**
	 * Shared by onStart and several receivers; it dereferences MainActivity.getInstance() without
	 * a null check, so it may only run while that activity exists.
	 */
	private void updateUi(){
		MainActivity.getInstance().getHeaderMenu().updateButtons();
      	MainActivity.getInstance().updateNavigationDrawer();
        AppLocalBroadcaster.broadcastTitleUpdate();
	}
    
    private void notifyUser(String status, String title, String text){
        // Builds the new-task-data notification: status becomes the ticker text and default
        // lights, vibration and sound are requested; setLights then sets magenta with 100 ms on
        // and 100 ms off.
        final Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setTicker(status);
        builder.setWhen(System.currentTimeMillis());

        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);
        builder.setLights(Color.MAGENTA, 100, 100);

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT means every call
        // reuses and updates the same PendingIntent rather than creating another.
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendIntent);
        // Notification channels only exist from Android O on; below that the builder is used
        // without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the channel that FarmpilotService, which brings the task data, creates at its start
            builder.setChannelId(NotificationUtils.CHANNEL_NAME);
        }

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NEW_TASK_DATA_NOTIFICATION_ID, builder.getNotification());
    }

    /**
     * The restart runs only from the OK button, so the process keeps its old configuration until
     * the user confirms; the dialog is shown with a false locking-screen argument.
     */
    public void notifyUserAboutNewAppConfigAndRestartApp(){
        String title = getString(R.string.new_app_config_title);
        String message = getString(R.string.new_app_config_message);
        String ok = getString(R.string.alertOk);

        final MainActivity mainActivity = MainActivity.getInstance();
        DialogUtil.showOkDialog(mainActivity, title, message, ok, new OkDialogClickListener() {

            @Override
            public void onOkPressed(DialogInterface dialog) {
                dialog.dismiss();
                restartApp();
            }
        }, false);
    }

	/**
	 * Each block runs only while its field is null, so calling this again changes nothing for a
	 * receiver already registered; the vehicle tracking and measure form handlers at the end are
	 * activated on every call.
	 */
	private void registerAllBroadcastReceiver(){
        if(statusUpdateIntentReceiver==null){
            //Statusupdate receiver registrieren
            statusUpdateIntentReceiver = new StatusUpdateReceiver();
            IntentFilter statusIntentFilter = new IntentFilter("farmpilot.status.intent");
            registerNotExportedReceiver(statusUpdateIntentReceiver, statusIntentFilter);
        }

        if(connectIntentReceiver==null){
            //Connect onIntent registrieren
            connectIntentReceiver = new ConnectReceiver();
            IntentFilter connectedFilter = new IntentFilter("farmpilot.connected.intent");
            registerNotExportedReceiver(connectIntentReceiver, connectedFilter);
        }

        if(newTasksetLoadedReceiver==null){
            //Newtasksetdata onIntent registrieren
            newTasksetLoadedReceiver = new NewTasksetLoadedReceiver();
            IntentFilter newTasksetLoadedFilter = new IntentFilter("farmpilot.newtaskdata.received.intent");
            registerNotExportedReceiver(newTasksetLoadedReceiver, newTasksetLoadedFilter);
        }

        if(incrementalUpdateFinishedReceiver==null){
            //Incremental Update onIntent registrieren
            incrementalUpdateFinishedReceiver = new IncrementalUpdateFinishedReciver();
            IntentFilter incrementalUpdateFinished = new IntentFilter("farmpilot.tasksetupdate.received.intent");
            registerNotExportedReceiver(incrementalUpdateFinishedReceiver, incrementalUpdateFinished);
        }

        if(spcStatusChangedReciver==null){
            //SPC Changewd onIntent registrieren
            spcStatusChangedReciver = new SpcStatusChangedReciver();
            // This filter also takes the structure action, so a structure broadcast reaches both
            // this receiver and spcStructureChangedReciver below, and both run.
            IntentFilter spcChainFilter = new IntentFilter("farmpilot.spc.status.received.intent");
            spcChainFilter.addAction("farmpilot.spc.structure.received.intent");
            registerNotExportedReceiver(spcStatusChangedReciver, spcChainFilter);
        }

        if(spcStructureChangedReciver==null){
            //SPC Changed onIntent registrieren
            spcStructureChangedReciver = new SpcStructureChangedReciver();
            IntentFilter spcStructureFilter = new IntentFilter("farmpilot.spc.structure.received.intent");
            registerNotExportedReceiver(spcStructureChangedReciver, spcStructureFilter);
        }

        if(tasksetDownloadAcknowledgedReceiver==null){
            tasksetDownloadAcknowledgedReceiver = new TasksetDownloadAcknowledgedReceiver();
            IntentFilter acknowledgedIntentFilter = new IntentFilter("farmpilot.tasksetdownload.acknowledged.intent");
            registerNotExportedReceiver(tasksetDownloadAcknowledgedReceiver, acknowledgedIntentFilter);
        }

        if(geofenceViolationMeasureDateFormReceiver==null){
            geofenceViolationMeasureDateFormReceiver = new GeofenceViolationMeasureDateFormReceiver();
            IntentFilter violationFilter = new IntentFilter("farmpilot.geofence.violation.intent");
            registerNotExportedReceiver(geofenceViolationMeasureDateFormReceiver, violationFilter);
        }

        // One receiver object is registered with three filters, so all three answers reach the
        // same object and feed the single count it keeps while waiting for the third.
        if(isoxmlDataReceiver==null){
            isoxmlDataReceiver = new IsoxmlDataReceiver();
            IntentFilter cropTypesFilter = new IntentFilter("farmpilot.crop.types.received.intent");
            IntentFilter cropKeywordFilter = new IntentFilter("farmpilot.keywords.received.intent");
            IntentFilter cropDistrictFilter = new IntentFilter("farmpilot.districts.received.intent");
            registerNotExportedReceiver(isoxmlDataReceiver, cropTypesFilter);
            registerNotExportedReceiver(isoxmlDataReceiver, cropKeywordFilter);
            registerNotExportedReceiver(isoxmlDataReceiver, cropDistrictFilter);
        }

        // This subclass is registered the same way and counts in the same outer fields as
        // isoxmlDataReceiver, so answers to both filter sets add up in one shared count of three.
        if(cropDataUpdateReceiver==null){
            cropDataUpdateReceiver = new CropDataUpdateReciver();
            IntentFilter cropTypesFilter = new IntentFilter("farmpilot.crop.types.update.received.intent");
            IntentFilter cropKeywordFilter = new IntentFilter("farmpilot.keywords.update.received.intent");
            IntentFilter cropDistrictFilter = new IntentFilter("farmpilot.districts.update.received.intent");
            registerNotExportedReceiver(cropDataUpdateReceiver, cropTypesFilter);
            registerNotExportedReceiver(cropDataUpdateReceiver, cropKeywordFilter);
            registerNotExportedReceiver(cropDataUpdateReceiver, cropDistrictFilter);
        }

        if(getMasterTaskDataReceiver==null){
            getMasterTaskDataReceiver = new GetMasterTaskDataReceiver();
            IntentFilter mtdFilter = new IntentFilter("farmpilot.getmastertaskdata.received.intent");
            registerNotExportedReceiver(getMasterTaskDataReceiver, mtdFilter);
        }

        if(getProcessChainTaskDataStatusReceiver==null){
            getProcessChainTaskDataStatusReceiver = new GetProcessChainTaskDataStatusReceiver();
            IntentFilter mtdFilter = new IntentFilter("farmpilot.getprocesschaintaskdatastatus.received.intent");
            registerNotExportedReceiver(getProcessChainTaskDataStatusReceiver, mtdFilter);
        }

        if(newMessageReceiver==null){
            newMessageReceiver = new NewMessageReceiver();
            IntentFilter mtdFilter = new IntentFilter("message.sended");
            mtdFilter.addAction("message.recived");
            registerNotExportedReceiver(newMessageReceiver, mtdFilter);
        }

        if(newDayTourListReceiver==null){
            newDayTourListReceiver = new NewDayTourListReceiver();
            // Listens to both the DAYTOURLIST_RECEIVED constant and the separate
            // daytourlist.received action.
            IntentFilter mtdFilter = new IntentFilter(NewDayTourListReceiver.DAYTOURLIST_RECIVED);
            mtdFilter.addAction("daytourlist.received");
            registerNotExportedReceiver(newDayTourListReceiver, mtdFilter);
        }

        if(obstacleWarningReceiver==null){
            obstacleWarningReceiver = new ObstacleWarningReceiver();
            IntentFilter mtdFilter = new IntentFilter(ObstacleWarningReceiver.OBSTACLE_WARNING);
            registerNotExportedReceiver(obstacleWarningReceiver, mtdFilter);
        }

        if(masterStatusUpdateReciver==null){
            masterStatusUpdateReciver = new MasterStatusUpdateReciver();
            IntentFilter masterStatusFilter = new IntentFilter("master.status.update");
            registerNotExportedReceiver(masterStatusUpdateReciver, masterStatusFilter);
        }

        if(tasksChangedReceiver==null){
            tasksChangedReceiver = new TasksChangedReceiver();
            IntentFilter tasksChangedFilter = new IntentFilter("tasks.changed.intent");
            registerNotExportedReceiver(tasksChangedReceiver, tasksChangedFilter);
        }

        NewVehicleTrackingHandler.getInstance().activate();

        MeasureFormHandler.getInstance().registerBroadcastReceiver();
	}

    private void registerNotExportedReceiver(BroadcastReceiver receiver, IntentFilter filter){
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching these receivers;
        // ContextCompat applies that on API levels that lack the flag as well.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

	public AppStatus getStatus(){
		return status;
	}

    /**
     * Static, so usable without the instance, but null until onCreate has run.
     */
    public static SharedPreferencesHandler getSharedPreferencesHandler(){
        return sharedPreferencesHandler;
    }

	/**
	 * From Android O on, startForegroundService obliges the started service to call
	 * startForeground soon after, or the platform stops it with an error.
	 */
	public void startFarmpilotService(){
        Context context = this;
        Intent newIntent = new Intent(this, FarmpilotService.class);
        ContextCompat.startForegroundService(context, newIntent);
	}

	/**
	 * Order matters: the service is stopped and its event cache emptied before the data is purged,
	 * so no cached event from the old identity remains; purgeAppData also clears the guid, and the
	 * restart brings the service up again with the new terminal id.
	 */
	public void setAsReplacementFor(VehicleInfo vehicleInfo){
        stopAndPurgeService();

		AppStatus status = AppStatus.getInstance();

		this.purgeAppData();

        // The terminal id is the vehicle id with "-" plus the client id removed, e.g. vehicleId
        // "T12-7" and clientId "7" give "T12". String.replace removes every occurrence, not only a
        // trailing one.
        status.setTerminalId(vehicleInfo.vehicleId.replace("-" + vehicleInfo.clientId, ""));

		// Marks this device as standing in for another one; undoDeviceReplacement sets it back to
		// false.
		sharedPreferencesHandler.setIsReplacementDevice(true);

        //At the next startup we want to automaticaly register the new terminalId at master, so we purge the guid
        //It will be automatically generated at first startup with the new terminal id
        // (first time guid generation code is at the start of FarmpilotService->onCreate
        // registration code is in FarmpilotService->onStartCommand
        status.setTerminalGuid(null);

		this.restartApp();
	}

    /**
     * Same order as setAsReplacementFor, but both terminal id and guid end up null, so the next
     * start begins with no terminal identity.
     */
    public void undoDeviceReplacement(){
        AppStatus status = AppStatus.getInstance();

        stopAndPurgeService();

        purgeAppData();

        //At the next startup we want to automaticaly register our new terminalId at master, so we purge it
        //The guid is already purged in purge method
        //It will be automatically generated at first startup with the new terminal id
        // (first time guid generation code is at the start of FarmpilotService->onCreate
        // registration code is in FarmpilotService->onStartCommand
        status.setTerminalId(null);
        status.setTerminalGuid(null);

        sharedPreferencesHandler.setIsReplacementDevice(false);

        this.restartApp();
    }

    /**
     * stopService only asks the service to stop; the rows of its events table are then deleted in
     * full, a null where clause meaning every row, and the database handle is closed.
     */
    private void stopAndPurgeService(){
        //Stop the service and terminate the connection, reset) and remove Connection from service
        stopService(new Intent(MyApplicationContext.this, FarmpilotService.class));

        //TO purge all old commands, if settings was new, established
        SQLiteDatabase database = new EventCacheSQLiteHelper(MyApplicationContext.this).getWritableDatabase();
        database.delete("events", null, null);
        database.close();
    }

	/**
	 * Runs each step from the stored version up to one below the new version and stores the loop
	 * index after it. Example: stored 0, new 2 runs the version-0 replacement migration, stores 0,
	 * then stores 1. When the stored version is already at or above the new one, nothing runs.
	 */
	public void migrateIfNecessary(){
		int currentStatusVersion = status.getCurrentStatusVersion();

		for(int i=currentStatusVersion;i<status.getNewStatusVersion();i++){
			//Version 0 still uses the old replacement backup files
			if(i==0){
                migrateReplacementMode();
            }

			status.setCurrentStatusVersion(i);
		}
	}

    /**
     * Reads the replacement terminal id from its backup file; a non-null value becomes the
     * physical terminal id. Both backup files then get null written through saveIdToBackupFile,
     * whatever was found.
     */
    private void migrateReplacementMode(){
        //Try to get the replacement terminalId
        String replacementTerminalId = AppStatus.getIdFromBackupFile(BACKUP_REPLACEMENT_TERMINAL_ID_FILENAME);

        if(replacementTerminalId!=null){
            //If we have a replacement TerminalId, store this as PhysicalTerminalId
            status.setPhysicalTerminalId(replacementTerminalId);
        }

        //We delete the old backup files
        AppStatus.saveIdToBackupFile(null, BACKUP_REPLACEMENT_GUI_ID_FILENAME);
        AppStatus.saveIdToBackupFile(null, BACKUP_REPLACEMENT_TERMINAL_ID_FILENAME);
    }

    /**
     * Resets roles, task set state and guid in AppStatus and shows a placeholder terminal name
     * from resources, then clears the productive and update stores of both the ISO-XML and the
     * measure-form DAOs, resets vehicle tracking and drops the running task. It does not stop the
     * service; both callers do that first.
     */
    private void purgeAppData(){
        AppStatus status = AppStatus.getInstance();

        //Purge all data
        status.setTerminalName(getResources().getString(R.string.device_replacement_innitialising));
        status.setIsSlave(false);
        status.setIsProcessMember(false);
        status.setIsMaster(false);
        MyApplicationContext.getInstance().isTasksetDownloadRunning = false;
        status.setTaskSetDownloadAvailable(false);
        status.setTaskSetDownloadObligatory(false);
        status.setTaskSetId(null);
        status.setTerminalGuid(null);

        //Clear all data tables
        DaoFactoryIsoXml.getInstanceProductive().clearDb();
        DaoFactoryIsoXml.getInstanceUpdate().clearDb();

        //Clear measure form data
        DaoFactoryMeasureXml.getInstanceProductive().clearDb();
        DaoFactoryMeasureXml.getInstanceUpdate().clearDb();

        //Clear the vehicle tracking handler to reset ordered farmpilot send messages
        NewVehicleTrackingHandler.getInstance().clear();

        //We make shure to remove the running task of the original terminal after Backup
        TaskHandler.getInstance().setRunningTask(null);
    }

    /**
     * ProcessPhoenix.triggerRebirth ends the current process and starts the app's launch activity
     * in a new one, so all static state, including instance and the preferences handler, is
     * rebuilt.
     */
    public void restartApp(){
        ProcessPhoenix.triggerRebirth(this);
    }

    public Clipboard getClipboard() {
        return this.clipboard;
    }

    public KmlIconDownloader getKmlIconDownloader(){
        return kmlIconDownloader;
    }

    /**
     * Returns "unknown" when anything fails, including a null instance before onCreate or a
     * missing package entry, because every exception is caught and dropped.
     */
    public static String getAppVersion(){
        final PackageInfo packageInfo;
        String version = "unknown";
        try {
            MyApplicationContext myApplication = MyApplicationContext.getInstance();
            packageInfo = myApplication.getPackageManager()
                    .getPackageInfo(myApplication.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
        }

        return version;
    }

	/**
	 * Only refreshes the navigation drawer on the connected broadcast; it needs the MainActivity
	 * singleton.
	 */
	public class ConnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			MainActivity.getInstance().updateNavigationDrawer();
		}
	}

	public class StatusUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			// The extra must hold the exact name of a FarmpilotConnectionStatus constant: valueOf
			// throws for any other string or for null, and a missing extras bundle throws before
			// that.
			Bundle data = intent.getExtras();
			String statusString = data.getString("farmpilot.message.status.value");
			FarmpilotConnectionStatus connectionStatus = FarmpilotConnectionStatus.valueOf(statusString);

            // Any failure status hides the loading dialog shown in onCreate; the unknown-reason
            // failure is in addition logged as an error.
            if ( FarmpilotConnectionStatus.isConnectionFailure(connectionStatus) ){
                AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();
            }

            if(connectionStatus==FarmpilotConnectionStatus.FAILED_TO_CONNECT_UNKNOWN_REASON){
				Log.e(LogingUtils.getHyperLinkForFileName(TAG), "### We had a FAILED_TO_CONNECT_UNKNOWN_REASON Error from Service.");
			}
		}
	}

	public class NewTasksetLoadedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			// A missing flag counts as failure. Success refreshes the UI and broadcasts a task
			// change with tasks, fields and both filter flags set; failure hides the loading
			// dialog, clears the running flag, alerts the user, redraws the header buttons and
			// reports that no download is available.
			boolean eventSuccess = intent.getBooleanExtra("eventSuccess", false);
			if (eventSuccess) {
				updateUi();
                UpdateInformation updateInformation = new UpdateInformation();
                updateInformation.setToManyTasksChanged(true);
                updateInformation.setToManyFieldsChanged(true);
                updateInformation.setFilterChangedByUser(true);
                updateInformation.setFilterChanged(true);

                AppLocalBroadcaster.broadcastTasksChanged(updateInformation);
				TaskHandler.getInstance().broadcastTaskDetailsUpdate();
			} else {
				AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();
				//With new taskset error we dont have automaticly update
				isTasksetDownloadRunning = false;
                AppLocalBroadcaster.broadcastShowAlertIntent(null, getResources().getString(R.string.alertError), getResources().getString(R.string.alertNewTaskDataLoadedFail), false, getResources().getString(R.string.alertOk), null);

                //If the taskdata is downloaded by a button, we have to update all buttons!
				MainActivity.getInstance().getHeaderMenu().updateButtons();
				AppLocalBroadcaster.broadcastTaskSetDownloadAvailabilityChanged(false);
			}
		}
	}

	public class IncrementalUpdateFinishedReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean eventSuccess = intent.getBooleanExtra("eventSuccess", false);
			// Read before the branch but used only on success, where containsEvent is called on
			// it, so a success broadcast must carry this extra.
			UpdateInformation updateInformation = (UpdateInformation) intent.getSerializableExtra("TASK_UPDATE_EVENT_KEY");

			if (eventSuccess) {
				updateUi();
				AppLocalBroadcaster.broadcastTasksChanged(updateInformation);
                TaskHandler.getInstance().broadcastTaskDetailsUpdate();

                // UpdateInformation with new data
                TaskHandler.getInstance().broadcastMapUpdate();
                TaskHandler.getInstance().broadcastMapOverlayRefresh();

                // Update time of incremental update
                AppStatus appStatus = AppStatus.getInstance();
                // Stored only after a successful update, so it keeps the time of the last success
                // through any number of failures.
                appStatus.setLastSuccessFullIncrementalUpdate(System.currentTimeMillis());

				// When the update carries SPC_UPDATE_REQUIRED, the service is asked for the chain
				// status.
				if (updateInformation.containsEvent(UpdateEventType.SPC_UPDATE_REQUIRED)) {
                    AppToServiceBroadcaster.requestSpcStatus();
				}
			} else {
                // A failure only shows the dialog; UI, flags and the last-success time stay as
                // they were.
                alertIncrementalUpdateFailed();
            }
		}
	}

	public class SpcStatusChangedReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Forwards whatever UpdateInformation the intent carries, null included, and refreshes
			// task details; it also runs on structure broadcasts because its filter includes that
			// action.
			UpdateInformation updateinformation = (UpdateInformation) intent.getSerializableExtra("TASK_UPDATE_EVENT_KEY");
			AppLocalBroadcaster.broadcastTasksChanged(updateinformation);
            TaskHandler.getInstance().broadcastTaskDetailsUpdate();
		}
	}

    public class SpcStructureChangedReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Announces the structure change locally and refreshes task details; on a structure
            // broadcast the status receiver above runs as well.
            AppLocalBroadcaster.broadcastSpcStructureChanged();
            TaskHandler.getInstance().broadcastTaskDetailsUpdate();
        }
    }

	public class GeofenceViolationMeasureDateFormReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Expects eventResult to be a JSON array of activity id, measure form XML and log id.
			// An empty or missing result clears the geofence violation flag and stops; a
			// JSONException is only logged and leaves the flag as it was.
			boolean success = intent.getBooleanExtra("eventSuccess", false);
			if(success){
				try {
                    //TODO geofence violation set to false, if task getMasterTask() != null

					String str =intent.getExtras().getString("eventResult");
					//JSON array: activity id, measure form data, log id
					if(str == null || "".equals(str)){
                        getSharedPreferencesHandler().setGeofenceViolation(false);
						return;
					}

					JSONArray array = new JSONArray(str);
					String activityId =array.getString(0);
					String formContent =array.getString(1);

					// Removes the wrapping element tags wherever they occur, e.g.
					// "<measureFormData><x/></measureFormData>" becomes "<x/>"; the same XML then
					// feeds both the template and the form.
					formContent =formContent.replace("<measureFormData>", "");
					formContent =formContent.replace("</measureFormData>", "");
					String logId =array.getString(2);

					Log.d(getClass().getSimpleName(), "Form received for Logid["+logId+"]");

					MeasureFormTemplate mft = new MeasureFormTemplate();
					mft.setMeasureXML(formContent);

					MeasureForm mf = new MeasureForm();
					mf.setMeasureXML(formContent);

                    // The editor is created in force-user-input mode with the log and activity ids
                    // and shown as main content, so MainActivity must exist at this point.
                    MeasureFormEditorFragment f = MeasureFormEditorFragment.createInstanceForceUserInput(mft, mf, MainActivity.getInstance(), logId, activityId);
                    MainActivity.getInstance().showFragmentAsMainContent(f);

				} catch (JSONException e) {
					Log.e(GeofenceViolationMeasureDateFormReceiver.class.getSimpleName(), "EVENT_SUCCESS --> FALSE ERROR-->", e);
				}

			}else{
				Log.e(GeofenceViolationMeasureDateFormReceiver.class.getSimpleName(), "EVENT_SUCCESS --> FALSE");
			}
		}
	}

    public class GetMasterTaskDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a successful answer is handled, and the change popup is checked before the task
            // change is broadcast.
            boolean eventSuccess = intent.getBooleanExtra("eventSuccess", false);
            UpdateInformation updateInformation = (UpdateInformation) intent.getSerializableExtra("TASK_UPDATE_EVENT_KEY");

            if ( eventSuccess ){
                updateUi();
                showPopupIfMasterTaskHasChanged();
                AppLocalBroadcaster.broadcastTasksChanged(updateInformation);
                TaskHandler.getInstance().broadcastTaskDetailsUpdate();
            }
        }

        /**
         * Compares the master task with the one saved before the locking screen: both null means
         * no change, exactly one null means a change, otherwise the IdRef values are compared.
         * Example: saved IdRef "A", current IdRef "B" shows the popup; a warning already done
         * skips all of this.
         */
        private void showPopupIfMasterTaskHasChanged(){
            if(MainActivity.getInstance().getIsMasterTaskChangedWarningDone()){
                //Get out. Warning was already done
                return;
            }

            boolean currentTaskAndTaskBeforeLockingScreenAreBothNull = MainActivity.getInstance().getMasterTask()==null &&
                    MainActivity.getInstance().getMasterTaskBeforeLockingScreen()==null;

            if(currentTaskAndTaskBeforeLockingScreenAreBothNull){
                //Nothing to do. Task and TaskBeforeLockingScreen are both null
                return;
            }

            boolean atLeastOneTaskIsNull = MainActivity.getInstance().getMasterTask()==null ||
                    MainActivity.getInstance().getMasterTaskBeforeLockingScreen()==null;

            if(atLeastOneTaskIsNull){
                //It is a change
                showTaskChangedPopupOnLockingScreen();
                return;
            }

            if(!MainActivity.getInstance().getMasterTask().getIdRef().equals(MainActivity.getInstance().getMasterTaskBeforeLockingScreen().getIdRef())){
                //It is a change
                showTaskChangedPopupOnLockingScreen();
            }
        }

        private void showTaskChangedPopupOnLockingScreen(){
            // Only while the locking screen is shown; the done flag is set before the dialog, so
            // later answers skip the popup until that flag is cleared elsewhere.
            if(MainActivity.getInstance().isLockingScreenShown()){
                final MainActivity mainActivity = MainActivity.getInstance();
                MainActivity.getInstance().setIsMasterTaskChangedWarningDone(true);

                DialogUtil.showOkDialog(mainActivity,
                        getResources().getString(R.string.nav_dialog_master_changed_task_title),
                        getResources().getString(R.string.nav_dialog_master_changed_task_message),
                        getResources().getString(R.string.alertOk), null, true);
            }
        }
    }

    public class GetProcessChainTaskDataStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same handling as the master task receiver without the popup: only success refreshes
            // the UI and broadcasts the carried UpdateInformation.
            boolean success = intent.getBooleanExtra("eventSuccess", false);
            UpdateInformation updateInformation = (UpdateInformation) intent.getSerializableExtra("TASK_UPDATE_EVENT_KEY");

            if ( success ){
                updateUi();
                AppLocalBroadcaster.broadcastTasksChanged(updateInformation);
                TaskHandler.getInstance().broadcastTaskDetailsUpdate();
            }
        }
    }

    public class IsoxmlDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Groups broadcasts in threes using the outer flag pairs: the first two only record
            // their success, the third combines all three. Example: results true, false, true give
            // allSuccess false. Only the third intent's UpdateInformation is broadcast.
            boolean success = intent.getBooleanExtra("eventSuccess", false);
            if(!MyApplicationContext.this.firstRequestReceived) {
                MyApplicationContext.this.firstRequestReceived = true;
                MyApplicationContext.this.firstRequestSuccess = success;
            } else if(!MyApplicationContext.this.secondRequestReceived) {
                MyApplicationContext.this.secondRequestReceived = true;
                MyApplicationContext.this.secondRequestSuccess = success;
            } else {
                // We have all data. Now send broadcast
                boolean allSuccess = MyApplicationContext.this.firstRequestSuccess && MyApplicationContext.this.secondRequestSuccess && success;
                UpdateInformation updateInformation = (UpdateInformation) intent.getSerializableExtra("TASK_UPDATE_EVENT_KEY");

                if ( allSuccess ){
                    Log.d(IsoxmlDataReceiver.class.getName(), "isoxml parsing success.");
                } else {
                    Log.d(IsoxmlDataReceiver.class.getName(), "isoxml parsing failed.");
                }

                // The task list loads the fields on other threads while the parsers update them,
                // and a field loaded there at the same time can replace the updated one in the
                // shared entity cache. Clearing it, as the incremental update does, makes the
                // reload below read what the parsers stored.
                DaoFactoryIsoXml.getInstanceProductive().clearCache();
                AppLocalBroadcaster.broadcastTasksChanged(updateInformation);
                TaskHandler.getInstance().broadcastTaskDetailsUpdate();

                // Resets all four flags so the next broadcast starts a new group of three.
                MyApplicationContext.this.firstRequestSuccess = false;
                MyApplicationContext.this.firstRequestReceived = false;
                MyApplicationContext.this.secondRequestSuccess = false;
                MyApplicationContext.this.secondRequestReceived = false;

                // Virtual call: CropDataUpdateReciver overrides it to do nothing, so only this
                // class reaches the user notification.
                notyfyUserAboutDownloadFinished(allSuccess);
            }
        }

        /**
         * Hook between the count and the user notification; the argument is the combined success
         * of the three answers.
         */
        protected void notyfyUserAboutDownloadFinished(boolean withExtras){
            // TODO: Extract common logic with "class GetMasterTaskDataReceiver" !
            MyApplicationContext.this.notifyUserAboutDownloadFinished(withExtras);
        }
    }

	/**
	 * Count state shared by IsoxmlDataReceiver and its subclass, since both read and write these
	 * outer fields rather than fields of their own.
	 */
	boolean firstRequestReceived = false;
	boolean firstRequestSuccess = false;

	boolean secondRequestReceived = false;
	boolean secondRequestSuccess = false;

    /**
     * Counts update broadcasts in the same outer flags and broadcasts the same changes, but sends
     * no finish notification.
     */
    public class CropDataUpdateReciver extends IsoxmlDataReceiver {

        @Override
        protected void notyfyUserAboutDownloadFinished(boolean withExtras) {
            // We do nothing!!
        }
    }

    /**
     * The receiver for state change of the master. Shows whether the master is online or offline.
     */
    public class MasterStatusUpdateReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, so the indicator then shows OFFLINE.
            boolean isOnline = intent.getBooleanExtra("is.master.online", false);

            if(isOnline) {
                MainActivity.getInstance().setMasterOfflineIndicator(MasterOnlineStatus.ONLINE);
            } else {
                MainActivity.getInstance().setMasterOfflineIndicator(MasterOnlineStatus.OFFLINE);
            }
        }
    }

    public class NewMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing unless MainActivity exists and is in the foreground; then each unread
            // message is shown through MessageLib and the new-message hint is refreshed.
            MainActivity mainActivity = MainActivity.getInstance();
            if(mainActivity != null && mainActivity.isInForground()) {
                List<Message> unreadMessages = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedMessageDao().getAllUnreadMessages();

                for (Message currentMessage : unreadMessages ) {
                    MessageLib.displayMessage(currentMessage);
                }

                mainActivity.updateNewMessageHint();
            }
        }
    }

    public class ObstacleWarningReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing distance reads as 0.0 from Bundle.getFloat, while a missing extras bundle
            // throws; the distance is formatted into the localized message.
            Bundle extras = intent.getExtras();
            float distance = extras.getFloat(ObstacleWarningReceiver.OBSTACLE_WARNING_KEY_DISTANCE);

            String title = getString(R.string.obstacle_warning_dialog_title);
            String message = getString(R.string.obstacle_warning_dialog_message, distance);
            String ok = getString(R.string.alertOk);

            final MainActivity mainActivity = MainActivity.getInstance();
            DialogUtil.showOkDialog(mainActivity, title, message, ok, null, false);
        }

        /**
         * The action this receiver is registered for in registerAllBroadcastReceiver; the distance
         * key names the extra read above.
         */
        private static final String OBSTACLE_WARNING = "OBSTACLE_WARNING";
        public static final String OBSTACLE_WARNING_KEY_DISTANCE = "OBSTACLE_WARNING_KEY_DISTANCE";
    }

    public class NewDayTourListReceiver extends BroadcastReceiver {

        private static final String DAYTOURLIST_RECIVED = "DAYTOURLIST_RECEIVED";

        @Override
        public void onReceive(Context context, Intent intent) {
            // The task change is broadcast whether or not the activity is visible; the dialog only
            // appears while MainActivity exists and is in the foreground.
            UpdateInformation updateInformation = (UpdateInformation) intent.getSerializableExtra("TASK_UPDATE_EVENT_KEY");
            AppLocalBroadcaster.broadcastTasksChanged(updateInformation);

            MainActivity mainActivity = MainActivity.getInstance();
            if(mainActivity != null && mainActivity.isInForground()) {
                String title = getString(R.string.day_tour_list_received_dialog_title);
                String message = getString(R.string.day_tour_list_received_dialog_message);
                String ok = getString(R.string.alertOk);

                DialogUtil.showOkDialog(mainActivity, title, message, ok, null, false);
            }
        }
    }

    public class TasksChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver reads the extra "informations", while the other receivers read
            // "TASK_UPDATE_EVENT_KEY". Null, or an update with no changes and neither filter flag,
            // is ignored; otherwise the map spinner is shown, a user filter change also refreshes
            // the task list, and points and tasks are recomputed.
            UpdateInformation updateInformation = (UpdateInformation) intent
                    .getSerializableExtra("informations");

            if (updateInformation != null && (updateInformation.hasChanges() || updateInformation.isFilterChanged() || updateInformation.isFilterChangedByUser())) {
                AppLocalBroadcaster.broadcastShowMapSpinnerIntent(true);

                if ( updateInformation.isFilterChangedByUser() ) {
                    TaskHandler.getInstance().broadcastTaskListUpdate(true);
                }
                TaskSetHandler.getInstance().updatePointsAndTasks(updateInformation);
            }
        }
    }
}
