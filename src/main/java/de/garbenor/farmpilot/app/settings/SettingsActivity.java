/*
 * Builds one of several settings screens, chosen by the action of the launching intent, and wires
 * its entries to SharedPreferencesHandler, AppStatus and the server. onCreate loads the preference
 * XML for that action, runs the matching init helpers, then calls
 * disableSettingsConfiguratedByBackend last so it can lock entries of the screen just built.
 * Choice-style entries go through initListPreference, which pairs parallel label and value arrays
 * and uses getCurrentItemNumber to turn the stored setting back into a list index.
 * Admin-PIN-guarded entries go from addPasswordProtection through callPasswordProtectionDialog to
 * getPINDialog. Device replacement sends server events via ServerConnector while a shared progress
 * dialog blocks input.
 */
package de.garbenor.farmpilot.app.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.DeploymentSettings;
import de.garbenor.farmpilot.app.KnownServer;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.ActivityUtils;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.members.SelectTerminalArrayAdapter;
import de.garbenor.farmpilot.app.members.VehicleInfo;
import de.garbenor.farmpilot.app.members.VehicleUtils;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.tmsmobile.TmsMobileHelper;
import de.garbenor.farmpilot.app.tmsmobile.TmsState;
import de.garbenor.farmpilot.app.tmsmobile.TmsStateListener;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.KeyboardUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.OkDialogClickListener;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class represents the "Einstellungen" - menu
 *
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Intent actions that select the screen; onCreate compares getIntent().getAction() against
     * each in turn, and any other action, including null, gets the base screen.
     */
    public static final String ROOT_SETTINGS = "de.garbenor.farmpilot.app.settings.root";
    public static final String LOGGING_SUBSETTINGS = "de.garbenor.farmpilot.app.settings.logging.subsettings";
    public static final String VEHICLE_MARKERS_SUBSETTINGS = "de.garbenor.farmpilot.app.settings.map.vehicle.markers.subsettings";
    public static final String MARKERS_SUBSETTINGS = "de.garbenor.farmpilot.app.settings.map.markers.subsettings";
    public static final String CROSSHAIR_SUBSETTINGS = "de.garbenor.farmpilot.app.settings.map.crosshair.subsettings";
    public static final String FIELD_DETECTION_SUBSETTINGS = "de.garbenor.farmpilot.app.settings.field.detection.subsettings";
    public static final String SHOW_TASKS_SUBSETTINGS = "de.garbenor.farmpilot.app.settings.show.tasks.subsettings";
    public static final String SUPERFLEET_SUBSETTINGS = "de.garbenor.farmpilot.app.settings.map.superfleet.subsettings";
    public static final String WORKTIME_SUBSETTINGS = "de.garbenor.farmpilot.app.settings.worktime.subsettings";
    public static final String RETURN_TO_FARMPILOT_ON_DESTINATION_SUBSETTINGS = "de.garbenor.farmpilot.app.settings.destination.subsettings";
    public static final String PROCESSING_NOTIFICATION_SUBSETTINGS = "de.garbenor.farmpilot.app.settings.processing.notification.subsettings";
    /**
     * Preference keys used both for findPreference and as case labels in the key switches of
     * initListPreference and getCurrentItemNumber, so renaming one means changing both.
     */
    public static final String PREF_TMS_MOBILE_DEVICE = "pref_tms_mobile_device";
    public static final String PREF_REPLACEMENT_DEVICE = "pref_replacement_device";
    /**
     * The two request codes let onActivityResult tell the Bluetooth-enable result apart from the
     * overlay-permission result.
     */
    private static final int REQUEST_CODE_TMS_MOBILE = 11533;
    /**
     * Zero serves two roles: it is compared with the Bluetooth request's resultCode
     * (Activity.RESULT_CANCELED is 0), and it is the list index 0 that getCurrentItemNumber
     * returns as its fallback, which for the device list is the delete entry.
     */
    private static final int RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE = 0;
    private static final int REQUEST_MANAGE_OVERLAY_PERMISSION = 11544;

    /**
     * getPINDialog accepts this constant in addition to the stored admin PIN only when called with
     * acceptMasterPin true, which holds for the dialogs opened by
     * createPasswordProtectionAlertDialog but not for the switch toggles.
     */
    private static final String MASTER_ADMIN_PIN = "MASTER_ADMIN_PIN_PLACEHOLDER";
    // Reference to the Tag used for Logging
    public static final String TAG = "SettingsActivity";
    /**
     * Assigned in onCreate before any init helper runs; every dialog listener below reads and
     * writes settings through this reference.
     */
    SharedPreferencesHandler preferencesHandler;
    /**
     * Only set on the base screen by initReplacementDeviceSwitch, so its click listener can read
     * the switch's current value.
     */
    private ParalyzedSwitchPreference replacementSwitch;
    /**
     * Cached localized resources, built on the first getResources call of this activity instance.
     */
    private Resources customResources;
    /**
     * Holds at most one progress dialog; showProgressDialog dismisses any earlier one before
     * creating a new one, and hideProgressDialog dismisses it.
     */
    private ProgressDialog loadingStatusDialog;
    private Handler handler = new Handler();

    /**
     * This override makes sure the language is set to the language that is
     * configured by user
     *
     * @return resources with correct language settings
     */
    @Override
    public Resources getResources() {
        // The stored language code is applied only once per activity instance: e.g. a stored "de"
        // becomes new Locale("de") and is pushed into the base resources' configuration, which is
        // then cached. A later language change takes effect through changeLanguage, which starts a
        // fresh instance whose cache is still empty.
        if (customResources == null) {

            Configuration config = super.getResources().getConfiguration();

            // We have to get the saved language from SharedPreferencesHandler
            Locale locale = new Locale(MyApplicationContext.getSharedPreferencesHandler().getLanguage());
            config.setLocale(locale);

            // The same base Resources object is updated in place and returned, so strings read
            // through it afterwards use the chosen locale.
            customResources = super.getResources();
            customResources.updateConfiguration(config,
                    super.getResources().getDisplayMetrics());
        }
        return customResources;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Whenever the screen stops while the constricted task list is on, all task status filters
        // are set back to true, the same reset onCreate does before showing the task filter
        // screen.
        if (MyApplicationContext.getSharedPreferencesHandler().isConstrictedTaskList()) {
            MyApplicationContext.getSharedPreferencesHandler().setAllTasksStatiesTrue();
        }
    }

    /**
     * Creation path: window and action bar setup, then one preference XML chosen by the intent
     * action, then its init helpers, then the backend-driven disabling, which must come last
     * because it looks up entries of the screen just inflated.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this screen is in the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupActionBar();
        // Setting the screen rotation to the value from the properties.
        ActivityUtils.setDisplayRotationEnabled(this);

        String action;
        MyApplicationContext.getInstance();

        preferencesHandler = MyApplicationContext.getSharedPreferencesHandler();


        // Read once before branching; the task filter branch uses it both to reset the filters and
        // to disable their switches.
        boolean isConstrictedTaskList = preferencesHandler.isConstrictedTaskList();
        action = getIntent().getAction();

        if (MARKERS_SUBSETTINGS.equals(action)) {
            addPreferencesFromResource(R.xml.marker_preferences);
            initMapMarkerSize();
            initMinZoomForFieldNames();
            initShowVariableValue();
        } else if (VEHICLE_MARKERS_SUBSETTINGS.equals(action)) {
            addPreferencesFromResource(R.xml.vehicle_marker_preferences);
            initVehicleMarkerSize();
        } else if (CROSSHAIR_SUBSETTINGS.equals(action)) {
            addPreferencesFromResource(R.xml.crosshair_preferences);
            initCrosshairColorPreference();
        } else if (SUPERFLEET_SUBSETTINGS.equals(action)) {
            addPreferencesFromResource(R.xml.superfleet_preferences);
            bindPreferenceSummaryToValue(
                    findPreference("pref_key_radius_for_nearby_fleet_members"));
        } else if (SHOW_TASKS_SUBSETTINGS.equals(action)) {
            // The reset happens before the XML is inflated so the filter switches pick up the
            // stored true values when they are created.
            if (isConstrictedTaskList) {
                MyApplicationContext.getSharedPreferencesHandler().setAllTasksStatiesTrue();
            }

            addPreferencesFromResource(R.xml.show_tasks_preferences);

            // In constricted mode the filter switches are shown but cannot be changed.
            if (isConstrictedTaskList) {
                disablePreferences();
            }

            // The fully-loaded-tasks filter is kept only for the NZ customer identification; for
            // every other identification it is removed from the screen.
            if (CustomerIdentification.getFarmpilotCustomerIdentification() != CustomerIdentification.NZ) {
                PreferenceScreen pScreen = getPreferenceScreen();
                SwitchPreference swPref = (SwitchPreference) pScreen.findPreference("pref_filter_show_fully_loaded_tasks");
                pScreen.removePreference(swPref);
            }

        } else if (LOGGING_SUBSETTINGS.equals(action)) {
            addPreferencesFromResource(R.xml.logging_preferences);
            initOfflineIntervallPositionDetection();
        } else if (RETURN_TO_FARMPILOT_ON_DESTINATION_SUBSETTINGS.equals(action)) {
            addPreferencesFromResource(R.xml.return_to_farmpilot_preferences);
            initReturnToFarmpilotOnDestination();
        } else if (PROCESSING_NOTIFICATION_SUBSETTINGS.equals(action)) {
            addPreferencesFromResource(R.xml.processing_notification_subsettings_preferences);
        } else if (FIELD_DETECTION_SUBSETTINGS.equals(action)) {
            addPreferencesFromResource(R.xml.field_detection_preferences);

            bindPreferenceSummaryToValue(
                    findPreference("pref_key_general_choose_automatic_field_detection"));
            initAutomaticFieldDetectionAcceptField();
            initAutomaticFieldDetectionVetoField();
            initFieldDetectionAutomaticStopAndPauseDependency();
        } else if (WORKTIME_SUBSETTINGS.equals(action)) {
            addPreferencesFromResource(R.xml.working_time_preferences);
            initForceTimeAccountingtSwitch();
        } else {
            addPreferencesFromResource(R.xml.base_preferences);

            bindPreferenceSummaryToValue(
                    findPreference("pref_tasklist_choose_style"));
            bindPreferenceSummaryToValue(
                    findPreference("pref_tasklist_choose_style_theme_day_or_night"));

            // If no mail address is stored, the summary shows the click-to-assign text instead of
            // an empty line.
            bindPreferenceSummaryToValue(
                    findPreference("pref_key_general_send_pictures_by_mail_adress"),
                    getResources().getString(
                            R.string.preference_activity_click_to_assign));

            bindPreferenceSummaryToValue(
                    findPreference("pref_android_deployment_target_override"));
            bindPreferenceSummaryToValue(findPreference("pref_key_map_sattelite_warning"));
            bindPreferenceSummaryToValue(findPreference("pref_key_lanes_to_show"));
            // The IP-address entry shows a not-set text when its stored value is empty.
            bindPreferenceSummaryToValue(findPreference("pref_ropa_ip"),
                    R.string.pref_ropa_ip_not_set);
            bindPreferenceSummaryToValue(findPreference("TERMINAL_NAME"));
            bindPreferenceSummaryToValue(findPreference("TERMINAL_COMMENT"));

            // These helpers assume the base XML is loaded; initAdminPin and
            // initPasswordSendTaskset both depend on the admin PIN stored in the preferences.
            initPasswordProtectSendBackTasksetSwitch();
            initUrlOverridePreference();
            initConstrictedModeSwitch();
            initLockAppWhenDrivingToFastSwitch();
            initConstrictedTaskListSwitch();
            initReplacementDeviceSwitch();
            initTrafficPreference();
            initPasswordSendTaskset();
            initAdminPin();
            initEditTextPreferences();
            initListPreferences();
        }
        // Runs for every screen, after the matching init helpers have attached their listeners.
        disableSettingsConfiguratedByBackend();
    }

    /**
     * Show/Hide Preference dealing with Variable-Values
     * Initiates the preference to show variable values
     */
    private void initShowVariableValue() {
        // When the variable-value option is on, the entry's title becomes the filter label 0 of
        // the first task from the productive DAO, or the XML title when there is no task; when it
        // is off, the entry and its whole category are removed from the screen.
        Task firstTask;
        SharedPreferencesHandler preferenceHandler = MyApplicationContext.getSharedPreferencesHandler();

        Preference showVarValue1Preference = (Preference) findPreference("pref_key_map_show_var_value_1");

        // Check if preference show variable value is set
        if (preferenceHandler.isShowVariableValue()) {
            // Get First loaded task
            firstTask = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getFirstTask();
            // If no task is found set title of preference to xml value
            if (firstTask == null) {
                showVarValue1Preference.setTitle(R.string.pref_key_map_show_var_value_1_title);
            } else {
                // If task exists get Filter 0 Label and set is as preference title
                showVarValue1Preference.setTitle(firstTask.getSzFilterLabel0());
            }
        }
        else
        {
            // If not, remove the preference and hide its category
            PreferenceCategory cat = (PreferenceCategory) findPreference("pref_key_cat_variabel");
            // The entry is removed from its category before the category leaves the screen, so
            // neither stays visible.
            cat.removePreference(showVarValue1Preference);
            getPreferenceScreen().removePreference(cat);
        }
    }

    // deactivate preferences, because the the display-button, in charge to display
    // the tasklists will disappear anyway
    private void disablePreferences() {
        // Called only on the task filter screen in constricted mode; it disables the five status
        // filters, which the onStop reset keeps at true.
        Preference pr;
        pr = findPreference("pref_filter_show_initial_tasks");
        pr.setEnabled(false);
        pr = findPreference("pref_filter_show_started_tasks");
        pr.setEnabled(false);
        pr = findPreference("pref_filter_show_paused_tasks");
        pr.setEnabled(false);
        pr = findPreference("pref_filter_show_finished_tasks");
        pr.setEnabled(false);
        pr = findPreference("pref_filter_show_canceled_tasks");
        pr.setEnabled(false);
    }

    /**
     * List helpers for the base screen; initTMSMobileDevice may remove its category or start a
     * Bluetooth enable request instead of filling the list.
     */
    private void initListPreferences() {
        initLanesToShow();
        initSatteliteWarning();
        initSelectLanguage();
        initTMSMobileDevice();
    }

    /**
     * Like the other list helpers, it reads a label array and a value array that must have the
     * same length and order, because a chosen index is used in both.
     */
    private void initSelectLanguage() {
        Preference langPreference = findPreference("pref_key_language");
        Context langPrefContext = langPreference.getContext();
        String langPrefTitle = langPrefContext.getString(R.string.pref_set_language_title);

        String[] langPrefLanguages = langPrefContext.getResources().getStringArray(R.array.pref_set_language);
        String[] langPrefLanguagesValues = langPrefContext.getResources().getStringArray(R.array.pref_set_language_values);

        initListPreference(langPreference, langPrefTitle, langPrefLanguages, langPrefLanguagesValues);
    }

    // methods for init list preferences (width options)
    private void initVehicleMarkerSize() {
        // The vehicle marker reuses the map marker size arrays; for this key the stored setting is
        // the chosen index as text, not the value array entry.
        Preference markerSizePreference = (Preference) findPreference("pref_key_vehicle_marker_size");
        Context markerContext = markerSizePreference.getContext();
        String markerTitel = markerContext.getString(R.string.pref_titel_vehicle_marker_size);

        String[] markerSizes = markerContext.getResources().getStringArray(R.array.pref_map_array_marker_size_title);
        String[] markerValues = markerContext.getResources().getStringArray(R.array.pref_map_array_marker_size_values);

        initListPreference(markerSizePreference, markerTitel, markerSizes, markerValues);
    }

    private void initMinZoomForFieldNames() {
        // Values must be numeric text, because the click handler stores Integer.parseInt of the
        // chosen value and getCurrentItemNumber compares them as numbers.
        Preference minZoomPreference = (Preference) findPreference("pref_key_map_show_field_name_min_zoom");
        Context markerContext = minZoomPreference.getContext();
        String markerTitel = markerContext.getString(R.string.pref_key_show_field_and_farmer_names_min_zoom_title);

        String[] markerLabels = markerContext.getResources().getStringArray(R.array.pref_show_field_names_min_zoom_titles);
        String[] markerValues = markerContext.getResources().getStringArray(R.array.pref_show_field_names_min_zoom_values);

        initListPreference(minZoomPreference, markerTitel, markerLabels, markerValues);
    }


    private void initSatteliteWarning() {
        // The stored sattelite-warning value is read back by getCurrentItemNumber as a list index
        // via Integer.parseInt, so values must be "0", "1", … in list order.
        Preference satteliteWarningPreference = (Preference) findPreference("pref_key_map_sattelite_warning");
        Context satteliteWarningPreferenceContext = satteliteWarningPreference.getContext();
        String title = satteliteWarningPreferenceContext.getString(R.string.pref_titel_map_sattelite_warning);

        String[] markerSizes = satteliteWarningPreferenceContext.getResources().getStringArray(R.array.pref_map_sattelite_warning_value_titles);
        String[] markerValues = satteliteWarningPreferenceContext.getResources().getStringArray(R.array.pref_map_sattelite_warning_values);

        initListPreference(satteliteWarningPreference, title, markerSizes,
                markerValues);
    }

    private void initAutomaticFieldDetectionAcceptField() {
        // Stores the chosen delay value text; getCurrentItemNumber finds it again by exact string
        // comparison and falls back to index 0 when it is not found.
        Preference acceptFieldDelayPref = (Preference) findPreference("pref_key_general_choose_automatic_field_detection_accept_field_delay");
        Context acceptFieldDelayPrefContext = acceptFieldDelayPref.getContext();
        String title = acceptFieldDelayPrefContext.getString(R.string.pref_automatic_field_detection_accept_field_delay_title);

        String[] entries = acceptFieldDelayPrefContext.getResources().getStringArray(R.array.pref_automatic_field_detection_accept_field_delay_entries);
        String[] values = acceptFieldDelayPrefContext.getResources().getStringArray(R.array.pref_automatic_field_detection_accept_field_delay_entrie_values);

        initListPreference(acceptFieldDelayPref, title, entries, values);
    }

    private void initTMSMobileDevice() {
        // The whole category is removed unless AppStatus reports a loaded taskset with this
        // feature enabled, so the device list is built only in that case.
        if (!AppStatus.isTmsMobileEnabledTasksetLoaded()) {
            getPreferenceScreen().removePreference((PreferenceCategory) findPreference("category_tms_mobile"));
        } else {
            Preference pref = findPreference(PREF_TMS_MOBILE_DEVICE);
            Context prefContext = pref.getContext();
            String title = prefContext.getString(R.string.pref_tms_mobile_device_title);

            String[] entries = {};
            String[] values = {};
            List<String> entriesList = new ArrayList<>();
            List<String> valuesList = new ArrayList<>();
            // Index 0 is always the delete entry; its value is the summary text, which the click
            // handler uses to tell it apart from a real device.
            entriesList.add(getString(R.string.pref_tms_mobile_device_delete));
            valuesList.add(getString(R.string.pref_tms_mobile_device_summary));

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With Bluetooth off, an enable request is started and both arrays stay empty;
            // getCurrentItemNumber then returns 0 and initListPreference shows the summary text
            // for this key without indexing the empty labels. onActivityResult calls this method
            // again once Bluetooth is on.
            if (!mBluetoothAdapter.isEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_TMS_MOBILE);
            } else {
                // Each bonded device with a name adds its name as both label and stored value;
                // devices without a name are skipped.
                for (BluetoothDevice bt : mBluetoothAdapter.getBondedDevices()) {
                    if (bt.getName() == null) {
                        continue;
                    }
                    entriesList.add(bt.getName());
                    valuesList.add(bt.getName());
                }
                // toArray with the empty array allocates a new array sized to the list, e.g.
                // delete entry plus two devices gives length 3.
                entries = entriesList.toArray(entries);
                values = valuesList.toArray(values);
            }

            initListPreference(pref, title, entries, values);
        }
    }

    /**
     * Same pattern as the accept delay: exact string match on the stored value, index 0 as
     * fallback.
     */
    private void initAutomaticFieldDetectionVetoField() {
        Preference vetoFieldDelayPref = (Preference) findPreference("pref_key_general_choose_automatic_field_detection_veto_delay");
        Context vetoFieldDelayPreContext = vetoFieldDelayPref.getContext();
        String title = vetoFieldDelayPreContext.getString(R.string.pref_automatic_field_detection_veto_delay_title);

        String[] entries = vetoFieldDelayPreContext.getResources().getStringArray(R.array.pref_automatic_field_detection_veto_delay_entries);
        String[] values = vetoFieldDelayPreContext.getResources().getStringArray(R.array.pref_automatic_field_detection_veto_delay_entrie_values);

        initListPreference(vetoFieldDelayPref, title, entries, values);
    }

    /**
     * Keeps the two field-detection switches from both being on: turning one on turns the other
     * off, while turning one off leaves the other alone. Both listeners return true so the new
     * value is still saved.
     */
    private void initFieldDetectionAutomaticStopAndPauseDependency() {
        final FarmpilotSwitchPreference stopTaskPreference = (FarmpilotSwitchPreference) findPreference("pref_fielddetection_stop_tasks");
        final FarmpilotSwitchPreference pauseTaskPreference = (FarmpilotSwitchPreference) findPreference("pref_fielddetection_pause_tasks");

        stopTaskPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean isStopTask = (Boolean) newValue;
                    if (isStopTask && pauseTaskPreference.isChecked()) {
                        pauseTaskPreference.setChecked(false);
                    }
                }
                return true;
            }
        });

        pauseTaskPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean isPauseTask = (Boolean) newValue;
                    if (isPauseTask && stopTaskPreference.isChecked()) {
                        stopTaskPreference.setChecked(false);
                    }
                }
                return true;
            }
        });
    }

    private void initReturnToFarmpilotOnDestination() {
        final FarmpilotSwitchPreference returnBackToFarmpilotPref = (FarmpilotSwitchPreference) findPreference("pref_navigation_return_to_farmpilot");
        // On Android 10 and later, turning this switch on without overlay permission, and only
        // when backend settings are off, shows a non-cancelable dialog whose OK opens the system
        // overlay permission screen for this package; onActivityResult turns the switch back off
        // if permission is still missing.
        returnBackToFarmpilotPref.setOnValueChangeListener(isReturnFarmpilotActivated -> {
            if (isReturnFarmpilotActivated &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&  // required from Android 10
                    !Settings.canDrawOverlays(this) && // optional check to see if the permission is given
                    !MyApplicationContext.getSharedPreferencesHandler().isBackendSettingsActivated()) { // do not execute if settings come from backend

                new FarmpilotDialogBuilder(this)
                        .setCancelable(false)
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.dialog_message_go_to_manage_overlay_permission)
                        .addButton(R.string.alertOk, (dialog, id) -> {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_MANAGE_OVERLAY_PERMISSION);
                            dialog.dismiss();
                        })
                        .create()
                        .show();
            }
        });
        // Radius list: values are parsed as integers both when stored and when
        // getCurrentItemNumber matches them against the stored radius.
        Preference returnToFarmpilotPref = (Preference) findPreference("pref_key_return_to_farmpilot_on_destination");
        Context returnToFarmpilotPreferenceContext = returnToFarmpilotPref.getContext();
        String title = returnToFarmpilotPreferenceContext.getString(R.string.pref_title_return_from_navigation_automatically_radius);

        String[] entries = returnToFarmpilotPreferenceContext.getResources().getStringArray(R.array.pref_return_to_farmpilot_on_destination_title);
        String[] values = returnToFarmpilotPreferenceContext.getResources().getStringArray(R.array.pref_return_to_farmpilot_on_destination_values);

        initListPreference(returnToFarmpilotPref, title, entries, values);
    }

    private void initOfflineIntervallPositionDetection() {
        Preference offlineIntervallPref = (Preference) findPreference("pref_logging_offline_position_recording_intervall");
        Context offlineIntervallPreferenceContext = offlineIntervallPref.getContext();
        String title = offlineIntervallPreferenceContext.getResources().getString(R.string.pref_logging_offline_position_intervall_title);

        // Builds the current recording interval as an extra first entry: e.g. 5000 ms gives the
        // label "5s", and integer division truncates, so 1500 ms gives "1s".
        String milliseconds = "" + (AppStatus.getInstance().getRecordingIntervalMs() / 1000) + "s";

        String[] entries = getOfflineIntervallPositionDetectionPreferenceItems(offlineIntervallPreferenceContext, R.array.pref_logging_offline_position_recording_intervall_titles, milliseconds);
        // The value for that first entry is the same text without the trailing "s", e.g. "5", so
        // it parses as an integer like the other values.
        String[] values = getOfflineIntervallPositionDetectionPreferenceItems(offlineIntervallPreferenceContext, R.array.pref_logging_offline_position_recording_intervall_values, milliseconds.substring(0, milliseconds.length() - 1)); // remove "s" for seconds.

        initListPreference(offlineIntervallPref, title, entries, values);
    }

    /**
     * Returns a new array one element longer with the given text at index 0 and the resource items
     * shifted by one, e.g. ["10","30"] with "5" becomes ["5","10","30"]; label and value arrays
     * built this way stay aligned.
     */
    private String[] getOfflineIntervallPositionDetectionPreferenceItems(Context offlineIntervallPrefContext, int pref_key_id, String addOfflineIntervallToPrefs) {
        String[] arrayItems = offlineIntervallPrefContext.getResources().getStringArray(pref_key_id);
        String[] entries = new String[arrayItems.length + 1];
        entries[0] = addOfflineIntervallToPrefs;
        System.arraycopy(arrayItems, 0, entries, 1, arrayItems.length);
        return entries;
    }

    private void initLanesToShow() {
        Preference lanesToShowPref = findPreference("pref_key_lanes_to_show");
        Context lanesToShowPrefContext = lanesToShowPref.getContext();
        String lanesToShowTitle = lanesToShowPrefContext.getResources().getString(R.string.map_lanes_to_show);

        String[] lanesToShow = lanesToShowPrefContext.getResources().getStringArray(R.array.pref_title_map_show_all_lanes);
        String[] lanesToShowValues = lanesToShowPrefContext.getResources().getStringArray(R.array.pref_title_map_show_all_lanes_values);

        initListPreference(lanesToShowPref, lanesToShowTitle, lanesToShow, lanesToShowValues);
    }

    private void initCrosshairColorPreference() {
        Preference crosshairColorListPref = findPreference("pref_key_map_choose_color_for_crosshairoverlay");
        String crosshairColorTitle = crosshairColorListPref.getContext().getString(R.string.pref_titel_map_choose_color_for_crosshairoverlay);

        String[] crosshairColorNames = crosshairColorListPref.getContext().getResources().getStringArray(R.array.pref_map_array_choose_color_for_crosshairoverlay_title);
        String[] crosshairColorTags = crosshairColorListPref.getContext().getResources().getStringArray(R.array.pref_map_array_choose_color_for_crosshairoverlay_values);

        initListPreference(crosshairColorListPref, crosshairColorTitle, crosshairColorNames, crosshairColorTags);
    }

    /**
     * Sets the summary from the stored value's index, then on each click recomputes that index,
     * shows a single-choice dialog with it checked, writes the chosen item through
     * preferencesHandler according to the key, updates the summary and dismisses. items and values
     * must be parallel arrays, and the index from getCurrentItemNumber must lie within items.
     */
    private void initListPreference(final Preference preference, final String title, final String items[], final String[] values) {
        int currentItemNumber = getCurrentItemNumber(preference, values);
        // For the device list, index 0 means no chosen or no known device, so the summary text is
        // shown rather than the delete label at items[0].
        if (preference.getKey().equals(PREF_TMS_MOBILE_DEVICE) && currentItemNumber == RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE) {
            preference.setSummary(getString(R.string.pref_tms_mobile_device_summary));
        } else {
            preference.setSummary(items[currentItemNumber]);
        }

        // Kept under another name because the click callback's own parameter is also called
        // preference.
        final Preference clickedPreference = preference;
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Recomputed on every click so the checked item reflects changes made since the
                // screen was built.
                int currentItemNumber = getCurrentItemNumber(preference, values);
                FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(clickedPreference.getContext());
                builder.setTitle(title);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keys without a case here still get their summary updated below but
                        // nothing is stored.
                        switch (clickedPreference.getKey()) {
                            case "pref_key_map_marker_size": {
                                // Stores the chosen index as text, e.g. the third entry stores
                                // "2", and getMapMarkerSizeAsInt reads it back as the index.
                                preferencesHandler.setMapMarkerSize("" + which);  // we have coded the integer into a string
                                clickedPreference.setSummary(items[which]);
                                break;
                            }
                            case "pref_key_map_choose_color_for_crosshairoverlay": {
                                // Stores the value tag; getCurrentItemNumber maps the resulting
                                // color back to index 0 if it is black and 1 otherwise, so it
                                // expects black at index 0 of this list.
                                preferencesHandler.setMapCrosshairColor(values[which]);
                                break;
                            }
                            case "pref_key_vehicle_marker_size": {
                                preferencesHandler.setVehicleMarkerSize("" + which);  // we have coded the integer into a string
                                clickedPreference.setSummary(items[which]);
                                break;
                            }
                            case PREF_TMS_MOBILE_DEVICE: {
                                // Choosing the delete entry at index 0 clears the stored device
                                // name.
                                if (which == 0) {
                                    preferencesHandler.setTMSMobileDeviceName(null);
                                } else {
                                    preferencesHandler.setTMSMobileDeviceName(values[which]);
                                }
                                // A connection test runs for every choice whose value is not the
                                // summary text, that is for each real device but not for the
                                // delete entry.
                                if (!getString(R.string.pref_tms_mobile_device_summary).equals(values[which]))
                                    testTmsMobileConnection();
                                break;
                            }
                            case "pref_key_lanes_to_show": {
                                preferencesHandler.setMapLanesToShow(values[which]);
                                break;
                            }
                            case "pref_key_language": {
                                // Choosing the language already stored does nothing; a different
                                // one is stored and the activity restarts so getResources builds a
                                // cache with the new locale.
                                if (!values[which].equals(preferencesHandler.getLanguage()))  /* only change language if changed */ {
                                    preferencesHandler.setLanguage(values[which]);
                                    changeLanguage();
                                }
                                break;
                            }
                            case "pref_key_map_sattelite_warning": {
                                preferencesHandler.setSatteliteModeWarningModeValue(values[which]);
                                break;
                            }
                            case "pref_key_general_choose_automatic_field_detection_accept_field_delay": {
                                preferencesHandler.setAutomaticFieldDetectionAcceptFieldDelay(values[which]);
                                break;
                            }
                            case "pref_key_general_choose_automatic_field_detection_veto_delay": {
                                preferencesHandler.setAutomaticFieldDetectionVetoFieldDelay(values[which]);
                                break;
                            }
                            case "pref_key_return_to_farmpilot_on_destination": {
                                preferencesHandler.setRadiusReturnToFarmpilotOnDestination(values[which]);
                                break;
                            }
                            case "pref_key_map_show_field_name_min_zoom": {
                                // Values of these two keys are parsed as integers before storing,
                                // so their value arrays must hold numeric text.
                                preferencesHandler.setMinZoomForFieldAndFarmerName(Integer.parseInt(values[which]));
                                break;
                            }
                            case "pref_logging_offline_position_recording_intervall": {
                                preferencesHandler.setOfflineIntervallOfPositionDetection(Integer.parseInt(values[which]));
                                break;
                            }
                        }
                        // Summary after a choice: the delete entry shows the summary text, map
                        // marker size skips this step because its case has already set the
                        // summary, and every other key shows the chosen label.
                        if (clickedPreference.getKey().equals(PREF_TMS_MOBILE_DEVICE) && which == RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE) {
                            clickedPreference.setSummary(getString(R.string.pref_tms_mobile_device_summary));
                        } else if (!clickedPreference.getKey().equals("pref_key_map_marker_size")) {
                            clickedPreference.setSummary(items[which]);  // set new summary
                        }
                        dialog.dismiss();
                    }
                });
                // Returning false from the click callback leaves the click open to the
                // preference's default handling as well.
                builder.setOneCheckedItem(currentItemNumber);
                builder.createWithAdaptiveSize().show();
                return false;
            }
        });
    }

    /**
     * Maps the stored setting of a list entry to an index into its value array; most cases fall
     * back to 0 when nothing matches. For the device list it also sets the summary as a side
     * effect: the device name when it is in the list, otherwise the summary text with index 0.
     */
    private int getCurrentItemNumber(Preference preference, String[] values) {
        switch (preference.getKey()) {
            case "pref_key_map_marker_size":
                return preferencesHandler.getMapMarkerSizeAsInt(); // we have coded the integer into a string
            case "pref_key_vehicle_marker_size":
                return preferencesHandler.getVehicleMarkerSizeAsInt(); // we have coded the integer into a string
            case "pref_key_map_choose_color_for_crosshairoverlay": {
                // Only black maps to index 0; any other stored color maps to 1.
                if (preferencesHandler.getMapCrosshairColor() == Color.BLACK) {
                    return 0;
                } else {
                    return 1;
                }
            }
            case PREF_TMS_MOBILE_DEVICE: {
                String currentTmsMobileDeviceName = preferencesHandler.getTMSMobileDeviceName();
                // A device that was stored but is no longer bonded is not in values, so the list
                // falls back to index 0.
                if (Arrays.asList(values).contains(currentTmsMobileDeviceName)) {
                    preference.setSummary(currentTmsMobileDeviceName);

                    return Arrays.asList(values).indexOf(currentTmsMobileDeviceName);
                } else {
                    preference.setSummary(getString(R.string.pref_tms_mobile_device_summary));

                    return RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE;
                }
            }
            case "pref_key_lanes_to_show": {
                // The enum's value field is used directly as the list index, so enum order and
                // list order must match.
                return preferencesHandler.getMapLanesToShow().value;
            }
            case "pref_key_language": {
                String currentLanguage = preferencesHandler.getLanguage();

                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(currentLanguage)) {
                        return i;
                    }
                }
                return RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE;
            }
            case "pref_key_map_sattelite_warning": {
                // The stored text is itself the index, e.g. "2" selects the third entry; it must
                // be numeric.
                return Integer.parseInt(preferencesHandler.getSatteliteModeWarningModeValue());
            }
            case "pref_key_general_choose_automatic_field_detection_accept_field_delay": {
                String currentValue = preferencesHandler.getAutomaticFieldDetectionAcceptFieldDelay();

                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(currentValue)) {
                        return i;
                    }
                }
                return RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE;
            }
            case "pref_key_general_choose_automatic_field_detection_veto_delay": {
                String currentValue = preferencesHandler.getAutomaticFieldDetectionVetoFieldDelay();

                for (int i = 0; i < values.length; i++) {
                    if (values[i].equals(currentValue)) {
                        return i;
                    }
                }
                return RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE;
            }
            case "pref_logging_offline_position_recording_intervall": {
                int currentValue = preferencesHandler.getOfflineIntervallOfPositionDetection();

                // The loop starts at 0 and compares numerically; with no match, index 0 is the
                // prepended current-interval entry, e.g. a stored 7 not in ["5","10","30"] selects
                // "5".
                for (int i = RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE; i < values.length; i++) {
                    if (Integer.parseInt(values[i]) == currentValue) {
                        return i;
                    }
                }
                return 0;  // Default = Current Recording Intervall
            }
            case "pref_key_return_to_farmpilot_on_destination": {
                int currentValue = preferencesHandler.getRadiusReturnToFarmpilotOnDestination();

                for (int i = 0; i < values.length; i++) {
                    if (Integer.parseInt(values[i]) == currentValue) {
                        return i;
                    }
                }
                return 0;
            }
            case "pref_key_map_show_field_name_min_zoom": {
                int currentValue = preferencesHandler.getMinZoomForFieldAndFarmerName();
                List<String> valuesList = Arrays.asList(values);
                // Position of the plain decimal text, used only when the numeric loop finds
                // nothing.
                int index = valuesList.indexOf(Integer.toString(currentValue));

                // a value numerically matching the current min zoom takes precedence
                for (int i = 0; i < values.length; i++) {
                    if (Integer.parseInt(values[i]) == currentValue) {
                        return i;
                    }
                }
                return index;
            }
            default:
                // Any key without its own case gets index 0.
                return RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE;
        }
    }

    private void initMapMarkerSize() {
        // Map marker size: stored as the chosen index text, read back with getMapMarkerSizeAsInt.
        Preference markerSizeListPref = (Preference) findPreference("pref_key_map_marker_size");
        Context markerContext = markerSizeListPref.getContext();
        String markerTitel = markerContext.getString(R.string.pref_titel_map_marker_size);

        String[] markerSizes = markerContext.getResources().getStringArray(R.array.pref_map_array_marker_size_title);
        String[] markerValues = markerContext.getResources().getStringArray(R.array.pref_map_array_marker_size_values);

        initListPreference(markerSizeListPref, markerTitel, markerSizes, markerValues);
    }

    //methods for init edit preferences

    private void initEditTextPreferences() {
        // Each text entry opens a custom edit dialog from showEditTextDialog instead of its own
        // dialog; the callbacks return false as in initListPreference.
        findPreference("pref_ropa_ip").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                handleIPAdressRopaClick(preference);
                return false;
            }
        });
        findPreference("TERMINAL_NAME").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                handleVehicleNameClick(preference);
                return false;
            }
        });
        findPreference("TERMINAL_COMMENT").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                handleVehicleCommentClick(preference);
                return false;
            }
        });
        findPreference("pref_android_deployment_target_override").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                handleServerUrlClick(preference);
                return false;
            }
        });
        findPreference("pref_key_max_network_traffic").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                handleMaxNetworkTravelClick(preference);
                return false;
            }
        });
    }

    private void handleMaxNetworkTravelClick(final Preference preference) {
        // Digits only; an empty field counts as "0", which shows the default summary, while e.g.
        // "5" stores 5 and shows "5 GB". Text too long for an int, such as "99999999999", makes
        // parseInt throw and shows the invalid-input toast, storing nothing.
        EditText editText = new EditText(preference.getContext());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        showEditTextDialog(preference, R.string.pref_key_max_network_traffic_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = editText.getText().toString();
                if (input.equals("")) input = "0";
                KeyboardUtil.hideKeyboard(SettingsActivity.this, editText);
                dialog.dismiss();
                try {
                    preferencesHandler.setMaxNetworkTraffic(Integer.parseInt(input));
                    if (input.equals("0")) {
                        preference.setSummary(getString(R.string.pref_key_max_network_traffic_summary));
                    } else {
                        preference.setSummary(input + " GB");
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.invalid_input, Toast.LENGTH_LONG).show();
                }
            }
        }, editText);
    }

    private void handleServerUrlClick(final Preference preference) {
        // The typed text becomes both the summary and the stored server URL without any checks.
        EditText editText = new EditText(preference.getContext());
        showEditTextDialog(preference, R.string.fp_deployment_target_override_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = editText.getText().toString();
                        KeyboardUtil.hideKeyboard(SettingsActivity.this, editText);
                        dialog.dismiss();
                        preference.setSummary(input);
                        preferencesHandler.setServerUrl(input);
                    }
                }, editText);
    }

    private void handleVehicleNameClick(final Preference preference) {
        EditText editText = new EditText(preference.getContext());
        showEditTextDialog(preference, R.string.vehicle_name,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = editText.getText().toString();
                        KeyboardUtil.hideKeyboard(SettingsActivity.this, editText);
                        dialog.dismiss();
                        // An empty name is ignored; otherwise AppStatus is updated and the vehicle
                        // data broadcast carries the new name with the existing comment.
                        if (input != null && !input.isEmpty()) {
                            preference.setSummary(input);
                            AppStatus.getInstance().setTerminalName(input);
                            AppToServiceBroadcaster.updateVehicleData(input,
                                    AppStatus.getInstance().getTerminalComment());
                        }
                    }
                }, editText);
    }

    private void handleVehicleCommentClick(final Preference preference) {
        // Unlike the name, an empty comment is accepted and broadcast together with the current
        // terminal name.
        EditText editText = new EditText(preference.getContext());
        showEditTextDialog(preference, R.string.vehicle_comment,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = editText.getText().toString();
                        KeyboardUtil.hideKeyboard(SettingsActivity.this, editText);
                        dialog.dismiss();
                        preference.setSummary(input);
                        AppStatus.getInstance().setTerminalComment(input);
                        AppToServiceBroadcaster.updateVehicleData(AppStatus.getInstance().getTerminalName(),
                                input);
                    }
                }, editText);
    }

    private void handleIPAdressRopaClick(final Preference preference) {
        // Phone keypad input plus the IP filter, so only digits and dots in the dotted-quad form
        // get through.
        final EditText editText = new EditText(preference.getContext());
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setFilters(SettingsActivity.this.getIPAddressInputFilter());
        showEditTextDialog(preference, R.string.pref_ropa_ip,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = editText.getText().toString();
                        preferencesHandler.setRopaTerminalIp(input);
                        KeyboardUtil.hideKeyboard(SettingsActivity.this, editText);
                        dialog.dismiss();
                        preference.setSummary(input);
                    }
                }, editText);
    }

    /**
     * Filter that checks the whole text an edit would produce. Up to four groups of one to three
     * digits are allowed, each optionally followed by a dot, so partial text such as "192.168."
     * passes; any group over 255 is rejected. Returning "" drops the insertion and null keeps it;
     * deletions, where end equals start, always pass.
     */
    private InputFilter[] getIPAddressInputFilter() {
        return new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        if (end > start) {
                            String destTxt = dest.toString();
                            // Splices the inserted characters into the current text at the
                            // replaced range, e.g. "19" with "2" typed at the end gives "192",
                            // while "1922" fails the pattern.
                            String resultingTxt = destTxt.substring(0, dstart) +
                                    source.subSequence(start, end) +
                                    destTxt.substring(dend);
                            if (!resultingTxt.matches("^\\d{1,3}(\\." +
                                    "(\\d{1,3}(\\." +
                                    "(\\d{1,3}(\\." +
                                    "(\\d{1,3})?)?)?)?)?)?")) {
                                return "";
                            } else {
                                // split drops trailing empty strings, so "192.168." yields only
                                // "192" and "168" and valueOf never sees empty text; the pattern
                                // rules out leading or doubled dots.
                                String[] splits = resultingTxt.split("\\.");
                                for (String split : splits) {
                                    if (Integer.valueOf(split) > 255) {
                                        return "";
                                    }
                                }
                            }
                        }
                        return null;
                    }
                }
        };
    }

    /**
     * Prefills the field with the stored value as text, makes it single-line with a done action,
     * and adds Cancel and OK; the caller's OK listener must hide the keyboard and dismiss the
     * dialog itself, as Cancel does here.
     */
    private void showEditTextDialog(final Preference preference, int titleId, DialogInterface.OnClickListener okListener, final EditText editText) {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(preference.getContext());
        builder.setTitle(getString(titleId));

        String currentValue = getCurrentValueAsString(preference);

        editText.setText(currentValue);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setSingleLine();
        builder.setView(editText);

        builder.addButton(R.string.alertCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KeyboardUtil.hideKeyboard(SettingsActivity.this, editText);
                                dialog.dismiss();
                            }
                        })
                .addButton(R.string.alertOk, okListener);


        builder.create().show();
    }

    /**
     * Finishes this instance and starts a new one with the same intent, so the same screen comes
     * back with resources in the new language.
     */
    private void changeLanguage()
    {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Reads the raw map so Integer, Long and Float values also become text; a missing key, a null
     * value or any other type, such as Boolean, gives "".
     */
    private String getCurrentValueAsString(Preference preference) {
        Context context = preference.getContext();
        Map<String, ?> sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        if (sharedPreferences.containsKey(preference.getKey())) {
            Object value = sharedPreferences.get(preference.getKey());
            if (value != null) {
                if (value instanceof String) {
                    return (String) value;
                } else if (value instanceof Integer) {
                    return "" + (Integer) value;
                } else if (value instanceof Long) {
                    return "" + (Long) value;
                } else if (value instanceof Float) {
                    return "" + (Float) value;
                }
            }
        }
        return "";
    }

    /**
     * Public and called both from onCreate and after the admin PIN changes. With no PIN the
     * send-back protection switch is disabled, and if the stored flag was on it is turned off in
     * both the handler and the switch; with a PIN the switch is enabled.
     */
    public void initPasswordSendTaskset() {
        ParalyzedSwitchPreference passwordProtectionForSendBackTasksetPreference =
                (ParalyzedSwitchPreference) findPreference("pref_general_pw_protection_for_send_back_taskset");

        if (preferencesHandler.getAdminPin().equals("")) {
            passwordProtectionForSendBackTasksetPreference.setEnabled(false);

            if (preferencesHandler.isPasswordRequiredForSendingTaskset()) {
                preferencesHandler.setIsPasswordRequiredForSendingTaskset(false);

                passwordProtectionForSendBackTasksetPreference.setValue(false);
            }
        } else
            passwordProtectionForSendBackTasksetPreference.setEnabled(true);
    }

    /**
     * The change listener formats the summary as "N GB" for positive values and shows the default
     * text otherwise; non-numeric input is only logged and treated as 0. Below API 23 the entry is
     * disabled with a notice instead.
     */
    @SuppressLint("NewApi")
    private void initTrafficPreference() {
        final Preference prefKeyMaxNetworkTraffic = findPreference("pref_key_max_network_traffic");

        prefKeyMaxNetworkTraffic.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                int value = 0;
                try {
                    value = Integer.parseInt(newValue.toString());
                } catch (NumberFormatException e) {
                    Log.w(getClass().getName(), e.getMessage());
                }
                if (value > 0) {
                    prefKeyMaxNetworkTraffic.setSummary(newValue + " GB");
                } else {
                    prefKeyMaxNetworkTraffic.setSummary(getString(R.string.pref_key_max_network_traffic_summary));
                }
                return true;
            }
        });
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            prefKeyMaxNetworkTraffic.setEnabled(false);
            prefKeyMaxNetworkTraffic.setSummary(getString(R.string.android_api_23_required));
        } else {
            int maxNetworkTraffic = MyApplicationContext.getSharedPreferencesHandler().getMaxNetworkTraffic();
            // A stored 0 or less keeps the summary from the XML.
            if (maxNetworkTraffic > 0)
                prefKeyMaxNetworkTraffic.setSummary(maxNetworkTraffic + " GB");
        }

    }

    private void initPasswordProtectSendBackTasksetSwitch() {
        // These switches all get the same admin-PIN guard, which toggles the value only after a
        // correct PIN or directly when no PIN is set.
        ParalyzedSwitchPreference passwordProtectionForSendBackTasksetSwitch = (ParalyzedSwitchPreference)
                findPreference("pref_general_pw_protection_for_send_back_taskset");
        addPasswordProtection(passwordProtectionForSendBackTasksetSwitch);
    }

    private void initForceTimeAccountingtSwitch() {
        ParalyzedSwitchPreference forceTimeAccountingSwitch = (ParalyzedSwitchPreference)
                findPreference("pref_key_is_force_start_working_time");
        addPasswordProtection(forceTimeAccountingSwitch);
    }

    private void initConstrictedModeSwitch() {
        ParalyzedSwitchPreference preference = (ParalyzedSwitchPreference)
                findPreference("pref_restricted_mode");
        addPasswordProtection(preference);
    }

    private void initLockAppWhenDrivingToFastSwitch() {
        ParalyzedSwitchPreference preference = (ParalyzedSwitchPreference)
                findPreference("pref_lock_app_driving_to_fast");
        addPasswordProtection(preference);
    }

    /**
     * Builds the PIN-entry dialog first and shows it only through
     * callPasswordProtectionDialogForPreference, which asks for the current PIN when one is set.
     * OK stores whatever was typed and reruns initPasswordSendTaskset so the send-back switch
     * follows the new PIN.
     */
    private void initAdminPin() {
        final SettingsActivity context = this;
        Preference adminPinPreference = (Preference)
                findPreference("pref_key_admin_pin");

        adminPinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                FarmpilotDialogBuilder alertDialogBuilder = new FarmpilotDialogBuilder(context);
                final EditText input = new EditText(context);
                // Number keypad with masked input.
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

                alertDialogBuilder.setTitle(R.string.pref_key_admin_pin_title);
                alertDialogBuilder.setMessage(R.string.pref_key_admin_pin_summary);
                alertDialogBuilder.setView(input);

                alertDialogBuilder.addButton(R.string.alertCancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        hideKeyBoard();
                                        dialog.dismiss();
                                    }
                                })
                        .addButton(R.string.alertOk,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        hideKeyBoard();
                                        preferencesHandler.setAdminPin(input.getText().toString());
                                        initPasswordSendTaskset();
                                        dialog.dismiss();
                                    }
                                });
                Dialog resultDialog = alertDialogBuilder.create();                    // Make an "alert" object out of the Builder class
                callPasswordProtectionDialogForPreference(preference, resultDialog);
                return false;
            }
        });
    }

    /**
     * ParalyzedSwitchPreference gets a View click listener because its clicks reach the guard that
     * way; every other preference type gets a preference click listener that also routes to the
     * PIN check.
     */
    private void addPasswordProtection(final Preference preference) {
        // to get the password dialog, in case we are using a switch preference differs from the regular handling
        if (preference instanceof ParalyzedSwitchPreference)
            ((ParalyzedSwitchPreference) preference).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callPasswordProtectionDialog(preference);
                }
            });
        else
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    callPasswordProtectionDialog(preference);
                    return false;
                }
            });
    }

    private void initConstrictedTaskListSwitch() {
        ParalyzedSwitchPreference preference = (ParalyzedSwitchPreference)
                findPreference("pref_constricted_tasklist");
        addPasswordProtection(preference);
    }

    private void initReplacementDeviceSwitch() {
        // When the switch is on, a click asks to end the replacement; when it is off, the vehicle
        // list is fetched to choose which device to replace.
        replacementSwitch = (ParalyzedSwitchPreference) findPreference(PREF_REPLACEMENT_DEVICE);
        replacementSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (replacementSwitch.getValue()) {
                    confirmExitReplacementDevice();
                } else {
                    queryVehicleListForReplacement();
                }
            }
        });
    }

    private void queryVehicleListForReplacement() {
        String jsonString = JSONUtils.createGetAllMemberEventJson();

        // The progress dialog is shown before the request and hidden in both callbacks.
        showProgressDialog();

        ServerConnector.sendEventAndBlockUi(jsonString, new ServerConnector.OnResultRecivedListener() {
            @Override
            public void onSuccess(String statusCodes, String eventResultListEntry, String eventResultList) {
                // The server's member list is turned into vehicles; the chooser is shown before
                // the progress dialog is hidden.
                List<VehicleInfo> vehicleInfoList = VehicleUtils.getVehicleListFromEventResultList(eventResultList, false);

                selectVehicleToReplace(vehicleInfoList);

                hideProgressDialog();
            }

            @Override
            public void onFailure(String statusCodes, String eventResultListEntry, String eventResultList) {
                hideProgressDialog();

                Log.w(getClass().getName(), "getAllMembers Failed.");
                Toast.makeText(SettingsActivity.this, R.string.device_replacement_failed_to_load_vehicle_list, Toast.LENGTH_LONG).show();
            }
        }, SettingsActivity.this, ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true);
    }

    private void selectVehicleToReplace(final List<VehicleInfo> vehicleList) {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(this);

        // With no vehicles only a message and the dismiss button are shown; otherwise each list
        // row opens a confirmation for that vehicle.
        if (vehicleList.size() == 0) {
            builder.setMessage(R.string.terminal_choose_no_terminal);
        } else {
            builder.setTitle(R.string.terminal_choose_title);
            builder.setAdapter(new SelectTerminalArrayAdapter(
                            MyApplicationContext.getInstance(), vehicleList),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VehicleInfo selectedVehicle = vehicleList.get(which);
                            confirmReplacementDevice(selectedVehicle);
                        }
                    });
        }
        builder.setDismissButtonDisplayed(true);
        builder.createWithAdaptiveSize().show();

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved state is cleared after the superclass writes it, so a recreated instance
        // starts without restored dialog or preference state.
        outState.clear();
    }

    private void confirmReplacementDevice(final VehicleInfo selectedVehicle) {
        // Message and title are filled in with the vehicle's name and id via String.format.
        final String message = String.format(getResources().getString(R.string.device_replacement_confirm_replace_text), selectedVehicle.vehicleName, selectedVehicle.vehicleId);
        final String title = String.format(getResources().getString(R.string.device_replacement_confirm_replace_title), selectedVehicle.vehicleName);
        final String cancelButtonText = getResources().getString(R.string.alertCancel);

        final DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        final String okText = getResources().getString(R.string.alertOk);
        final DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK shows the progress dialog and sends the event; the confirmation dialog is
                // passed along and cancelled once the server answers.
                showProgressDialog();
                sendDeviceReplacementInitializationEvent(dialog, selectedVehicle);
            }
        };

        showDialog(title, message, okText, onOkListener, cancelButtonText, onCancelListener);
    }

    private void sendDeviceReplacementInitializationEvent(final DialogInterface dialog, final VehicleInfo selectedVehicle) {
        // Server event built from the chosen vehicle's terminal GUID; the reply's status codes
        // decide what happens next.
        String jsonString = JSONUtils.createDeviceReplacementInitializationEventJson(selectedVehicle.terminalGUId);

        ServerConnector.sendEventAndBlockUi(jsonString, new ServerConnector.OnResultRecivedListener() {
            @Override
            public void onSuccess(String statusCodes, String eventResultListEntry, String eventResultList) {
                hideProgressDialog();
                int statusCode;
                try {
                    // The first element of the status-code JSON array is the result, e.g. "[0]"
                    // gives 0; text that does not parse becomes -1, which falls through to the
                    // unknown-code toast.
                    statusCode = new JSONArray(statusCodes).getInt(0);
                } catch (JSONException e) {
                    String message = "substitute device service call returns invalid JSONArray, statuscode: " + statusCodes + " eventResult: " + eventResultListEntry + " eventResultList: " + eventResultList;
                    Log.w(getClass().getName(), message);
                    statusCode = -1;
                }
                // 0 makes this device the replacement for the vehicle; 3 and 20 each have their
                // own explanation dialog; any other code gets a toast.
                if (statusCode == 0) {
                    MyApplicationContext.getInstance().setAsReplacementFor(selectedVehicle);
                } else if (statusCode == 3) {
                    showDialogForWrongDeviceReplacementStatusCode(R.string.device_replacement_negative_statuscode_dialog_code_3_message);
                } else if (statusCode == 20) {
                    showDialogForWrongDeviceReplacementStatusCode(R.string.device_replacement_negative_statuscode_dialog_code_20_message);
                } else {
                    Toast.makeText(SettingsActivity.this, R.string.device_replacement_statuscode_not_known, Toast.LENGTH_LONG).show();
                }
                dialog.cancel();
            }

            @Override
            public void onFailure(String statusCodes, String eventResultListEntry, String eventResultList) {
                hideProgressDialog();
                Log.w(getClass().getName(), "substitute device service call failed");
                Toast.makeText(SettingsActivity.this, R.string.device_replacement_failed_call_for_initializing, Toast.LENGTH_LONG).show();
                dialog.cancel();
            }
        }, SettingsActivity.this, ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true);
    }

    private void showDialogForWrongDeviceReplacementStatusCode(int messageId) {
        String dialogTitle = getString(R.string.device_replacement_negative_statuscode_dialog_title);
        String dialogMessage = getString(messageId);
        // Plain OK dialog with no click listener, not cancelable.
        DialogUtil.showOkDialog(this, dialogTitle, dialogMessage, getString(R.string.alertOk), null, false);
    }

    private void confirmExitReplacementDevice() {
        // OK undoes the replacement through the application object; the dialog shows the current
        // terminal name.
        final String message = String.format(getResources().getString(R.string.device_replacement_confirm_end_text), AppStatus.getInstance().getTerminalName());
        final String title = getResources().getString(R.string.device_replacement_confirm_end_title);
        final String cancelButtonText = getResources().getString(R.string.alertCancel);

        final DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        final String okText = getResources().getString(R.string.alertOk);
        final DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyApplicationContext.getInstance().undoDeviceReplacement();
            }
        };

        showDialog(title, message, okText, onOkListener, cancelButtonText, onCancelListener);
    }

    /**
     * Shared two-button dialog: null title or message are left out, and each button is added only
     * when both its text and listener are given, Cancel before OK.
     */
    private void showDialog(final String title, final String message, final String okButtonText, final DialogInterface.OnClickListener onOkListener, final String cancelButtonText, final DialogInterface.OnClickListener onCancelListener) {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(this);
        if (message != null) {
            builder.setMessage(message);
        }
        if (title != null) {
            builder.setTitle(title);
        }
        if (onCancelListener != null && cancelButtonText != null) {
            builder.addButton(cancelButtonText, onCancelListener);
        }
        if (onOkListener != null && okButtonText != null) {
            builder.addButton(okButtonText, onOkListener);
        }

        builder.create().show();
    }

    private void hideKeyBoard() {
        // Hides the keyboard of whichever view has focus; with no focused view nothing happens.
        View view = SettingsActivity.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Asks for the PIN, accepting the master PIN too, and shows the given dialog only after a
     * correct entry; a wrong entry dismisses it and shows a toast.
     */
    private void createPasswordProtectionAlertDialog(final Preference preference, final Dialog dialog) {
        getPINDialog(SettingsActivity.this, true, new PINCallBack() {
            @Override
            public void onPinCorrect() {
                dialog.show();
            }

            @Override
            public void onPinInCorrect() {
                dialog.dismiss();
                Toast.makeText(SettingsActivity.this, R.string.alertDialogPasswordProtectionInfoPwIsNotCorrect, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCanel() {
                dialog.dismiss();
            }
        }, getString(R.string.alertDialogPasswordProtectionMessageOldPin)).show();
    }

    /**
     * Same flow for an EditTextPreference, showing or dismissing the preference's own dialog.
     */
    private void createPasswordProtectionAlertDialog(final EditTextPreference editTextPreference) {
        getPINDialog(SettingsActivity.this, true, new PINCallBack() {
            @Override
            public void onPinCorrect() {
                editTextPreference.getDialog().show();
            }

            @Override
            public void onPinInCorrect() {
                editTextPreference.getDialog().dismiss();
                Toast.makeText(SettingsActivity.this, R.string.alertDialogPasswordProtectionInfoPwIsNotCorrect, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCanel() {
                editTextPreference.getDialog().dismiss();
            }
        }, getString(R.string.alertDialogPasswordProtectionMessageOldPin)).show();
    }

    /**
     * creates a dialog where user can enter the admin pin
     *
     * @param context         our activity
     * @param acceptMasterPin if true, the special admin pin will be accepted also, if not, only the adminPin will be accepted
     * @param message         message that will be displayed, if null, it will be a generic message
     * @return the dialog
     */
    private Dialog getPINDialog(final Activity context, final boolean acceptMasterPin, final PINCallBack callBack, final String message) {
        // The stored PIN is read when the dialog is built, so the comparison uses the PIN from
        // that moment.
        final String tempCorrectPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_admin_pin", "");

        FarmpilotDialogBuilder alertDialogBuilder = new FarmpilotDialogBuilder(context);

        LayoutInflater inflater = context.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_password_protection, null, false);

        alertDialogBuilder.setView(dialoglayout);
        final EditText passwordInput = (EditText) dialoglayout.findViewById(R.id.dialogpassword);

        if (message == null) {
            alertDialogBuilder.setMessage(R.string.alertDialogPasswordProtectionMessage);
        } else {
            alertDialogBuilder.setMessage(message);
        }
        alertDialogBuilder.setTitle(R.string.alertDialogPasswordProtectionTitel);

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.addButton(R.string.alertCancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KeyboardUtil.hideKeyboard(context, passwordInput);
                                dialog.cancel();
                                callBack.onCanel();
                            }
                        })
                .addButton(R.string.alertOk,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KeyboardUtil.hideKeyboard(context, passwordInput);

                                // An empty entry only shows a toast and leaves without calling any
                                // callback.
                                if (passwordInput.getText().length() <= 0) {

                                    Toast.makeText(context, R.string.alertDialogPasswordProtectionInfoPwFieldIsEmpty, Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    String enteredPassword = passwordInput.getText().toString();
                                    // Since && binds tighter than ||, this reads: the stored PIN,
                                    // or the master PIN when acceptMasterPin is true. On a match
                                    // the success callback runs before the dialog is dismissed.
                                    if (enteredPassword.equals(tempCorrectPassword) || acceptMasterPin && enteredPassword.equals(MASTER_ADMIN_PIN)) {
                                        callBack.onPinCorrect();
                                        dialog.dismiss();
                                        Toast.makeText(context, R.string.alertDialogPasswordProtectionInfoPwIsCorrect, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // On a mismatch only the failure callback runs; this
                                        // listener itself does not dismiss the dialog.
                                        callBack.onPinInCorrect();
                                    }
                                }
                            }
                        });


        return alertDialogBuilder.create();
    }

    private void callPasswordProtectionDialogForPreference(final Preference preference, final Dialog dialog) {
        // With no stored PIN the dialog is shown directly without asking for one.
        if (PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString("pref_key_admin_pin", "").equals("")) {
            dialog.show();
            return;
        }

        createPasswordProtectionAlertDialog(preference, dialog);
    }

    private void callPasswordProtectionDialog(final EditTextPreference preference) {

        // With no stored PIN this variant does nothing, so the preference's own dialog handling is
        // not changed here.
        if (PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString("pref_key_admin_pin", "").equals("")) {

            return;
        }
        // A keyboard-hiding change listener is added only if none is set, so an existing listener
        // is kept.
        if (preference.getOnPreferenceChangeListener() == null) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    hideKeyBoard();
                    return true;
                }
            });
        }
        createPasswordProtectionAlertDialog(preference);
    }

    private void callPasswordProtectionDialog(final ParalyzedSwitchPreference preference) {
        // With no stored PIN the switch flips at once; otherwise it flips only after the PIN
        // dialog succeeds, with the master PIN not accepted, and cancelling leaves it unchanged.
        if (PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString("pref_key_admin_pin", "").equals("")) {
            preference.setValue(!preference.getValue());
        } else {
            getPINDialog(SettingsActivity.this, false, new PINCallBack() {
                @Override
                public void onPinCorrect() {
                    preference.setValue(!preference.getValue());
                }

                @Override
                public void onPinInCorrect() {
                    Toast.makeText(SettingsActivity.this, R.string.alertDialogPasswordProtectionInfoPwIsNotCorrect, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCanel() {
                }
            }, null).show();
        }
    }

    private void testTmsMobileConnection() {
        // Non-cancelable progress dialog shown while TmsMobileHelper sends test data; only
        // SEND_SUCCESS and SEND_FAILED close it and show a result dialog, and any other state is
        // ignored.
        final Dialog dialog = DialogUtil.showProgressDialog(this,
                getString(R.string.tms_test_running_title),
                getString(R.string.tms_test_running_message),
                false);
        new TmsMobileHelper(new TmsStateListener() {
            @Override
            public void onStateChanged(TmsState tmsState) {
                switch (tmsState) {
                    case SEND_SUCCESS:
                        dialog.dismiss();
                        DialogUtil.showOkDialog(SettingsActivity.this,
                                getString(R.string.tms_test_success_title),
                                getString(R.string.tms_test_success_message),
                                null,
                                new OkDialogClickListener() {
                                    @Override
                                    public void onOkPressed(DialogInterface di) {
                                        di.dismiss();
                                    }
                                }, false);
                        break;
                    case SEND_FAILED:
                        dialog.dismiss();
                        DialogUtil.showOkDialog(SettingsActivity.this,
                                getString(R.string.tms_test_failed_title),
                                getString(R.string.tms_test_failed_message),
                                null,
                                new OkDialogClickListener() {
                                    @Override
                                    public void onOkPressed(DialogInterface di) {
                                        di.dismiss();
                                    }
                                }, false);
                        break;
                }
            }
        }).sendTestInformationToTMSMobile();
    }

    /**
     * Both entries are assumed present, which holds once the TMS category was kept on the base
     * screen.
     */
    private void setTMSMobilePreferencesEnabled(boolean enabled) {
        findPreference(PREF_TMS_MOBILE_DEVICE).setEnabled(enabled);
        findPreference("pref_tms_mobile_enabled").setEnabled(enabled);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A result of 0 from the Bluetooth request disables both entries; any other result enables
        // them and rebuilds the device list, now that bonded devices can be read.
        if (requestCode == REQUEST_CODE_TMS_MOBILE) {
            if (resultCode == RESPONSE_CODE_TMS_MOBILE_BLUETOOTH_ENABLED_FALSE) {
                setTMSMobilePreferencesEnabled(false);
            } else {
                setTMSMobilePreferencesEnabled(true);
                initTMSMobileDevice();

            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == REQUEST_MANAGE_OVERLAY_PERMISSION) {
            if (!Settings.canDrawOverlays(this)) {
                FarmpilotSwitchPreference returnBackToFarmpilotPref = (FarmpilotSwitchPreference) findPreference("pref_navigation_return_to_farmpilot");
                returnBackToFarmpilotPref.setValue(false);
                Log.d(SettingsActivity.class.getName(), "pref_navigation_return_to_farmpilot -> " + MyApplicationContext.getSharedPreferencesHandler().isNavigationReturnBackToFarmpilot());
            }
        }
    }

    /**
     * Shows the effective server URL and the build type derived from it. In productive builds the
     * override is locked; otherwise bindPreferenceSummaryToValue first shows the stored override
     * text, replacing the URL set just above, and the change listener set after it replaces the
     * bind listener.
     */
    private void initUrlOverridePreference() {
        final Preference serverOverridePreference = findPreference("pref_android_deployment_target_override");
        final Preference serverTargetPreference = findPreference("pref_android_deployment_target");

        final String url = DeploymentSettings.getFarmpilotUrl(this);

        final String buildTypeByServerUrl = KnownServer.getBuildTypeByServerUrl(url, this);

        serverOverridePreference.setSummary(url);
        serverTargetPreference.setSummary(buildTypeByServerUrl);

        if (DeploymentSettings.isProductiveVersion()) {
            serverOverridePreference.setEnabled(false);
        } else {
            bindPreferenceSummaryToValue(serverOverridePreference);
            serverOverridePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The override text is resolved to the URL it stands for before both summaries
                    // are refreshed.
                    String urlOverride = DeploymentSettings.getFarmpilotUrlOverride((String) newValue);
                    serverOverridePreference.setSummary(urlOverride);
                    serverTargetPreference.setSummary(KnownServer.getBuildTypeByServerUrl(urlOverride, SettingsActivity.this));
                    Toast.makeText(SettingsActivity.this, R.string.settings_changed_server_url_message, Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }

        // A failure to read the version name is only logged, so the rest of the screen still
        // loads.
        try {
            final MyApplicationContext instance = MyApplicationContext.getInstance();
            String version = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
            findPreference("pref_android_version_name").setSummary(version);
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
        setPrefDeviceImeiSummary();
    }

    private void setPrefDeviceImeiSummary() {
        // Builds the id summary, e.g. terminal "T1", physical "P1", hardware "H1" gives "T1 (
        // Device P1) [Hardware H1]"; when terminal equals physical and hardware is null or equals
        // physical, it is just "T1".
        String hardwareId = AppStatus.getInstance().getHardwareId();
        String physicalTerminalId = AppStatus.getInstance().getPhysicalTerminalId();
        String terminalId = AppStatus.getInstance().getTerminalId();
        if (!terminalId.equals(physicalTerminalId)) terminalId += " ( Device " + physicalTerminalId + ")";
        String id = hardwareId == null || hardwareId.equals(physicalTerminalId) ? terminalId : terminalId + " [Hardware " + hardwareId + "]";
        findPreference("pref_device_imei").setSummary(id);

        // Maximum heap in whole megabytes by integer division, e.g. 268435456 bytes gives "256
        // MB".
        findPreference("pref_memory").setSummary("" + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MB");

        findPreference("pref_device").setSummary("" + Build.MODEL);
        findPreference("pref_android_sdk").setSummary("" + Build.VERSION.SDK_INT);
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);

        View customView = LayoutInflater.from(this).inflate(R.layout.settings_header_menue, null);
        actionBar.setCustomView(customView, layoutParams);


        View headerBackArrowView = customView.findViewById(R.id.header_back_handle_default);
        View headerBackArrowWhiteLabelView = customView.findViewById(R.id.header_back_handle_whitelabel);
        View headerLogoTextView = customView.findViewById(R.id.header_logo_text);
        View headerLogoMapView = customView.findViewById(R.id.header_logo_icon);

        headerBackArrowView.setVisibility(View.VISIBLE);
        headerBackArrowWhiteLabelView.setVisibility(View.INVISIBLE);
        headerLogoTextView.setVisibility(View.INVISIBLE);
        headerLogoMapView.setVisibility(View.VISIBLE);

        headerBackArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item also acts like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Like the static summary listener, but an empty non-list value shows noEntryText; a list
     * preference shows the label whose value matches, or no summary when nothing matches.
     */
    private Preference.OnPreferenceChangeListener getBindPrefToSummaryListener(final String noEntryText) {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();

                if (preference instanceof ListPreference) {
                    ListPreference list = (ListPreference) preference;
                    int index = list.findIndexOfValue(stringValue);

                    preference
                            .setSummary(index >= 0 ? list.getEntries()[index] : null);
                } else
                    //if there is no value, we set other for summary
                    if (stringValue == null || "".equals(stringValue)) {
                        preference.setSummary(noEntryText);
                    } else {
                        preference.setSummary(stringValue);
                    }
                return true;
            }
        };
    }

    /**
     * Shared listener for summaries: list preferences show the label of the matching value, or
     * none if it is not found, and other preferences show the value text. It returns true so every
     * change is saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                int index = list.findIndexOfValue(stringValue);

                preference
                        .setSummary(index >= 0 ? list.getEntries()[index] : null);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Attaches the shared listener and calls it once with the stored text, or "" when unset, so
     * the summary is right when the screen opens; the key must be stored as a String. A null
     * preference is ignored.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            sBindPreferenceSummaryToValueListener
                    .onPreferenceChange(
                            preference,
                            PreferenceManager.getDefaultSharedPreferences(
                                    preference.getContext()).getString(preference.getKey(), ""));
        }
    }

    /**
     * Same as above, but with a listener that shows the given string resource when the stored text
     * is empty.
     */
    private void bindPreferenceSummaryToValue(Preference preference, int defaultValueId) {
        if (preference != null) {
            // we replace the sBindPreferenceSummaryToValueListener, because we want
            // to display the given text if no value is set
            Preference.OnPreferenceChangeListener listener = getBindPrefToSummaryListener(preference.getContext().getString(defaultValueId));
            preference.setOnPreferenceChangeListener(listener);
            listener.onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(
                            preference.getContext()).getString(preference.getKey(), ""));
        }
    }

    /**
     * this handles string preferences, falling back to the given default if no value is set
     *
     * @param preference
     * @param defaultValueId the default summary text
     */
    private void bindPreferenceSummaryToValue(Preference preference, String defaultValueId) {
        if (preference != null) {

            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            String value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), defaultValueId);
            if (value == null || value.trim().equals("")) value = defaultValueId;
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
        }
    }

    /**
     * Routes the click to the switch or text variant; other preference types are not handled.
     */
    private void callPasswordProtectionDialog(Preference preference) {

        if (preference instanceof ParalyzedSwitchPreference)

            this.callPasswordProtectionDialog((ParalyzedSwitchPreference) preference);
        else if (preference instanceof EditTextPreference)

            this.callPasswordProtectionDialog((EditTextPreference) preference);
    }

    /**
     * Non-cancelable so the user cannot act while a server call is running; any earlier dialog is
     * dismissed first.
     */
    private void showProgressDialog() {
        if (loadingStatusDialog != null) {
            loadingStatusDialog.dismiss();
        }
        loadingStatusDialog = new ProgressDialog(this, R.style.progressDialogStyle);
        loadingStatusDialog.setMessage(getString(R.string.alertLoading));
        loadingStatusDialog.setCancelable(false);
        loadingStatusDialog.show();
    }

    private void hideProgressDialog() {
        if (loadingStatusDialog != null) {
            loadingStatusDialog.dismiss();
        }
    }

    /**
     * Only when backend settings are active: entries that the backend controls on the current
     * screen are disabled. The crosshair, task filter, field detection, fleet and processing
     * notification screens are left as they are, and the long list at the end applies to the base
     * screen.
     */
    private void disableSettingsConfiguratedByBackend() {
        if (MyApplicationContext.getSharedPreferencesHandler().isBackendSettingsActivated()) {
            String action = getIntent().getAction();
            if (MARKERS_SUBSETTINGS.equals(action)) {
                findPreference("pref_key_map_disable_autozoom_when_map_marker_clicked").setEnabled(false);
                findPreference("pref_key_map_relax_clustering").setEnabled(false);
                findPreference("pref_key_map_disable_autozoom_when_map_marker_clicked").setEnabled(false);
                findPreference("pref_key_map_relax_clustering").setEnabled(false);
            } else if (!(CROSSHAIR_SUBSETTINGS.equals(action)
                    || SHOW_TASKS_SUBSETTINGS.equals(action)
                    || FIELD_DETECTION_SUBSETTINGS.equals(action)
                    || SUPERFLEET_SUBSETTINGS.equals(action)
                    || PROCESSING_NOTIFICATION_SUBSETTINGS.equals(action)
            )) {
                // Each sub-screen disables only entries that exist in its own XML.
                if (VEHICLE_MARKERS_SUBSETTINGS.equals(action)) {
                    findPreference("pref_key_map_show_all_vehicles").setEnabled(false);
                } else if (RETURN_TO_FARMPILOT_ON_DESTINATION_SUBSETTINGS.equals(action)) {
                    ((SwitchPreference) findPreference("pref_navigation_return_to_farmpilot")).setEnabled(false);
                    findPreference("pref_key_return_to_farmpilot_on_destination").setEnabled(false);
                } else if (LOGGING_SUBSETTINGS.equals(action)) {
                    findPreference("pref_network_traffic_logging_enabled").setEnabled(false);
                } else if (WORKTIME_SUBSETTINGS.equals(action)) {
                    findPreference("pref_key_is_force_start_working_time").setEnabled(false);

                } else {
                    // Base screen, reached for a null or unknown action, as in onCreate.
                    findPreference("pref_key_lanes_to_show").setEnabled(false);
                    findPreference("pref_key_map_sattelite_warning").setEnabled(false);
                    findPreference("pref_general_pw_protection_for_send_back_taskset").setEnabled(false);
                    findPreference("pref_measure_forms_require").setEnabled(false);
                    findPreference("pref_key_general_send_pictures_by_mail_enabled").setEnabled(false);
                    findPreference("pref_key_general_send_pictures_by_mail_adress").setEnabled(false);
                    findPreference("pref_restricted_mode").setEnabled(false);
                    findPreference("pref_constricted_tasklist").setEnabled(false);
                    findPreference("pref_lock_app_driving_to_fast").setEnabled(false);
                    findPreference("pref_key_admin_pin").setEnabled(false);
                    findPreference("pref_key_max_network_traffic").setEnabled(false);
                    findPreference("pref_key_lanes_to_show").setEnabled(false);
                    findPreference("pref_key_general_update_navigation_target").setEnabled(false);
                    findPreference("pref_show_favorites").setEnabled(false);
                    findPreference("pref_is_follow_location_while_app_locked").setEnabled(false);
                }
            }
        }
    }


}
