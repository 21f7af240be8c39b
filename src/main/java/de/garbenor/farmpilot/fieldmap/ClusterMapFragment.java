/*
 * Wraps a map fragment in a layout with zoom, fullscreen, map type and location permission
 * controls, and keeps a set of field markers in step with what the camera shows. Map access goes
 * through getMapAsync or through the defaultMap captured in setUpMap. Camera changes are debounced
 * into updateMarkerAndFields, which asks the subclass for markers and hands them to the
 * FieldMarkerManager. Camera position, map type and fullscreen state travel through Bundles:
 * onSaveInstanceState and onPause write them, and setArguments and setUpMap read them back. A
 * satellite mode warning, with an optional countdown, switches the map back to the normal type,
 * and once startTearDown sets isTearingDown the guarded entry points return without touching the
 * map.
 */
package de.garbenor.farmpilot.fieldmap;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.Projection;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.UiSettings;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Map fragment that shows field markers and offers zoom, fullscreen and map type controls.
 */
public abstract class ClusterMapFragment extends SupportMapFragment implements  GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener {

    /**
     * Default length of an animated camera jump; jumpToLocationSmooth also uses three times this
     * value, 1500 ms, as the limit above which it jumps almost at once.
     */
    public static final int CAMERA_ANIMATION_DURATION_MS = 500;
    /**
     * Zoom level the overview map starts at when showSecondMap creates it.
     */
    public static final int DEFAULT_ZOOM_LEVEL_SECOND_MAP = 13;
    public static final String TAG = "ClusterMapFragment";
    /**
     * These keys are shared by onSaveInstanceState, jump bookkeeping in savedState and the restore
     * path in setUpMap, so renaming one breaks restoring camera state from arguments.
     */
    public static final String SAVED_MAP_CAM_POS_LONGITUDE = "MapCamPos_Longitude";
    public static final String SAVED_MAP_CAM_POS_LATITUDE = "MapCamPos_Latitude";
    public static final String SAVED_MAP_CAM_POS_BEARING = "MapCamPos_Bearing";
    public static final String SAVED_MAP_CAM_POS_ZOOM = "MapCamPos_zoom";
    public static final String SAVED_HAS_CAM_POSITION = "MapHasSavedComPosition";
    public static final String SAVED_MAP_TYPE = "SAVED_MAP_TYPE";
    public static final String SAVED_MAP_IS_FULLSCREEN = "SAVED_MAP_IS_FULLSCREEN";
    /**
     * Length of the countdown before satellite or hybrid mode falls back to the normal map, in
     * seconds; the timer runs 60 * 1000 = 60,000 ms and ticks once per second.
     */
    public static final int RESET_SAT_MODE_COUNT_DOWN_SECONDS = 60;
    private static final float VISIBLE_AREA_EXPANSION_FACTOR = .2f; //20% is our offset value for reloading markers
    public static final int MAX_DISTANCE_DP_BEFORE_CLUSTERING = 250;
    public static final int DEFAULT_CLUSTERING_START_TRESHOLD = 5;
    public static final int MIN_CLUSTER_ITEM_COUNT = 3;
    public static final int ZOOM_IN_MAX_DEFAULT = 17;
    /**
     * 1000 * 60 * 5 = 300,000 ms, so a new reset countdown cannot start within five minutes after
     * the last call to stopResetSatModeCountdown.
     */
    public static final int DELAY_BEFORE_SATTELITE_MODE_AUTO_SWITCH = 1000 * 60 * 5;
    /**
     * Debounce window for camera movement; marker reloads wait until the camera has been still for
     * this long.
     */
    public static final int DELAY_BEFORE_SCROLLING_TRIGGERS_UPDATE_MS = 1000;

    /**Last saved map state, e.g. the camera position.*/
    protected Bundle savedState;
    /**
     * Static, so shared by every instance of this fragment class rather than owned by one.
     */
    private static final Handler repaintPolygonsHandler = new Handler();
    /**
     * Also static: removeCallbacksAndMessages(null) in onCameraChange drops pending reloads posted
     * by any instance, not only this one.
     */
    private static final Handler cameraChangedHandler = new Handler();
    private final static int POLYGON_REPAINT_DELAY = 1000;
    /**
     * Created once in setUpMap, and only when a Context is available; repaintFieldMarkersV2
     * dereferences it without a null check, so markers must not be repainted before setUpMap has
     * run with a Context.
     */
    protected FieldMarkerManager fieldMarkerManager;
    private FieldMarkerRenderer fieldMarkerRenderer;
    /**
     * Visible region grown by VISIBLE_AREA_EXPANSION_FACTOR; null until updateVisibleArea has run,
     * and visibleMarkerCount depends on it being set.
     */
    protected LatLngBounds enlargedVisibleArea;
    /**
     * Assigned each time the setUpMap callback fires; null until the map is ready, which is why
     * most map calls check it first.
     */
    protected GoogleMap defaultMap;
    protected GoogleMap secondMap;
    protected SupportMapFragment overviewMapFragment;
    /**
     * Replaced as a whole by onNewMarkerList each time the subclass delivers a list; never
     * modified in place here.
     */
    private List<FieldMarker> markerList = new ArrayList<>();
    /**
     * Listener lists are filled by the add and remove methods and walked in order by the matching
     * map callbacks of this fragment.
     */
    private List<GoogleMap.OnMarkerClickListener> onMarkerClickListeners = new ArrayList<GoogleMap.OnMarkerClickListener>();
    private List<GoogleMap.OnMapClickListener> onMapClickListeners = new ArrayList<GoogleMap.OnMapClickListener>();
    private List<GoogleMap.OnMapLongClickListener> onMapLongClickListeners = new ArrayList<>();
    private LatLngBounds visibleArea;
    private boolean isCrosshairShown = true;
    /**
     * Transparent until showCrosshair sets a color, so the crosshair lines are invisible by
     * default even though isCrosshairShown starts true.
     */
    private int crosshairColor = Color.TRANSPARENT;
    private ImageButton mFullscreenButton;
    private boolean isMapFullscreen = false;
    /**
     * Mirrors the zoom of the last camera change, or the value passed to setCurrentZoom before the
     * animation finishes.
     */
    private float currentZoom = 0f;
    private View mZoomInBtn;
    private View mZoomOutBtn;
    /**
     * The last map type requested, kept even while defaultMap is null so it can be written by
     * onSaveInstanceState.
     */
    protected int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private View mapMessageLayout;
    private TextView mapMessageText;
    private View mapMessageButton;
    private View mapMessageBanner;
    private View mapOptionsButtonUnderlay;
    private CountDownTimer satteliteResetTimer;
    /**
     * Time in ms of the last stopResetSatModeCountdown call; 0 means never, so the five minute
     * check in startResetSatModeCountdown passes on first use.
     */
    private long timestampSatModeSwitchCanceled = 0;
    protected RelativeLayout secondMapLayout;
    protected FrameLayout secondMapContainer;
    protected ImageButton mMapTypeButton;
    /**
     * Set by the four-argument jumps, onPause and reinitialise; when present, setUpMap moves the
     * camera here and ignores the camera and map type stored in arguments.
     */
    protected CameraPosition lastCameraPosition;
    protected Bundle arguments;
    protected View locationPersmisson;
    /**
     * 0 means no smooth jump has run yet, and then jumpToLocationSmooth keeps the default
     * animation length.
     */
    protected Long lastCameraPositionUpdateTime = 0L;
    /**
     * Set only by startTearDown and never reset here; once true, guarded methods and callbacks
     * return early.
     */
    protected boolean isTearingDown = false;
    /**to store the minimum count of items needed before clustering is started, if we are over the current zoom level*/
    protected int clusteringStartTreshold = DEFAULT_CLUSTERING_START_TRESHOLD;

    /**
     * Starts with an empty savedState so jumps made before the map is ready have a Bundle to
     * record into.
     */
    public ClusterMapFragment() {
        super();
        savedState = new Bundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The map view built by SupportMapFragment is placed inside the custom layout, so the
        // returned view is the wrapper, not the bare map.
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        FrameLayout mapContainer = (FrameLayout) view.findViewById(R.id.mapContainer);
        mapContainer.addView(fragmentView);
        secondMapContainer = (FrameLayout) view.findViewById(R.id.mapOverviewContainer);
        secondMapLayout = (RelativeLayout) view.findViewById(R.id.overviewLayout);

        // Overview zoom buttons are wired after the main ones; both pairs assign the same
        // mZoomInBtn and mZoomOutBtn fields, which end up holding the overview buttons.
        initZoomInButton(view);
        initZoomOutButton(view);
        initZoomInButtonOverview(view);
        initZoomOutButtonOverview(view);
        initLocationPermissionView(view);
        initFullscreenButton(view);

        // Starts asynchronous map setup; the callback runs later, after these views exist, so
        // setFullscreen and the warning banner calls inside it find their views.
        setUpMap(null);
        //restore crosshair settings after the original activity got destroyed by android
        updateCrosshairView();
        // Must run before any warning or countdown display, since those methods use the message
        // views found here without null checks.
        initSatteliteModeWarning(view);
        initMapOptionsButton(view);
        return view;
    }

    protected abstract void initLocationPermissionView(View view);

    /**
     * Shows the permission hint unless fine, coarse and, on Android Q and later, background
     * location are all granted; below Q background access counts as granted, so two grants suffice
     * there.
     */
    public void updateLocationPermissionView(){
        // Subclasses set this view in initLocationPermissionView; without it there is nothing to
        // update.
        if (locationPersmisson == null) return;
        boolean backgroundPermisson = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundPermisson = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        boolean fineLocationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (backgroundPermisson && fineLocationPermission && coarseLocationPermission){
            locationPersmisson.setVisibility(View.GONE);
        }else{
            locationPersmisson.setVisibility(View.VISIBLE);
        }
    }

    public abstract boolean isSatteliteModeWarningEnabled();

    public abstract boolean isSatteliteModeAutoresetEnabled();

    /**
     * Tapping anywhere on the message layout cancels a running countdown and restores the plain
     * satellite warning if the map is still in satellite or hybrid mode.
     */
    private void initSatteliteModeWarning(View view){
        mapMessageLayout = view.findViewById(R.id.mapMessageLayout);
        mapMessageText = (TextView) view.findViewById(R.id.mapMessageText);
        mapMessageButton = view.findViewById(R.id.mapMessageButton);
        mapOptionsButtonUnderlay = view.findViewById(R.id.mapOptionsButtonUnderlay);
        mapMessageBanner = view.findViewById(R.id.mapMessageBanner);
        mapMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopResetSatModeCountdown();
            }
        });
    }

    protected void initMapOptionsButton(View view) {
        mMapTypeButton = (ImageButton) view.findViewById(R.id.mapOptionsButton);
        mMapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMapOptionsClicked();
            }
        });
    }

    /**
     * Builds the option list freshly each time so the dialog indices match currentMapOptions,
     * which onMapOptionSelected reads by the same index.
     */
    public void onMapOptionsClicked() {
        if (isTearingDown) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder .setItems(getMapOptionItems(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onMapOptionSelected(which);
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Filled by getMapOptionItems; the dialog item index equals the list index, so the list must
     * not change between showing the dialog and handling the choice.
     */
    protected List<MapOption> currentMapOptions = new ArrayList<>();

    public enum MapOptionType {KML_OVERLAY, KML_OVERVIEW, MAP_TYPE}

    /**
     * One dialog entry: name is shown, and for MAP_TYPE entries value holds a boxed GoogleMap map
     * type constant that onMapOptionSelected casts to Integer.
     */
    public class MapOption {
        public MapOptionType type;
        public CharSequence name;
        public Object value;

        public MapOption(MapOptionType type, String name, Object value) {
            this.type = type;
            this.value = value;
            this.name = name;
        }
    }

    /**
     * Clears and refills currentMapOptions with four map types in a fixed order (normal,
     * satellite, terrain, hybrid), then copies their names into an array of the same order for the
     * dialog.
     */
    public CharSequence[] getMapOptionItems(){
        currentMapOptions.clear();
        currentMapOptions.add(new MapOption(MapOptionType.MAP_TYPE, getResources().getString(R.string.map_type_map), GoogleMap.MAP_TYPE_NORMAL));
        currentMapOptions.add(new MapOption(MapOptionType.MAP_TYPE, getResources().getString(R.string.map_type_satellite),GoogleMap.MAP_TYPE_SATELLITE));
        currentMapOptions.add(new MapOption(MapOptionType.MAP_TYPE, getResources().getString(R.string.map_type_terrain), GoogleMap.MAP_TYPE_TERRAIN));
        currentMapOptions.add(new MapOption(MapOptionType.MAP_TYPE, getResources().getString(R.string.map_type_hybrid), GoogleMap.MAP_TYPE_HYBRID));

        CharSequence[] items = new CharSequence[currentMapOptions.size()];
        int i = 0;
        for (MapOption s : currentMapOptions){
            items[i]= s.name;
            i++;
        }
        return items;
    }

    /**
     * Indices outside the current option list are ignored. Choosing normal or terrain also stops
     * any countdown and hides the warning, which records the cancel time and so blocks a new
     * countdown for five minutes; satellite and hybrid only show the orange warning.
     */
    public void onMapOptionSelected(int which){
        int selectedMapType;
        if (which < 0 || which >= currentMapOptions.size()){
            return;
        }
        // Assumes every entry carries an Integer value; an entry with another value type would
        // fail this cast.
        selectedMapType = (Integer) currentMapOptions.get(which).value;

        switch(selectedMapType) {
            case GoogleMap.MAP_TYPE_NORMAL: {
                setMapType(GoogleMap.MAP_TYPE_NORMAL);
                stopResetSatModeCountdown();
                setSatteliteModeWarningVisible(false);
            }break;
            case GoogleMap.MAP_TYPE_SATELLITE: {
                setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                setSatteliteModeWarningVisible(true);
            }break;
            case GoogleMap.MAP_TYPE_TERRAIN: {
                setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                stopResetSatModeCountdown();
                setSatteliteModeWarningVisible(false);
            }break;
            case GoogleMap.MAP_TYPE_HYBRID: {
                setMapType(GoogleMap.MAP_TYPE_HYBRID);
                setSatteliteModeWarningVisible(true);
            }break;

            default:{
                Log.e(TAG, "Map type not supported!");
            }
        }
    }

    /**
     * Records the type even when the map is not ready, so a later onSaveInstanceState still saves
     * the chosen type.
     */
    public void setMapType(int mapType){
        if (defaultMap != null) {
            defaultMap.setMapType(mapType);
        }
        this.mapType = mapType;

    }

    /**
     * The timestamp is updated even when no timer is running, so any call restarts the five minute
     * wait in startResetSatModeCountdown.
     */
    protected void stopResetSatModeCountdown(){
        timestampSatModeSwitchCanceled = System.currentTimeMillis();
        if (satteliteResetTimer == null) return;

        satteliteResetTimer.cancel();
        // After cancelling, the red countdown banner is swapped back to the orange warning when
        // the map is still satellite or hybrid, or hidden otherwise.
        if (defaultMap != null){
            setSatteliteModeWarningVisible(GoogleMap.MAP_TYPE_HYBRID == defaultMap.getMapType() || GoogleMap.MAP_TYPE_SATELLITE == defaultMap.getMapType());
        }
        satteliteResetTimer = null;
    }


    /**
     * Starts at most one countdown, only when auto reset is enabled, at least 300,000 ms have
     * passed since the last cancel, and the map shows satellite or hybrid. defaultMap is read
     * without a null check, so this needs the map to be ready.
     */
    protected void startResetSatModeCountdown(){
        if (!isSatteliteModeAutoresetEnabled() ) return;
        if (satteliteResetTimer != null) return;
        if (timestampSatModeSwitchCanceled + DELAY_BEFORE_SATTELITE_MODE_AUTO_SWITCH > System.currentTimeMillis()) return;
        if (defaultMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE && defaultMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) return;
        displaySatModeCountdown(RESET_SAT_MODE_COUNT_DOWN_SECONDS);

        // Ticks every 1000 ms for 60,000 ms; onTick receives the remaining ms, for example 42,300
        // becomes 42 seconds on the banner.
        satteliteResetTimer = new CountDownTimer(1000 * RESET_SAT_MODE_COUNT_DOWN_SECONDS,1000) {

            @Override
            public void onTick(long l) {
                // If the user left satellite and hybrid modes during the countdown, the timer is
                // stopped instead of showing more seconds.
                if (defaultMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE && defaultMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
                    stopResetSatModeCountdown();
                }else {
                    displaySatModeCountdown((int) (l / 1000));
                }
            }

            @Override
            public void onFinish() {
                // On expiry the map returns to the normal type and the warning is hidden; the
                // field is cleared so a later call may start a new countdown.
                if (defaultMap != null){
                    setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    setSatteliteModeWarningVisible(false);
                }
                satteliteResetTimer = null;
            }
        };
        satteliteResetTimer.start();

    }


    /**
     * Skipped while the fragment is not attached, since views and resources are unavailable then.
     * With warnings disabled the layout is always hidden, whatever visible says.
     */
    protected void setSatteliteModeWarningVisible(boolean visible){
        if (!isAdded())return;
        if (!isSatteliteModeWarningEnabled()){
            mapMessageLayout.setVisibility(View.GONE);
            return;
        }
        if (visible) {
            // The plain warning hides the message button and uses the orange style, unlike the red
            // countdown banner.
            mapMessageButton.setVisibility(View.GONE);
            mapMessageBanner.setBackgroundResource(R.drawable.map_message_background_orange);

            if (mapOptionsButtonUnderlay != null){
                mapOptionsButtonUnderlay.setBackgroundResource(R.color.orange_transparent);
            }

            mapMessageLayout.setVisibility(View.VISIBLE);
            mapMessageText.setText(R.string.map_sat_mode_alert);
        }else{
            mapMessageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the red banner with the button and the remaining seconds formatted into a string
     * resource; when auto reset is disabled it hides the whole message layout instead.
     */
    protected void displaySatModeCountdown(int secondsLeft){
        if (!isAdded())return;
        if (!isSatteliteModeAutoresetEnabled()){
            mapMessageLayout.setVisibility(View.GONE);
            return;
        }

        mapMessageButton.setVisibility(View.VISIBLE);
        mapMessageBanner.setBackgroundResource(R.drawable.map_message_background_red);
        if (mapOptionsButtonUnderlay != null){
            mapOptionsButtonUnderlay.setBackgroundResource(R.color.red_transparent);
        }

        mapMessageLayout.setVisibility(View.VISIBLE);
        mapMessageText.setText(getResources().getString(R.string.map_sat_mode_contdown_text,""+secondsLeft));
    }

    private void initZoomOutButton(View view) {
        mZoomOutBtn = view.findViewById(R.id.mapZoomOutButtonX);
        mZoomOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOut();
            }
        });
        // A long press jumps straight to zoom level 1 rather than one step; when tearing down it
        // returns false so the press is not consumed.
        mZoomOutBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isTearingDown) return false;
                if (defaultMap == null) return true;
                defaultMap.animateCamera(CameraUpdateFactory.zoomTo(1));
                return true;
            }
        });
    }

    /**
     * Moves without animation; a null position or map leaves the camera untouched.
     */
    public void moveCameraPosition(CameraPosition cp, GoogleMap map){
        if (cp == null || map == null) return;

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cp);
        map.moveCamera(cameraUpdate);
    }


    private void initZoomInButton(View view) {
        mZoomInBtn = view.findViewById(R.id.mapZoomInButtonX);
        mZoomInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomIn();
            }
        });
        // A long press jumps to ZOOM_IN_MAX_DEFAULT, level 17, in one animation.
        mZoomInBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isTearingDown) return false;
                if (defaultMap == null) return true;
                defaultMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_IN_MAX_DEFAULT));
                return true;
            }
        });
    }


    /**
     * Same controls as the main zoom buttons, applied to secondMap, which stays null until
     * showSecondMap's map is ready.
     */
    private void initZoomOutButtonOverview(View view) {
        mZoomOutBtn = view.findViewById(R.id.mapZoomOutButtonXOverview);
        mZoomOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOutOverview();
            }
        });
        mZoomOutBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isTearingDown) return false;
                if (secondMap == null) return true;
                secondMap.animateCamera(CameraUpdateFactory.zoomTo(1));
                return true;
            }
        });
    }

    private void initZoomInButtonOverview(View view) {
        mZoomInBtn = view.findViewById(R.id.mapZoomInButtonXOverview);
        mZoomInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomInOverview();
            }
        });
        mZoomInBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isTearingDown) return false;
                if (secondMap == null) return true;
                secondMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_IN_MAX_DEFAULT));
                return true;
            }
        });
    }

    /**
     * Zooms the view in.
     */

    private void zoomIn() {
        if (defaultMap == null || isTearingDown) {
            return;
        }
        defaultMap.animateCamera(CameraUpdateFactory.zoomIn());
    }

    /**
     * Zooms the view out.
     */

    private void zoomOut() {
        if (defaultMap == null || isTearingDown) {
            return;
        }
        defaultMap.animateCamera(CameraUpdateFactory.zoomOut());
    }

    /**
     * Zooms the overview map in.
     */

    private void zoomInOverview() {
        if (secondMap == null || isTearingDown) {
            return;
        }
        secondMap.animateCamera(CameraUpdateFactory.zoomIn());
    }

    /**
     * Zooms the overview map out.
     */

    private void zoomOutOverview() {
        if (secondMap == null || isTearingDown) {
            return;
        }
        secondMap.animateCamera(CameraUpdateFactory.zoomOut());
    }


    /**
     * Visibility is decided once here from isToggleFullscreenEnabled; the click handler is
     * attached either way.
     */
    private void initFullscreenButton(View view) {
        mFullscreenButton = (ImageButton) view.findViewById(R.id.mapFullscreenButton);
        if (isToggleFullscreenEnabled()){
            mFullscreenButton.setVisibility(View.VISIBLE);
        }else{
            mFullscreenButton.setVisibility(View.GONE);
        }
        mFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullscreen();
            }
        });
    }

    /**
     * Default hides the fullscreen button; subclasses override to return true.
     */
    protected boolean isToggleFullscreenEnabled(){
        return false;
    }

    /**
     * Toggles the fullscreen mode.
     */

    protected void toggleFullscreen() {
        if (isTearingDown) return;
        setFullscreen(!isMapFullscreen);
    }

    public boolean isFullscreen(){
        return isMapFullscreen;
    }

    /**
     * Only stores the flag and swaps the button icon; needs mFullscreenButton from onCreateView,
     * so it must not run before the view exists.
     */
    public void setFullscreen(boolean isFullscreen) {

        isMapFullscreen = isFullscreen;

        if (isMapFullscreen) {
            mFullscreenButton.setImageResource(R.drawable.btn_fullscreen_off_white);
        } else {
            mFullscreenButton.setImageResource(R.drawable.btn_fullscreen_white);
        }
    }

    /**
     * Records the target coordinates first so startTearDown or a Bundle copy can still report them
     * if the map never becomes ready; once ready it keeps the map's current zoom and uses the
     * location's bearing.
     */
    public void jumpToLocationOnDefaultMap(final Location newLocation, boolean isAnimatedJump)
    {
        if (newLocation == null || isTearingDown) return;
        //remember jump location, just in case the map is not ready.
        savedState.putDouble(SAVED_MAP_CAM_POS_LATITUDE, newLocation.getLatitude());
        savedState.putDouble(SAVED_MAP_CAM_POS_LONGITUDE, newLocation.getLongitude());
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // isAnimatedJump is captured by the inner class, which requires it to be
                // effectively final.
                jumpToLocationOnDefaultMap(newLocation, googleMap.getCameraPosition().zoom, newLocation.getBearing(), isAnimatedJump);
            }
        });
    }

    /**
     * Adapts the animation length to the gap between calls so successive position updates chain
     * instead of overlapping. Example: calls 800 ms apart give an 800 ms animation; a gap of 2000
     * ms gives 1 ms, almost a direct move; the first call, a gap of exactly 1500 ms or a gap of 0
     * or less keep 500 ms.
     */
    public void jumpToLocationSmooth(Location newLocation, float zoom, float bearing, boolean jumpSmoothly)
    {
        if (isTearingDown) return;
        LatLng target = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
        int animationDuration = CAMERA_ANIMATION_DURATION_MS;
        //jump instanteneos if we have low  fps to prevent multiple parallel camera jumps
        if (lastCameraPositionUpdateTime != 0) {
            Long millisSinceLastUpdate = (Long) System.currentTimeMillis() - lastCameraPositionUpdateTime;
            if (millisSinceLastUpdate > CAMERA_ANIMATION_DURATION_MS * 3) {
                animationDuration = 1;
            }else if (millisSinceLastUpdate < CAMERA_ANIMATION_DURATION_MS * 3 && millisSinceLastUpdate > 0 ) {
                animationDuration = safeLongToInt(millisSinceLastUpdate);
            }
        }
        // Also stored in lastCameraPosition, so a later setUpMap restores this position instead of
        // the argument bundle.
        final CameraPosition cameraPosition = lastCameraPosition = new CameraPosition.Builder()
                .target(target)      // Sets the center of the map to the new location
                .bearing(bearing)                // Sets the orientation of the camera
                .zoom(zoom)                       // Sets the zoom level
                .tilt(0)                   // Sets the tilt of the camera to 0 degrees
                .build();                   // Creates a CameraPosition from the builder;
        // Taken after the gap was measured, so the next call compares against this call.
        lastCameraPositionUpdateTime = System.currentTimeMillis();

        //remember jump location, just in case the map is not ready.
        savedState.putDouble(SAVED_MAP_CAM_POS_LATITUDE, newLocation.getLatitude());
        savedState.putDouble(SAVED_MAP_CAM_POS_LONGITUDE, newLocation.getLongitude());
        final int animationDurationFinal = animationDuration;

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
            if (jumpSmoothly)
            {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), animationDurationFinal, null);
            }else
                {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
            });
    }

    /**
     * Narrows a long to int; values outside the int range are logged and turned into 0 instead of
     * wrapping.
     */
    public static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            Log.d("DEBUG", "Incorrect value for long to int conversion. Value out of int bounds: "+l);
            return 0;
        }
        return (int) l;
    }

    /**
     * Does nothing when no overview map fragment exists. Keeps the overview's current zoom and
     * takes the bearing from the location, which is 0 for a Location with no bearing set, as in
     * showSecondMap.
     */
    public void jumpToLocationOnSecondMap(final Location newLocation, final boolean jumpSmoothly)
    {
        if (isTearingDown) return;
        if (overviewMapFragment != null) {
            overviewMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    LatLng target = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(target)      // Sets the center of the map to the new location
                            .bearing(newLocation.getBearing())                // Sets the orientation of the camera
                            .zoom(googleMap.getCameraPosition().zoom)                       // Keeps the current zoom level of the map
                            .tilt(0)                   // Sets the tilt of the camera to 0 degrees
                            .build();                   // Creates a CameraPosition from the builder;;
                    int animationDuration = CAMERA_ANIMATION_DURATION_MS;
                    if (jumpSmoothly)
                    {
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), animationDuration, null);
                    }else
                    {
                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
            });
        }

    }


    /**
     * Always animates for CAMERA_ANIMATION_DURATION_MS when smooth; unlike jumpToLocationSmooth it
     * does not adapt to call frequency or touch lastCameraPositionUpdateTime.
     */
    public void jumpToLocationOnDefaultMap(Location newLocation, float zoom, float bearing, boolean jumpSmoothly)
    {
        if (isTearingDown) return;
        LatLng target = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
        final CameraPosition cameraPosition = lastCameraPosition = new CameraPosition.Builder()
                .target(target)      // Sets the center of the map to the new location
                .bearing(bearing)                // Sets the orientation of the camera
                .zoom(zoom)                       // Sets the zoom level
                .tilt(0)                   // Sets the tilt of the camera to 0 degrees
                .build();                   // Creates a CameraPosition from the builder;;
        savedState.putDouble(SAVED_MAP_CAM_POS_LATITUDE, newLocation.getLatitude());
        savedState.putDouble(SAVED_MAP_CAM_POS_LONGITUDE, newLocation.getLongitude());

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (jumpSmoothly)
                {
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), (int) CAMERA_ANIMATION_DURATION_MS, null);
                }else
                {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Reapplies the crosshair, reloads markers for the current view and rechecks permissions,
        // since any of these may have changed while paused.
        super.onResume();
        updateCrosshairView();
        updateMarkerAndFields();
        updateLocationPermissionView();
    }

    /**
     * Runs its work on each map-ready callback, so calling it again through reinitialise resets
     * markers, listeners and camera on the same map. The optional callback is invoked last, after
     * all setup.
     */
    protected void setUpMap(final OnMapReadyCallback callback) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    defaultMap = googleMap;
                    // Markers and map objects are removed before reconfiguring so a repeated setup
                    // does not leave duplicates behind.
                    if (fieldMarkerManager != null){
                        fieldMarkerManager.clearMarkers();
                    }
                    googleMap.clear();
                    onLowMemory();
                    System.gc();
                    final UiSettings uiSettings = googleMap.getUiSettings();
                    uiSettings.setAllGesturesEnabled(true);

                    uiSettings.setMyLocationButtonEnabled(false);
                    uiSettings.setZoomControlsEnabled(false);
                    uiSettings.setCompassEnabled(true);
                    googleMap.setOnMarkerClickListener(ClusterMapFragment.this);
                    googleMap.setOnMapClickListener(ClusterMapFragment.this);
                    googleMap.setOnMapLongClickListener(ClusterMapFragment.this);


                    // The manager is created only once; if no Context is available yet it stays
                    // null and a later setUpMap call tries again.
                    if (fieldMarkerManager == null) {
                        fieldMarkerRenderer = new FieldMarkerRenderer(getActivity());
                        if (getContext() != null) {
                            fieldMarkerManager = new FieldMarkerManager(googleMap, fieldMarkerRenderer, getContext());
                        }
                    }

                    googleMap.setOnCameraChangeListener(ClusterMapFragment.this);

                    // A remembered position wins over the arguments Bundle; in that case map type,
                    // fullscreen and warning are not restored from arguments.
                    if (lastCameraPosition != null) {
                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
                    }else{
                        if (arguments != null) {
                            //restore the camera view
                            if (arguments.getBoolean(SAVED_HAS_CAM_POSITION, false)) {
                                double longitude = arguments.getDouble(SAVED_MAP_CAM_POS_LONGITUDE, 8.3857535);
                                double latitude = arguments.getDouble(SAVED_MAP_CAM_POS_LATITUDE, 51.9032375);
                                Location lUserPos = new Location("egal");
                                lUserPos.setLatitude(latitude);
                                lUserPos.setLongitude(longitude);
                                // Non-animated jump that keeps the current zoom; zoom and bearing
                                // stored by onSaveInstanceState are not read here.
                                jumpToLocationOnDefaultMap(lUserPos, false);
                            }
                            mapType = arguments.getInt(SAVED_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);

                            setFullscreen(arguments.getBoolean(SAVED_MAP_IS_FULLSCREEN, false));

                            // Applies the restored type through another ready callback; the map is
                            // already ready, so this runs with the same map.
                            getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    googleMap.setMapType(mapType);
                                }
                            });
                            if (mapType == GoogleMap.MAP_TYPE_SATELLITE || mapType == GoogleMap.MAP_TYPE_HYBRID){
                                setSatteliteModeWarningVisible(true);
                            }else{
                                setSatteliteModeWarningVisible(false);
                            }

                        }
                    }

                    if (callback != null){
                        callback.onMapReady(googleMap);
                    }
            }
        });
    }

    /**
     * Acts only when the overview is hidden, so repeated calls do not stack fragments. Each call
     * creates a new overview fragment, configures its map when ready, stores it in secondMap and
     * calls initSecondMap, then centres it on the main map's current target.
     */
    public void showSecondMap(){
        if (secondMapLayout.getVisibility() == View.GONE) {
            secondMapLayout.setVisibility(View.VISIBLE);
            overviewMapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.mapOverviewContainer, overviewMapFragment).commit();
            overviewMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    final UiSettings uiSettings = googleMap.getUiSettings();
                    uiSettings.setAllGesturesEnabled(true);
                    uiSettings.setMyLocationButtonEnabled(false);
                    uiSettings.setZoomControlsEnabled(false);
                    uiSettings.setCompassEnabled(true);
                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM_LEVEL_SECOND_MAP));
                    googleMap.setMyLocationEnabled(false);
                    secondMap = googleMap;
                    initSecondMap(overviewMapFragment);
                }
            });
            if (defaultMap != null && defaultMap.getCameraPosition() != null && defaultMap.getCameraPosition().target != null) {
                LatLng target = defaultMap.getCameraPosition().target;
                Location sourceLocation = new Location("gps");
                sourceLocation.setLatitude(target.latitude);
                sourceLocation.setLongitude(target.longitude);
                // The overview fragment was just committed, so the jump waits on its own ready
                // callback rather than on secondMap.
                jumpToLocationOnSecondMap(sourceLocation, true);
            }
        }
    }

    /**
     * Removes the overview fragment only when it is visible; showSecondMap creates a fresh one
     * next time.
     */
    public void hideSecondMap(){

        if (secondMapLayout.getVisibility() == View.VISIBLE){
            secondMapLayout.setVisibility(View.GONE);
            getChildFragmentManager().beginTransaction().remove(overviewMapFragment).commit();
        }
    }

    /**
     * Hook for subclasses, called once the overview map is ready and stored in secondMap; empty by
     * default.
     */
    protected void initSecondMap(SupportMapFragment mapFragment) {

    }

    /**
     * Order matters: the visible area is recomputed before the subclass loads markers, so a loader
     * that filters by getEnlargedVisibleArea sees the current view.
     */
    protected void updateMarkerAndFields() {
        if (isTearingDown) return;
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                updateVisibleArea(googleMap);
                getMarkerListFromDb(new OnMarkerListLoadedListener() {
                    @Override
                    public void onMarkerListLoaded(List<FieldMarker> markerList) {
                        onNewMarkerList(markerList);
                    }
                });
            }
        });
    }

    /**
     * Replaces the stored list and repaints once the map is ready; ignored after teardown has
     * started.
     */
    protected void onNewMarkerList(List<FieldMarker> fieldMarkers){
        if (isTearingDown) return;
        markerList = fieldMarkers;
        // get map:
         getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
            repaintFieldMarkersV2(googleMap);
            }
        });
    }

    public interface OnMarkerListLoadedListener{
        void onMarkerListLoaded(List<FieldMarker> markerList);
    }

    /**
     * Subclasses load field markers and report them through the listener; the list they pass
     * becomes markerList.
     */
    public abstract void getMarkerListFromDb(OnMarkerListLoadedListener onMarkerListLoadedListener);


    /**
     * Stores both the raw visible bounds and a copy grown by 20% of its width and height.
     */
    protected void updateVisibleArea(GoogleMap googleMap) {
        Projection projection = googleMap.getProjection();
        LatLngBounds bounds = visibleArea = projection.getVisibleRegion().latLngBounds;
        enlargedVisibleArea = getEnlargedBounds(bounds, VISIBLE_AREA_EXPANSION_FACTOR);
    }

    /**
     * Rectangle overlap test: true when the marker's box and the given box intersect in both
     * latitude and longitude, with touching edges counting. Example: a box spanning latitudes 10
     * to 20 overlaps a marker box from 19 to 25 because 20 >= 19 and 10 <= 25.
     */
    public boolean isInBoundingBox(FieldMarker fieldMarker, LatLngBounds boundingBox) {
        return boundingBox.northeast.latitude >= fieldMarker.getBoundingBox().southwest.latitude && boundingBox.southwest.latitude <= fieldMarker.getBoundingBox().northeast.latitude &&
                boundingBox.northeast.longitude >= fieldMarker.getBoundingBox().southwest.longitude && boundingBox.southwest.longitude <= fieldMarker.getBoundingBox().northeast.longitude;
    }

    /**
     * Counts markers overlapping the enlarged area, so fields just outside the screen are
     * included; needs updateVisibleArea to have run first.
     */
    public int visibleMarkerCount() {
        int fieldCount = 0;
        LatLngBounds visibleArea = getEnlargedVisibleArea();
        for (FieldMarker marker : markerList) {
            if (isInBoundingBox(marker, visibleArea)) fieldCount++;
        }
        return fieldCount;
    }

    /**
     * Calculates if a marker with a set latitude, longitude and bounding circle radius is included in a bounding box.
     */
    public boolean isInBoundingBox(LatLng position, float radiusM, LatLngBounds bounds) {
        if (isTearingDown) return false;

        LatLng center = bounds.getCenter();


        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;

        float leftRight[] = new float[1];
        float topDown[] = new float[1];
        // Width is measured along the centre latitude and height along the centre longitude, in
        // metres.
        Location.distanceBetween(center.latitude, ne.longitude, center.latitude, sw.longitude, leftRight);
        Location.distanceBetween(ne.latitude, center.longitude, sw.latitude, center.longitude, topDown);
        // Negative or over 1,000,000 m values fall back to 1000 m; for example a zoomed-out world
        // view wider than 1000 km is treated as 1 km wide before scaling.
        if (leftRight[0] < 0 || leftRight[0] > 1000000f) {
            leftRight[0] = 1000f;
        }
        if (topDown[0] < 0 || topDown[0] > 1000000f) {
            topDown[0] = 1000f;
        }
        //scale the offsets by the given value
        leftRight[0] *= radiusM;
        topDown[0] *= radiusM;

        LatLngBounds.Builder maxAreaBuilder = new LatLngBounds.Builder();
        // Builds the smallest box holding four points offset from the corners: from the northeast
        // at bearings 45 and 0, from the southwest at 320 and 180.
        maxAreaBuilder.include(SphericalUtil.computeOffset(bounds.northeast, leftRight[0], 45));
        maxAreaBuilder.include(SphericalUtil.computeOffset(bounds.northeast, topDown[0], 0));
        maxAreaBuilder.include(SphericalUtil.computeOffset(bounds.southwest, leftRight[0], 320));
        maxAreaBuilder.include(SphericalUtil.computeOffset(bounds.southwest, topDown[0], 180));
        LatLngBounds maxArea = maxAreaBuilder.build();

        return maxArea.contains(position);
    }

    /**
     * Same construction as the marker test. Example: a view 10,000 m wide and 8,000 m high with
     * factor 0.2 gives offsets of 2,000 m and 1,600 m from the corners, and the result is the box
     * around those four offset points.
     */
    private LatLngBounds getEnlargedBounds(LatLngBounds bounds, float expansionFactor) {
        LatLng center = bounds.getCenter();

        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;

        float leftRight[] = new float[1];
        float topDown[] = new float[1];
        Location.distanceBetween(center.latitude, ne.longitude, center.latitude, sw.longitude, leftRight);
        Location.distanceBetween(ne.latitude, center.longitude, sw.latitude, center.longitude, topDown);
        if (leftRight[0] < 0 || leftRight[0] > 1000000f) {
            leftRight[0] = 1000f;
        }
        if (topDown[0] < 0 || topDown[0] > 1000000f) {
            topDown[0] = 1000f;
        }
        //scale the offsets by the expansion factor
        leftRight[0] *= expansionFactor;
        topDown[0] *= expansionFactor;

        LatLngBounds.Builder maxAreaBuilder = new LatLngBounds.Builder();
        maxAreaBuilder.include(SphericalUtil.computeOffset(bounds.northeast, leftRight[0], 45));
        maxAreaBuilder.include(SphericalUtil.computeOffset(bounds.northeast, topDown[0], 0));
        maxAreaBuilder.include(SphericalUtil.computeOffset(bounds.southwest, leftRight[0], 320));
        maxAreaBuilder.include(SphericalUtil.computeOffset(bounds.southwest, topDown[0], 180));

        return maxAreaBuilder.build();
    }

    /**
     * Calculates if a polygon is is in a bounding box.
     */
    public boolean isInBoundingBox(List<LatLng> polygonCorners, float radiusM, LatLngBounds bounds) {
        if (isTearingDown) return false;

        boolean isInBounds = false;

        //is it enough if one of the edge points is in the bounding box?
        for (LatLng p : polygonCorners) {
            isInBounds |= isInBoundingBox(p, radiusM, bounds);
        }

        return isInBounds;
    }

    /**
     * Sets if the crosshair to track current position will be painted and in which color.
     */
    public void showCrosshair(boolean visible, int color) {
        if (isTearingDown) return;
        isCrosshairShown = visible;
        crosshairColor = color;
        updateCrosshairView();
    }

    /**
     * Without a view or crosshair element nothing happens; the line colors are only set while the
     * crosshair is shown.
     */
    private void updateCrosshairView() {
        if (isTearingDown) return;
        View view = getView();
        if (view != null) {
            View crosshair = view.findViewById(R.id.mapCrosshair);

            if (crosshair != null) {
                if (isCrosshairShown) {
                    crosshair.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.mapCrosshairHorizontalLine).setBackgroundColor(crosshairColor);
                    view.findViewById(R.id.mapCrosshairVerticalLine).setBackgroundColor(crosshairColor);
                } else {

                    crosshair.setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    /**
     * Null listeners are ignored; duplicates are allowed, so adding the same listener twice makes
     * it run twice per click.
     */
    public void addOnMapClickListener(GoogleMap.OnMapClickListener o){
        if (onMapClickListeners != null && o != null) {
            onMapClickListeners.add(o);
        }
    }

    public void removeOnMapClickListener(GoogleMap.OnMapClickListener o){
        if (onMapClickListeners != null && o != null) {
            onMapClickListeners.remove(o);
        }
    }

    public void addOnMarkerClickListener(GoogleMap.OnMarkerClickListener o){
        if (onMarkerClickListeners != null && o != null) {
            onMarkerClickListeners.add(o);
        }
    }

    public void removeOnMarkerClickListener(GoogleMap.OnMarkerClickListener o){
        if (onMarkerClickListeners != null && o != null) {
            onMarkerClickListeners.remove(o);
        }
    }

    public void addOnMapLongClickListener(GoogleMap.OnMapLongClickListener o){
        if (onMapLongClickListeners != null && o != null) {
            onMapLongClickListeners.add(o);
        }
    }

    public void removeOnMapLongClickListener(GoogleMap.OnMapLongClickListener o){
        if (onMapLongClickListeners != null && o != null) {
            onMapLongClickListeners.remove(o);
        }
    }

    /**
     * Captures the camera for the next setUpMap and replaces savedState with a fresh snapshot,
     * discarding jump coordinates stored there earlier.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (defaultMap != null) {
            lastCameraPosition = defaultMap.getCameraPosition();
            onSaveInstanceState(savedState = new Bundle());
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (isTearingDown) return;
        currentZoom = cameraPosition.zoom;
        cameraChangedHandler.removeCallbacksAndMessages(null);
        cameraChangedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMarkerAndFields();
            }
        }, DELAY_BEFORE_SCROLLING_TRIGGERS_UPDATE_MS );
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (isTearingDown) return;
        for (GoogleMap.OnMapClickListener o : onMapClickListeners){
            o.onMapClick(latLng);
        }
    }

    /**
     * Returns true once not tearing down, consuming the click so the map's default marker handling
     * does not run; the listeners' return values are ignored.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (isTearingDown) return false;
        for (GoogleMap.OnMarkerClickListener o : onMarkerClickListeners){
            o.onMarkerClick(marker);
        }
        return true;
    }

    /**
     * Returns the current zoom value of the map.
     */
    public float getCurrentZoom(){
        return currentZoom;
    }

    /**
     * Updates the field at once, before the animation ends; onCameraChange later overwrites it
     * with the zoom actually reached.
     */
    public void setCurrentZoom(float zoom){
        currentZoom = zoom;
        if (defaultMap != null){
            defaultMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        if (isTearingDown) return;
        for (GoogleMap.OnMapLongClickListener o : onMapLongClickListeners){
            o.onMapLongClick(latLng);
        }
    }


    /**
     * Synchronized against concurrent repaints of this instance; passes the whole current list to
     * the manager, which needs to exist already.
     */
    protected synchronized void repaintFieldMarkersV2(GoogleMap googleMap) {
        Log.d("Markers", "Adding Markers: "+markerList.size());
        fieldMarkerManager.setItems(markerList);
    }

    /**
     * Keeps the current camera so setUpMap moves back to it after clearing and reconfiguring the
     * map.
     */
    public void reinitialise(){
        if (defaultMap != null){
            lastCameraPosition = defaultMap.getCameraPosition();
        }
        setUpMap(null);

    }

    /**
     * Call this method if you want to prepare the map for early teardown. This method guarantees that no update of the map will be run afterwards.
     *If the teardown is done the isTearingDownFlag will be set, the markers deleted and the savedState-Bundle will safe current state of the fragent.
     * @return a savedBundle
     */
    public Bundle startTearDown(){
        // Set first so callbacks arriving during teardown already see the flag and return early.
        isTearingDown = true;
        unrgisterAllReciversAndListeners();
        GoogleMap tempMap = defaultMap;
        Bundle bundle = new Bundle();
        // With a live map the state is read fresh from it; otherwise the last savedState is
        // returned, which may hold jump coordinates recorded before the map was ready.
        if (tempMap != null) {
            onSaveInstanceState(bundle);
        }else{
            bundle = savedState;
        }
        if (fieldMarkerManager != null) {
            fieldMarkerManager.clearMarkers();
        }
        if (tempMap != null) {
            tempMap.clear();
        }
        return bundle;
    }

    /**
     * Camera and fullscreen values are written only when the map exists, while the map type is
     * always written. setUpMap reads position, map type and fullscreen back from these keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (defaultMap != null) {
            CameraPosition cameraPosition = defaultMap.getCameraPosition();
            outState.putDouble(SAVED_MAP_CAM_POS_LONGITUDE, cameraPosition.target.longitude);
            outState.putDouble(SAVED_MAP_CAM_POS_LATITUDE, cameraPosition.target.latitude);
            outState.putFloat(SAVED_MAP_CAM_POS_BEARING, cameraPosition.bearing);
            outState.putFloat(SAVED_MAP_CAM_POS_ZOOM, cameraPosition.zoom);
            outState.putBoolean(SAVED_HAS_CAM_POSITION, true);
            outState.putBoolean(SAVED_MAP_IS_FULLSCREEN, isMapFullscreen);
        }
        outState.putInt(SAVED_MAP_TYPE, mapType);
    }



    /**
     * Detaches only the click and marker click listeners from the main map; other listeners set in
     * setUpMap stay attached.
     */
    public void unrgisterAllReciversAndListeners(){
        if (defaultMap != null) {
            defaultMap.setOnMapClickListener(null);
            defaultMap.setOnMarkerClickListener(null);
        }
    }

    @Override
    public void setArguments(Bundle args){
        super.setArguments(args);
        arguments = args;
    }

    public LatLngBounds getEnlargedVisibleArea() {
        return enlargedVisibleArea;
    }

    public LatLngBounds getVisibleArea() {
        return visibleArea;
    }
}
