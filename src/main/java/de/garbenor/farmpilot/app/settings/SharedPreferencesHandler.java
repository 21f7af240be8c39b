/*
 * Stores the app's user and backend-controlled settings in the application's default
 * SharedPreferences and converts them to and from typed values such as filters, a tracked vehicle,
 * camera positions, marker sizes and small enums. The constructor opens the preferences and then
 * runs a stepwise migration from the stored schema version up to SHARED_PREFERENCE_VERSION, so
 * every later accessor sees migrated keys. Most accessors are thin get/put pairs on one key, with
 * defaults supplied at read time. setBackendSettings applies a server JSON configuration by
 * writing many of these same keys. It notes whether any change needs a restart, and in its finally
 * block asks the application context to notify the user and restart.
 */
package de.garbenor.farmpilot.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.enums.AutomaticFieldDetectionSetting;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.TaskMark;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.Filter;
import de.garbenor.farmpilot.app.greendao.extended.SpcMeasureFilterData;
import de.garbenor.farmpilot.app.members.NewTrackedVehicle;
import de.garbenor.farmpilot.app.service.evaluation.DayTourListEvaluator;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no cached values besides the SharedPreferences reference, so each getter reads the store
 * afresh and sees writes made through any other holder of the same default preferences.
 */
public class SharedPreferencesHandler {

    /**
     * Keys for the persisted task filter; setFilter writes them and getFilter reads them back.
     */
    public static final String KEY_FILTER_CROPTYPE = "FILTER_CROPTYPE";
    public static final String KEY_FILTER_CUSTOMERDESCRIPTION = "FILTER_CUSTOMERDESCRIPTION";
    public static final String KEY_FILTER_FIELDNAME = "FILTER_FIELDNAME";
    public static final String KEY_FILTER_TASKDESCRIPTION = "FILTER_TASKDESCRIPTION";
    public static final String KEY_FILTER_TASKSEQUENCENUMBER = "FILTER_TASKSEQUENCENUMBER";
    public static final String KEY_FILTER_SPC_MEASURE = "FILTER_SPC_MEASURE";
    public static final String KEY_FILTER_SZ = "FILTER_SZ";
    /**
     * Joins the SZ filter values into one stored string. getFilter splits on it with String.split,
     * which takes a regular expression; the text has no regex metacharacters, so it matches
     * literally. A value that itself contains this text comes back as extra entries.
     */
    public static final String FILTER_DIVIDER = "#slo432x#";
    public static final String KEY_FILTER_STARTDATEFROM = "FILTER_STARTDATEFROM";
    public static final String KEY_FILTER_STARTDATETO = "FILTER_STARTDATETO";
    /**
     * Stays private because only setFilter and getFilter touch it; the key exists only when a
     * sorting type other than SEQUENCE_NUMBER was chosen.
     */
    private static final String KEY_FILTER_SORTING_TYPE = "FILTER_SORTING_TYPE";
    public static final String TAG = "SharedPreferencesHandler";

    /**
     * Target schema version for migratePreferences; raising it needs a matching case there,
     * otherwise the loop only bumps the stored number for the new step.
     */
    private final static int SHARED_PREFERENCE_VERSION = 3;
    /**
     * Read by setBackendSettings to decide whether resetSettings runs, and cleared to false as the
     * last step of resetSettings.
     */
    private static final String SETTINGS_RESET_FLAG = "SETTINGS_RESET_FLAG";
    /**
     * Used for resource lookups: the device-name summary string in getTMSMobileDeviceName and the
     * radius value array in setBackendSettings.
     */
    private Context context;

    /**
     * Default preferences of the context passed to the constructor; assigned once there and used
     * by every accessor.
     */
    private SharedPreferences settings;
    /**
     * Key for the integer zoom level used by setZoomLevel and getZoomLevel.
     */
    public static final String PREF_KEY_LAST_ZOOM_LEVEL = "pref_key_last_zoom_level";
    /**
     * Position and camera coordinates are stored as the raw long bits of their doubles, because
     * SharedPreferences has no double type.
     */
    public static final String PREF_KEY_LAST_POSITION_LATITUDE = "pref_key_last_position_latitude";
    public static final String PREF_KEY_LAST_POSITION_LONGITUDE = "pref_key_last_position_longitude";
    public static final String PREF_KEY_LAST_CAMERA_POSITION_LATITUDE = "pref_key_last_camera_position_latitude";
    public static final String PREF_KEY_LAST_CAMERA_POSITION_LONGITUDE = "pref_key_last_camera_position_longitude";
    public static final String PREF_KEY_LAST_CAMERA_ZOOM_LEVEL = "pref_key_last_camera_zoom_level";

    public static final String PREF_KEY_MAP_DISABLE_AUTOZOOM_WHEN_MAP_MARKER_CLICKED = "pref_key_map_disable_autozoom_when_map_marker_clicked";
    /**
     * Defaults to true when absent, so the first backend configuration a device receives is
     * applied even if its status is not NEW.
     */
    public static final String PREF_KEY_HAS_NEVER_SEEN_BACKEND_SETTINGS_BEFORE = "pref_key_has_never_seen_backend_settings_before";
    public static final String PREF_KEY_PREFERENCE_VERSION = "pref_key_preference_version";

    /**
     * String forms of booleans, matching the "1"/"0" text that getBooleanFromStringSetting
     * compares against and that the list-style string preferences use.
     */
    public static final String TRUE_STRING = "1";
    public static final String FALSE_STRING = "0";

    private static final String PREF_PROCESSING_NOTIFYCATION_SMS_TASK_START = "pref_processing_notifycation_sms_task_start";
    private static final String PREF_PROCESSING_NOTIFYCATION_SMS_TASK_STOP = "pref_processing_notifycation_sms_task_stop";
    private static final String PREF_PROCESSING_NOTIFYCATION_MAIL_TASK_START = "pref_processing_notifycation_mail_task_start";
    private static final String PREF_PROCESSING_NOTIFYCATION_MAIL_TASK_CLAIM = "pref_processing_notifycation_mail_task_claim";
    private static final String PREF_PROCESSING_NOTIFYCATION_MAIL_TASK_STOP = "pref_processing_notifycation_mail_task_stop";
    private static final String PREF_PROCESSING_SHOW_DAY_TOUR_LINES_WHILE_EDIT = "pref_processing_show_day_tour_lines_while_edit";
    /**
     * Boolean key behind setSecondMapEnabled and isSecondMapEnabled.
     */
    private static final String MAP_FRAGMENT_SECOND_MAP_ENABLED_KEY = "MAP_FRAGMENT_SECOND_MAP_ENABLED_KEY";
    /**
     * isTestTriggered reads the same key through its literal text rather than this constant.
     */
    private static final String KEY_IS_TEST_TRIGGERED = "isTestTriggered";
    /**
     * Holds a Gson JSON serialization of NewTrackedVehicle.
     */
    private static final String PREF_KEY_TRACKED_VEHICLE = "PREF_KEY_TRACKED_VEHICLE";

    /**
     * Returns null in two cases: the key is absent, or the stored JSON cannot be turned into
     * NewTrackedVehicle. A parse failure is logged and the bad value stays in place, so every
     * later call fails the same way until setTrackedVehicle overwrites or removes it.
     */
    public NewTrackedVehicle getTrackedVehicle() {
        String trackedVehicleJson = settings.getString(PREF_KEY_TRACKED_VEHICLE, null);
        if (trackedVehicleJson != null) {
            try {
                return new Gson().fromJson(trackedVehicleJson, NewTrackedVehicle.class);
            } catch (Exception e) {
                Log.e(TAG, "failed to load tracked vehicle from preferences:", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Null removes the key instead of storing "null", so getTrackedVehicle returns null
     * afterwards. Both branches commit synchronously.
     */
    public void setTrackedVehicle(NewTrackedVehicle trackedVehicle) {
        if (trackedVehicle == null) {
            settings.edit()
                    .remove(PREF_KEY_TRACKED_VEHICLE)
                    .commit();
        } else {
            String trackedVehicleJson = new Gson().toJson(trackedVehicle);
            settings.edit()
                    .putString(PREF_KEY_TRACKED_VEHICLE, trackedVehicleJson)
                    .commit();
        }
    }


    /**
     * Collects every filter field in one Editor and commits once, so the stored filter is replaced
     * as a whole. A null filter removes all ten filter keys, after which getFilter returns a
     * Filter with null fields, no dates and the sorting type restored from -1.
     */
    public void setFilter(Filter filter) {
        Editor editor = settings.edit();
        if (filter != null) {

            // A null text value here acts like a remove on the key, so getFilter later reads its
            // null default.
            editor.putString(KEY_FILTER_CROPTYPE, filter.getCropType());
            editor.putString(KEY_FILTER_CUSTOMERDESCRIPTION, filter.getCustomerDescription());
            editor.putString(KEY_FILTER_FIELDNAME, filter.getFieldName());
            editor.putString(KEY_FILTER_TASKDESCRIPTION, filter.getTaskDescription());
            editor.putString(KEY_FILTER_TASKSEQUENCENUMBER, filter.getTaskSequenceNumber());
            // ************ init SZ Filter array
            String sz_stringarray = "";
            for (int i = 0; i < filter.getsZFilters().size(); i++) {
                if (i > 0) {
                    sz_stringarray += FILTER_DIVIDER;
                }
                sz_stringarray += filter.getSzFilter(i);
            }
            editor.putString(KEY_FILTER_SZ, sz_stringarray);

            // Dates are stored as epoch milliseconds. A null date removes its key instead of
            // leaving a stale value from an earlier filter.
            Date startDateFrom = filter.getStartDateFrom();
            if (startDateFrom != null) {
                editor.putLong(KEY_FILTER_STARTDATEFROM, startDateFrom.getTime());
            } else {
                editor.remove(KEY_FILTER_STARTDATEFROM);
            }
            Date startDateTo = filter.getStartDateTo();
            if (startDateTo != null) {
                editor.putLong(KEY_FILTER_STARTDATETO, startDateTo.getTime());
            } else {
                editor.remove(KEY_FILTER_STARTDATETO);
            }

            // The measure data is serialized with Gson only when it is present and reports itself
            // non-empty; otherwise the key is removed and getFilter restores null.
            if (filter.getSpcSpcMeasureFilterData() != null && !filter.getSpcSpcMeasureFilterData().isEmpty()) {
                editor.putString(KEY_FILTER_SPC_MEASURE, new Gson().toJson(filter.getSpcSpcMeasureFilterData()));
            } else {
                editor.remove(KEY_FILTER_SPC_MEASURE);
            }
            // Both null and SEQUENCE_NUMBER remove the key. getFilter then passes -1 to
            // Filter.SortingType.fromValue, so that mapping alone decides which sorting type an
            // unset filter gets back.
            if (filter.getSortingType() != null && filter.getSortingType() != Filter.SortingType.SEQUENCE_NUMBER) {
                editor.putInt(KEY_FILTER_SORTING_TYPE, filter.getSortingType().getValue());
            } else {
                editor.remove(KEY_FILTER_SORTING_TYPE);
            }
        } else {
            editor.remove(KEY_FILTER_CROPTYPE);
            editor.remove(KEY_FILTER_CUSTOMERDESCRIPTION);
            editor.remove(KEY_FILTER_FIELDNAME);
            editor.remove(KEY_FILTER_TASKDESCRIPTION);
            editor.remove(KEY_FILTER_TASKSEQUENCENUMBER);
            editor.remove(KEY_FILTER_STARTDATEFROM);
            editor.remove(KEY_FILTER_STARTDATETO);
            editor.remove(KEY_FILTER_SZ);
            editor.remove(KEY_FILTER_SPC_MEASURE);
            editor.remove(KEY_FILTER_SORTING_TYPE);
        }
        // commit blocks until the changes are written, so a getFilter right after this call sees
        // the new values.
        editor.commit();
    }

    /**
     * Builds a new Filter on every call; changes to the returned object are not stored until it is
     * passed to setFilter.
     */
    public Filter getFilter() {
        Filter filter = new Filter();
        filter.setCropType(settings.getString(KEY_FILTER_CROPTYPE, null));
        filter.setCustomerDescription(settings.getString(KEY_FILTER_CUSTOMERDESCRIPTION, null));
        filter.setFieldName(settings.getString(KEY_FILTER_FIELDNAME, null));

        filter.setTaskDescription(settings.getString(KEY_FILTER_TASKDESCRIPTION, null));
        filter.setTaskSequenceNumber(settings.getString(KEY_FILTER_TASKSEQUENCENUMBER, null));
        String spcMeasureData = settings.getString(KEY_FILTER_SPC_MEASURE, null);
        // With the key absent, spcMeasureData is null and Gson's fromJson returns null for a null
        // string, so the filter gets null measure data rather than an empty object.
        SpcMeasureFilterData fromJson = new Gson().fromJson(spcMeasureData, SpcMeasureFilterData.class);
        filter.setSpcMeasureFilterData(fromJson);

        // The -1 default marks an absent key, and only positive values restore a date. A stored
        // value of 0 (the epoch itself) or any negative time is therefore treated as no date.
        long startDateFromLong = settings.getLong(KEY_FILTER_STARTDATEFROM, -1);
        if (startDateFromLong > 0) {
            Date startDateFrom = new Date();
            startDateFrom.setTime(startDateFromLong);
            filter.setStartDateFrom(startDateFrom);
        }
        long startDateToLong = settings.getLong(KEY_FILTER_STARTDATETO, -1);
        if (startDateToLong > 0) {
            Date startDateTo = new Date();
            startDateTo.setTime(startDateToLong);
            filter.setStartDateTo(startDateTo);
        }

        // ************ init SZ Filter array
        String sz_stringarray = settings.getString(KEY_FILTER_SZ, "");
        // String.split drops trailing empty strings but always returns at least one element. With
        // nothing stored, "" splits to [""], so setSzFilter(0, "") is still called. "a#slo432x#b"
        // gives ["a", "b"] and "#slo432x#b" gives ["", "b"].
        String splitted_sz_filters[] = sz_stringarray.split(FILTER_DIVIDER);
        for (int i = 0; i < splitted_sz_filters.length; i++) {
            filter.setSzFilter(i, splitted_sz_filters[i]);
        }

        // -1 stands for no stored sorting type, matching the removals in setFilter.
        filter.setSortingType(Filter.SortingType.fromValue(settings.getInt(KEY_FILTER_SORTING_TYPE, -1)));
        return filter;
    }


    public void setZoomLevel(int zoomLevel) {
        settings.edit().putInt(PREF_KEY_LAST_ZOOM_LEVEL, zoomLevel).commit();
    }

    public int getZoomLevel() {
        // Falls back to zoom level 10 when no zoom has been saved.
        return settings.getInt(PREF_KEY_LAST_ZOOM_LEVEL, 10);
    }

    public void setSecondMapEnabled(boolean enabled) {
        settings.edit()
                .putBoolean(MAP_FRAGMENT_SECOND_MAP_ENABLED_KEY, enabled)
                .commit();
    }

    public boolean isSecondMapEnabled() {
        // Defaults to false, so the second map stays off until it is enabled explicitly.
        return settings.getBoolean(MAP_FRAGMENT_SECOND_MAP_ENABLED_KEY, false);
    }

    public void setSettingsReset(boolean reset) {
        settings.edit()
                .putBoolean(SETTINGS_RESET_FLAG, reset)
                .commit();
    }

    public boolean isSettingsReset() {
        return settings.getBoolean(SETTINGS_RESET_FLAG, false);
    }

    public boolean isSendMailForTaskStartEnabled() {
        return settings.getBoolean(PREF_PROCESSING_NOTIFYCATION_MAIL_TASK_START, false);
    }

    public boolean isSendMailForTaskClaimEnabled() {
        return settings.getBoolean(PREF_PROCESSING_NOTIFYCATION_MAIL_TASK_CLAIM, false);
    }

    public boolean isSendMailForTaskFinishEnabled() {
        return settings.getBoolean(PREF_PROCESSING_NOTIFYCATION_MAIL_TASK_STOP, false);
    }

    /**
     * Unlike the neighbouring notification flags, this one defaults to true when never set.
     */
    public boolean isShowDayTourlineAlsoInEditMode() {
        return settings.getBoolean(PREF_PROCESSING_SHOW_DAY_TOUR_LINES_WHILE_EDIT, true);
    }

    /**
     * Codes are persisted as strings under pref_key_lanes_to_show and turned back into constants
     * by getMapLanesToShow. getByValue does a linear search and returns null for an unmatched
     * code, for example 4.
     */
    public enum MapLanesToShow {
        // not can be changed, they're coming from backend
        ONLY_FOR_SELECTED_TASK(0),
        ALL(1),
        WITHOUT_EXIT_LANES_FOR_CLAIMED(2),
        ACCESS_AND_EXIT_FOR_STARTED_AND_CLAIMED(3);

        public static MapLanesToShow getByValue(int value) {
            for (MapLanesToShow mapLanesToShow : MapLanesToShow.values()) {
                if (value == mapLanesToShow.getValue()) {
                    return mapLanesToShow;
                }
            }
            return null;
        }

        private MapLanesToShow(int value) {
            this.value = value;
        }

        /**
         * The -1 initializer is overwritten by the constructor, which every constant calls with
         * its own code.
         */
        int value = -1;

        /**
         * Private, yet still reachable from the outer class and from getByValue, because both
         * share the top-level class.
         */
        private int getValue() {
            return value;
        }


    }

    /**
     * Maps the numeric vehicleAppConfigStatus sent by the backend. getByValue returns null for any
     * other number, such as 2, and setBackendSettings then applies nothing.
     */
    enum BackendSettingStatus {
        NEW(1),
        SYNCHRONIZED(4);

        public int getValue() {
            return value;
        }

        int value;

        BackendSettingStatus(int value) {
            this.value = value;
        }

        public static BackendSettingStatus getByValue(int value) {
            for (BackendSettingStatus backendSettingStatus : BackendSettingStatus.values()) {
                if (backendSettingStatus.getValue() == value) {
                    return backendSettingStatus;
                }
            }
            return null;
        }
    }

    /**
     * Declaration order matches the stored codes "0" to "3" that getMarkerSize maps: MINI, SMALL,
     * MEDIUM, LARGE.
     */
    public enum MapMarkerSize {
        MINI,
        SMALL,
        MEDIUM,
        LARGE
    }


    /**
     * The key text is written out here and in the setter below, so the two literals must stay
     * identical.
     */
    public boolean isShowOnlyDayTourTasksInListAndMap() {
        return settings.getBoolean("pref_is_show_only_daytour_tasks_in_list_and_map", false);
    }

    public void setShowOnlyDayTourTasksInListAndMap(boolean isShow) {
        settings.edit()
                .putBoolean("pref_is_show_only_daytour_tasks_in_list_and_map", isShow)
                .commit();
    }

    /**
     * Each constant carries its stored int code and the code of its successor, which forms the
     * cycle EMPTY to FULL to BREAK and back to EMPTY.
     */
    public enum VehicleLoadingStatus {
        EMPTY(0, 1), FULL(1, 2), BREAK(2, 0);

        public int getValue() {
            return value;
        }

        int value;
        int nextValue;

        VehicleLoadingStatus(int value, int nextValue) {
            this.value = value;
            this.nextValue = nextValue;
        }

        /**
         * Looks the successor up by code; for example EMPTY has nextValue 1, which resolves to
         * FULL, and BREAK has 0, which resolves to EMPTY.
         */
        public VehicleLoadingStatus getNextVehicleLoadingStatus() {
            return getByValue(nextValue);
        }

        /**
         * Returns null for a code no constant carries, such as 3; getVehicleLoadingStatus passes
         * that null on to its caller.
         */
        public static VehicleLoadingStatus getByValue(int value) {
            for (VehicleLoadingStatus vehicleLoadingStatus : VehicleLoadingStatus.values()) {
                if (vehicleLoadingStatus.value == value) {
                    return vehicleLoadingStatus;
                }
            }
            return null;
        }
    }

    /**
     * Opens the default preferences and runs the migration synchronously, so building this object
     * can write to storage. No accessor sees an unmigrated schema.
     */
    public SharedPreferencesHandler(MyApplicationContext context) {

        this.context = context;

        settings = PreferenceManager.getDefaultSharedPreferences(context);
        checkPreferenceVersion();
    }

    /**
     * A fresh install reads version 0, so all three migration steps run even without old data;
     * they then write the converted defaults.
     */
    private void checkPreferenceVersion() {
        int currentPrefVersion = getPreferenceVersion();
        if (currentPrefVersion < SHARED_PREFERENCE_VERSION) {
            migratePreferences(currentPrefVersion, SHARED_PREFERENCE_VERSION);
        }
    }

    /**
     * Runs each step from oldVersion+1 up to newVersion and stores the version after every step.
     * If the process stops part-way, the next start resumes after the last completed step. For
     * example, with stored version 1 it runs case 2 and saves 2, then runs case 3 and saves 3. A
     * version with no case only has its number saved.
     */
    private void migratePreferences(int oldVersion, int newVersion) {
        for (int currentVersion = oldVersion + 1; currentVersion <= newVersion; currentVersion++) {
            Log.w(TAG, "Updating preferences from " + (currentVersion - 1) + " to " + currentVersion);
            switch (currentVersion) {
                case 1:
                    // switch strings to boolean
                    migrate0to1();
                    break;
                case 2:
                    migrate1to2();
                    break;
                case 3:
                    migrate2to3();
                    break;
            }
            setPreferenceVersion(currentVersion);
        }
    }

    /**
     * Rewrites the first schema's string-valued and "hide"-style settings into the boolean keys
     * the current getters read, such as isDrawMapMarker and isShowFieldNames. Everything goes
     * through one editor and is committed at the end.
     */
    private void migrate0to1() {
        Editor editor = settings.edit();

        editor.putBoolean("pref_key_map_draw_marker_and_polygons", getBooleanFromStringSetting("pref_key_map_choose_draw_marker_and_polygons", true));
        // The old key stored the inverse, so the value is negated. An absent old key gives !false,
        // which means the field name is shown.
        editor.putBoolean("pref_key_map_show_field_name", !settings.getBoolean("pref_key_map_hide_field_name", false));
        editor.putBoolean("pref_key_map_show_location_history", !settings.getBoolean("pref_key_map_hide_location_history", true));
        editor.putBoolean("pref_key_map_rotate_to_driving_direction", getBooleanFromStringSetting("pref_key_map_choose_bearing_map_to_north_or_drive_direction", false));
        editor.putBoolean("pref_key_map_show_tour_line", getBooleanFromStringSetting("pref_key_map_hide_tour_line", false));
        editor.putBoolean("pref_key_map_jump_to_current_location", getBooleanFromStringSetting("pref_key_map_choose_jump_to_current_location", true));
        editor.putBoolean("pref_key_map_display_crosshair", getBooleanFromStringSetting("pref_key_map_choose_crosshairoverlay", false));

        editor.putBoolean("pref_is_list_high_contrast_design", getBooleanFromStringSetting("pref_tasklist_choose_style", false));
        editor.putBoolean("pref_is_list_night_mode", getBooleanFromStringSetting("pref_tasklist_choose_style_theme_day_or_night", false));

        // The status-filter values are copied from the old keys exactly as stored, defaulting to
        // true when an old key is absent.
        editor.putBoolean("pref_filter_show_initial_tasks", settings.getBoolean("pref_general_hide_initial_tasks", true));
        editor.putBoolean("pref_filter_show_started_tasks", settings.getBoolean("pref_general_hide_started_tasks", true));
        editor.putBoolean("pref_filter_show_paused_tasks", settings.getBoolean("pref_general_hide_paused_tasks", true));
        editor.putBoolean("pref_filter_show_finished_tasks", settings.getBoolean("pref_general_hide_finished_tasks", true));
        editor.putBoolean("pref_filter_show_canceled_tasks", settings.getBoolean("pref_general_hide_canceled_tasks", true));
        // Reads and writes the same key, so an existing value is kept and an absent key is written
        // as false.
        editor.putBoolean("pref_filter_show_fully_loaded_tasks", settings.getBoolean("pref_filter_show_fully_loaded_tasks", false));

        // The stored text must be an exact AutomaticFieldDetectionSetting name. Enum.valueOf
        // throws IllegalArgumentException for anything else, and nothing here catches it, so the
        // exception leaves the constructor.
        AutomaticFieldDetectionSetting automaticFieldDetectionSetting = AutomaticFieldDetectionSetting.valueOf(settings.getString("pref_key_general_choose_automatic_field_detection", AutomaticFieldDetectionSetting.NONE.name()));
        // NONE only writes the start flag as false, and STOP only writes the stop flag. Any flag a
        // case leaves untouched keeps its earlier value or the getter default of false.
        switch (automaticFieldDetectionSetting) {
            case NONE:
                editor.putBoolean("pref_fielddetection_start_tasks", false);
                break;
            case START:
                editor.putBoolean("pref_fielddetection_start_tasks", true);
                break;
            case STOP:
                editor.putBoolean("pref_fielddetection_stop_tasks", true);
                break;
            case START_AND_STOP:
                editor.putBoolean("pref_fielddetection_start_tasks", true);
                editor.putBoolean("pref_fielddetection_stop_tasks", true);
                break;
        }

        editor.commit();
    }

    /**
     * Shifts both marker-size codes up by one and wraps 3 to 0: 0 becomes 1, 1 becomes 2, 2
     * becomes 3 and 3 becomes 0. An absent key reads the default "3" and is written as "0". A
     * non-numeric value throws inside the try, is printed, and the caller still records version 3.
     */
    private void migrate2to3() {
        try {
            int oldMapMarkerSize = getMapMarkerSizeAsInt();
            if (oldMapMarkerSize == 3) {
                oldMapMarkerSize = 0;
            } else {
                oldMapMarkerSize++;
            }

            // The size is written back as text because the marker-size keys hold strings that
            // getMarkerSize compares as strings.
            setMapMarkerSize("" + oldMapMarkerSize);

            int oldVehicleMarkerSize = getVehicleMarkerSizeAsInt();
            if (oldVehicleMarkerSize == 3) {
                oldVehicleMarkerSize = 0;
            } else {
                oldVehicleMarkerSize++;
            }
            setVehicleMarkerSize("" + oldVehicleMarkerSize);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the old boolean under status_vehicle_loaded with an int code under the same key:
     * true becomes FULL and false or absent becomes EMPTY. If the stored value is not a boolean,
     * getBoolean throws ClassCastException, which is caught here and turned into BREAK.
     */
    private void migrate1to2() {
        try {
            if (settings.getBoolean("status_vehicle_loaded", false)) {
                setVehicleLoadingStatus(VehicleLoadingStatus.FULL);
            } else {
                setVehicleLoadingStatus(VehicleLoadingStatus.EMPTY);
            }
        } catch (Throwable e) {
            setVehicleLoadingStatus(VehicleLoadingStatus.BREAK);
        }
    }

    /**
     * Returns 0 when the key is absent, which the migration treats as the oldest schema.
     */
    private int getPreferenceVersion() {
        return settings.getInt("pref_key_preference_version", 0);
    }

    private void setPreferenceVersion(int versionToSet) {
        Editor edit = settings.edit();
        edit.putInt("pref_key_preference_version", versionToSet);
        edit.commit();
    }

    /**
     * The Long parameter is unboxed by putLong, so passing null throws NullPointerException before
     * anything is written.
     */
    public void setLastAppUpdateCheckDate(Long timestamp) {
        Editor edit = settings.edit();
        edit.putLong("pref_key_last_app_update_check", timestamp);
        edit.commit();
    }

    /**
     * Returns -1 when no update check has been recorded.
     */
    public Long getLastAppUpdateCheckDate() {
        return settings.getLong("pref_key_last_app_update_check", -1L);
    }


    public void setIsAppLocked(boolean isAppLocked) {
        Editor edit = settings.edit();
        edit.putBoolean("pref_key_is_app_locked", isAppLocked);
        edit.commit();
    }


    /**
     * The radius is stored as text. Both the "5" default and the fallback for unparsable text give
     * 5.0; for example "abc" logs a warning and returns 5.0, while "7.5" returns 7.5.
     */
    public double getRadiusForNearbyFleetMembers() {
        String radiusString = settings.getString("pref_key_radius_for_nearby_fleet_members", "5");
        try {
            return Double.parseDouble(radiusString);
        } catch (Exception e) {
            Log.w(TAG, "failed to parse radius for nearby fleet mebers", e);
            return 5d;
        }
    }

    public boolean isShowMasterOfSuperfleet() {
        return settings.getBoolean("pref_key_map_display_superfleet_masters", false);
    }

    public boolean isShowNearbySlavesOfSuperfleet() {
        return settings.getBoolean("pref_key_map_display_superfleet_nearby_slaves", false);
    }

    public boolean isShowFarmerName() {
        return settings.getBoolean("pref_key_map_show_farmer_name", false);
    }

    public boolean isShowKeywordsOnFieldmarker() {
        return settings.getBoolean("pref_key_map_show_key_words", false);
    }


    public boolean isAppLocked() {
        return settings.getBoolean("pref_key_is_app_locked", false);
    }


    public boolean isForcingStartWorkingTime() {
        return settings.getBoolean("pref_key_is_force_start_working_time", false);
    }

    public void setIsForcingStartWorkingTime(boolean isForcingStartWorkingTime) {
        Editor edit = settings.edit();
        edit.putBoolean("pref_key_is_force_start_working_time", isForcingStartWorkingTime).commit();
    }

    public boolean isShowWorkingHoursDialog() {
        return settings.getBoolean("pref_key_working_hours_dialog", false);
    }


    /**
     * A null position is ignored and the previous one kept. The coordinates go in as raw double
     * bits so they round-trip exactly; the float zoom needs no conversion. apply writes in the
     * background and does not block the caller.
     */
    public void setLastCameraPosition(CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            return;
        }
        Editor edit = settings.edit();
        edit.putLong(PREF_KEY_LAST_CAMERA_POSITION_LATITUDE, Double.doubleToRawLongBits(cameraPosition.target.latitude));
        edit.putLong(PREF_KEY_LAST_CAMERA_POSITION_LONGITUDE, Double.doubleToRawLongBits(cameraPosition.target.longitude));
        edit.putFloat(PREF_KEY_LAST_CAMERA_ZOOM_LEVEL, cameraPosition.zoom);
        edit.apply();
    }

    /**
     * Returns null unless both coordinate keys exist. The fallback zoom is 1 when only the
     * coordinates were stored, and tilt and bearing always come back as 0.
     */
    public CameraPosition getLastCameraPosition() {
        CameraPosition cameraPosition = null;
        if (settings.contains(PREF_KEY_LAST_CAMERA_POSITION_LATITUDE) &&
                settings.contains(PREF_KEY_LAST_CAMERA_POSITION_LONGITUDE)) {
            // longBitsToDouble reverses doubleToRawLongBits bit for bit, so a stored latitude of
            // 52.5 reads back as exactly 52.5. The 0 default is never used, because contains was
            // checked first.
            double latitudeBits = Double.longBitsToDouble(settings.getLong(PREF_KEY_LAST_CAMERA_POSITION_LATITUDE, Double.doubleToRawLongBits(0)));
            double longitudeBits = Double.longBitsToDouble(settings.getLong(PREF_KEY_LAST_CAMERA_POSITION_LONGITUDE, Double.doubleToRawLongBits(0)));
            float zoomLevel = settings.getFloat(PREF_KEY_LAST_CAMERA_ZOOM_LEVEL, 1);

            LatLng latLng = new LatLng(latitudeBits, longitudeBits);
            cameraPosition = new CameraPosition(latLng, zoomLevel, 0, 0);
        }

        return cameraPosition;
    }

    /**
     * Latitude and longitude go through two separate editors, each applied on its own.
     */
    public void setLastPosition(Location location) {
        if (location == null) {
            return;
        }
        settings.edit().putLong(PREF_KEY_LAST_POSITION_LATITUDE, Double.doubleToRawLongBits(location.getLatitude())).apply();
        settings.edit().putLong(PREF_KEY_LAST_POSITION_LONGITUDE, Double.doubleToRawLongBits(location.getLongitude())).apply();
    }

    /**
     * Rebuilds a Location that holds only latitude and longitude under the provider name "last
     * position"; all other fields keep Location's defaults. It is null when either coordinate is
     * missing.
     */
    public Location getLastPosition() {
        Location location = null;
        if (settings.contains(PREF_KEY_LAST_POSITION_LATITUDE) &&
                settings.contains(PREF_KEY_LAST_POSITION_LONGITUDE)) {
            double latitudeBits = Double.longBitsToDouble(settings.getLong(PREF_KEY_LAST_POSITION_LATITUDE, Double.doubleToRawLongBits(0)));
            double longitudeBits = Double.longBitsToDouble(settings.getLong(PREF_KEY_LAST_POSITION_LONGITUDE, Double.doubleToRawLongBits(0)));

            location = new Location("last position");
            location.setLatitude(latitudeBits);
            location.setLongitude(longitudeBits);
        }

        return location;
    }


    public boolean isWorkingTimeStarted() {
        return settings.getBoolean("pref_key_is_working_time_started", false);
    }

    public void setIsWorkingTimeStarted(boolean isWorkingTimeStarted) {
        Editor edit = settings.edit();
        edit.putBoolean("pref_key_is_working_time_started", isWorkingTimeStarted);
        edit.commit();
    }


    public boolean isShowFieldNames() {
        return settings.getBoolean("pref_key_map_show_field_name", true);
    }

    public boolean isShowFieldSize() {
        return settings.getBoolean("pref_key_map_show_field_size", true);
    }

    public boolean isShowIcons() {
        return settings.getBoolean("pref_key_map_show_icons", true);
    }

    public boolean isShowCurrentRound() {
        return settings.getBoolean("pref_key_map_show_round", true);
    }


    /**
     * Returns false whenever CustomerIdentification.isAnySZTaskset() is false, whatever is stored.
     * Only with such a taskset does the stored flag count, and it defaults to true.
     */
    public boolean isShowVariableValue() {
        if (CustomerIdentification.isAnySZTaskset()) {
            return settings.getBoolean("pref_key_map_show_var_value_1", true);
        } else {
            return false;
        }
    }

    public boolean isShowComments() {
        return settings.getBoolean("pref_key_map_show_comment", false);
    }

    public boolean isShowCropType() {
        return settings.getBoolean("pref_key_map_show_crop_type", false);
    }

    public boolean isShowFieldNumbers() {
        return settings.getBoolean("pref_key_map_show_field_number", true);
    }

    public boolean isShowLocationHistory() {
        return settings.getBoolean("pref_key_map_show_location_history", false);
    }

    public void setShowLocationHistory(boolean isShowLocationHistory) {
        settings.edit().putBoolean("pref_key_map_show_location_history", isShowLocationHistory).commit();
    }

    public boolean isNavigationReturnBackToFarmpilot() {
        return settings.getBoolean("pref_navigation_return_to_farmpilot", false);
    }

    /**
     * The radius is stored as text because its values come from a string resource array, via
     * setBackendSettings. Integer.parseInt throws NumberFormatException for non-numeric text, and
     * nothing here catches it.
     */
    public int getRadiusReturnToFarmpilotOnDestination() {
        return Integer.parseInt(settings.getString("pref_key_return_to_farmpilot_on_destination", "600"));
    }

    public void setRadiusReturnToFarmpilotOnDestination(String radius) {
        settings.edit().putString("pref_key_return_to_farmpilot_on_destination", radius).commit();
    }

    public void setIsNavigationReturnBackToFarmpilot(boolean isNavigationReturnToFarmpilot) {
        Editor edit = settings.edit();
        edit.putBoolean("pref_navigation_return_to_farmpilot", isNavigationReturnToFarmpilot);
        edit.commit();
    }

    public boolean isMapMarkerZoomOnClickDisabled() {
        return settings.getBoolean(PREF_KEY_MAP_DISABLE_AUTOZOOM_WHEN_MAP_MARKER_CLICKED, false);
    }

    public void setIsMapMarkerZoomOnClickDisabled(boolean isMapMarkerZoomOnClickDisabled) {
        settings.edit().putBoolean(PREF_KEY_MAP_DISABLE_AUTOZOOM_WHEN_MAP_MARKER_CLICKED, isMapMarkerZoomOnClickDisabled).commit();
    }

    public boolean isRelaxedClusteringEnabled() {
        return settings.getBoolean("pref_key_map_relax_clustering", false);
    }

    public void setIsRelaxedClusteringEnabled(boolean isRelaxedClusteringEnabled) {
        settings.edit().putBoolean("pref_key_map_relax_clustering", isRelaxedClusteringEnabled).commit();
    }

    /**
     * Parses the stored size code, or "3" when absent. migrate2to3 uses it to shift codes, and
     * setBackendSettings uses it to detect changes.
     */
    public int getMapMarkerSizeAsInt() {
        return Integer.parseInt(settings.getString("pref_key_map_marker_size", "3"));
    }

    public int getVehicleMarkerSizeAsInt() {
        return Integer.parseInt(settings.getString("pref_key_vehicle_marker_size", "3"));
    }

    public void setMapMarkerSize(String mapMarkerSize) {
        settings.edit().putString("pref_key_map_marker_size", mapMarkerSize).commit();
    }

    public void setVehicleMarkerSize(String vehicleMarkerSize) {
        settings.edit().putString("pref_key_vehicle_marker_size", vehicleMarkerSize).commit();
    }

    public MapMarkerSize getMapMarkerSize() {
        return getMarkerSize("pref_key_map_marker_size");
    }

    public MapMarkerSize getVehicleMarkerSize() {
        return getMarkerSize("pref_key_vehicle_marker_size");
    }

    /**
     * Maps the string code to an enum value. Absent keys read "3", and any unrecognised text such
     * as "7" or "" falls through to default, so both give LARGE.
     */
    private MapMarkerSize getMarkerSize(String key) {
        String size = settings.getString(key, "3");
        MapMarkerSize mapMarkerSize = null;
        switch (size) {
            case "0":
                mapMarkerSize = MapMarkerSize.MINI;
                break;
            case "1":
                mapMarkerSize = MapMarkerSize.SMALL;
                break;
            case "2":
                mapMarkerSize = MapMarkerSize.MEDIUM;
                break;
            case "3":
            default:
                mapMarkerSize = MapMarkerSize.LARGE;
                break;
        }

        return mapMarkerSize;
    }

    /**
     * Mode "1" enables the warning, and "2" enables it together with the automatic reset. "0", the
     * default, and any other text disable both.
     */
    public boolean isSatteliteModeWarningEnabled() {
        String satteliteModeWarningMode = getSatteliteModeWarningModeValue();
        return "1".equals(satteliteModeWarningMode) || "2".equals(satteliteModeWarningMode);
    }

    public boolean isSatteliteModeAutoresetEnabled() {
        String satteliteModeWarningMode = getSatteliteModeWarningModeValue();
        return "2".equals(satteliteModeWarningMode);
    }


    public String getSatteliteModeWarningModeValue() {
        return settings.getString("pref_key_map_sattelite_warning", "0");
    }

    public void setSatteliteModeWarningModeValue(String satteliteModeWarningModeValue) {
        settings.edit().putString("pref_key_map_sattelite_warning", satteliteModeWarningModeValue).commit();
    }

    public void setLanguage(String language) {
        settings.edit().putString("pref_key_language", language).commit();
    }

    public void setGeofenceViolation(boolean violationEnabled) {
        settings.edit().putBoolean("pref_key_geofence_violation", violationEnabled).commit();
    }

    public boolean isGeofenceViolation() {
        return settings.getBoolean("pref_key_geofence_violation", false);
    }

    public String getLanguage() {
        // Without a stored choice this returns the device's system locale language code, so the
        // result follows the system setting until a language is saved.
        return settings.getString("pref_key_language", Resources.getSystem().getConfiguration().locale.getLanguage());
    }


    public String getAutomaticFieldDetectionAcceptFieldDelay() {
        return settings.getString("pref_key_general_choose_automatic_field_detection_accept_field_delay", "30");
    }

    public void setAutomaticFieldDetectionAcceptFieldDelay(String automaticFieldDetectionAcceptFieldDelay) {
        settings.edit().putString("pref_key_general_choose_automatic_field_detection_accept_field_delay", automaticFieldDetectionAcceptFieldDelay).commit();
    }

    public String getAutomaticFieldDetectionVetoFieldDelay() {
        return settings.getString("pref_key_general_choose_automatic_field_detection_veto_delay", "30");
    }

    public void setAutomaticFieldDetectionVetoFieldDelay(String automaticFieldDetectionVetoFieldDelay) {
        settings.edit().putString("pref_key_general_choose_automatic_field_detection_veto_delay", automaticFieldDetectionVetoFieldDelay).commit();
    }

    /**
     * Stored as text. Unparsable text is logged and overwritten with "0", so the next call parses
     * cleanly and does not log again.
     */
    public int getMaxNetworkTraffic() {
        String maxTraffic = settings.getString("pref_key_max_network_traffic", "0");
        try {
            return Integer.parseInt(maxTraffic);
        } catch (Exception e) {
            Log.e(TAG, "invalid Value for maxTraffic setting. Resetting to 0 : ", e);
            setMaxNetworkTraffic(0);
            return 0;
        }
    }

    public void setMaxNetworkTraffic(int maxTraffic) {
        Editor edit = settings.edit();
        edit.putString("pref_key_max_network_traffic", "" + maxTraffic);
        edit.commit();
    }

    /**
     * Builds a new list on each call. The master and partner worked marks are always included,
     * while IS_CLAIMED_BY_PARTNER depends on a preference that defaults to true.
     */
    public List<TaskMark> getTaskMarksToDisplay() {
        boolean isShowClaimedTasks = settings.getBoolean("pref_filter_show_claimed_tasks", true);
        List<TaskMark> filter = new ArrayList<>();
        if (isShowClaimedTasks) {
            filter.add(TaskMark.IS_CLAIMED_BY_PARTNER);
        }
        filter.add(TaskMark.IS_WORKED_BY_MASTER);
        filter.add(TaskMark.IS_WORKED_BY_PARTNER);
        return filter;
    }

    /**
     * Adds statuses in a fixed order: INITIAL, RUNNING, PAUSED, FINISHED, CANCELED. The first four
     * default to shown and CANCELED defaults to hidden, so a fresh install returns four entries.
     */
    public List<TaskStatus> getTaskStatisToDisplay() {
        boolean isShowInitialTasks = settings.getBoolean("pref_filter_show_initial_tasks", true);
        boolean isShowStartedTasks = settings.getBoolean("pref_filter_show_started_tasks", true);
        boolean isShowPausedTasks = settings.getBoolean("pref_filter_show_paused_tasks", true);
        boolean isShowFinishedTask = settings.getBoolean("pref_filter_show_finished_tasks", true);
        boolean isShowCanceledTasks = settings.getBoolean("pref_filter_show_canceled_tasks", false);

        List<TaskStatus> filter = new ArrayList<>();
        if (isShowInitialTasks) {
            filter.add(TaskStatus.INITIAL);
        }
        if (isShowStartedTasks) {
            filter.add(TaskStatus.RUNNING);
        }
        if (isShowPausedTasks) {
            filter.add(TaskStatus.PAUSED);
        }
        if (isShowFinishedTask) {
            filter.add(TaskStatus.FINISHED);
        }
        if (isShowCanceledTasks) {
            filter.add(TaskStatus.CANCELED);
        }


        return filter;
    }

    public boolean displayNzLoadingFinishedTasks() {
        return settings.getBoolean("pref_filter_show_fully_loaded_tasks", false);

    }

    public boolean isMeasureFormRequired() {
        return settings.getBoolean("pref_measure_forms_require", false);
    }

    public void setIsMeasureFormRequired(boolean isMeasureFormRequired) {
        settings.edit().putBoolean("pref_measure_forms_require", isMeasureFormRequired).commit();
    }

    public boolean isForceComentOnPause() {
        return settings.getBoolean("pref_force_comment_on_pause", false);
    }

    public void setForceComentOnPause(boolean isForceComentOnPause) {
        settings.edit().putBoolean("pref_force_comment_on_pause", isForceComentOnPause).commit();
    }

    public boolean isDrawMapPoligons() {
        return settings.getBoolean("pref_key_map_draw_polygons", true);
    }

    /**
     * Returns commit's result, which is true when the new value was written to storage.
     */
    public boolean setDrawMapPoligons(boolean isDraw) {
        return settings.edit().putBoolean("pref_key_map_draw_polygons", isDraw).commit();
    }


    public boolean isShowAllVehicles() {
        return settings.getBoolean("pref_key_map_show_all_vehicles", false);
    }

    public boolean isDayTripFollowingVehicles() {
        return settings.getBoolean("pref_key_daytrip_following_vehicles", false);
    }

    public void setDayTripFollowingVehicles(boolean dayTripFollowingVehicles) {
        settings.edit().putBoolean("pref_key_daytrip_following_vehicles", dayTripFollowingVehicles).commit();
    }

    public void setShowAllVehicles(boolean isShowAllVehicles) {
        settings.edit().putBoolean("pref_key_map_show_all_vehicles", isShowAllVehicles).commit();
    }

    public boolean isDrawMapMarker() {
        // The key is filled by migrate0to1 from the old string setting and defaults to true.
        return settings.getBoolean("pref_key_map_draw_marker_and_polygons", true);
    }


    /**
     * Reads the old string key that migrate0to1 converted into pref_is_list_high_contrast_design;
     * it defaults to "0".
     */
    public String getTaskListStyle() {
        return settings.getString("pref_tasklist_choose_style", "0");
    }


    public boolean isTaskListHighContrastDesign() {
        return settings.getBoolean("pref_is_list_high_contrast_design", false);
    }


    public boolean isTaskListNightMode() {
        return settings.getBoolean("pref_is_list_night_mode", false);
    }

    public void setTaskListNightMode(boolean nightMode) {
        settings.edit().putBoolean("pref_is_list_night_mode", nightMode).commit();
    }


    public boolean isAccessExitWayIndicatorVisibleInTaskList() {
        return settings.getBoolean("pref_is_access_exit_ways_indicator", false);
    }


    public boolean isPasswordRequiredForSendingTaskset() {
        return settings.getBoolean("pref_general_pw_protection_for_send_back_taskset", false);
    }

    public void setIsPasswordRequiredForSendingTaskset(boolean isPasswordRequired) {
        settings.edit().putBoolean("pref_general_pw_protection_for_send_back_taskset", isPasswordRequired).commit();
    }


    public boolean isFilterBySequenceNumber() {
        return settings.getBoolean("pref_tasklist_key_filter_by_sequence_number", true);
    }

    public boolean isShowFavorites() {
        return settings.getBoolean("pref_show_favorites", true);
    }

    public void setShowFavorites(boolean showFavorites) {
        settings.edit().putBoolean("pref_show_favorites", showFavorites).commit();
    }


    public boolean isRotateMapToDrivingDirection() {
        return settings.getBoolean("pref_key_map_rotate_to_driving_direction", false);
    }

    public void setRotateMapToDrivingDirection(boolean rotateMapToDrivingDirection) {
        settings.edit().putBoolean("pref_key_map_rotate_to_driving_direction", rotateMapToDrivingDirection).commit();
    }


    public boolean isShowSlaveVehicles() {
        return settings.getBoolean("pref_key_map_show_slave_vehicles", true);
    }


    public boolean isHideInactiveVehicles() {
        return settings.getBoolean("pref_key_map_hide_inactive_vehicles", false);
    }


    public boolean isDefaultMapFollowingLocation() {
        return settings.getBoolean("pref_key_map_jump_to_current_location", true);
    }

    public boolean isSecondMapFollowingLocation() {
        return settings.getBoolean("pref_key_map_jump_to_current_location_second_map", true);
    }


    public boolean isShowTourline() {
        return settings.getBoolean("pref_key_map_show_tour_line", false);
    }

    public boolean isShowDayTourline() {
        return settings.getBoolean("pref_key_map_show_day_tour_line", false);
    }

    public void setDefaultMapSettingsJumpToCurrentLocation(boolean whetherOrNotTheMapShouldFollowTheCurrentLocation) {
        Editor edit = settings.edit();
        edit.putBoolean("pref_key_map_jump_to_current_location", whetherOrNotTheMapShouldFollowTheCurrentLocation);
        edit.apply();
    }

    public void setSecondMapSettingsJumpToCurrentLocation(boolean whetherOrNotTheMapShouldFollowTheCurrentLocation) {
        Editor edit = settings.edit();
        edit.putBoolean("pref_key_map_jump_to_current_location_second_map", whetherOrNotTheMapShouldFollowTheCurrentLocation);
        edit.apply();
    }


    public boolean isMapDisplayCrosshair() {
        return settings.getBoolean("pref_key_map_display_crosshair", false);
    }

    public void setDisplayMapCrosshair(boolean isDisplayMapCrosshair) {
        settings.edit().putBoolean("pref_key_map_display_crosshair", isDisplayMapCrosshair).commit();
    }

    /**
     * Only "0" maps to black, and every other stored code, for example "1", maps to red. An absent
     * key reads "0", so the default colour is black.
     */
    public int getMapCrosshairColor() {
        int mapCrosshairColor = Color.RED;
        String mapCrosshairColorString = getMapCrosshairColorString();
        if ("0".equals(mapCrosshairColorString)) {
            mapCrosshairColor = Color.BLACK;
        }
        return mapCrosshairColor;
    }

    private String getMapCrosshairColorString() {
        return settings.getString("pref_key_map_choose_color_for_crosshairoverlay", "0");
    }

    public void setMapCrosshairColor(String color) {
        settings.edit().putString("pref_key_map_choose_color_for_crosshairoverlay", color).commit();
    }

    public boolean isTimeaccountingLoggingEnabled() {
        return settings.getBoolean("pref_logging_timeaccounting_enabled", false);
    }

    public boolean isNetworkTrafficLoggingEnabled() {
        return settings.getBoolean("pref_network_traffic_logging_enabled", false);
    }

    public int getOfflineIntervallOfPositionDetection() {
        // Interval in seconds, 60 when never set.
        return settings.getInt("pref_logging_offline_position_recording_intervall", 60);
    }

    public void setOfflineIntervallOfPositionDetection(int intervallInSeconds) {
        settings.edit().putInt("pref_logging_offline_position_recording_intervall", intervallInSeconds).commit();
    }

    public void setIsNetworkTrafficLoggingEnabled(boolean isNetworkTrafficLoggingEnabled) {
        settings.edit().putBoolean("pref_network_traffic_logging_enabled", isNetworkTrafficLoggingEnabled).commit();
    }

    public boolean isFielddetectionStartTask() {
        return settings.getBoolean("pref_fielddetection_start_tasks", false);
    }

    public boolean isFielddetectionStopTask() {
        return settings.getBoolean("pref_fielddetection_stop_tasks", false);
    }

    public boolean isFielddetectionPauseTask() {
        return settings.getBoolean("pref_fielddetection_pause_tasks", false);
    }

    public boolean isShowDetailsOnFieldDetection() {
        return settings.getBoolean("pref_key_general_show_taskdetail_for_automatic_field_detection", true);
    }


    /**
     * Turns "1"/"0" string settings into booleans, and only the exact text "1" counts as true. The
     * boolean default becomes "1" or "0", so an absent key returns the default. Stored text such
     * as "true" returns false, and a key holding a non-string value makes getString throw
     * ClassCastException.
     */
    private boolean getBooleanFromStringSetting(String key, boolean defaultValue) {
        String defaultValueString = defaultValue ? "1" : "0";
        String settingString = settings.getString(key, defaultValueString);
        if (settingString.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isPictureSendByMail() {
        return settings.getBoolean("pref_key_general_send_pictures_by_mail_enabled", true);

    }

    public void setIsPictureSendByMail(boolean isPictureSendByMail) {
        settings.edit().putBoolean("pref_key_general_send_pictures_by_mail_enabled", isPictureSendByMail).apply();
    }


    public void setIsVehicleChangeAllowed(boolean isVehicleChangeAllowed) {
        settings.edit().putBoolean("pref_is_vehicle_change_allowed", isVehicleChangeAllowed).apply();
    }

    public boolean isVehicleChangeAllowed() {
        return settings.getBoolean("pref_is_vehicle_change_allowed", false);
    }

    public boolean isDayTourSendByMail() {
        return settings.getBoolean("pref_key_general_send_day_tour_by_mail_enabled", false);
    }

    public void setIsDayTourSendByMail(boolean isDayTourSendByMail) {
        settings.edit().putBoolean("pref_key_general_send_day_tour_by_mail_enabled", isDayTourSendByMail).apply();
    }

    public String getMailAddressForSendingDayTourList() {
        // Returns null when no address is stored; resetSettings writes null to clear it.
        return settings.getString("pref_day_tour_send_by_mail_addresses2", null);
    }

    public Set<String> getDayTourListReceivers() {
        // Returns null when no receiver set has been saved.
        return settings.getStringSet("pref_day_tour_receivers", null);
    }

    public void setDayTourListReceivers(Set<String> dayTourListReceivers) {
        settings.edit().putStringSet("pref_day_tour_receivers", dayTourListReceivers).commit();
    }

    public void setMailAddressForSendingDayTourList(String mailAddressForSendingDayTourList) {
        settings.edit().putString("pref_day_tour_send_by_mail_addresses2", mailAddressForSendingDayTourList).commit();
    }

    public boolean isNavigationUpdatedEnabled() {
        return settings.getBoolean("pref_key_general_update_navigation_target", true);
    }

    public void setIsNavigationUpdatedEnabled(boolean isNavigationEnabled) {
        settings.edit().putBoolean("pref_key_general_update_navigation_target", isNavigationEnabled).commit();
    }

    public String getMailAddressForSendingPicutres() {
        return settings.getString("pref_key_general_send_pictures_by_mail_adress", null);
    }

    public void setMailAddressForSendingPicutres(String mailAddressForSendingPictures) {
        settings.edit().putString("pref_key_general_send_pictures_by_mail_adress", mailAddressForSendingPictures).commit();
    }

    public boolean isRestrictedMode() {
        return settings.getBoolean("pref_restricted_mode", false);
    }

    public void setConstrictedTaskListHistoryValue(boolean orgConstrictedValue) {
        settings.edit().putBoolean("pref_constricted_tasklist_history", orgConstrictedValue).commit();
    }

    public void removeConstrictedTaskListHistoryValue() {
        settings.edit().remove("pref_constricted_tasklist_history").commit();
    }

    /**
     * Tri-state: null means nothing has been saved, which keeps "never saved" apart from a saved
     * false. The set and remove methods above manage the key.
     */
    public Boolean getConstrictedTaskListHistoryValue() {
        if (!settings.contains("pref_constricted_tasklist_history")) {
            return null;
        } else {
            return settings.getBoolean("pref_constricted_tasklist_history", false);
        }
    }


    public boolean isConstrictedTaskList() {
        return settings.getBoolean("pref_constricted_tasklist", false);
    }

    /**
     * Switching the list to constricted also forces all five status filters to be shown, through
     * setAllTasksStatiesTrue. Switching it off leaves the status filters as they are.
     */
    public void setIsConstrictedTaskList(boolean isConstrictedTaskList) {
        settings.edit().putBoolean("pref_constricted_tasklist", isConstrictedTaskList).commit();
        if (isConstrictedTaskList) {
            setAllTasksStatiesTrue();
        }
    }

    public boolean isLockAppWhileDriving() {
        return settings.getBoolean("pref_lock_app_driving_to_fast", false);
    }

    public boolean isFollowLocationWhileAppLocked() {
        return settings.getBoolean("pref_is_follow_location_while_app_locked", false);
    }

    public void setFollowLocationWhileAppLocked(boolean newFollowingValue) {
        settings.edit().putBoolean("pref_is_follow_location_while_app_locked", newFollowingValue).commit();
    }

    /**
     * Each status flag is committed in its own edit, so this makes five blocking writes, and a
     * reader between them can see a mix of old and new values.
     */
    public void setAllTasksStatiesTrue() {
        settings.edit().putBoolean("pref_filter_show_initial_tasks", true).commit();
        settings.edit().putBoolean("pref_filter_show_started_tasks", true).commit();
        settings.edit().putBoolean("pref_filter_show_paused_tasks", true).commit();
        settings.edit().putBoolean("pref_filter_show_finished_tasks", true).commit();
        settings.edit().putBoolean("pref_filter_show_canceled_tasks", true).commit();
    }

    public void setGuestAccessExpired(boolean isExpired) {
        settings.edit().putBoolean("pref_guest_access_expired", isExpired).commit();
    }

    public boolean isGuestAccessExpired() {
        return settings.getBoolean("pref_guest_access_expired", false);
    }

    public void setIsAppLockendWhenDrivingToFast(boolean isDrivingToFastLocksApp) {
        settings.edit().putBoolean("pref_lock_app_driving_to_fast", isDrivingToFastLocksApp).commit();
    }

    public void setRestrictedMode(boolean isRestrictedMode) {
        Editor edit = settings.edit();
        edit.putBoolean("pref_restricted_mode", isRestrictedMode);
        edit.apply();
    }

    public void setRestrictedModeHistoryValue(boolean orgRestrictedModeValue) {
        settings.edit().putBoolean("pref_restricted_mode_history", orgRestrictedModeValue).commit();
    }

    public void removeRestrictedModeHistoryValue() {
        settings.edit().remove("pref_restricted_mode_history").commit();
    }

    /**
     * Same tri-state as the constricted history: null until a value is saved, and again after
     * removeRestrictedModeHistoryValue.
     */
    public Boolean getRestrictedModeHistoryValue() {
        if (!settings.contains("pref_restricted_mode_history")) {
            return null;
        } else {
            return settings.getBoolean("pref_restricted_mode_history", false);
        }
    }


    public boolean isReplacementDevice() {
        return settings.getBoolean("pref_replacement_device", false);
    }

    public void setIsReplacementDevice(boolean isReplacement) {
        Editor edit = settings.edit();
        edit.putBoolean("pref_replacement_device", isReplacement);
        edit.commit();
    }

    /**
     * Non-numeric text is logged and leaves the code at 0, which gives ONLY_FOR_SELECTED_TASK. A
     * numeric code with no constant, such as "5", gives null.
     */
    public MapLanesToShow getMapLanesToShow() {
        String mapLanesToShowString = getMapLanesToShowString();
        int lanesToShowAsInt = 0;
        try {
            lanesToShowAsInt = Integer.valueOf(mapLanesToShowString);
        } catch (NumberFormatException e) {
            Log.w(getClass().getName(), e.getMessage());
        }

        return MapLanesToShow.getByValue(lanesToShowAsInt);
    }

    private String getMapLanesToShowString() {
        return settings.getString("pref_key_lanes_to_show", "0");
    }

    public void setMapLanesToShow(String lanesToShow) {
        settings.edit().putString("pref_key_lanes_to_show", lanesToShow).commit();
    }

    public boolean isShowPileLine() {
        return settings.getBoolean("pref_key_map_show_pile_line_on_map", true);
    }

    public boolean isGPSCheckEnabled() {
        return settings.getBoolean("pref_key_check_gps_settings", true);
    }

    public boolean isTMSMobileEnabled() {
        return settings.getBoolean("pref_tms_mobile_enabled", false);
    }

    public void setTMSMobileEnabled(boolean isTMSMobileEnabled) {
        settings.edit().putBoolean("pref_tms_mobile_enabled", isTMSMobileEnabled).commit();
    }

    public String getTMSMobileDeviceName() {
        String deviceName = settings.getString("pref_tms_mobile_device", null);
        // Returns null both when nothing is stored and when the stored text equals the
        // R.string.pref_tms_mobile_device_summary text, so that resource text is never returned as
        // a device name.
        if (deviceName != null && !deviceName.equals(context.getString(R.string.pref_tms_mobile_device_summary))) {
            return deviceName;
        }
        return null;
    }

    public void setTMSMobileDeviceName(String newDeviceName) {
        settings.edit().putString("pref_tms_mobile_device", newDeviceName).commit();
    }

    public void setAdminPin(String adminPin) {
        settings.edit().putString("pref_key_admin_pin", adminPin).commit();
    }

    public String getAdminPin() {
        return settings.getString("pref_key_admin_pin", "");
    }

    public boolean isBackendSettingsActivated() {
        return settings.getBoolean("backend_settings_activated", false);
    }

    public void setIsBackendSettingsActivated(boolean isBackendSettingsActivated) {
        settings.edit().putBoolean("backend_settings_activated", isBackendSettingsActivated).commit();
    }

    public VehicleLoadingStatus getVehicleLoadingStatus() {
        // Reads the int code written since migrate1to2. The default 0 gives EMPTY, and an unknown
        // code gives null.
        return VehicleLoadingStatus.getByValue(settings.getInt("status_vehicle_loaded", 0));
    }


    /**
     * Calls getValue on the argument, so a null status throws NullPointerException and nothing is
     * written.
     */
    public void setVehicleLoadingStatus(VehicleLoadingStatus vehicleLoadingStatus) {
        settings.edit().putInt("status_vehicle_loaded", vehicleLoadingStatus.getValue()).commit();
    }


    public void setMinZoomForFieldAndFarmerName(int minZoom) {
        settings.edit().putInt("pref_key_map_show_field_name_min_zoom", minZoom).commit();
    }

    public int getMinZoomForFieldAndFarmerName() {
        // Defaults to zoom level 13 when no minimum has been saved.
        return settings.getInt("pref_key_map_show_field_name_min_zoom", 13);
    }

    public boolean hasNeverSeenBackendSettingsBefore() {
        return settings.getBoolean(PREF_KEY_HAS_NEVER_SEEN_BACKEND_SETTINGS_BEFORE, true);
    }

    public void setHasNeverSeenBackendSettingsBefore(boolean hasNeverSeen) {
        settings.edit().putBoolean(PREF_KEY_HAS_NEVER_SEEN_BACKEND_SETTINGS_BEFORE, hasNeverSeen).commit();
    }


    public boolean isMapFullscreen() {
        return settings.getBoolean("pref_key_is_map_fullscreen", false);
    }

    public void setIsMapFullscreen(boolean isMapFullscreen) {
        settings.edit().putBoolean("pref_key_is_map_fullscreen", isMapFullscreen).commit();
    }

    public boolean isShowVehicleLocationInformationOnMap() {
        return settings.getBoolean("pref_key_map_show_vehicle_location_information", true);
    }

    public boolean isDayTourListEditingMode() {
        return settings.getBoolean("pref_key_mode_day_tour_list_editing", false);
    }

    public void setIsDayTourListEditingMode(boolean isEditingMode) {
        settings.edit().putBoolean("pref_key_mode_day_tour_list_editing", isEditingMode).commit();

    }

    public boolean isShowSurroundingFieldInEditingMode() {
        return settings.getBoolean("pref_key_show_sorrounding_fields_in_editing_mode", false);
    }

    public void setIsShowSurroundingFieldInEditingMode(boolean isShowSurroundingFieldInEditingMode) {
        settings.edit().putBoolean("pref_key_show_sorrounding_fields_in_editing_mode", isShowSurroundingFieldInEditingMode).commit();
    }

    public void setMapFragmentMapType(int mapType) {
        settings.edit().putInt("pref_key_map_fragment_map_type", mapType).apply();
    }

    public int getMapFragmentMapType() {
        // Defaults to map type 1 when none has been saved.
        return settings.getInt("pref_key_map_fragment_map_type", 1);
    }


    /**
     * Puts back a fixed default for every setting the backend can control and removes the tracked
     * vehicle. Each setter commits on its own, so the reset is not atomic. Clearing the reset flag
     * is the last step, so the flag is only cleared once every setting has been written.
     * setBackendSettings calls it when the backend configuration is missing or disabled and the
     * flag is set.
     */
    private void resetSettings() {
// MAP
        // Disable auto zoom on marker click
        setIsMapMarkerZoomOnClickDisabled(false);
        // Relaxed Clustering
        setIsRelaxedClusteringEnabled(false);
        // Lanes-Auswahl
        setMapLanesToShow("0");

//////////// GENERAL
        // Protect send back
        setIsPasswordRequiredForSendingTaskset(false);
        // Force measure form
        setIsMeasureFormRequired(false);
        // Vehicle Change Permission
        setIsVehicleChangeAllowed(false);

//////////// BACKGROUND SERVICE
        // Mail address for day tour lists
        setMailAddressForSendingDayTourList(null);
        // Return back to Farmpilot
        setIsNavigationReturnBackToFarmpilot(false);
        // enabled picture upload
        setIsPictureSendByMail(true);
        // mail adress for picture upload
        setMailAddressForSendingPicutres(null);
        // DayTour via Email
        setIsDayTourSendByMail(true);

////////// DIAGNOSEINFORMATION
        // Prohibit input while driving
        setIsAppLockendWhenDrivingToFast(false);
        // Track network traffic
        setIsNetworkTrafficLoggingEnabled(false);
        // Admin PIN
        setAdminPin("");

        // Warning for aerial photos
        setSatteliteModeWarningModeValue("0");
        // Forced required beginning working time
        setIsForcingStartWorkingTime(false);
        // restricted mode
        setRestrictedMode(false);
        // Constricted Tasklist
        setIsConstrictedTaskList(false);
// netork traffic
        setMaxNetworkTraffic(0);
        // reset the tracked vehicle
        setTrackedVehicle(null);

        // Kein Auto-Zoom beim Klick auf Marker
        setIsMapMarkerZoomOnClickDisabled(false);
        // Relaxed Clustering
        setIsRelaxedClusteringEnabled(false);
        // Feldumrisse zeichnen
        setDrawMapPoligons(true);
        // Alle Fahrzeuge Anzeigen
        setShowAllVehicles(false);
        // Feldmarkergrößen
        setMapMarkerSize("2");
        // Fahrzeugmarkergröße
        setVehicleMarkerSize("2");
        // Zentralkreuz Farbe
        setMapCrosshairColor("0");
        // Anzeige des Fahrzeugverlaufs
        setShowLocationHistory(false);
        // Kartenansicht an Fahrtrichtung ausrichten
        setRotateMapToDrivingDirection(false);
        // Welche Bahnen in der Karte anzeigen
        setMapLanesToShow("0");
        // Automatische Übernahme der Navigationsziele
        setIsNavigationUpdatedEnabled(true);
        // Wie nah soll die Destination vor einem Feld sein, bevor die Navigation beendet wird.
        setRadiusReturnToFarmpilotOnDestination("600");
        // Anzeigen der Favoriten in der Feldliste
        setShowFavorites(true);
        // Position bei gesperrter App verfolgen
        setFollowLocationWhileAppLocked(false);
        // Zentralkreuz verwenden
        setDisplayMapCrosshair(false);
        // reset Settings
        setSettingsReset(false);
    }

    /**
     * Applies the server configuration held in the first element of backendSettings. The stored
     * values are changed only when the status is NEW or the device has never applied a
     * configuration. Most fields are compared with the stored value before they are written, and a
     * difference marks that the app must restart. A missing key throws JSONException, which stops
     * processing at that field and keeps the writes already made. The finally block still triggers
     * the restart if one was marked.
     */
    public void setBackendSettings(JSONArray backendSettings) {
        // With no configuration, backend control is switched off and a pending reset runs, but no
        // restart is requested on this path.
        if (backendSettings == null || backendSettings.length() == 0) {
            setIsBackendSettingsActivated(false);
            if (isSettingsReset()) {
                resetSettings();
            }
            return;
        }
        // Set by any change that takes effect only after a restart; the finally block reads it.
        boolean isApplicationRestartNeeded = false;
        try {
            // Only index 0 is read; any further elements are ignored.
            JSONObject array = backendSettings.getJSONObject(0);
            BackendSettingStatus backendSettingStatus = getBackendSettingStatus(array);
            // An unknown status code, which gives null, skips everything including the
            // vehicle-change permission. A SYNCHRONIZED status is applied only while the
            // never-seen flag is still true, that is, the first time.
            if (backendSettingStatus != null && (backendSettingStatus == BackendSettingStatus.NEW
                    || hasNeverSeenBackendSettingsBefore())) {
                // The never-seen flag is cleared before any field is parsed. A parse failure later
                // in this block therefore still leaves later SYNCHRONIZED configurations skipped.
                setHasNeverSeenBackendSettingsBefore(false);
                boolean enableBackendConfig = array.getBoolean("enableBackendConfig");
                setIsBackendSettingsActivated(enableBackendConfig);
                // With backend control disabled, local values are reset only when the reset flag
                // is set, and only that case asks for a restart.
                if (!enableBackendConfig) {
                    if (isSettingsReset()) {
                        resetSettings();
                        isApplicationRestartNeeded = true;
                    }
                } else {
// MAP
                    // Disable auto zoom on marker click
                    setIsMapMarkerZoomOnClickDisabled(array.getBoolean("zoomed"));
                    // Relaxed Clustering
                    if (isRelaxedClusteringEnabled() != array.getBoolean("fieldsDisplayedEarly")) {
                        isApplicationRestartNeeded = true;
                    }
                    setIsRelaxedClusteringEnabled(array.getBoolean("fieldsDisplayedEarly"));
                    // Lanes-Auswahl
                    if (!getMapLanesToShowString().equals(array.getString("showLanes"))) {
                        isApplicationRestartNeeded = true;
                    }
                    setMapLanesToShow(array.getString("showLanes"));

//////////// GENERAL
                    // Protect send back
                    setIsPasswordRequiredForSendingTaskset(array.getBoolean("pwdSetRequired"));
                    // Force measure form
                    setIsMeasureFormRequired(array.getBoolean("measureFormRequired"));

//////////// BACKGROUND SERVICE
                    // enabled picture upload
                    setIsPictureSendByMail(array.getBoolean("sentPhotosViaEmail"));
                    // mail adress for picture upload
                    if (array.isNull("defaultPhotoEmailReciever")) {
                        setMailAddressForSendingPicutres("");
                    } else {
                        setMailAddressForSendingPicutres(array.getString("defaultPhotoEmailReciever"));
                    }

////////// DIAGNOSEINFORMATION
                    // Prohibit input while driving
                    setIsAppLockendWhenDrivingToFast(array.getBoolean("avoidInput"));
                    // Track network traffic
                    setIsNetworkTrafficLoggingEnabled(array.getBoolean("logNetworkTraffic"));
                    // Admin PIN
                    if (array.isNull("adminPin")) {
                        setAdminPin("");
                    } else {
                        setAdminPin(array.getString("adminPin"));
                    }


                    // These five settings are written without comparison, so changing them never
                    // triggers a restart.
                    setIsMapMarkerZoomOnClickDisabled(array.getBoolean("zoomed"));
                    setShowAllVehicles(array.getBoolean("showAllVehicles"));
                    setShowLocationHistory(array.getBoolean("locationHistory"));
                    setRotateMapToDrivingDirection(array.getBoolean("alignWithDrivingDirection"));
                    setIsNavigationUpdatedEnabled(array.getBoolean("updateNavigationAuto"));
                    // destinationDistance is an index into the radius values
                    try {
                        int index = Integer.parseInt(array.getString("destinationDistance"));
                        String[] valuesArray = context.getResources().getStringArray(R.array.pref_return_to_farmpilot_on_destination_values);
                        setRadiusReturnToFarmpilotOnDestination(valuesArray[index]);
                    } catch (Exception e) {
                        setRadiusReturnToFarmpilotOnDestination("600"); // default value
                    }
                    setFollowLocationWhileAppLocked(array.getBoolean("followPosition"));
                    // Compare-then-write: only a value that differs from the stored one writes and
                    // marks a restart, so sending an unchanged configuration again causes no
                    // restart.
                    if (isNavigationReturnBackToFarmpilot() != array.getBoolean("destinationFarmpilot")) {
                        setIsNavigationReturnBackToFarmpilot(array.getBoolean("destinationFarmpilot"));
                        isApplicationRestartNeeded = true;
                    }
                    if (isShowFavorites() != array.getBoolean("favorites")) {
                        setShowFavorites(array.getBoolean("favorites"));
                        isApplicationRestartNeeded = true;
                    }
                    if (!getMapLanesToShowString().equals(array.getString("showLanes"))) {
                        setMapLanesToShow(array.getString("showLanes"));
                        isApplicationRestartNeeded = true;
                    }

                    // an empty or "null" crosshair string hides the crosshair
                    String crossHairString = array.getString("crosshair");
                    // Hiding the crosshair needs a restart only if it was shown before. The colour
                    // code is reset to "0" so a later re-enable starts from black.
                    if (crossHairString.isEmpty() || crossHairString.equals("null")) {
                        if (isMapDisplayCrosshair()) {
                            isApplicationRestartNeeded = true;
                        }
                        setDisplayMapCrosshair(false);
                        setMapCrosshairColor("0");
                    } else {
                        // Turning the crosshair on, or changing its colour code, marks a restart.
                        // For example, stored "0" with backend "1" stores "1", and
                        // getMapCrosshairColor then returns red.
                        if (!isMapDisplayCrosshair() || !getMapCrosshairColorString().equals(crossHairString)) {
                            isApplicationRestartNeeded = true;
                        }
                        setDisplayMapCrosshair(true);
                        setMapCrosshairColor(crossHairString);
                    }
                    // The stored code is parsed to an int and turned back to text before
                    // comparing, so a stored "2" and backend "3" write "3" and mark a restart. The
                    // backend text is stored as sent.
                    if (!("" + getMapMarkerSizeAsInt()).equals(array.getString("fieldMarkersSize"))) {
                        setMapMarkerSize(array.getString("fieldMarkersSize"));
                        isApplicationRestartNeeded = true;
                    }
                    if (!("" + getVehicleMarkerSizeAsInt()).equals(array.getString("vehicleMarkersSize"))) {
                        setVehicleMarkerSize(array.getString("vehicleMarkersSize"));
                        isApplicationRestartNeeded = true;
                    }
                    if (isDrawMapPoligons() != array.getBoolean("displayFieldOutline")) {
                        setDrawMapPoligons(array.getBoolean("displayFieldOutline"));
                        isApplicationRestartNeeded = true;
                    }
                    if (isRelaxedClusteringEnabled() != array.getBoolean("fieldsDisplayedEarly")) {
                        setIsRelaxedClusteringEnabled(array.getBoolean("fieldsDisplayedEarly"));
                        isApplicationRestartNeeded = true;
                    }
                    // Warning for aerial photos
                    if (!getSatteliteModeWarningModeValue().equals(array.getString("satelliteMode"))) {
                        setSatteliteModeWarningModeValue(array.getString("satelliteMode"));
                        isApplicationRestartNeeded = true;
                    }
                    // Forced required beginning working time
                    if (isForcingStartWorkingTime() != array.getBoolean("forceTimeAccounting")) {
                        setIsForcingStartWorkingTime(array.getBoolean("forceTimeAccounting"));
                        isApplicationRestartNeeded = true;
                    }
                    // restricted mode
                    if (isRestrictedMode() != array.getBoolean("modusLimited")) {
                        setRestrictedMode(array.getBoolean("modusLimited"));
                        isApplicationRestartNeeded = true;
                    }
                    // Constricted Tasklist
                    if (isConstrictedTaskList() != array.getBoolean("taskLimited")) {
                        // Turning the constricted list on also resets all status filters to shown,
                        // through setIsConstrictedTaskList.
                        setIsConstrictedTaskList(array.getBoolean("taskLimited"));
                        isApplicationRestartNeeded = true;
                    }
                    // netork traffic
                    if (getMaxNetworkTraffic() != array.getInt("dataVolume")) {
                        setMaxNetworkTraffic(array.getInt("dataVolume"));
                        isApplicationRestartNeeded = true;
                    }


                    // On a change, switching off deletes the current tour list, but only when
                    // AppStatus reports this device as a slave; switching on broadcasts a request
                    // for a new day tour list. Both also mark a restart.
                    boolean dayTripFollowingVehicles = array.getBoolean("dayTripFollowingVehicles");
                    if (isDayTripFollowingVehicles() != dayTripFollowingVehicles) {
                        setDayTripFollowingVehicles(dayTripFollowingVehicles);
                        isApplicationRestartNeeded = true;
                        if (!dayTripFollowingVehicles) {
                            // delete the tour
                            if (AppStatus.getInstance().isSlave()) {
                                DayTourListEvaluator.deleteCurrentTourList();
                            }
                        }
                        if (dayTripFollowingVehicles) {
                            // request new daytour list
                            AppToServiceBroadcaster.requestDayTourList();
                        }
                    }

                }

                // Sits outside the enableBackendConfig branch, so it applies whenever the status
                // check passed, even with backend control disabled. has() makes the field
                // optional.
                if (array.has("vehicleChangePermission") && isVehicleChangeAllowed() != array.getBoolean("vehicleChangePermission")) {
                    setIsVehicleChangeAllowed(array.getBoolean("vehicleChangePermission"));
                    isApplicationRestartNeeded = true;
                }
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
        } finally {
            // Runs after normal completion and after a caught JSONException alike, so partial
            // application can still restart the app.
            if (isApplicationRestartNeeded) {
                MyApplicationContext.getInstance().notifyUserAboutNewAppConfigAndRestartApp();

            }
        }
    }

    /**
     * A missing vehicleAppConfigStatus throws JSONException, which the caller's catch turns into
     * applying nothing.
     */
    private BackendSettingStatus getBackendSettingStatus(JSONObject array) throws JSONException {
        return BackendSettingStatus.getByValue(array.getInt("vehicleAppConfigStatus"));
    }

    public boolean isRopaConnectionEnabled() {
        return settings.getBoolean("pref_ropa_terminal_enabled", false);
    }

    public String getRopaTerminalIp() {
        // Defaults to an empty address text when none has been set.
        return settings.getString("pref_ropa_ip", "");
    }

    public void setRopaTerminalIp(String newIp) {
        settings.edit().putString("pref_ropa_ip", newIp).commit();
    }

    public void setServerUrl(String newUrl) {
        settings.edit().putString("pref_android_deployment_target_override", newUrl).commit();
    }

    public String getRopaMachineData() {
        // Returns the text of an empty JSON array when no data has been stored.
        return settings.getString("ropa_machine_data", "[]");
    }

    /**
     * A null argument is stored as an empty Gson JsonArray, which writes "[]", the same text the
     * getter returns by default. apply writes in the background.
     */
    public void setRopaMachineData(JsonArray newData) {
        if (newData == null) {
            newData = new JsonArray();
        }
        settings.edit().putString("ropa_machine_data", newData.toString()).apply();
    }

    public boolean isTestTriggered() {
        // Reads the key by its literal text, which equals KEY_IS_TEST_TRIGGERED used by the
        // setter.
        return settings.getBoolean("isTestTriggered", false);
    }

    public void setTestTriggered(boolean testTriggered) {
        settings.edit()
                .putBoolean(KEY_IS_TEST_TRIGGERED, testTriggered)
                .commit();
    }
}
