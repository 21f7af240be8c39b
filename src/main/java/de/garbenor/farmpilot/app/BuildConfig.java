package de.garbenor.farmpilot.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.garbenor.farmpilot.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "standard";
    public static final int VERSION_CODE = 349;
    public static final String VERSION_NAME = "5.3.1";
    // Fields from default config.
    public static final boolean IS_DEFAULT = true;
    public static final String MATCHING_ELSA_PACKAGE = "arvato.systems.elsa.maus";
    public static final int MIN_ELSA_VERSION = 107;
    public static final String SERVER_URL = "portal.agri-service.example";
    public static final boolean ADD_TASK_ACTIVE = true;
    public static final boolean CHOOSE_MASTER_ACTIVE = true;
    public static final boolean CHOOSE_SET_TO_LOAD_ACTIVE = true;
    public static final boolean DARK_MODE_ACTIVE = true;
    public static final boolean DAY_TRIP_ACTIVE = true;
    public static final boolean FINISH_ACTIVE = true;
    public static final boolean LKW_STATUS_ACTIVE = true;
    public static final boolean LOGIN_ACTIVE = true;
    public static final boolean MAIN_FAVORITES_ACTIVE = true;
    public static final boolean MAIN_MAP_ACTIVE = true;
    public static final boolean MEASURE_WITHOUT_TASK_ACTIVE = true;
    public static final boolean MESSAGES_ACTIVE = true;
    public static final boolean DISPLAY_TIMELINE_ACTIVE = true;
    public static final boolean DISPLAY_FLEET_MEMBERS_ON_MAP_ACTIVE = true;
    public static final boolean OVERFLOW_CAMERA_ACTIVE = true;
    public static final boolean OVERFLOW_CONNECT_VEHICLE_ACTIVE = true;
    public static final boolean OVERFLOW_FILTER_ACTIVE = true;
    public static final boolean OVERFLOW_MAP_LAYERS_ACTIVE = true;
    public static final boolean OVERFLOW_MAP_MODES_ACTIVE = true;
    public static final boolean OVERFLOW_NIGHT_MODE_ACTIVE = true;
    public static final boolean OVERFLOW_TASKSETS_ACTIVE = true;
    public static final boolean PRIVACY_POLICY_ACTIVE = true;
    public static final boolean REFERENCE_TERMINAL_ACTIVE = true;
    public static final boolean REQUEST_VEHICLE_ACTIVE = true;
    public static final boolean VEHICLE_RADAR_ACTIVE = true;
    public static final boolean VEHICLE_TRACKING_ACTIVE = true;
    public static final boolean TASK_DETAILS_HIDE_START_BUTTON = false;
    public static final boolean TASK_DETAILS_HIDE_STOP_BUTTON = false;
    public static final boolean SPC_DETAILS_DIALOG_HIDE_EDIT_BUTTON = false;
    public static final boolean SPC_DETAILS_DIALOG_HIDE_FINISH_BUTTON = false;
    public static final boolean TASK_DETAIL_ATTACHMENT_BUTTON_ACTIVE = true;
    public static final boolean SETTINGS_ACTIVE = true;
    public static final boolean TASK_DETAIL_CLAIM_BUTTON_ACTIVE = true;
    public static final boolean TASK_DETAIL_EDIT_FIELD_BUTTON_ACTIVE = true;
    public static final boolean TASK_DETAIL_PAUSE_BUTTON_ACTIVE = true;
    public static final boolean TASK_DETAIL_PHOTO_BUTTON_ACTIVE = true;
    public static final boolean TASK_DETAIL_MEASURE_FORM_ACTIVE = true;
    public static final boolean TASK_DETAIL_VEHICLE_LOCATION_HISTORY_BUTTON_ACTIVE = true;
    public static final boolean WORKING_TIME_ACTIVE = true;
}
