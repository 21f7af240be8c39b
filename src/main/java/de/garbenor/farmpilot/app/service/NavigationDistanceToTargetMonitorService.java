/*
 * Runs as a foreground service that compares each location fix against a target point and stops
 * itself once a fix lands within the chosen distance. It can optionally reopen the main activity
 * on the map at that point. onStartCommand reads the target coordinates, turn-back distance and
 * task id from the intent extras and requests location updates; each fix then passes through
 * onLocationChanged, analyseLocation and isLocationIsNextToTarget. At the same time, a receiver
 * for task update broadcasts compares master events with the monitored task id and then alerts the
 * user by dialog and speech, or starts navigation to the new task's field. The notification's
 * cancel action, or arrival, ends monitoring via stopService, and onDestroy unregisters both
 * receivers and shuts the speech engine down.
 */
package de.garbenor.farmpilot.app.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.FarmpilotDialogActivity;
import de.garbenor.farmpilot.app.activities.FlavoredMainAcitivity;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldWay;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.members.NewTrackedVehicle;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.parser.isoxml.UpdateEvent;
import de.garbenor.farmpilot.app.parser.isoxml.UpdateEventType;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.AccessWayUtil;
import de.garbenor.farmpilot.app.utils.NavigationUtil;
import de.garbenor.farmpilot.app.utils.NotificationUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This Service monitors the current location against the distance selected by the user in relation
 * to the target.
 * Additionally, the service alerts the user when a distinct update of the
 * selected target occurs.
 */
public class NavigationDistanceToTargetMonitorService extends Service
        implements LocationListener {

    /**
     * Intent extra keys read by startMonitoring; the latitude and longitude keys are also reused
     * by sendIntentToOpenFarmpilot when it hands the target to the activity.
     */
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_DISTANCE_TO_TURN_BACK = "EXTRA_DISTANCE_TO_TURN_BACK";
    public static final String EXTRA_TARGET_TASK_ID = "EXTRA_TARGET_TASK_ID";
    public static final String EXTRA_IS_SWITCH_TO_FARMPILOT_WHEN_FINISHED = "EXTRA_IS_SWITCH_TO_FARMPILOT_WHEN_FINISHED";
    public static final String IS_NAVIGATE_TO_FAVORITE = "IS_NAVIGATE_TO_FAVORITE";
    private static final String LOGTAG = NavigationDistanceToTargetMonitorService.class.getName();
    /**
     * Minimum time in milliseconds between updates, used for both the network and the GPS
     * provider.
     */
    private static final long MIN_TIME_BW_UPDATES = 5000;
    /**
     * A fix whose reported accuracy radius is larger than this many meters never counts as
     * arrival, however close it claims to be.
     */
    private static final int MAX_ACCURACY_FOR_GPS_IN_METERS = 50;
    /**
     * Minimum movement in meters before the location manager delivers another fix.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * Id of the foreground notification; prepareServiceStop cancels the notification by this id.
     */
    private static final int NOTIFICAION_ID = 179;
    public static float DEFAULT_MAPS_ZOOM_LEVEL_AFTER_NAVIGATION = 16f;
    public boolean isDialogDisplayed = false;
    /**
     * Built in startMonitoring from the extras; each fix is measured against it, and its
     * coordinates are passed on when the app is reopened. It stays null until a valid start intent
     * arrives.
     */
    Location targetLocation;
    /**
     * Arrival radius in meters. -1 marks "not set"; a negative value from the intent makes
     * startMonitoring stop the service.
     */
    int distanceToTurnBack = -1;
    LocationManager locationManager;
    /**
     * Start id of the most recently accepted start command.
     */
    private int startId;
    /**
     * Task id of the monitored target, or null. The receiver uses it to decide whether an update
     * event concerns the same task or a new one; prepareServiceStop resets it to null.
     */
    private String targetTaskId;
    /**
     * When set, arrival opens the main activity on the target before the service stops.
     */
    private boolean isSwitchToFarmpilotOnFinish = false;
    /**
     * While true, task update broadcasts are ignored completely. It is only overwritten when a
     * start intent carries the extra, so otherwise it keeps its previous value.
     */
    private boolean isNavigationToFavorite = false;
    /**
     * Registered while the notification is built in onCreate and unregistered in onDestroy.
     */
    private CancelNavigationMonitoringReceiver cancelNavigationMonitoringReceiver;
    /**
     * Registered for two broadcast actions in initConnectionToActivity and unregistered once in
     * onDestroy.
     */
    private TaskChangedIntentReceiver taskChangedIntentReceiver;
    /**
     * Current speech engine. speakText replaces it for every spoken alert, and onDestroy shuts it
     * down.
     */
    private TextToSpeech textToSpeech;

    /**
     * Extracts the first access way point as nav destination
     */
    private List<LatLng> getAccessWaysPoints(List<PartfieldWay> points) {

        // Only the first access way is examined, so the list holds at most one point. It is empty
        // when the input is null or empty, when that way has no points, or when the helper returns
        // null. The list is mutable because showNavigationTargetDialog appends more targets to it.
        List<LatLng> availableTargets = new ArrayList<LatLng>();
        if (points != null && points.size() > 0 && points.get(0).getPoints().size() > 0) {
            LatLng firstAccessWayPoint = AccessWayUtil.getFirstAccessWayPoint(points.get(0).getPoints());
            if (firstAccessWayPoint != null) {
                availableTargets.add(firstAccessWayPoint);
            }
        }

        return availableTargets;
    }

    /**
     * Extracts the first ref point 2 as nav destination
     *
     * @param refPoint2List
     * @return - LatLng of ref point
     */
    private LatLng getRefPoint2(List<PartfieldPoint> refPoint2List) {
        // Only the first entry of the list is used, and an empty list yields null.
        if (refPoint2List.size() > 0) {
            Double refPoint2Lat = refPoint2List.get(0).getLatitude();
            Double refPoint2Lng = refPoint2List.get(0).getLongitude();
            LatLng refPoint2LatLng = new LatLng(refPoint2Lat, refPoint2Lng);
            // A ref point 2 counts as set only if its latitude or longitude is further than 1e-7
            // from zero. A point at (0, 0) yields null, just like an empty list.
            if (Math.abs(refPoint2LatLng.latitude) > 0.0000001 || Math.abs(refPoint2LatLng.longitude) > 0.0000001) {
                return refPoint2LatLng;
            }

        }
        return null;
    }

    /**
     * Navigate to a new target. Behavior depends on the current status of the app.
     * RESTRICTED
     * ---------
     * If the current status of the app is RESTRICTED (slave) the user is automatically navigated
     * to the given target.
     * <p>
     * !RESTRICTED (normal mode)
     * ---------
     * If the current status of the app is in normal mode and the farmpilot app is in forground a
     * dialog lets the user select the target to navigate to. Otherwise the user is automatically
     * navigated to the given target.
     */
    private void navigateToNewTarget(Context context, UpdateEvent updateEvent) {

        // The mode is read afresh for every event, so a change in preferences takes effect with
        // the next update.
        boolean restrictedMode = MyApplicationContext.getSharedPreferencesHandler().isRestrictedMode();
        DaoFactoryIsoXml daoFactoryIsoXml = DaoFactoryIsoXml.getInstanceProductive();

        // If no task matches the event's id, nothing happens.
        Task task = daoFactoryIsoXml.getExtendedTaskDao().getTaskByIdRef(updateEvent.getTaskId());
        if (task != null) {
            if (restrictedMode) {
                //Slave mode (Restricted):
                //Always navigate automatically to new target
                navigateToTargetInRestrictedMode(task);
            } else {
                //normal Mode
                if (isFarmpilotInForground()) {
                    //only Display a dialog to select the target of navigation when farmpilot is active
                    showNavigationTargetDialog(context, task);
                } else {
                    //User has no interaction with farmpilot -> trigger navigation to a new task automatically
                    navigateToTargetInRestrictedMode(task);
                }
            }
        }

    }

    /**
     * Display the select target dialog and the handling to navigate to selected tatget
     *
     * @param context
     * @param task
     */
    private void showNavigationTargetDialog(final Context context, final Task task) {

        // Targets are collected in a fixed order: access way, then ref point 2, then ref point 1.
        // Each label goes into optionTexts at the same index as its coordinate, so a click index
        // in the dialog maps straight back to a target.
        Partfield partField = task.getPartfield();

        //AccessWay Points
        final List<LatLng> availableTargets = getAccessWaysPoints(partField.getAccessWays());
        // One access way label per access way target; getAccessWaysPoints returns at most one.
        List<String> optionTexts = new ArrayList<>();
        for (LatLng latLng : availableTargets) {
            optionTexts.add(getString(R.string.alertNavigateFieldKoordiateFieldAccessLine));
        }

        //Ref Point 2
        LatLng refPoint2LatLng = getRefPoint2(partField.getPoints(PointType.REF_POINT_2));
        if (refPoint2LatLng != null) {
            availableTargets.add(refPoint2LatLng);
            optionTexts.add(getRefPoint2Name(partField));
        }

        //Ref Point 1
        PartfieldPoint refPoint1 = partField.getFirstRefPoint1();
        if (refPoint1 != null) {
            availableTargets.add(new LatLng(refPoint1.getLatitude(), refPoint1.getLongitude()));
            optionTexts.add(getString(R.string.alertNavigateFieldKoordiateFieldEntrance));
        }

        // Exactly one target starts navigation at once and speaks a confirmation. Zero targets, or
        // two or more, go to the selection dialog instead.
        if (availableTargets.size() == 1) {
            //When only one target, navigate instandly
            NavigationUtil.navigateByLatLng(MyApplicationContext.getInstance(), NavigationUtil.GOOGLE_NAV, NavigationUtil.GOOGLE_KEY,
                    availableTargets.get(0).latitude, availableTargets.get(0).longitude
                    , task.getDescription(),
                    task.getIdRef());
            // Goes through the receiver's speakText, which replaces any speech engine that is
            // still active.
            taskChangedIntentReceiver.speakText(context, R.string.nav_texttospeech_confirm_new_target);
        } else {
            showSelectTargetDialog(context, task, availableTargets, optionTexts);
        }
    }

    /**
     * Builds a list dialog on the main activity's instance; the tapped index picks the coordinate
     * at the same position in availableTargets, then navigation starts and a confirmation is
     * spoken.
     */
    private void showSelectTargetDialog(final Context context, final Task task, final List<LatLng> availableTargets, List<String> optionTexts) {
        FarmpilotDialogBuilder adb = new FarmpilotDialogBuilder(MainActivity.getInstance());
        adb.setTitle(getString(R.string.alertNavigateFieldKoordiateQuestion));
        adb.setItems(optionTexts.toArray(new String[0]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int index) {
                LatLng latLng = availableTargets.get(index);

                // Passes the task description and id along with the chosen coordinate.
                NavigationUtil.navigateByLatLng(MyApplicationContext.getInstance(), NavigationUtil.GOOGLE_NAV, NavigationUtil.GOOGLE_KEY, latLng.latitude, latLng.longitude
                        , task.getDescription(), task.getIdRef());
                taskChangedIntentReceiver.speakText(context, R.string.nav_texttospeech_confirm_new_target);
            }
        });

        adb.addButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog alertDialog = adb.create();
        // Shown as a system alert window so it can appear while another app is in front.
        showDialogOnDifferentApp(alertDialog);
    }

    /**
     * The window type must be set before show() for the dialog to appear above other apps. It is
     * anchored to the top of the screen and does not dim what lies behind it.
     */
    private void showDialogOnDifferentApp(Dialog alertDialog) {
        Window window = alertDialog.getWindow();
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        window.getAttributes().windowAnimations = android.R.style.Animation_Dialog; // Animation
        alertDialog.getWindow().getAttributes().verticalMargin = 0.0f; // Placement
        alertDialog.getWindow().getAttributes().gravity = Gravity.TOP; // Placement
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // Background
        alertDialog.show();
    }

    /**
     * The label is the localized ref point 2 text, followed by the point's name when that name is
     * non-empty. Names longer than 20 characters are cut: a 25-character name becomes its first 20
     * characters plus "...". A null or empty name leaves just the prefix.
     */
    private String getRefPoint2Name(Partfield partfield) {
        String name = partfield.getFirstRefPoint2().getName();
        String refPoint2List = getString(R.string.alertNavigateFieldKoordiateRefPoint2);
        if (name != null && !name.equals("")) {
            if (name.length() > 20) {
                refPoint2List += " " + name.substring(0, 20) + "...";
            } else {
                refPoint2List += " " + name;
            }

        }
        return refPoint2List;
    }

    /**
     * Chooses a target without asking, in order of priority: the first access way point, then
     * navigation to the field when a ref point 1 exists, and finally ref point 2. If none of these
     * is present, no navigation starts.
     */
    private void navigateToTargetInRestrictedMode(Task task) {
        final List<LatLng> availableTargets;
        Partfield partField = task.getPartfield();
        availableTargets = getAccessWaysPoints(partField.getAccessWays());
        if (availableTargets.size() > 0 && availableTargets.get(0) != null) {
            LatLng latLng = availableTargets.get(0);
            NavigationUtil.navigateByLatLng(MyApplicationContext.getInstance(), NavigationUtil.GOOGLE_NAV, NavigationUtil.GOOGLE_KEY, latLng.latitude,
                    latLng.longitude, task.getDescription(), task.getIdRef());
        } else if (partField.getFirstRefPoint1() != null) {
            NavigationUtil.navigateToField(MyApplicationContext.getInstance(), NavigationUtil.GOOGLE_NAV, NavigationUtil.GOOGLE_KEY,
                    task.getPartfield(), task.getIdRef());
        } else {
            LatLng refPoint2LatLng = getRefPoint2(partField.getPoints(PointType.REF_POINT_2));
            if (refPoint2LatLng != null) {
                NavigationUtil.navigateByLatLng(MyApplicationContext.getInstance(), NavigationUtil.GOOGLE_NAV, NavigationUtil.GOOGLE_KEY,
                        refPoint2LatLng.latitude, refPoint2LatLng.longitude, task.getDescription(), task.getIdRef());
            }
        }
    }

    /**
     * The app counts as in the foreground if any running process whose name equals the package
     * name reports IMPORTANCE_FOREGROUND.
     */
    private boolean isFarmpilotInForground() {
        // Get the Activity Manager
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();

        String componentInfo = getApplicationContext().getPackageName();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    componentInfo.equals(processInfo.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // startForeground runs first, and building its notification also registers the cancel
        // receiver.
        startForeground(NOTIFICAION_ID, createNavigationMonitoringServiceNotification(getString(R.string.navigation_monitoring_title),
                getString(R.string.navigation_monitoring_description)));

        initConnectionToActivity();
    }

    /**
     * Besides building the notification, this registers the receiver for the cancel action, so the
     * action and its handler are set up together in a single call from onCreate.
     */
    private Notification createNavigationMonitoringServiceNotification(String title, String description) {
        String notificationChannelID = NotificationUtils.getChannel(this);

        // The broadcast is limited to this package, which matches the non-exported receiver
        // registered below.
        Intent intent1 = new Intent("CANCEL_NAVIGATION_MONITORING");
        intent1.setPackage(getPackageName());

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent for this
        // action and refreshes its extras.
        PendingIntent pendingIntentCancelMonitoring =
                PendingIntent.getBroadcast(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

        // main notification
        Notification notification = new NotificationCompat.Builder(this, notificationChannelID)
                // set the base-parameters
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_navigation_green).setContentTitle(title)
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .addAction(R.drawable.ic_navigation_green, getString(R.string.navigation_cancel_monitoring), pendingIntentCancelMonitoring)
                .build();


        IntentFilter cancelNavigationMonitoringIntentFilter = new IntentFilter("CANCEL_NAVIGATION_MONITORING");
        cancelNavigationMonitoringReceiver = new CancelNavigationMonitoringReceiver();
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        ContextCompat.registerReceiver(this, cancelNavigationMonitoringReceiver, cancelNavigationMonitoringIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        return notification;
    }

    private void initConnectionToActivity() {
        // A single receiver instance handles both the task-set-update and the master-task-data
        // actions in the same onReceive.
        SharedPreferences sharedPreferences = getSharedPreferences("de.garbenor.farmpilot.service.farmpilot", Context.MODE_PRIVATE);
        taskChangedIntentReceiver = new TaskChangedIntentReceiver(this, sharedPreferences);
        ContextCompat.registerReceiver(this, taskChangedIntentReceiver, new IntentFilter("farmpilot.tasksetupdate.received.intent"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, taskChangedIntentReceiver, new IntentFilter("farmpilot.getmastertaskdata.received.intent"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startMonitoring(intent, startId);
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if
        // the process is killed, so monitoring resumes with the same target. Every new start
        // command overwrites the target and its settings.
        return START_REDELIVER_INTENT;
    }

    @SuppressLint("MissingPermission") //Added manually by checkSelfPermission(...)
    private void startMonitoring(Intent intent, int startId) {
        // Latitude, longitude and distance are required. Task id, the switch flag and the favorite
        // flag are optional.
        if (intent != null && intent.hasExtra(EXTRA_LATITUDE)
                && intent.hasExtra(EXTRA_LONGITUDE) && intent.hasExtra(EXTRA_DISTANCE_TO_TURN_BACK)) {

            double targetLatitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
            double targetLongitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
            this.distanceToTurnBack = intent.getIntExtra(EXTRA_DISTANCE_TO_TURN_BACK, -1);
            this.targetTaskId = intent.getStringExtra(EXTRA_TARGET_TASK_ID);
            this.isSwitchToFarmpilotOnFinish = intent.getBooleanExtra(EXTRA_IS_SWITCH_TO_FARMPILOT_WHEN_FINISHED, false);
            if (intent.hasExtra(IS_NAVIGATE_TO_FAVORITE)) {
                this.isNavigationToFavorite = intent.getBooleanExtra(IS_NAVIGATE_TO_FAVORITE, false);
            }

            this.startId = startId;
            // Zero is accepted, and only negative values stop the service.
            if (this.distanceToTurnBack < 0) {
                Log.w(getClass().getName(), "Invalid Value for EXTRA_DISTANCE_TO_TURN_BACK");
                stopService();
            } else {

                // The provider name is left empty because this Location serves only as the
                // argument to distanceTo.
                targetLocation = new Location("");
                targetLocation.setLatitude(targetLatitude);
                targetLocation.setLongitude(targetLongitude);

                locationManager = (LocationManager) getApplication().getSystemService(LOCATION_SERVICE);

                // Without coarse permission neither provider is requested, and the method returns
                // with the service still running but receiving no fixes.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(LOGTAG, "no permission to access coarse location");
                    return;
                }
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                // Without fine permission only the network updates registered above stay active.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(LOGTAG, "no permission to access fine location");
                    return;
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
        } else {
            Log.w(getClass().getName(), "Missing requird EXTRAs (Lat/Long of Target or Distance)");
            stopService();
        }
    }

    /**
     * On arrival, the app is opened first when requested, and then monitoring is stopped.
     */
    private void analyseLocation(Location location) {
        if (isLocationIsNextToTarget(location)) {
            if (this.isSwitchToFarmpilotOnFinish) {
                sendIntentToOpenFarmpilot();
            }
            stopService();
        }
    }

    /**
     * Example: with a radius of 100 m, a fix with 30 m accuracy at 80 m from the target returns
     * true. A fix with 60 m accuracy returns false at any distance. Because the check is strictly
     * less-than, a fix exactly 100 m away is not arrival.
     */
    private boolean isLocationIsNextToTarget(Location location) {
        boolean result = false;
        float accuraccy = location.getAccuracy();
        if (accuraccy > MAX_ACCURACY_FOR_GPS_IN_METERS) {
            result = false;
        } else {
            float distance = location.distanceTo(targetLocation);
            Log.d(getClass().getName(), "Distance to Target: " + distance);
            result = distance < this.distanceToTurnBack;
        }
        return result;
    }

    public void stopService() {
        // Cleanup runs before stopSelf. stopSelf without a start id stops the service even if
        // later start commands are pending.
        prepareServiceStop();
        stopSelf();
    }

    public void prepareServiceStop() {
        // Clearing the id means hasSameTarget returns false and hasNoOrDifferentTarget returns
        // true until a new target is set.
        this.targetTaskId = null;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICAION_ID);
        // monitoring may stop before location updates were requested
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Null checks and nulling ensure each receiver is unregistered only once, and the speech
     * engine is shut down to free it.
     */
    @Override
    public void onDestroy() {

        if (taskChangedIntentReceiver != null) {
            unregisterReceiver(taskChangedIntentReceiver);
            taskChangedIntentReceiver = null;
        }

        if (cancelNavigationMonitoringReceiver != null) {
            unregisterReceiver(cancelNavigationMonitoringReceiver);
            cancelNavigationMonitoringReceiver = null;
        }

        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        Log.i(this.getClass().getName(), "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(this.getClass().getName(), "onBind");
        return null;
    }

    private void sendIntentToOpenFarmpilot() {

        Intent i = new Intent(this.getApplicationContext(), FlavoredMainAcitivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. The
        // extras tell the activity to open the maps fragment at the target.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("OPEN_APP_WITH_MAPS_FRAGMENT_INTENT", true);
        i.putExtra(EXTRA_LATITUDE, targetLocation.getLatitude());
        i.putExtra(EXTRA_LONGITUDE, targetLocation.getLongitude());
        startActivity(i);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is only logged, and monitoring carries on.
        if (location != null) {
            Date date = new Date(location.getTime());
            analyseLocation(location);
        } else {
            Log.w(getClass().getName(), "unable to monitor location. location is null");
        }
    }

    /**
     * Provider status changes are ignored, and monitoring just waits for the next fix.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Fired by the notification's cancel action; it stops monitoring the same way arrival does.
     */
    private class CancelNavigationMonitoringReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopService();
        }
    }

    /**
     * Inner, non-static receiver, so its methods read and write the service's targetTaskId,
     * isNavigationToFavorite and textToSpeech directly.
     */
    public class TaskChangedIntentReceiver extends BroadcastReceiver {

        private WeakReference<NavigationDistanceToTargetMonitorService> weakServiceReference;
        private SharedPreferences sharedPreferences;

        public TaskChangedIntentReceiver(NavigationDistanceToTargetMonitorService navigationDistanceToTargetMonitorService,
                                         SharedPreferences sharedPreferences) {
            this.weakServiceReference = new WeakReference<>(navigationDistanceToTargetMonitorService);
            this.sharedPreferences = sharedPreferences;
        }
    
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Events are handled only while the app is not in the foreground and the navigation is
            // not to a favorite; in every other case the broadcast is dropped.
            boolean isFarmpilotInForeground = isFarmpilotInForground();
            if (!isFarmpilotInForeground && !isNavigationToFavorite) {

                // An intent without this extra is treated as a failed update and ignored.
                UpdateInformation updateResult = (UpdateInformation) intent.getSerializableExtra("TASK_UPDATE_EVENT_KEY");
                if (updateResult == null) {
                    Log.e(TaskChangedIntentReceiver.class.getName(), "Recived intent without update result. Assuming update has failed.");
                    return;
                }

                UpdateEvent masterStartEvent = updateResult.getEvent(UpdateEventType.MASTER_TASK_START);
                UpdateEvent masterStopEvent = updateResult.getEvent(UpdateEventType.MASTER_TASK_STOP);
                UpdateEvent masterClaimEvent = updateResult.getEvent(UpdateEventType.MASTER_TASK_CLAIM);
                UpdateEvent unclaimEvent = updateResult.getEvent(UpdateEventType.TASK_UNCLAIM);
                // Claim and start events are evaluated only when an own master exists; unclaim and
                // stop events do not need one.
                NewTrackedVehicle ownMaster = NewVehicleTrackingHandler.getInstance().getOwnMaster();

                boolean processed = false;

                // we need a master for following activities
                if (ownMaster != null) {
                    boolean targetUnset = targetTaskId == null;

                    // The non-short-circuit | evaluates both calls, so a claim event and a start
                    // event for different tasks can each raise an alert in the same broadcast.
                    processed = alertIfNewTarget(context, masterClaimEvent, targetUnset)
                            | alertIfNewTarget(context, masterStartEvent, targetUnset);
                }
                // Unclaim and stop events are alerted only when no new-target alert fired, and
                // only when they concern the task being monitored.
                if (!processed) {
                    if (unclaimEvent != null && hasSameTarget(unclaimEvent)) {
                        alertUserAboutChange(context, unclaimEvent);
                    }
                    if (masterStopEvent != null && hasSameTarget(masterStopEvent)) {
                        alertUserAboutChange(context, masterStopEvent);
                    }
                }
            }
        }

        /**
         * Returns true and alerts when the event exists and either no task is monitored or the
         * event names a different task.
         */
        private boolean alertIfNewTarget(Context context, UpdateEvent masterStartEvent, boolean targetUnset) {
            boolean processed = false;
            if (masterStartEvent != null && hasNoOrDifferentTarget(masterStartEvent)) {
                processed = true;
                alertUserAboutChange(context, masterStartEvent);
            }
            return processed;
        }

        /**
         * With no monitored task this is false, so unclaim and stop events are then ignored.
         */
        private boolean hasSameTarget(UpdateEvent updateEvent) {
            if (targetTaskId == null) {
                return false;
            }
            if (targetTaskId.equals(updateEvent.getTaskId())) {
                return true;
            }
            return false;
        }

        /**
         * The exact complement of hasSameTarget, including the null case, which returns true here.
         */
        private boolean hasNoOrDifferentTarget(UpdateEvent updateEvent) {
            if (targetTaskId == null) {
                return true;
            }
            if (targetTaskId.equals(updateEvent.getTaskId())) {
                return false;
            }
            return true;
        }

        Resources getLocalizedResources(Context context, Locale desiredLocale) {
            Configuration conf = context.getResources().getConfiguration();
            // The configuration is copied so the context's own configuration is left unchanged;
            // the returned resources resolve strings for the desired locale only.
            conf = new Configuration(conf);
            conf.setLocale(desiredLocale);
            Context localizedContext = context.createConfigurationContext(conf);
            return localizedContext.getResources();
        }

        /**
         * Speech goes to the music stream, and QUEUE_FLUSH interrupts anything still being spoken.
         * From Lollipop on, parameters go in a Bundle, and older versions use the HashMap
         * overload.
         */
        void speak(String text) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle bundle = new Bundle();
                bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, null);
            } else {
                HashMap<String, String> ttsParams = new HashMap<>();
                ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams);
            }
        }


        private void alertUserAboutChange(Context context, UpdateEvent updateEvent) {
            // The setting is read for each event, and the stop and unclaim cases ignore it.
            boolean navigationUpdatedEnabled = MyApplicationContext.getSharedPreferencesHandler().isNavigationUpdatedEnabled();
            switch (updateEvent.getType()) {
                case MASTER_TASK_STOP:
                    displayUserAlert(context, R.string.nav_dialog_master_stopped_task_title, R.string.nav_dialog_master_stopped_task_message);
                    break;
                case MASTER_TASK_CLAIM:
                    // In the dialog branch below, displayUserAlert calls speakText again. That
                    // replaces the engine created here, so its onInit returns early and the title
                    // is spoken once, by the second engine.
                    speakText(context, R.string.nav_dialog_master_claimed_task_title);
                    // New targets are navigated to automatically only when the app is a slave and
                    // navigation updates are enabled; otherwise the user just gets a dialog.
                    if (AppStatus.getInstance().isSlave() && navigationUpdatedEnabled) {
                        navigateToNewTarget(context, updateEvent);
                    } else {
                        displayUserAlert(context, R.string.nav_dialog_master_claimed_task_title, R.string.nav_dialog_master_unclaimed_task_message);
                    }
                    break;
                case TASK_UNCLAIM:
                    displayUserAlert(context, R.string.nav_dialog_master_unclaimed_task_title, R.string.nav_dialog_master_unclaimed_task_message);
                    break;
                case MASTER_TASK_START:
                    speakText(context, R.string.nav_dialog_master_started_task_title);
                    if (AppStatus.getInstance().isSlave() && navigationUpdatedEnabled) {
                        navigateToNewTarget(context, updateEvent);
                    } else {
                        displayUserAlert(context, R.string.nav_dialog_master_started_task_title, R.string.nav_dialog_master_unclaimed_task_message);
                    }
                    break;
                default:
                    Log.e(getClass().getName(), "alertUserAboutChange got unknown change type: " + updateEvent.getType());
            }
        }

        /**
         * Opens the dialog activity, and speaks the title at the same time.
         */
        private void displayUserAlert(Context context, int titleID, int messageID) {
            openDialog(titleID, messageID);
            speakText(context, titleID);
        }

        private void openDialog(int titleID, int messageID) {
            // Uses the outer service as the context, because the intent is built and started from
            // the service rather than from the receiver's context.
            Intent intent = FarmpilotDialogActivity.newIntent(NavigationDistanceToTargetMonitorService.this, titleID, messageID);
            startActivity(intent);
        }

        private void speakText(Context context, int titleID) {
            // Each call shuts down the previous engine, creates a new one and replaces the field.
            // Speech starts only in onInit, once the engine is ready and still the current one.
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            final TextToSpeech[] engine = new TextToSpeech[1];
            engine[0] = textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (engine[0] != textToSpeech) {
                        return;
                    }
                    // The title is resolved in the app's current locale and compared with its
                    // English resource. If the two match, the English voice is used; otherwise the
                    // language stored in preferences is used.
                    String title = getString(titleID);

                    String titleInEnglish = getLocalizedResources(context, Locale.ENGLISH).getString(titleID);
                    if (title.equals(titleInEnglish)) {
                        //Use english tts
                        textToSpeech.setLanguage(Locale.ENGLISH);
                    } else {
                        //Default app language
                        textToSpeech.setLanguage(new Locale(MyApplicationContext.getSharedPreferencesHandler().getLanguage()));
                    }
                    // Speaks only the title text and never the message.
                    speak(title);
                }
            });
        }

    }

}
