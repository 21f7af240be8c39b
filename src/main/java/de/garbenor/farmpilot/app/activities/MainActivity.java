/*
 * Main screen of the app. It builds a root layout with three switchable content tabs (map, task
 * list, favourites), a content area driven by the fragment back stack for full-screen pages, and
 * overlay screens that block the UI when the app is locked, working time is not started, guest
 * access has expired or the vehicle is driving. onCreate wires the views, starts the background
 * service, asks for permissions and schedules delayed server requests. onStart registers app-local
 * broadcast receivers, which onDestroy unregisters. onResume re-evaluates lock state, task filter
 * and map, and starts the periodic GPS-setting and low-memory checks that onPause cancels. The
 * live instance, the selected favourite and the favourite edit flag are static, so fragments and
 * receivers read and change them directly.
 */
package de.garbenor.farmpilot.app.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.BuildConfig;
import de.garbenor.farmpilot.app.DeploymentSettings;
import de.garbenor.farmpilot.app.MasterOnlineStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.deliverynote.DeliveryNoteHistoryFragment;
import de.garbenor.farmpilot.app.enums.FavoriteMode;
import de.garbenor.farmpilot.app.favorites.FavoriteDetailFragment;
import de.garbenor.farmpilot.app.favorites.FavoriteListFragment;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Favorite;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.location.FieldDetector;
import de.garbenor.farmpilot.app.login.LoginFragment;
import de.garbenor.farmpilot.app.login.LoginSwitchType;
import de.garbenor.farmpilot.app.map.FarmpilotMapFragment;
import de.garbenor.farmpilot.app.map.kml.KmlParser;
import de.garbenor.farmpilot.app.map.showmasters.ShowMastersMapFragment;
import de.garbenor.farmpilot.app.measureform.MeasureFormEditorFragment;
import de.garbenor.farmpilot.app.measureform.MeasureFormOverviewFragment;
import de.garbenor.farmpilot.app.members.SelectTerminalArrayAdapter;
import de.garbenor.farmpilot.app.members.VehicleInfo;
import de.garbenor.farmpilot.app.members.VehicleUtils;
import de.garbenor.farmpilot.app.members.messaging.MemberMessagingHandler;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.messages.MessageHistoryFragment;
import de.garbenor.farmpilot.app.messages.MessageLib;
import de.garbenor.farmpilot.app.navigation.FlavoredNaviDrawerControler;
import de.garbenor.farmpilot.app.navigation.HeaderMenu;
import de.garbenor.farmpilot.app.navigation.WorkStatusFragment;
import de.garbenor.farmpilot.app.service.FarmpilotConnectionStatus;
import de.garbenor.farmpilot.app.service.NavigationDistanceToTargetMonitorService;
import de.garbenor.farmpilot.app.settings.SettingsActivity;
import de.garbenor.farmpilot.app.tasks.TaskArchiveManagement;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.tasks.TaskListFragment;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.tasks.filter.TaskFilterDialog;
import de.garbenor.farmpilot.app.tasks.taskcreate.TaskCreateFragment;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.EditFieldBaseFragment;
import de.garbenor.farmpilot.app.tasks.taskfieldedit.TaskFieldEditMainFragment;
import de.garbenor.farmpilot.app.timeaccounting.TimeAccountingFragment;
import de.garbenor.farmpilot.app.utils.DayTourUtils;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.NavigationUtil;
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Abstract: subclasses supply the timeline through the abstract methods below. onCreate calls
 * initTimeLine only after setContentView has inflated the layout, so a subclass can look up its
 * timeline views there.
 */
public abstract class MainActivity extends BaseActivity {

    /**
     * One minute between low-memory checks. onResume schedules the first check with this delay,
     * and resetMapOnLowMemoryRunnable reposts itself with the same delay after each run.
     */
    public static final int CHECK_MEMORY_INTERVALL_MS = 60000;
    public static final String TAG = "MainActivity";
    /**
     * Request code passed to ActivityCompat.requestPermissions in requestLocationPermission2. The
     * grant result comes back through the activity's standard permission-result callback under
     * this code.
     */
    private static final int REQUEST_LOCATION_PERMISSION_CODE = 15244;
    /**
     * Request code for the overlay-permission settings screen that onCreate starts with
     * startActivityForResult.
     */
    private static final int REQUEST_MANAGE_OVERLAY_PERMISSION = 11544;
    private static final String LOGTAG = MainActivity.class.getName();
    /**
     * 10 s between checks of the system location setting by gpsTimerRunnable, and also the delay
     * before the first check after onResume.
     */
    private static final long GPS_SETTING_CHECK_INTERVAL = 10 * 1000; // 10 secs
    /**
     * Static handler built with the looper of the thread that initialises the class. It runs the
     * delayed connect request and the memory check. Because it is static, a callback posted to it
     * outlives the activity instance unless it is removed, which onPause does for the memory
     * runnable.
     */
    private static final Handler handler = new Handler();
    public static final String HIDE_FAV_DETAILS_INTENT = "hide.fav.details.intent";
    /**
     * Set in onCreate and never cleared here, so getInstance returns the most recently created
     * activity, or null before the first onCreate.
     */
    private static MainActivity instance;
    /**
     * Read and cleared by onBackPressed: while true, back switches the favourite detail fragment
     * to view mode instead of closing the details.
     */
    public static boolean isFavoriteEditMode = false;
    protected FarmpilotMapFragment mapFragment;
    /**
     * ShowFavDetailsReceiver builds the detail fragment from this value when the broadcast
     * arrives, HideFavDetailsReceiver sets it back to null, and onBackPressed treats any non-null
     * value as "favourite details are open".
     */
    public static Favorite selectedFavorite;
    public static final String SHOW_VIEW_INTENT = "show.main.view.intent";
    public static final String SHOW_FAV_DETAILS_INTENT = "show.fav.details.intent";
    /**
     * Resolves to the show-view action with ".view.key" appended, so the extra key always stays
     * tied to that action string.
     */
    public static final String SHOW_VIEW_KEY = SHOW_VIEW_INTENT + ".view.key";
    /**
     * Method keys that dialogPositiveEvent compares case-insensitively against the dialog's method
     * string.
     */
    private static String METHOD_LOGIN = "editmode";
    private static String METHOD_LOGOUT = "logout";
    /**
     * Intent extra key checked by checkForOpenMapIntent for both the launch intent and later
     * intents. Only its presence matters for switching to the map; its boolean value is only
     * logged.
     */
    public static final String OPEN_APP_WITH_MAPS_FRAGMENT_INTENT = "OPEN_APP_WITH_MAPS_FRAGMENT_INTENT";
    /**
     * Runs gpsTimerRunnable. onResume posts to it only when the GPS check preference is on, and
     * onPause removes the runnable.
     */
    Handler gpsSettingTimerHandler = new Handler();
    Runnable gpsTimerRunnable;
    /**
     * Keeps the GPS hint from stacking: it is set before the dialog opens and cleared by either
     * dialog button, so repeated 10 s ticks show at most one dialog at a time.
     */
    boolean gpsHintVisible = false;
    /**
     * When false, onBackPressed ignores back unless the primary drawer is open. Set through
     * setnavigateBackAllowed.
     */
    boolean navigateBackAllowed = true;
    private MyApplicationContext myApplicationContext;
    { // BloeckHack fuer Anonyme
        gpsTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // If we want to be able to display several dialogs, check here if one is shown in the concrete case, too.
                if (!gpsHintVisible && (!NavigationUtil.isGPSSettingsEnabled(MainActivity.this) && !gpsHintVisible)) {
                    String title = getString(R.string.gps_enable_altert_title);
                    String message = getString(R.string.gps_enable_altert_message);
                    String yes = getString(R.string.gps_enabled_altert_yes);
                    String no = getString(R.string.gps_enabled_altert_no);
                    // Set before showing the dialog so the next tick, 10 s later, sees a hint
                    // already open even if the user has not answered yet.
                    gpsHintVisible = true;
                    DialogUtil.showYesNoDialog(MainActivity.this, title, message, yes, no, new YesNoDialogClickListener() {
                        @Override
                        public void onYesPressed(DialogInterface dialog) {
                            gpsHintVisible = false;
                            dialog.cancel();
                            // Opens the system location-source settings screen through its action
                            // string so the user can switch GPS on; the dialog is already
                            // cancelled at this point.
                            Intent viewIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            startActivity(viewIntent);
                        }

                        @Override
                        public void onNoPressed(DialogInterface dialog) {
                            gpsHintVisible = false;
                            dialog.cancel();
                        }
                    });
                }

                // Reposts unconditionally, so the check repeats every 10 s while the activity is
                // resumed. It stops only when onPause removes this runnable from
                // gpsSettingTimerHandler.
                gpsSettingTimerHandler.postDelayed(this, GPS_SETTING_CHECK_INTERVAL);
            } // run
        }; //new Runnable
    }  // Bloeckhack fuer den Runnable

    /**
     * Any status other than ONLINE shows the offline indicator; a null status only logs a warning.
     * workStatusFragment is looked up in onCreate through setUpTasksScreen, so calls must come
     * after that.
     */
    public void setMasterOfflineIndicator(MasterOnlineStatus onlineStatus) {
        if (onlineStatus == null) {
            Log.w(this.getClass().getName(), "setMasterOfflineIndicator failed, status was NULL");
        } else {
            if (onlineStatus == MasterOnlineStatus.ONLINE) {
                workStatusFragment.setMasterOfflineIndicator(false);
            } else {
                workStatusFragment.setMasterOfflineIndicator(true);
            }
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    private AppStatus status;
    private DrawerLayout drawerLayout;
    private FieldDetector fieldDetector;
    private long startTimestampMs;
    private HeaderMenu headerMenu;
    private FlavoredNaviDrawerControler naviDrawerControler;
    private boolean isInForground = false;
    private View contentContainer;
    private RelativeLayout workingTimeNotStartedScreen;
    private FrameLayout lockingScreenContainer;
    private View taskDetailContainer;
    private View favDetailContainer;
    private Task masterTaskBeforeLockingScreen;
    private WorkStatusFragment workStatusFragment;
    private View mTabView;
    private FrameLayout mTabMap;
    private FrameLayout mTabList;
    private FrameLayout mTabFav;
    private FrameLayout favListContainer;
    private View mMapSelector;
    private View mListSelector;
    private View mFavSelector;
    private TextView mMapTabTxt;
    private TextView mListTabTxt;
    private TextView mFavTabTxt;
    private FrameLayout taskListContainer;
    private FrameLayout mapContainer;
    private TaskListFragment taskListFragment;
    private View showLoginFromWorkingTimeNotStartedScreen;
    private FavoriteListFragment favListFragment;
    private ShowTaskDetailsReceiver showTaskDetailsReceiver;
    private HideTaskDetailsReceiver hideTaskDetailsReceiver;
    private ShowFavDetailsReceiver showFavDetailsReceiver;
    private HideFavDetailsReceiver hideFavDetailsReceiver;
    private CONTENT_FRAGMENT_TYPE displayedFragmentType = CONTENT_FRAGMENT_TYPE.NONE;
    private CONTENT_FRAGMENT_TYPE hiddenFragmentType = CONTENT_FRAGMENT_TYPE.NONE;
    private boolean isMasterTaskChangedWarningDone = false;
    /**
     * Starts at construction time, so resetMapIfOld does not recreate the map during the first 20
     * minutes after the activity is created.
     */
    private long lastMapResetTimestamp = System.currentTimeMillis();
    private DrivingLockBroadcastReciver drivingLockBroadcastReciver;
    /**
     * True while the latest driving broadcast said so and has not expired; checkScreenLockedStatus
     * uses it together with the lock-while-driving preference.
     */
    private boolean isDriving = false;
    private Handler resetDrivingHandler = new Handler();
    /**
     * Expiry for the driving state. DrivingLockBroadcastReciver schedules it 10 s after each
     * "driving" broadcast. When it runs, it clears the flag and re-evaluates the lock screens,
     * which normally hides the driving lock.
     */
    private Runnable resetDrivingRunable = new Runnable() {
        @Override
        public void run() {
            isDriving = false;
            checkScreenLockedStatus();
        }
    };
    private GeneralStatusUpdateReceiver generalStatusUpdateReceiver;
    private MasterStatusChangedReciver masterStatusChangedReciver;
    private TasksetAvailableChangedReciver tasksetAvailableChangedReciver;
    /**
     * Checks memory once a minute and recreates the map fragment when isLowMemory reports 20 % or
     * less available. It always reposts itself, so it keeps running until onPause removes it from
     * the static handler.
     */
    private final Runnable resetMapOnLowMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            if (isLowMemory()) {
                resetMap();
            }
            handler.postDelayed(this, CHECK_MEMORY_INTERVALL_MS);
        }
    };
    /**
     * Installed version name, filled by checkNewVersion before the version task starts so that
     * onPostExecute can compare against it.
     */
    private String currentVersion;
    /**
     * Language captured in onCreate. onResume compares it with the stored preference and restarts
     * the app when the two differ.
     */
    private String currentLanguage;

    /**
     * Package-private abstract method, so a concrete subclass must live in this package to
     * implement it.
     */
    abstract void initTimeLine();

    public abstract void onRefreshTimeLine();

    public abstract void updateTimeLine();

    public abstract void updateTimeLine(boolean updatePosition);

    private void initTypeFace(TextView label, boolean selected) {
    }

    @Override
    protected void dialogNegativeEvent(String method) {
    }

    /**
     * Null-safe: the logout key finishes the activity, the edit-mode key opens an editable login
     * dialog, and any other method string is ignored.
     */
    @Override
    protected void dialogPositiveEvent(String method) {
        if (method != null && method.equalsIgnoreCase(METHOD_LOGOUT)) {
            finish();
        } else if (method != null && method.equalsIgnoreCase(METHOD_LOGIN)) {
            showLoginFragment(true);
        }
    }

    /**
     * Refreshes every header button, not only the filter icon. The tab click handlers call it
     * after each tab switch.
     */
    public void updateFilterIcon() {
        headerMenu.updateButtons();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Asks the platform directly for fine and coarse location under
     * REQUEST_LOCATION_PERMISSION_CODE, without the rationale and settings dialogs that the
     * library-based request methods add.
     */
    public void requestLocationPermission2(Handler.Callback callbackOnPermissionGranted) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, REQUEST_LOCATION_PERMISSION_CODE);
    }


    /**
     * Sets up the local terminal id first, then uses the terminal id as the name when no terminal
     * name is stored. The storage-permission grant handler runs the same two steps.
     */
    public void initStatus() {
        status.initTerminalLocalId();
        if (status.getTerminalName() == null) {
            String terminalID = status.getTerminalId();
            status.setTerminalName(terminalID);
        }
    }

    /**
     * Requests only background location. If it is already granted, the callback runs synchronously
     * with a null message. Otherwise the permissions library asks, and only onGranted invokes the
     * callback; when the permission is blocked, the library's default handling runs and the
     * callback is not called.
     */
    public void requestBackgroundLocationPermission(Handler.Callback callback) {
        // Title, message and settings-button text that the permissions library shows when it needs
        // a rationale or has to send the user to system settings.
        Permissions.Options options = new Permissions.Options()
                .setRationaleDialogTitle(this.getString(R.string.permission_dialog_title))
                .setSettingsDialogMessage(this.getString(R.string.permission_dialog_message))
                .setSettingsText(this.getString(R.string.permission_dialog_settings_button));

        boolean hasBackgroundLocationPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        List<String> requestList = new ArrayList<>();
        if (!hasBackgroundLocationPermission) {
            requestList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        // only request if the permissions are not granted correctly
        if (requestList.size() > 0) {
            Permissions.check(MainActivity.this, requestList.toArray(new String[0]), "", options, new PermissionHandler() {
                @Override
                public void onGranted() {
                    callback.handleMessage(null);
                }

                @Override
                public boolean onBlocked(Context context, ArrayList<String> blockedList) {
                    // Die Abfrage kann nicht mehr gestartet werden.
                    // Es muss manuell in die Einstellungen gewechselt werden.
                    return super.onBlocked(context, blockedList);
                }
            });
        } else {
            // No permission required to ask
            callback.handleMessage(null);
        }
    }


    /**
     * Collects the missing coarse and fine location permissions. If fine is already granted, the
     * location provider starts at once, even while coarse is still missing. Example: coarse
     * granted and fine missing gives a list with only fine, and the provider waits for onGranted.
     * With both granted the list is empty, the provider starts and the callback runs synchronously
     * with a null message.
     */
    public void requestLocationPermission(Handler.Callback callback) {


        Permissions.Options options = new Permissions.Options()
                .setRationaleDialogTitle(this.getString(R.string.permission_dialog_title))
                .setSettingsDialogMessage(this.getString(R.string.permission_dialog_message))
                .setSettingsText(this.getString(R.string.permission_dialog_settings_button));

        boolean hasLocationPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasBackgroundLocationPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        List<String> requestList = new ArrayList<>();
        if (!hasLocationPermission) {
            requestList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!hasFineLocationPermission) {
            requestList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // Once we got the permissions, lets switch on the gps.
            LocationProvider.getInstance().initialize(this);
        }


        // only request if the permissions are not granted correctly
        if (requestList.size() > 0) {
            // onGranted starts the location provider before calling back, so callback code can
            // already rely on location updates being initialised.
            Permissions.check(MainActivity.this, requestList.toArray(new String[0]), "", options, new PermissionHandler() {
                @Override
                public void onGranted() {
                    // Once we got the permissions, lets switch on the gps.
                    LocationProvider.getInstance().initialize(MainActivity.this);
                    callback.handleMessage(null);
                }

                @Override
                public boolean onBlocked(Context context, ArrayList<String> blockedList) {
                    // Die Abfrage kann nicht mehr gestartet werden.
                    // Es muss manuell in die Einstellungen gewechselt werden.
                    return super.onBlocked(context, blockedList);
                }
            });
        } else {
            // No permission required
            callback.handleMessage(null);
        }
    }

    /**
     * Runs from onCreate and from every onResume, so the prompt reappears on each resume while
     * write or read storage access is still missing. When both are granted, nothing happens here,
     * including no terminal id setup.
     */
    private void requestStoragePermissions() {
        Permissions.Options options = new Permissions.Options()
                .setRationaleDialogTitle(this.getString(R.string.permission_dialog_title))
                .setSettingsDialogMessage(this.getString(R.string.permission_dialog_message))
                .setSettingsText(this.getString(R.string.permission_dialog_settings_button));

        boolean hasWritePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasReadPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        List<String> requestList = new ArrayList<>();
        if (!hasWritePermission) {
            requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasReadPermission) {
            requestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }


        // only request if the permissions are not granted correctly
        if (requestList.size() > 0) {
            // On grant, the terminal id and a default terminal name are set up exactly as in
            // initStatus.
            Permissions.check(MainActivity.this, requestList.toArray(new String[0]), "", options, new PermissionHandler() {
                @Override
                public void onGranted() {
                    status.initTerminalLocalId();
                    if (status.getTerminalName() == null) {
                        String terminalID = status.getTerminalId();
                        status.setTerminalName(terminalID);
                    }
                }

                @Override
                public boolean onBlocked(Context context, ArrayList<String> blockedList) {
                    // Die Abfrage kann nicht mehr gestartet werden.
                    // Es muss manuell in die Einstellungen gewechselt werden.
                    exit();
                    return super.onBlocked(context, blockedList);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because later steps in this method, such as the unlock broadcast, pass
        // MainActivity.getInstance() and would otherwise get a previous instance or null.
        instance = this;
        // Creation time in epoch milliseconds, exposed through getStartTimestampMs.
        startTimestampMs = new Date().getTime();
        status = AppStatus.getInstance();

        myApplicationContext = (MyApplicationContext) getApplicationContext();
        currentLanguage = MyApplicationContext.getSharedPreferencesHandler().getLanguage();
        // Inflates the layout and creates the tab fragments. initTimeLine and setUpTasksScreen
        // look up views and fragments in it, so they must follow.
        initRootView();
        initTimeLine();
        setUpTasksScreen();

        // Sends the unlock signal for the named guard key to the service side, with this activity
        // as context.
        AppToServiceBroadcaster.broadcastEventUnlockSignal("RELEASE_GUARD_MESSAGE_ALL", MainActivity.getInstance());

        // Create the active connection to the service.
        MyApplicationContext.getInstance().startFarmpilotService();

        // Restore the fullscreen state from the preferences.
        setControlsHidden(MyApplicationContext.getSharedPreferencesHandler().isMapFullscreen());

        // Handles a map-open request on the launch intent; onNewIntent covers intents delivered
        // later to the running activity.
        checkForOpenMapIntent(getIntent());
        // The connect and vehicle-data requests run one second later on the static handler, after
        // the service start call above has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppToServiceBroadcaster.sendConnectRequest();
                AppToServiceBroadcaster.requestVehicleData();
            }
        }, 1000);

        requestStoragePermissions();

        // Starts the location provider only when permission is already granted. The field detector
        // below is registered as a location listener either way, and receives updates once the
        // provider runs.
        initLocationProvider();
        fieldDetector = new FieldDetector();
        LocationProvider.getInstance().addLocationChangedListener(fieldDetector);

        // While a day tour list is being edited, the drawer stays locked; lockDrawer(false) also
        // refuses to unlock in that mode.
        if (MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode()) {
            lockDrawer(true);
        }

        // Only productive builds check the store, and at most every three days: the interval is 3
        // × 24 × 3600 × 1000 = 259,200,000 ms. Example: a last check one day ago gives 86,400,000
        // ms elapsed and 172,800,000 ms remaining, so no check. The date is stored only when the
        // user taps the store button, so until then the check repeats on every start.
        if (DeploymentSettings.isProductiveVersion()) {
            Long lastUpdateCheckDate = MyApplicationContext.getSharedPreferencesHandler().getLastAppUpdateCheckDate();
            Long diffToNowMs = System.currentTimeMillis() - lastUpdateCheckDate;
            Long intervalMs = 3 * 24 * 3600 * 1000L; // 3 days
            Long timeToNextCheckMs = intervalMs - diffToNowMs;

            // Entweder wurde noch nie ein checkVersion aufgeruffen
            // oder wir sind bereits über der Zeit
            if (timeToNextCheckMs <= 0) {
                checkNewVersion();
            }
        }

        // Runs after initRootView so headerMenu exists when the drawer handle listeners are bound.
        initNavigationDrawer();

        updateDatabaseDelayed();

        // On API 29 and above, when the app may not draw over other apps but the preference to
        // return to the app after navigation is on, a non-cancelable dialog leads to this
        // package's overlay-permission settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (!Settings.canDrawOverlays(this) && MyApplicationContext.getSharedPreferencesHandler().isNavigationReturnBackToFarmpilot()) {
                new FarmpilotDialogBuilder(this)
                        .setCancelable(false)
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.dialog_message_go_to_manage_overlay_permission)
                        .addButton(R.string.alertOk, (dialog, which) -> {
                            // Show Android settings for "Allow display over other apps"
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_MANAGE_OVERLAY_PERMISSION);
                            dialog.dismiss();
                        })
                        .create()
                        .show();
            }
        }

    }

    /**
     * Checks the coarse location permission and starts the provider only when it is granted;
     * otherwise requestLocationPermission starts it after a grant.
     */
    private void initLocationProvider() {
        boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (hasFineLocationPermission) {
            LocationProvider.getInstance().initialize(this);
        }
    }

    /**
     * Requests the number-of-bales data from the service 10 s after the call, on a handler bound
     * to the calling thread's looper.
     */
    private void updateDatabaseDelayed() {
        /**
         * Update cache for NumberOfBales Database not on App Startup
         */
        int delay = 10 * 1000; // 10 Seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppToServiceBroadcaster.sendGetNumberOfBalesInFieldRequest();
            }
        }, delay);
    }


    /**
     * Reads the installed version name, then starts the background fetch of the store version. If
     * the package lookup fails, the fallback version is high enough that checkOnlineNewer finds
     * nothing newer and no dialog appears.
     */
    private void checkNewVersion() {
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            /**
             * Set High Version to prevent false startup of download new version dialog.
             */
            currentVersion = "99.99.99";
        }
        new GetVersionCode().execute();
    }

    private Boolean checkOnlineNewer(String onlineVersion, String currentVersion) {
        try {
            // The dot is escaped because split takes a regular expression, and a bare "." would
            // match every character.
            String[] onlineVersionParts = onlineVersion.split("\\.");
            String[] currentVersionParts = currentVersion.split("\\.");
            if (onlineVersion.equals(currentVersion)) {
                return false;
            }
            if (Integer.valueOf(onlineVersionParts[0]) > Integer.valueOf(currentVersionParts[0])) {
                return true;
            } else if (Integer.valueOf(onlineVersionParts[0]) < Integer.valueOf(currentVersionParts[0])) {
                return false;
            }
            // Major is equal
            if (Integer.valueOf(onlineVersionParts[1]) > Integer.valueOf(currentVersionParts[1])) {
                return true;
            } else if (Integer.valueOf(onlineVersionParts[1]) < Integer.valueOf(currentVersionParts[1])) {
                return false;
            }
            // Minor is equal
            if (Integer.valueOf(onlineVersionParts[2]) > Integer.valueOf(currentVersionParts[2])) {
                return true;
            } else if (Integer.valueOf(onlineVersionParts[2]) < Integer.valueOf(currentVersionParts[2])) {
                return false;
            }
            // all above values are the same => case not considered.
        } catch (Exception ex) {
            Log.w(TAG, "checkOnlineNewer() failed. " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Background task that loads the Play Store details page for this app and scrapes the version
     * text from it. The result is handed to onPostExecute on the main thread, where it is compared
     * with currentVersion.
     */
    class GetVersionCode extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... voids) {

            String newVersion = null;
            try {
                // English page, 30 s timeout, fixed desktop browser user agent and a search-engine
                // referrer; on an IOException the task returns null.
                Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=de.garbenor.farmpilot.app" + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                if (document != null) {
                    // Finds elements whose own text contains the English label, which is why the
                    // request sets the English language parameter.
                    Elements element = document.getElementsContainingOwnText("Current Version");
                    // Each loop pass overwrites newVersion, so the result is the text of the last
                    // sibling of the last matching element, or null when no element matches.
                    for (Element ele : element) {
                        if (ele.siblingElements() != null) {
                            Elements sibElemets = ele.siblingElements();
                            for (Element sibElemet : sibElemets) {
                                newVersion = sibElemet.text();
                            }
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return newVersion;
            }
            return newVersion;
        }

        @Override
        protected void onPostExecute(String playstoreVersion) {
            super.onPostExecute(playstoreVersion);

            // A null or empty result ends silently, with no dialog and no log line.
            if (playstoreVersion != null && !playstoreVersion.isEmpty()) {
                if (checkOnlineNewer(playstoreVersion, currentVersion)) {
                    showDownloadNewVersionDialog();
                }
                Log.d("APPUPDATA", "Current version " + currentVersion + " | Playstore version " + playstoreVersion);
            }
        }
    }

    /**
     * Offers the store page, first through the store app's market URI and then through the web URL
     * if no activity handles that URI. Either way, finally dismisses the dialog and stores the
     * current time as the last check date, which delays the next check by three days.
     */
    private void showDownloadNewVersionDialog() {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(this);
        builder.setTitle(R.string.new_farmpilot_version_available);
        builder.setMessage(R.string.new_farmpilot_version_available_text);
        builder.setDismissButtonDisplayed(true);
        builder.addButton(R.string.to_playstore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.garbenor.farmpilot.app")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.garbenor.farmpilot.app")));
                } finally {
                    dialog.dismiss();
                    MyApplicationContext.getSharedPreferencesHandler().setLastAppUpdateCheckDate(System.currentTimeMillis());
                }
            }
        });
        builder.createWithAdaptiveSize().show();
    }

    /**
     * Acts only when the map-open extra is present. The target is the latitude/longitude extras
     * when both exist, otherwise the provider's last known location. The map tab is shown with
     * task details hidden, and 3 s later the current mapFragment jumps to the target at the
     * default post-navigation zoom.
     */
    private void checkForOpenMapIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null &&
                intent.getExtras().containsKey(OPEN_APP_WITH_MAPS_FRAGMENT_INTENT)) {
            boolean showMaps = intent.getExtras().getBoolean(OPEN_APP_WITH_MAPS_FRAGMENT_INTENT);

            // Try to use target location for map jump
            Double latitude = intent.hasExtra("latitude") ? intent.getDoubleExtra("latitude", 0.0) : null;
            Double longitude = intent.hasExtra("longitude") ? intent.getDoubleExtra("longitude", 0.0) : null;
            Location targetLocation = null;
            if (latitude != null && longitude != null) {
                targetLocation = new Location("target");
                targetLocation.setLatitude(latitude);
                targetLocation.setLongitude(longitude);
            } else {
                targetLocation = LocationProvider.getInstance().getLastKnownLocation();
            }

            Log.d(this.getClass().getName(), "OPEN_APP_WITH_MAPS_FRAGMENT_INTENT: " + showMaps);
            switchToTaskMap(true);
            final Location finalTargetLocation = targetLocation;
            // mapFragment is read when the delayed runnable runs, so it uses whichever map
            // instance resetMap has installed by then; a null target skips the jump.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finalTargetLocation != null) {
                        mapFragment.jumpToLocationOnDefaultMap(finalTargetLocation,
                                NavigationDistanceToTargetMonitorService.DEFAULT_MAPS_ZOOM_LEVEL_AFTER_NAVIGATION, 0f, false);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Handles a new intent delivered to this already running activity in the same way as the
     * launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkForOpenMapIntent(intent);
    }

    /**
     * Hides the task detail container and binds the work-status fragment that was declared in the
     * layout; both need initRootView to have run.
     */
    private void setUpTasksScreen() {
        initTaskDetailFragment();
        initworkStatusFragment();
    }

    /**
     * The header back handle goes through onBackPressed, so it follows the same chain as the
     * hardware back key; the drawer handle toggles the primary drawer.
     */
    private void initDrawerHandle() {
        headerMenu.setBackHandleClickHandler(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        headerMenu.setDrawerHandleClickHandler(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                naviDrawerControler.togglePrimaryDrawer();
            }
        });
    }

    /**
     * The drawer controller is created and initialised only once, but the header click handlers
     * are rebound on every call.
     */
    private void initNavigationDrawer() {
        // only init drawer once
        if (naviDrawerControler == null) {
            naviDrawerControler = new FlavoredNaviDrawerControler();
            naviDrawerControler.init();
        }

        // We have to call it always in case that we just created the menu
        initDrawerHandle();
    }

    /**
     * Refreshes the drawer entries on every resume, after the fragments have resumed as well.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        updateNavigationDrawer();
    }

    private void initRootView() {
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        lockingScreenContainer = (FrameLayout) findViewById(R.id.lockingScreenContainer);
        // A click listener makes the lock container clickable, so it consumes touches that would
        // otherwise reach the views beneath the lock screen; the handler itself only logs.
        lockingScreenContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getClass().getName(), "");
            }
        });
        // Tapping the working-time screen, or its start button below, opens time accounting as
        // main content; the login link opens an editable login dialog.
        workingTimeNotStartedScreen = (RelativeLayout) findViewById(R.id.workingTimeNotStartedScreen);
        workingTimeNotStartedScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeAccounting();
            }
        });
        showLoginFromWorkingTimeNotStartedScreen = findViewById(R.id.showLoginFromWorkingTimeNotStartedScreen);
        showLoginFromWorkingTimeNotStartedScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginFragment(true);
            }
        });
        findViewById(R.id.startWorkingTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeAccounting();
            }
        });

        taskDetailContainer = findViewById(R.id.detail_fragment);
        favDetailContainer = findViewById(R.id.fav_detail_fragment);

        mTabList = (FrameLayout) findViewById(R.id.list_tab);
        mTabList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToTaskList();
                updateFilterIcon();
            }
        });
        mListSelector = findViewById(R.id.list_selector);
        mTabMap = (FrameLayout) findViewById(R.id.map_tab);
        mTabMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToTaskMap();
                updateFilterIcon();
            }
        });
        mMapSelector = findViewById(R.id.map_selector);
        mTabFav = (FrameLayout) findViewById(R.id.fav_tab);
        mTabFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToFavList();
                updateFilterIcon();
            }
        });

        mFavSelector = findViewById(R.id.fav_selector);
        mTabView = findViewById(R.id.tab_layout);
        mMapTabTxt = (TextView) findViewById(R.id.map_txt);
        mListTabTxt = (TextView) findViewById(R.id.list_txt);
        mFavTabTxt = (TextView) findViewById(R.id.fav_txt);
        headerMenu = (HeaderMenu) findViewById(R.id.header_meue);
        contentContainer = findViewById(R.id.main_content_container);

        taskListContainer = (FrameLayout) findViewById(R.id.tasklistFragmentContainer);
        mapContainer = (FrameLayout) findViewById(R.id.mapFragmentContainer);
        favListContainer = (FrameLayout) findViewById(R.id.favlistFragmentContainer);

        // Start state: map container visible, list and favourites hidden, matching the map
        // selector and displayedFragmentType set below.
        mapContainer.setVisibility(View.VISIBLE);
        taskListContainer.setVisibility(View.GONE);
        favListContainer.setVisibility(View.GONE);

        // The task list and favourites fragments are attached once and afterwards only shown or
        // hidden through their containers, so they persist across tab switches. The map fragment
        // is not attached here; resetMap creates and attaches it.
        taskListFragment = new TaskListFragment();
        FragmentTransaction mapfragmentTransaction = getSupportFragmentManager().beginTransaction();
        mapfragmentTransaction.replace(R.id.tasklistFragmentContainer, taskListFragment);
        mapfragmentTransaction.commit();

        favListFragment = new FavoriteListFragment();
        FragmentTransaction favlistFragmentTransaction = getSupportFragmentManager().beginTransaction();
        favlistFragmentTransaction.replace(R.id.favlistFragmentContainer, favListFragment);
        favlistFragmentTransaction.commit();

        mMapSelector.setVisibility(View.VISIBLE);
        mListSelector.setVisibility(View.GONE);
        mFavSelector.setVisibility(View.GONE);

        // Set to MAP before showOrHideFavoriteViews, so hiding a disabled favourites tab does not
        // trigger a switch away from favourites.
        displayedFragmentType = CONTENT_FRAGMENT_TYPE.MAP;
        showOrHideFavoriteViews();
        showOrHideMapViews();
    }

    /**
     * Clearing the bundle after super drops the saved fragment and view state, so onCreate on
     * recreation gets no old fragments to restore next to the new ones created in initRootView.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.clear();
    }

    /**
     * Records the master task, fills the lock container with the data-transfer lock layout showing
     * terminal and account names, and locks the drawer. The two-argument inflate with a root
     * attaches the layout and returns the container itself, so the lookups search inside
     * lockingScreenContainer.
     */
    public void showDataLockingScreen() {
        masterTaskBeforeLockingScreen = getMasterTask();
        lockingScreenContainer.removeAllViews();
        View lockingView = getLayoutInflater().inflate(R.layout.locking_screen_data_transfer, lockingScreenContainer);
        if (AppStatus.getInstance().isPhone()) {
            View screen = lockingView.findViewById(R.id.lockingScreen);
            screen.setBackgroundResource(R.color.lockScreenDataTransferDisabledPhone);
        }
        TextView textInfoTabletName = (TextView) lockingView.findViewById(R.id.lockingScreenInfoTabletName);
        textInfoTabletName.setText(AppStatus.getInstance().getTerminalName());
        TextView textInfoAccountName = (TextView) lockingView.findViewById(R.id.lockingScreenInfoAccountName);
        textInfoAccountName.setText(AppStatus.getInstance().getLoginUserName());
        // The change-account button opens the editable login dialog, so the user can switch
        // account from the lock screen.
        TextView textChangeAccountButton = (TextView) lockingView.findViewById(R.id.lockingScreenChangeAccountButton);
        textChangeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().showLoginFragment(true);
            }
        });
        TextView textInfoTextCenter = (TextView) lockingView.findViewById(R.id.lockingScreenInfoTextCenter);
        textInfoTextCenter.setText(R.string.service_status_acces_denied);
        lockingScreenContainer.setVisibility(View.VISIBLE);
        lockDrawer(true);
    }

    /**
     * Same layout and fields as the data lock, with the account-expired text; its change-account
     * button goes through FlavoredMainAcitivity.getInstance().
     */
    public void showGuestAccessExpiredScreen() {
        masterTaskBeforeLockingScreen = getMasterTask();
        lockingScreenContainer.removeAllViews();
        View lockingView = getLayoutInflater().inflate(R.layout.locking_screen_data_transfer, lockingScreenContainer);
        if (AppStatus.getInstance().isPhone()) {
            View screen = lockingView.findViewById(R.id.lockingScreen);
            screen.setBackgroundResource(R.color.lockScreenDataTransferDisabledPhone);
        }
        TextView textInfoTabletName = (TextView) lockingView.findViewById(R.id.lockingScreenInfoTabletName);
        textInfoTabletName.setText(AppStatus.getInstance().getTerminalName());
        TextView textInfoAccountName = (TextView) lockingView.findViewById(R.id.lockingScreenInfoAccountName);
        textInfoAccountName.setText(AppStatus.getInstance().getLoginUserName());
        TextView textChangeAccountButton = (TextView) lockingView.findViewById(R.id.lockingScreenChangeAccountButton);
        textChangeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlavoredMainAcitivity.getInstance().showLoginFragment(true);
            }
        });
        TextView textInfoTextCenter = (TextView) lockingView.findViewById(R.id.lockingScreenInfoTextCenter);
        textInfoTextCenter.setText(R.string.service_status_account_expired);
        lockingScreenContainer.setVisibility(View.VISIBLE);
        lockDrawer(true);
    }

    /**
     * Driving lock: the container shows the driving layout, and each tap on its click view flashes
     * the border for 800 ms. With attachToRoot true, inflate returns the container, so
     * setClickable applies to lockingScreenContainer.
     */
    public void showDrivingLockingScreen() {

        masterTaskBeforeLockingScreen = getMasterTask();
        lockingScreenContainer.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.locking_screen_driving, lockingScreenContainer, true);
        view.setClickable(true);

        // Show border blink eachtime the screen is tabbed
        RelativeLayout border = (RelativeLayout) view.findViewById(R.id.lockingScreenBorder);
        View clickview = view.findViewById(R.id.lockingScreenDrivingClickView);
        clickview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                border.setVisibility(View.VISIBLE);
                // Each tap posts its own hide, so rapid taps keep the border visible until 800 ms
                // after the last one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        border.setVisibility(View.GONE);

                    }
                }, 800);
            }
        });
        lockingScreenContainer.setVisibility(View.VISIBLE);
        lockDrawer(true);
    }

    /**
     * Shortcut method to get the master task
     */
    public Task getMasterTask() {
        return DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getMasterTask();
    }

    /**
     * Null-guarded because the container is assigned only in initRootView. It also clears the
     * master-task warning flag and asks to unlock the drawer, which stays locked in day tour
     * editing mode.
     */
    public void hideLockingScreen() {
        if (lockingScreenContainer != null) {
            lockingScreenContainer.setVisibility(View.GONE);
        }
        isMasterTaskChangedWarningDone = false;
        lockDrawer(false);
    }

    public void setIsMasterTaskChangedWarningDone(boolean isLockingScreenWarningDone) {
        this.isMasterTaskChangedWarningDone = isLockingScreenWarningDone;
    }

    public boolean getIsMasterTaskChangedWarningDone() {
        return this.isMasterTaskChangedWarningDone;
    }

    /**
     * isShown is true only when the container and all its ancestors are visible and attached to a
     * window.
     */
    public boolean isLockingScreenShown() {
        return lockingScreenContainer.isShown();
    }

    public Task getMasterTaskBeforeLockingScreen() {
        return masterTaskBeforeLockingScreen;
    }

    public void showWokingTimeNotStartetScreen() {
        if (workingTimeNotStartedScreen != null) {
            workingTimeNotStartedScreen.setVisibility(View.VISIBLE);
        }
        lockDrawer(true);
    }

    /**
     * Unlocks the drawer, but checkScreenLockedStatus may lock it again right after this call when
     * a locking screen follows.
     */
    public void hideWokingTimeNotStartetScreen() {
        if (workingTimeNotStartedScreen != null) {
            workingTimeNotStartedScreen.setVisibility(View.GONE);
        }
        lockDrawer(false);
    }

    /**
     * Locking always applies. Unlocking is skipped while a day tour list is being edited, so that
     * mode keeps the drawer closed even after a lock screen is hidden.
     */
    public void lockDrawer(boolean locked) {
        if (locked) {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            if (!MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode()) {
                this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    /**
     * The fragment comes from the layout, so it exists after setContentView. A click on its view
     * opens time accounting.
     */
    private void initworkStatusFragment() {
        workStatusFragment = (WorkStatusFragment) getSupportFragmentManager().findFragmentById(R.id.workStatusFragment);
        findViewById(R.id.workStatusFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimeAccounting();
            }
        });

    }

    private void initTaskDetailFragment() {
        taskDetailContainer.setVisibility(View.GONE);
    }

    public void switchToTaskMap() {
        switchToTaskMap(false);
    }

    /**
     * Reapplies the fullscreen preference, selects the map tab, clears the remembered hidden tab
     * and recreates the map if it is more than 20 minutes old, then shows the map container. With
     * hideDetails set, it also broadcasts the hide-task-details action.
     */
    public void switchToTaskMap(boolean hideDetails) {
        setControlsHidden(MyApplicationContext.getSharedPreferencesHandler().isMapFullscreen());

        mMapSelector.setVisibility(View.VISIBLE);
        mListSelector.setVisibility(View.GONE);
        mFavSelector.setVisibility(View.GONE);

        hiddenFragmentType = CONTENT_FRAGMENT_TYPE.NONE;
        displayedFragmentType = CONTENT_FRAGMENT_TYPE.MAP;

        resetMapIfOld();

        mapContainer.setVisibility(View.VISIBLE);
        taskListContainer.setVisibility(View.GONE);
        favListContainer.setVisibility(View.GONE);
        initTabBar();
        if (hideDetails) {
            hideTaskDetails();
        }
    }

    /**
     * Package-limited broadcast; HideTaskDetailsReceiver, registered in onStart, receives it and
     * hides the detail container.
     */
    private void hideTaskDetails() {
        Intent hideDetailsIntent = new Intent();
        hideDetailsIntent.setAction("hide.task.details.intent");
        hideDetailsIntent.setPackage("de.garbenor.farmpilot.app");
        sendBroadcast(hideDetailsIntent);
    }

    /**
     * Recreates the map once more than 20 minutes have passed since the last reset done here.
     * Example: last reset at T, a switch at T+19 min does nothing, a switch at T+21 min resets the
     * map and moves the timestamp to T+21. Resets from onResume or low memory do not update this
     * timestamp.
     */
    private void resetMapIfOld() {
        final long currentTimestamp = System.currentTimeMillis();
        final long TWENTY_MINUTES_IN_MS = 20 * 60 * 1000;

        if (currentTimestamp > lastMapResetTimestamp + TWENTY_MINUTES_IN_MS) {
            lastMapResetTimestamp = currentTimestamp;
            resetMap();
        }
    }

    /**
     * Open the task list as a full screen view
     */
    private void switchToTaskList() {
        mListSelector.setVisibility(View.VISIBLE);
        mMapSelector.setVisibility(View.GONE);
        mFavSelector.setVisibility(View.GONE);

        // Switching tabs clears hiddenFragmentType, so only switchToEmptyFragment leaves a tab for
        // onBackPressed to restore.
        hiddenFragmentType = CONTENT_FRAGMENT_TYPE.NONE;
        displayedFragmentType = CONTENT_FRAGMENT_TYPE.LIST;

        taskListContainer.setVisibility(View.VISIBLE);
        mapContainer.setVisibility(View.GONE);
        favListContainer.setVisibility(View.GONE);
        initTabBar();
    }

    /**
     * Open the fav list as a full screen view
     */
    private void switchToFavList() {

        mFavSelector.setVisibility(View.VISIBLE);
        mListSelector.setVisibility(View.GONE);
        mMapSelector.setVisibility(View.GONE);


        hiddenFragmentType = CONTENT_FRAGMENT_TYPE.NONE;
        displayedFragmentType = CONTENT_FRAGMENT_TYPE.FAVORITES;

        favListContainer.setVisibility(View.VISIBLE);
        mapContainer.setVisibility(View.GONE);
        taskListContainer.setVisibility(View.GONE);
        initTabBar();
    }

    /**
     * Remembers the shown tab in hiddenFragmentType, so closing the last main-content page can
     * return to it. Only the task list and map containers are hidden here; the favourites
     * container keeps its visibility.
     */
    public void switchToEmptyFragment() {
        hiddenFragmentType = displayedFragmentType;
        displayedFragmentType = CONTENT_FRAGMENT_TYPE.NONE;

        taskListContainer.setVisibility(View.GONE);
        mapContainer.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each receiver is registered only while its field is null, and only onDestroy unregisters
        // and nulls them, so repeated onStart calls never register a receiver twice. Not-exported
        // registration limits them to broadcasts from this app.
        if (showTaskDetailsReceiver == null) {
            showTaskDetailsReceiver = new ShowTaskDetailsReceiver();
            IntentFilter filter = new IntentFilter("show.task.details.intent");
            ContextCompat.registerReceiver(this, showTaskDetailsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (hideTaskDetailsReceiver == null) {
            hideTaskDetailsReceiver = new HideTaskDetailsReceiver();
            IntentFilter filter = new IntentFilter("hide.task.details.intent");
            ContextCompat.registerReceiver(this, hideTaskDetailsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (showFavDetailsReceiver == null) {
            showFavDetailsReceiver = new ShowFavDetailsReceiver();
            IntentFilter filter = new IntentFilter("show.fav.details.intent");
            ContextCompat.registerReceiver(this, showFavDetailsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (hideFavDetailsReceiver == null) {
            hideFavDetailsReceiver = new HideFavDetailsReceiver();
            IntentFilter intentFilter = new IntentFilter(HIDE_FAV_DETAILS_INTENT);
            ContextCompat.registerReceiver(this, hideFavDetailsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (drivingLockBroadcastReciver == null) {
            drivingLockBroadcastReciver = new DrivingLockBroadcastReciver();
            IntentFilter filter = new IntentFilter("BROADCAST_IS_DRIVING");
            ContextCompat.registerReceiver(this, drivingLockBroadcastReciver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (generalStatusUpdateReceiver == null) {
            generalStatusUpdateReceiver = new GeneralStatusUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter("farmpilot.status.intent");
            ContextCompat.registerReceiver(this, generalStatusUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (masterStatusChangedReciver == null) {
            masterStatusChangedReciver = new MasterStatusChangedReciver();
            IntentFilter intentFilter = new IntentFilter("master.status.changed");
            ContextCompat.registerReceiver(this, masterStatusChangedReciver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (tasksetAvailableChangedReciver == null){
            tasksetAvailableChangedReciver = new TasksetAvailableChangedReciver();
            IntentFilter intentFilter = new IntentFilter("taskSetDownloadAvailable.intent");
            ContextCompat.registerReceiver(this, tasksetAvailableChangedReciver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        myApplicationContext.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a still-missing storage permission is asked again each time the
        // activity returns to the foreground.
        requestStoragePermissions();
        status.restoreTerminalGuidAfterRefTerminalEnd();
        myApplicationContext.onResume();
        AppToServiceBroadcaster.broadcastEventCancelShuttingDown(this);
        initTabBar();

        // Starts the minute-based low-memory check, which onPause cancels. When the map tab is
        // shown, the map fragment is also recreated right away on each resume.
        handler.postDelayed(resetMapOnLowMemoryRunnable, CHECK_MEMORY_INTERVALL_MS);
        if (displayedFragmentType == CONTENT_FRAGMENT_TYPE.MAP) {
            resetMap();
        }

        // The task filter is reloaded from preferences before updateFilterIcon, so the header
        // shows the current filter state.
        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().loadFilterFromSharedPrefs();
        showOrHideFavoriteViews();
        showOrHideMapViews();
        // Re-evaluates the lock overlays with the current preferences and driving state.
        checkScreenLockedStatus();
        updateFilterIcon();

        AppToServiceBroadcaster.ping();
        // With a task set loaded, a slave asks for the full master task data and a process member
        // asks for its member task status; a terminal can be both.
        if (status.getTaskSetId() != null) {
            if (status.isSlave()) {
                AppToServiceBroadcaster.getCompleteMasterTaskData();
            }
            if (status.getIsProcessMember()) {
                AppToServiceBroadcaster.getProcessChainMemberTaskStatusUpdate();
            }
        }

        MessageLib.displayAllUnreadMessages(this);
        MyApplicationContext.getInstance().restartAppIfNightModeChanged();
        isInForground = true;

        // Restart if the language was changed in the meantime
        if (!currentLanguage.equals(MyApplicationContext.getSharedPreferencesHandler().getLanguage())) {
            restartApp();
        }

        if (MyApplicationContext.getSharedPreferencesHandler().isGPSCheckEnabled()) {
            gpsSettingTimerHandler.postDelayed(gpsTimerRunnable, GPS_SETTING_CHECK_INTERVAL);
        }

        checkGeofenceState();
        checkElsaVersion();
        // Runs on every resume and opens the system request at most once per activity instance
        // until the app is exempt.
        checkBatteryOptimizations();
    }

    /**
     * While a geofence violation is stored, each resume asks the service for the related measure
     * form.
     */
    private void checkGeofenceState() {
        if (MyApplicationContext.getSharedPreferencesHandler().isGeofenceViolation()) {
            AppToServiceBroadcaster.requestGeofenceViolationMeasureForn();
        }
    }

    /**
     * Schedules the main activity to start 100 ms from now through AlarmManager, then ends the
     * process with System.exit. FLAG_CANCEL_CURRENT replaces any pending restart intent with the
     * same request code.
     */
    private void restartApp() {
        Intent restartIntent = new Intent(getApplicationContext(), FlavoredMainAcitivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456, restartIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Order of priority: expired guest access, then unstarted working time when starting it is
     * enforced, then app lock, then the driving lock, otherwise no lock. Example: working time
     * started, app not locked, driving with lock-while-driving on and no lock screen shown gives
     * the driving screen and the map. If another lock screen is already showing, driving changes
     * nothing.
     */
    public void checkScreenLockedStatus() {
        boolean isAppLocked = MyApplicationContext.getSharedPreferencesHandler().isAppLocked();
        boolean isWorkingTimeStarted = MyApplicationContext.getSharedPreferencesHandler().isWorkingTimeStarted();
        boolean isForcingStartWorkingTime = MyApplicationContext.getSharedPreferencesHandler().isForcingStartWorkingTime();
        boolean isLockAppWhileDriving = MyApplicationContext.getSharedPreferencesHandler().isLockAppWhileDriving();
        boolean isFollowLocationWhileAppLocked = MyApplicationContext.getSharedPreferencesHandler().isFollowLocationWhileAppLocked();

        if (MyApplicationContext.getSharedPreferencesHandler().isGuestAccessExpired()) {
            showGuestAccessExpiredScreen();
        } else if (!isWorkingTimeStarted && isForcingStartWorkingTime) {
            showWokingTimeNotStartetScreen();
        } else {
            hideWokingTimeNotStartetScreen();
            if (isAppLocked) {
                showDataLockingScreen();
            } else if (isDriving && isLockAppWhileDriving) {
                // The isShown check prevents re-inflating the driving screen and re-centring the
                // map on every driving broadcast while a lock screen is already up.
                if (!lockingScreenContainer.isShown()) {
                    showDrivingLockingScreen();
                    switchToMapAndSetFollowLocation(isFollowLocationWhileAppLocked);
                }
            } else {
                hideLockingScreen();
            }
        }
    }

    /**
     * Uses mapFragment directly, so a map instance must already exist from resetMap. It sets
     * following on both maps, then shows the map tab with task details hidden.
     */
    private void switchToMapAndSetFollowLocation(boolean followLocation) {
        mapFragment.setDefaultMapFollowingLocation(followLocation);
        mapFragment.setSecondMapFollowingLocation(followLocation);
        switchToTaskMap(true);
        updateFilterIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        isInForground = false;
        MessageLib.closeAllMessages();
        // Stops the periodic memory and GPS checks while the activity is not in the foreground;
        // onResume posts them again.
        handler.removeCallbacks(resetMapOnLowMemoryRunnable);
        gpsSettingTimerHandler.removeCallbacks(gpsTimerRunnable);
    }

    /**
     * Returns the static instance, which is the most recently created MainActivity, not
     * necessarily this object.
     */
    @Override
    public FragmentActivity getFragmentActivity() {
        return MainActivity.getInstance();
    }

    private void initTabBar() {
        initTypeFace(mMapTabTxt, displayedFragmentType == CONTENT_FRAGMENT_TYPE.MAP);
        initTypeFace(mListTabTxt, displayedFragmentType == CONTENT_FRAGMENT_TYPE.LIST);
        initTypeFace(mFavTabTxt, displayedFragmentType == CONTENT_FRAGMENT_TYPE.FAVORITES);
        headerMenu.updateButtons();
    }

    /**
     * Removes the field detector from the shared location provider and unregisters every receiver
     * registered in onStart, nulling each field so a later onStart would register it again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocationProvider.getInstance().removeLocationChangedListener(fieldDetector);

        if (showTaskDetailsReceiver != null) {
            unregisterReceiver(showTaskDetailsReceiver);
            showTaskDetailsReceiver = null;
        }
        if (hideTaskDetailsReceiver != null) {
            unregisterReceiver(hideTaskDetailsReceiver);
            hideTaskDetailsReceiver = null;
        }
        if (showFavDetailsReceiver != null) {
            unregisterReceiver(showFavDetailsReceiver);
            showFavDetailsReceiver = null;
        }
        if (hideFavDetailsReceiver != null) {
            unregisterReceiver(hideFavDetailsReceiver);
            hideFavDetailsReceiver = null;
        }
        if (drivingLockBroadcastReciver != null) {
            unregisterReceiver(drivingLockBroadcastReciver);
            drivingLockBroadcastReciver = null;
        }
        if (generalStatusUpdateReceiver != null) {
            unregisterReceiver(generalStatusUpdateReceiver);
            generalStatusUpdateReceiver = null;
        }
        if (masterStatusChangedReciver != null) {
            unregisterReceiver(masterStatusChangedReciver);
            masterStatusChangedReciver = null;
        }
        if (tasksetAvailableChangedReciver != null) {
            unregisterReceiver(tasksetAvailableChangedReciver);
            tasksetAvailableChangedReciver = null;
        }

        myApplicationContext.onTerminate();
    }

    public void setnavigateBackAllowed(boolean navigateBackAllowed) {
        this.navigateBackAllowed = navigateBackAllowed;
    }

    /**
     * Back is handled by the first matching step: open drawer, back disabled, main-content back
     * stack, open task details, open favourite details, day tour editing, and finally sending the
     * app to the home screen.
     */
    @Override
    public void onBackPressed() {
        if (naviDrawerControler.isDrawerPrimaryOpen()) {
            naviDrawerControler.onBackPressed();
            return;
        }

        // Blocking back here still lets the drawer close first, because that check comes before
        // this one.
        if (!navigateBackAllowed) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        // The top entry's name equals the fragment tag given in showFragmentAsMainContent, so the
        // fragment can be found by that name and asked whether it may close.
        if (backStackEntryCount > 0) {
            String tag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            Fragment topFragment = fragmentManager.findFragmentByTag(tag);
            // the top fragment may refuse to be closed
            if (topFragment instanceof EditFieldBaseFragment && !((EditFieldBaseFragment) topFragment).onBackPressedAllowed()) {
                return;
            }
            fragmentManager.popBackStack();
            headerMenu.displayBackNavigation(false);

            // last main content closed: return to the tab shown before
            if (backStackEntryCount == 1) {
                boolean listWasHidden = hiddenFragmentType == CONTENT_FRAGMENT_TYPE.LIST;
                boolean mapWasHidden = hiddenFragmentType == CONTENT_FRAGMENT_TYPE.MAP;
                boolean favoritesWereHidden = hiddenFragmentType == CONTENT_FRAGMENT_TYPE.FAVORITES;

                if (displayedFragmentType == CONTENT_FRAGMENT_TYPE.LIST || listWasHidden) {
                    switchToTaskList();
                    contentContainer.setVisibility(View.GONE);
                } else if (displayedFragmentType == CONTENT_FRAGMENT_TYPE.MAP || mapWasHidden) {
                    switchToTaskMap();
                    contentContainer.setVisibility(View.GONE);
                } else if (displayedFragmentType == CONTENT_FRAGMENT_TYPE.FAVORITES || favoritesWereHidden) {
                    switchToFavList();
                    contentContainer.setVisibility(View.GONE);
                }
            }
            return;
        }

        // Open task details are closed through TaskHandler broadcasts, and the map is told to
        // update afterwards.
        if (TaskHandler.getInstance().getTaskDisplayedInDetails() != null) {
            TaskHandler.getInstance().broadcastHideTaskDetails();
            TaskHandler.getInstance().broadcastMapUpdate();
            return;
        }

        // In edit mode, back only leaves edit mode and keeps the details open; a second back then
        // broadcasts the hide-favourite-details action.
        if (selectedFavorite != null) {
            FavoriteDetailFragment favoriteDetailFragment = (FavoriteDetailFragment) fragmentManager.findFragmentByTag("fav_frag");
            if (isFavoriteEditMode) {
                isFavoriteEditMode = false;
                favoriteDetailFragment.switchtoViewMode();
            } else {
                broadcastHideFavDetails();
            }
            return;
        }

        // During day tour editing, back asks whether to cancel the edit instead of leaving the
        // screen.
        if (MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode()) {
            DayTourUtils.showDialogForCancellation(getApplicationContext());
            return;
        }

        // Reached only with an empty back stack, because the branch above returns whenever entries
        // exist, so the activity moves to the home screen instead of finishing.
        if (fragmentManager.getBackStackEntryCount() <= 0) {
            // move the app to the background instead of closing it
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(homeIntent);
        } else {
            super.onBackPressed();
        }
    }

    public void updateNewMessageHint() {
        headerMenu.updateButtons();
    }

    /**
     * Flips the stored night-mode preference and restarts the app so that the new mode applies.
     */
    public void changeNightMode() {
        if (MyApplicationContext.getSharedPreferencesHandler().isTaskListNightMode()) {
            MyApplicationContext.getSharedPreferencesHandler().setTaskListNightMode(false);
        } else {
            MyApplicationContext.getSharedPreferencesHandler().setTaskListNightMode(true);
        }
        MyApplicationContext.getInstance().restartApp();
    }


    public void showTaskCreate() {
        showFragmentAsMainContent(new TaskCreateFragment());
    }


    /**
     * Applying the filter broadcasts a task change marked as a filter change made by the user, so
     * listeners can refresh the task views.
     */
    public void toggleFilterDialog() {
        new TaskFilterDialog().showDialog(MainActivity.getInstance(), new TaskFilterDialog.OnApplyListener() {
            @Override
            public void onApply() {
                UpdateInformation info = new UpdateInformation();
                info.setFilterChanged(true);
                info.setFilterChangedByUser(true);
                AppLocalBroadcaster.broadcastTasksChanged(info);
            }
        });
    }

    /**
     * The null checks allow calls before initRootView or before the work-status fragment has
     * created its view. Only the header, the tab bar and the work-status view are affected.
     */
    public void setControlsHidden(boolean hide) {

        int visibility = hide ? View.GONE : View.VISIBLE;

        if (headerMenu != null) {
            headerMenu.setVisibility(visibility);
        }

        if (mTabView != null) {
            mTabView.setVisibility(visibility);
        }

        if (workStatusFragment != null) {
            if (workStatusFragment.getView() != null) {
                workStatusFragment.getView().setVisibility(visibility);
            }
        }
    }

    /**
     * Inverts and stores the fullscreen preference first, so switchToTaskMap and onCreate later
     * reapply the same state.
     */
    public void toggleMapFullscreen() {
        boolean isMapFullscreen = !MyApplicationContext.getSharedPreferencesHandler().isMapFullscreen();
        MyApplicationContext.getSharedPreferencesHandler().setIsMapFullscreen(isMapFullscreen);
        setControlsHidden(isMapFullscreen);
    }

    /**
     * Show the overview of measure form templates, for a specific task or without task reference.
     *
     * @param task The task for which the measure form shall be created. Or null for no task reference.
     */
    public void showMeasureFormOverview(final Task task) {
        // A picked template opens a new form through its guid, and a picked existing form opens
        // through its template; both keep the task passed in.
        MeasureFormOverviewFragment.MeasureFormOverviewListener fragmentListener = new MeasureFormOverviewFragment.MeasureFormOverviewListener() {
            @Override
            public void onTemplateSelected(MeasureFormTemplate template) {
                showMeasureForm(template.getGuid(), task, null);
            }

            @Override
            public void onFormSelected(MeasureForm form) {
                showMeasureForm(form, task);
            }
        };

        MeasureFormOverviewFragment dialogFragment = task != null ?
                MeasureFormOverviewFragment.createInstance(MeasureFormOverviewFragment.Mode.FOR_SPECIFIC_TASK, task, fragmentListener)
                : MeasureFormOverviewFragment.createInstance(MeasureFormOverviewFragment.Mode.WITHOUT_TASK_REFERENCE, null, fragmentListener);

        dialogFragment.show(getSupportFragmentManager(), MeasureFormOverviewFragment.TAG);
    }

    public void showMeasureForm(MeasureForm form, Task task) {
        DaoFactoryMeasureXml daoFactory = DaoFactoryMeasureXml.getInstanceProductive();
        // The template is found by the form's template guid and task reference. If it is missing,
        // the editor still opens with a null guid and an alert explains the missing template.
        MeasureFormTemplate template = daoFactory.getExtendedMeasureFormTemplateDao().getTemplate(form.getTemplateGuid(), form.getTaskIdRef());

        if (template != null) {
            showMeasureForm(template.getGuid(), task, form);
        } else {
            // hmm I guess we can't open this form because the template is missing.
            showMeasureForm(null, task, form);
            AppLocalBroadcaster.broadcastShowAlertIntent("",
                    getResources().getString(R.string.measure_form_missing_template_title),
                    getResources().getString(R.string.measure_form_missing_template_message), false,
                    getResources().getString(R.string.alertOk),
                    "");
        }
    }

    public void showMeasureForm(String templateGuid, Task task, MeasureForm formToBeEdited) {
        // Delegates with no required-form callback.
        showMeasureForm(templateGuid, task, formToBeEdited, null);
    }

    /**
     * Show measure form editor fragment.
     *
     * @param templateGuid             The guid of the template which should be fulfilled. Submit null to create a form for the specified task.
     * @param task                     The task to which the measure form relates.
     * @param formToBeEdited           The form to be edited. Submit null to create a new form instead.
     * @param callbackIfFormSubmitted1 Set this parameter when the editor was opened by the request for a required measure form
     *                                 and if submitting of the form is described by the required form.
     */
    public void showMeasureForm(String templateGuid, Task task, MeasureForm formToBeEdited,
                                TaskHandler.RequiredFormSubmittedCallback callbackIfFormSubmitted1) {
        DaoFactoryMeasureXml daoFactory = DaoFactoryMeasureXml.getInstanceProductive();
        // The template is looked up by guid and task, and may be null when the guid is null or
        // unknown.
        MeasureFormTemplate template = daoFactory.getExtendedMeasureFormTemplateDao().getTemplate(templateGuid, task);

        if (task != null) {
            // task is selected, now let's check if we need a required form
            boolean useRequiredForm = task != null && template != null && template.getTaskRefId() != null;
            if (useRequiredForm) {
                // try to get it from the database
                MeasureForm requiredForm = daoFactory.getExtendedMeasureFormDao().getRequiredMeasureForm(task.getIdRef(),
                        templateGuid);
                // required form found
                if (formToBeEdited == null && useRequiredForm && requiredForm != null) {
                    // we need a form and found the required one
                    // then let's edit the required form
                    formToBeEdited = requiredForm;
                }
            }

            // With a task, the editor is created with the task reference and the optional submit
            // callback; without one, it gets neither.
            showFragmentAsMainContent(MeasureFormEditorFragment.createInstanceWithTaskReference(template, formToBeEdited, this, task, callbackIfFormSubmitted1));
        } else {
            showFragmentAsMainContent(MeasureFormEditorFragment.createInstanceWithoutTaskReference(template, formToBeEdited, this));
        }
    }

    public void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Shows a loading dialog, then asks the server for approved vehicle positions while blocking
     * the UI. Only a status code text containing a quoted 0 opens the masters map with the raw
     * event result as an argument; other codes and failures only log.
     */
    public void showVehicleRadar() {
        // Get Data from Server
        AppLocalBroadcaster.broadcastShowLoadingStatusDialogIntent();

        ServerConnector.sendEventAndBlockUi(JSONUtils.createGetapprovedvehiclepositionsEventJSON(), new ServerConnector.OnResultRecivedListener() {
            @Override
            public void onSuccess(String statusCode, String message, String eventResult) {
                if (statusCode.contains("\"0\"")) {
                    Bundle arguments = new Bundle();
                    arguments.putString("eventResult", eventResult);
                    Fragment fragment = new ShowMastersMapFragment();
                    fragment.setArguments(arguments);
                    showFragmentAsMainContent(fragment);
                } else {
                    Log.w(this.getClass().getName(), "StatusCode not 0.");
                }
            }

            @Override
            public void onFailure(String statusCode, String message, String eventResult) {
                Log.w(this.getClass().getName(), "getAllMembers Failed!");
            }
        }, MainActivity.this, ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true);
    }

    /**
     * The isEditable flag is passed to the login dialog as an argument. All login dialogs here
     * share the "LoginFragment" tag.
     */
    public void showLoginFragment(boolean isEditable) {
        LoginFragment dialog = new LoginFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("isEditable", isEditable);
        dialog.setArguments(arguments);
        showDialogFragment(dialog, "LoginFragment");
    }

    /**
     * The target vehicle, the device's physical terminal id and the switch type go to the login
     * dialog as string arguments; the choose-master variant below differs only in switch type.
     */
    public void showLoginFragmentForVehicleRadar(String vehicleId, String vehicleName) {
        Bundle arguments = new Bundle();
        arguments.putString("targetMasterVehicleId", vehicleId);
        arguments.putString("targetVehicleName", vehicleName);
        arguments.putString("targetTerminalId", AppStatus.getInstance().getPhysicalTerminalId());
        arguments.putString("LoginSwitchType", LoginSwitchType.VEHICLE_RADAR.getValue());
        showLoginFragment(arguments);
    }

    public void showLoginFragmentForChooseMaster(String vehicleId, String vehicleName) {
        Bundle arguments = new Bundle();
        arguments.putString("targetMasterVehicleId", vehicleId);
        arguments.putString("targetVehicleName", vehicleName);
        arguments.putString("targetTerminalId", AppStatus.getInstance().getPhysicalTerminalId());
        arguments.putString("LoginSwitchType", LoginSwitchType.CHOOSE_MASTER.getValue());
        showLoginFragment(arguments);
    }

    /**
     * Vehicle switch passes the target terminal id without client part and the terminal GUID
     * instead of a master vehicle id.
     */
    public void showLoginFragmentForVehicleSwitch(String terminalIdWithoutClient, String vehicleName, String terminalGuId) {
        Bundle arguments = new Bundle();
        arguments.putString("targetVehicleName", vehicleName);
        arguments.putString("targetTerminalId", terminalIdWithoutClient);
        arguments.putString("targetTerminalGuId", terminalGuId);
        arguments.putString("LoginSwitchType", LoginSwitchType.CHANGE_VEHICLE.getValue());
        showLoginFragment(arguments);
    }

    private void showLoginFragment(Bundle arguments) {
        LoginFragment dialog = new LoginFragment();
        dialog.setArguments(arguments);
        showDialogFragment(dialog, "LoginFragment");
    }

    /**
     * Shows the shared TaskArchiveManagement instance as a dialog.
     */
    public void showArchiveDataManagement() {
        showDialogFragment(TaskArchiveManagement.getInstance(), "CustomerDBManagement");
    }

    public void showTimeAccounting() {
        showFragmentAsMainContent(new TimeAccountingFragment());
    }

    public void showMessageHistory() {
        showFragmentAsMainContent(new MessageHistoryFragment());
    }

    public void showRequestVehicleDialog() {
        MemberMessagingHandler.requestAllVehiclesForMessaging(true,getApplicationContext());
    }
    public void showDeliveryNoteHistory() {
        showFragmentAsMainContent(new DeliveryNoteHistoryFragment());
    }

    public void showTaskFieldEdit(){
        TaskFieldEditMainFragment dialogFragment = new TaskFieldEditMainFragment();
        dialogFragment.show(getSupportFragmentManager(), MeasureFormOverviewFragment.TAG);
    }

    /**
     * DialogFragment.show with a transaction adds the fragment and commits that transaction
     * itself.
     */
    public void showDialogFragment(DialogFragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragment.show(ft, tag);
    }


    /**
     * Disconnects from the server connection, broadcasts shutdown to the service side, then
     * finishes the activity.
     */
    public void exit() {
        AppToServiceBroadcaster.disconnectFromFarmpilot();
        AppToServiceBroadcaster.broadcastEventShuttingDown(this);
        finish();
    }

    public HeaderMenu getHeaderMenu() {
        return headerMenu;
    }


    /**
     * Replaces the main content and pushes a back-stack entry named after the fragment's class,
     * also used as its tag, which onBackPressed relies on. Controls are made visible first, and
     * commitAllowingStateLoss tolerates calls after the state has been saved.
     */
    public void showFragmentAsMainContent(Fragment fragemnt) {
        setControlsHidden(false);
        contentContainer.setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        String tag = fragemnt.getClass().getName();
        ft.replace(R.id.main_content_container, fragemnt, tag);
        ft.addToBackStack(tag);
        ft.commitAllowingStateLoss();
        headerMenu.displayBackNavigation(true);
    }

    public void updateDaytourEditingOverlayOnWorkstatusFragment() {
        workStatusFragment.updateDaytourOverlay();
    }

    public void updateWorkStatusDisplay() {
        workStatusFragment.update();
        checkScreenLockedStatus();
    }

    /**
     * Always creates a new map fragment. It carries over the state from tearing down the old one,
     * or, without an old one, a state built from the last stored position at the default zoom.
     * With neither, the state is null. The new instance is attached only while the map tab is
     * shown.
     */
    public void resetMap() {
        Log.d(LOGTAG, "Resetting map.");
        Bundle mapState = null;

        if (mapFragment != null) {
            mapState = mapFragment.startTearDown();
        } else {
            mapState = null;
            Location gpsLocation = MyApplicationContext.getSharedPreferencesHandler().getLastPosition();

            if (gpsLocation != null) {
                mapState = new Bundle();
                mapState.putDouble("MapCamPos_Longitude", gpsLocation.getLongitude());
                mapState.putDouble("MapCamPos_Latitude", gpsLocation.getLatitude());
                mapState.putFloat("MapCamPos_Bearing", 0f);
                mapState.putFloat("MapCamPos_zoom", NavigationDistanceToTargetMonitorService.DEFAULT_MAPS_ZOOM_LEVEL_AFTER_NAVIGATION);
                mapState.putBoolean("MapHasSavedComPosition", true);
                mapState.putBoolean("SAVED_MAP_IS_FULLSCREEN", MyApplicationContext.getSharedPreferencesHandler().isMapFullscreen());
                // The map type value and the bundle keys must match what
                // FarmpilotMapFragment.getInstance reads.
                mapState.putInt("SAVED_MAP_TYPE", 1);
            }
        }

        mapFragment = FarmpilotMapFragment.getInstance(mapState);

        if (displayedFragmentType == CONTENT_FRAGMENT_TYPE.MAP) {
            // Show new map instance
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction mapfragmentTransaction = fragmentManager.beginTransaction();
            mapfragmentTransaction.replace(R.id.mapFragmentContainer, mapFragment);
            mapfragmentTransaction.commitAllowingStateLoss();
        }
    }

    public long getStartTimestampMs() {
        return startTimestampMs;
    }

    /**
     * Available = memory class − total heap + free heap, in MB, as a percentage of the memory
     * class. Example: class 256, total 200, free 40 gives 96 MB, 37.5 %, so false; total 240 and
     * free 10 gives 26 MB, about 10 %, so true. Any exception counts as not low.
     */
    public boolean isLowMemory() {
        try {
            ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            int memorySize = actManager.getMemoryClass(); // in MB

            Runtime runtime = Runtime.getRuntime();
            float usedMem = (float) runtime.totalMemory() / 1024F / 1024F;

            float freeMem = (float) runtime.freeMemory() / 1024F / 1024F;
            float availableMem = (float) (memorySize - usedMem + freeMem);
            float percentAvailable = 100F * availableMem / memorySize;
            Log.d(MainActivity.class.getName(), "free memory: " + percentAvailable + "%");
            return percentAvailable <= 20f;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing while favourites are disabled; otherwise it refreshes the favourite markers on
     * the map and the favourites list when those fragments exist.
     */
    public void updateFavoriteViews() {
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowFavorites()) {
            return;
        }

        if (this.mapFragment != null) {
            mapFragment.updateFavoriteMarkers();
        }
        if (this.favListFragment != null) {
            this.favListFragment.updateUIWithData();
        }
    }
    /**
     * Disabling favourites hides the tab and, if the favourites tab is currently shown, moves to
     * the map.
     */
    private void showOrHideFavoriteViews() {
        if (MyApplicationContext.getSharedPreferencesHandler().isShowFavorites()) {
            mTabFav.setVisibility(View.VISIBLE);
        } else {
            mTabFav.setVisibility(View.GONE);
            if(displayedFragmentType == CONTENT_FRAGMENT_TYPE.FAVORITES){
                switchToTaskMap();
            }
        }
    }

    private void showOrHideMapViews() {
            mTabMap.setVisibility(View.VISIBLE);
    }


    /**
     * Package-limited broadcasts handled by ShowFavDetailsReceiver and HideFavDetailsReceiver;
     * selectedFavorite must be set before showing details.
     */
    public void broadcastShowFavDetails() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SHOW_FAV_DETAILS_INTENT);
        broadcastIntent.setPackage("de.garbenor.farmpilot.app");
        this.sendBroadcast(broadcastIntent);
    }

    public void broadcastHideFavDetails() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(HIDE_FAV_DETAILS_INTENT);
        broadcastIntent.setPackage("de.garbenor.farmpilot.app");
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Shows an alert on resume when the external package checked by isDeprecatedElsaVersion is
     * installed with a version code below the build-config minimum.
     */
    private void checkElsaVersion() {
        if (isDeprecatedElsaVersion()) {
            AppLocalBroadcaster.broadcastShowAlertIntent("",
                    getString(R.string.incompatible_elsa_version_title),
                    getString(R.string.incompatible_elsa_version_message), false,
                    getResources().getString(R.string.alertOk),
                    "");
        }
    }

    /**
     * Any failure reading the package info returns the text "unknown" instead of throwing.
     */
    public String getAppVersion() {
        try {
            return  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Per activity instance, so the system prompt can appear once more after the activity is
     * recreated.
     */
    private boolean batteryOptimizationRequested = false;

    /**
     * API 23 and above only: if the app is not exempt from battery optimisation and has not asked
     * yet, the system exemption request for this package opens.
     */
    protected void checkBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!batteryOptimizationRequested && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                batteryOptimizationRequested = true;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * A missing package returns false and shows no alert. Example: minimum 50 and installed 42
     * gives true; installed 50 gives false.
     */
    private boolean isDeprecatedElsaVersion() {
        int minVersionCode = BuildConfig.MIN_ELSA_VERSION;
        int installedVersionCode = -1;
        try {
            installedVersionCode = getPackageManager().getPackageInfo("arvato.systems.elsa.maus", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (installedVersionCode < minVersionCode) {
            return true;
        }
        return false;
    }

    /**
     * Opens the asset named after the argument with ".kml" appended, parses it with that name in
     * all three name parameters, then downloads missing icons. A missing asset only logs, and
     * finally closes the stream whenever it was opened.
     */
    private void loadKmlFromDisk(String fileNameWithoutExtension) {
        InputStream stream = null;

        try {
            stream = getAssets().open(fileNameWithoutExtension + ".kml");

            KmlParser parser = new KmlParser();
            parser.parseKml(stream, fileNameWithoutExtension, fileNameWithoutExtension, fileNameWithoutExtension);

            // Download required KML Icons
            MyApplicationContext.getInstance().getKmlIconDownloader().downloadMissingIcons();
        } catch (IOException e) {
            e.printStackTrace(); // File not found/ not on disk
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Package-limited broadcast carrying the coordinates and the animation and zoom-change flags,
     * sent through the static instance.
     */
    public void broadcastJumpToPosition(double latitude, double longitude, boolean animation, boolean isZoomLevelChangeAllowed) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("jump.map.to.position");
        broadcastIntent.putExtra("latitude", latitude);
        broadcastIntent.putExtra("longitude", longitude);
        broadcastIntent.putExtra("jump.is.animated", animation);
        broadcastIntent.putExtra("jump.is.zoom.changeType.allowed", isZoomLevelChangeAllowed);
        broadcastIntent.setPackage("de.garbenor.farmpilot.app");
        MainActivity.getInstance().sendBroadcast(broadcastIntent);
    }

    private void addDebugData() {
    }

    /**
     * Does nothing when no map fragment has been created yet.
     */
    public void openMapModeDialog() {
        if (this.mapFragment != null) {
            this.mapFragment.onMapOptionsClicked();
        }
    }

    @Override
    public boolean isInForground() {
        return isInForground;
    }

    /**
     * naviDrawerControler is created in onCreate, which runs before onPostResume, the regular
     * caller.
     */
    public void updateNavigationDrawer() {
        naviDrawerControler.initPrimaryDrawerEntrys();
    }

    public boolean isDriving() {
        return isDriving;
    }

    /**
     * Show the unsubmitted measure forms if there are any, otherwise open the connect vehicle dialog
     */
    public void onConnectVehicleClicked() {
        DaoFactoryMeasureXml daoFactory = DaoFactoryMeasureXml.getInstanceProductive();
        List<MeasureForm> unsubmittedMeasureForm = daoFactory.getExtendedMeasureFormDao().getAllMeasureFormsNotSubmitted();
        // A null or empty list of unsubmitted forms goes straight to the vehicle list; otherwise
        // those forms are shown first.
        if (unsubmittedMeasureForm == null || unsubmittedMeasureForm.size() <= 0) {
            openConnectVehicleDialog();
        } else {
            DialogUtil.showUnsubmittedMeasureFormsDialog(unsubmittedMeasureForm);
        }
    }

    /**
     * Loads all members from the server while blocking the UI. On success it keeps only vehicles
     * not already connected to this terminal; on failure it shows a toast.
     */
    public void openConnectVehicleDialog() {
        // Send Server the get All Member Event
        ServerConnector.sendEventAndBlockUi(JSONUtils.createGetAllMemberEventJson(), new ServerConnector.OnResultRecivedListener() {

            @Override
            public void onSuccess(String statusCode, String message, String eventResult) {
                List<VehicleInfo> vehiclesWithProcessFlagAndConnected = VehicleUtils.getVehicleListFromEventResultList(eventResult, false);
                // already connected vehicles are not selectable
                selectVehicleToConnectTo(VehicleUtils.extractDisconnectedVehicles(vehiclesWithProcessFlagAndConnected, status.getPhysicalTerminalId()));
            }

            @Override
            public void onFailure(String statusCode, String message, String eventResult) {
                Log.w(this.getClass().getName(), "getAllMembers Failed.");
                Toast.makeText(MainActivity.this, R.string.vehicle_connect_failed_to_load_vehicle_list, Toast.LENGTH_LONG).show();
            }
        }, MainActivity.this, ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true);
    }

    /**
     * An empty list shows only a message and the cancel button. Otherwise the tapped row index
     * selects the VehicleInfo at the same list position and opens the vehicle-switch login.
     */
    private void selectVehicleToConnectTo(final List<VehicleInfo> vehicleList) {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(this);

        if (vehicleList.size() == 0) {
            builder.setMessage(R.string.vehicle_connect_no_vehicles);
        } else {
            builder.setTitle(R.string.vehicle_connect_choose_vehicle);
            builder.setAdapter(new SelectTerminalArrayAdapter(this, vehicleList, status.getPhysicalTerminalId()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    VehicleInfo info = vehicleList.get(which);
                                    MainActivity.getInstance().showLoginFragmentForVehicleSwitch(
                                            info.getTerminalIdWithoutClientId(),
                                            info.vehicleName,
                                            info.terminalGUId);
                                }
                            });
        }

        builder.addButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.createWithAdaptiveSize().show();
    }

    /**
     * Parses the status name from the extras. On wrong credentials, while in the foreground, it
     * opens the login dialog once, since the static flag in LoginFragment stays set afterwards. An
     * unknown name throws IllegalArgumentException, which is logged.
     */
    public class GeneralStatusUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusValue = intent.getExtras().getString("farmpilot.message.status.value");
            try {
                // show the login dialog once when the credentials were rejected
                if (FarmpilotConnectionStatus.valueOf(statusValue) == FarmpilotConnectionStatus.WRONG_CREDENTIALS
                        && !LoginFragment.wasLoginDialogAlreadyDisplayed && isInForground()) {
                    showLoginFragment(true);
                    LoginFragment.wasLoginDialogAlreadyDisplayed = true;
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOGTAG, "QueueCountReciver: unknown status " + statusValue);
            }
        }
    }

    /**
     * Removing the pending expiry first keeps at most one scheduled reset. A "driving" broadcast
     * sets the flag for 10 s, and each repeat restarts that window; a "not driving" broadcast
     * clears it at once. Either way the lock screens are re-evaluated.
     */
    public class DrivingLockBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetDrivingHandler.removeCallbacks(resetDrivingRunable);
            if (intent.getExtras().getBoolean("BROADCAST_IS_DRIVING_VALUE")) {
                isDriving = true;
                // driving state expires unless it is broadcast again
                resetDrivingHandler.postDelayed(resetDrivingRunable, 10000);
            } else {
                isDriving = false;
            }
            checkScreenLockedStatus();
        }
    }

    /**
     * The header is refreshed for every broadcast, but the task set handler is notified only when
     * the extra reports a download as available.
     */
    public class TasksetAvailableChangedReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.getInstance().getHeaderMenu().updateButtons();
            if (intent.getExtras().getBoolean("IS_TASK_SET_DOWNLOAD_AVAILABLE")) {
                TaskSetHandler.getInstance().onNewTaskSetAvailable();
            }
        }
    }

    /**
     * Master status changes only rebuild the drawer entries.
     */
    public class MasterStatusChangedReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNavigationDrawer();
        }
    }

    /**
     * Closes the favourite details and the task detail container, clears the selection and
     * refreshes the favourite markers and list.
     */
    public class HideFavDetailsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            favDetailContainer.setVisibility(View.GONE);
            taskDetailContainer.setVisibility(View.GONE);
            selectedFavorite = null;
            updateFavoriteViews();
        }
    }

    /**
     * Builds a display-mode detail fragment from selectedFavorite at receive time, under the tag
     * that onBackPressed looks up. The task container becomes INVISIBLE, keeping its layout space,
     * instead of GONE.
     */
    public class ShowFavDetailsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FavoriteDetailFragment favoriteDetailFragment = FavoriteDetailFragment.newInstance(false, FavoriteMode.DISPLAY,
                    selectedFavorite);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fav_detail_fragment, favoriteDetailFragment, "fav_frag").commit();
            favDetailContainer.setVisibility(View.VISIBLE);
            taskDetailContainer.setVisibility(View.INVISIBLE);
        }
    }

    public class HideTaskDetailsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            taskDetailContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Task and favourite details share the screen area, so showing task details hides the
     * favourite container.
     */
    public class ShowTaskDetailsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            taskDetailContainer.setVisibility(View.VISIBLE);
            favDetailContainer.setVisibility(View.GONE);
        }
    }

    private enum LOCKING_SCREEN_TYPE {
        DRIVING,
        APPLOCKED
    }

    /**
     * NONE marks an emptied content area in displayedFragmentType and "nothing to restore" in
     * hiddenFragmentType.
     */
    private enum CONTENT_FRAGMENT_TYPE {
        NONE,
        MAP,
        LIST,
        FAVORITES
    }
}
