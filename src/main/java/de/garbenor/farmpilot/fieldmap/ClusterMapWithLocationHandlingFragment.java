/*
 * Shows clustered field maps and keeps them in step with the device position, fed by the shared
 * LocationProvider that this fragment joins in onCreate and leaves in onDestroy. Each fix enters a
 * five-entry window used to estimate speed. That speed can start the satellite-mode reset
 * countdown and triggers a driving broadcast to the app package. The fix then moves the location
 * markers on both maps and, when following is on, recenters the main map and/or the overview map
 * with a computed bearing. Two optional buttons toggle following per map and show its state
 * through their icons.
 */
package de.garbenor.farmpilot.fieldmap;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.SupportMapFragment;

import de.garbenor.farmpilot.fieldmap.location.LocationChangedListener;
import de.garbenor.farmpilot.fieldmap.location.LocationMarker;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public abstract class ClusterMapWithLocationHandlingFragment extends ClusterMapFragment
        implements LocationChangedListener {


    /**
     * Fixes arriving within this many milliseconds after onCreate are jumped to with the animation
     * flag false, because the code passes !isStartupPhase.
     */
    private static final long LOCATION_AUTOJUMP_DELAY_MS = 200;
    public final static String TAG = ClusterMapWithLocationHandlingFragment.class.getCanonicalName();



    public static final String BROADCAST_IS_DRIVING = "BROADCAST_IS_DRIVING";
    public static final String BROADCAST_IS_DRIVING_VALUE = "BROADCAST_IS_DRIVING_VALUE";
    /**
     * Compared with strictly greater than against getCurrentSpeedKmh, so exactly 30 km/h still
     * reports not driving.
     */
    public static final int MAX_SPEED_FOR_SCREEN_LOCK_MODE = 30; //30kmh
    public static final int MAX_SPEED_FOR_SATTELITE_MODE = 30; //30kmh



    /**
     * Accuracy limit in meters: a first fix becomes the bearing reference only if its accuracy is
     * below it, and a new fix whose accuracy exceeds it is never used to compute a bearing.
     */
    private static final long MAX_ACCURACY_OF_GPS_POSITION_TO_SAVE_FOR_CALCULATING_THE_BEARING_IN_METERS = 50;

    /**
     * The main map starts without following and the overview map starts following; the buttons
     * flip these flags.
     */
    private boolean isMainMapFollowLocation = false;
    private boolean isOverviewMapFollowLocation = true;

    private ImageButton gpsButton;
    private ImageButton gpsButtonSecondMap;

    protected LocationProvider locationProvider;
    /**
     * Reference fix for bearing calculation, replaced only when a new fix lies far enough from it,
     * so small GPS jitter keeps the old reference and bearing.
     */
    private Location previsuLocation; //the last known position
    private float lastKnownBearing =0;
    private long timeOfCreation;
    private LocationMarker locationMarkerDefaultMap;
    private LocationMarker locationMarkerSecondMap;

    /**
     * Sliding window holding at most the five most recent fixes, oldest first; trimmed in
     * disableSatModeIfToFast and read by getCurrentSpeedKmh.
     */
    private Queue<Location> lastLocations = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationProvider = LocationProvider.getInstance();
        // The startup window that suppresses animated jumps is measured from this moment.
        timeOfCreation = new Date().getTime();
        locationProvider.addLocationChangedListener(this);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        // Both buttons are looked up in the superclass layout, and either one may be absent, which
        // is why every use is null-checked.
        final View view = super.onCreateView(inflater,vg,savedInstanceState);

        initFollowPositionbutton(view);
        initFollowPositionButtonOverview(view);
        return view;
    }



    private void initFollowPositionbutton(View view) {
        gpsButton = (ImageButton)view.findViewById(R.id.mapFollowPositionButton);
        if(gpsButton!=null){
            gpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDefaultMapFollowingLocation(!isMainMapFollowLocation);
                }
            });
        }
    }


    private void initFollowPositionButtonOverview(View view) {
            gpsButtonSecondMap = (ImageButton)view.findViewById(R.id.mapFollowPositionButtonOverview);
            if(gpsButtonSecondMap!=null){
                gpsButtonSecondMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSecondMapFollowingLocation(!isOverviewMapFollowLocation);
                    }
                });
            }
    }


    /**
     * enables or disables the automatically jumping to new Location on the big map.
     */
    public void setDefaultMapFollowingLocation(boolean mustFollow){
        // Once teardown has begun, toggles are ignored, so the flag and the icon stay as they
        // were.
        if(isTearingDown){
            return;
        }
        isMainMapFollowLocation = mustFollow;
        if (gpsButton !=null) {
            if (isMainMapFollowLocation) {
                // Shows searching until the next fix arrives; onLocationChanged then switches the
                // icon to btn_standort while following stays on.
                gpsButton.setImageResource(R.drawable.btn_standort_searching);
            } else {
                gpsButton.setImageResource(R.drawable.btn_standort_disabled);
            }
        }
    }

    /**
     * enables or disables the automatically jumping to new Location on the small map.
     */
    public void setSecondMapFollowingLocation(boolean mustFollow){
        if(isTearingDown){
            return;
        }
        isOverviewMapFollowLocation = mustFollow;
        if (gpsButtonSecondMap !=null) {
            if (isOverviewMapFollowLocation) {
                gpsButtonSecondMap.setImageResource(R.drawable.btn_standort_searching);
            } else {
                gpsButtonSecondMap.setImageResource(R.drawable.btn_standort_disabled);
            }
        }
    }

    /**
     * Averages the speed over the four segments between the five windowed fixes, using fix
     * timestamps rather than wall-clock time. Example: 100 m in total over 10 000 ms gives 0.1 km
     * / 0.002778 h = 36 km/h. The result is -1 when the window is not yet full, or when the summed
     * time or distance is zero or negative, such as for a stationary device.
     */
    public double getCurrentSpeedKmh() {
        if (lastLocations.size() < 5) {
            return -1;
        }
        double meter = 0;
        double ms = 0;
        Location prev = null;
        for (Location loc : lastLocations) {
            if (prev != null) {
                ms += loc.getTime() - prev.getTime();
                meter += prev.distanceTo(loc);
            }
            prev = loc;
        }
        double km = meter / 1000;
        double h = ms / 3600000;
        if (h <= 0 || km <= 0) {
            return -1;
        } else {
            return km/h;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (isTearingDown) {
            return;
        }
        // Runs before the broadcast step so that the speed used there already includes this fix.
        disableSatModeIfToFast(location);
        logScreenIfDrivingToFast();

        // Markers move on every fix, even when neither map is following.
        updateLocationMarkers(location);

        if (isMainMapFollowLocation || isOverviewMapMustJumpToLocation()) {
            long currentTime = new Date().getTime();
            boolean isStartupPhase = (currentTime < timeOfCreation + LOCATION_AUTOJUMP_DELAY_MS);
            if (previsuLocation !=null) {
                // Compares exactly with the reference fix, not with the last received one, and
                // returns before the button icons are updated.
                if (previsuLocation.getLatitude() == location.getLatitude() && previsuLocation.getLongitude() == location.getLongitude()) {
                    return;//we dont need to jump to the same position
                } else {
                    float bearing;
                    // When the fix is far enough away it becomes the new reference. Otherwise the
                    // old bearing is reused and the reference stays put, so distance builds up
                    // over several fixes until the threshold is passed.
                    if (isNextLocationFarEnoughAwayToCalculateTheBearing(location, previsuLocation)) {
                        bearing = getTargetBearing(previsuLocation, location);
                        lastKnownBearing = bearing;
                        previsuLocation = location;
                    } else {
                        bearing = lastKnownBearing;
                    }
                    // This changes the Location object handed in by the provider.
                    location.setBearing(bearing);
                    if (isMainMapFollowLocation) {
                        jumpToLocationOnDefaultMap(location, !isStartupPhase);
                    }
                    if (isOverviewMapMustJumpToLocation()) {
                        jumpToLocationOnSecondMap(location, !isStartupPhase);
                    }
                }
            } else {
                // There is no reference yet: an inaccurate first fix is still jumped to but is not
                // kept, so the next fix is treated as a first fix again.
                if (location.getAccuracy() < MAX_ACCURACY_OF_GPS_POSITION_TO_SAVE_FOR_CALCULATING_THE_BEARING_IN_METERS) {
                    previsuLocation = location;
                }
                if (isMainMapFollowLocation) {
                    jumpToLocationOnDefaultMap(location, !isStartupPhase);
                }
                if (isOverviewMapMustJumpToLocation()) {
                    jumpToLocationOnSecondMap(location, !isStartupPhase);
                }
            }

            // Switches from the searching icon to the located icon once a fix has actually been
            // applied.
            if (gpsButton !=null && isMainMapFollowLocation) {
                gpsButton.setImageResource(R.drawable.btn_standort);
            }
            if (gpsButtonSecondMap !=null && isOverviewMapFollowLocation) {
                gpsButtonSecondMap.setImageResource(R.drawable.btn_standort);
            }

        }
    }

    /**
     * Updates the LocationMarkers on all maps to the new Position
     */
    private void updateLocationMarkers(Location location) {
        if(location ==null){
            return;
        }
        if (locationMarkerDefaultMap !=null) {
            locationMarkerDefaultMap.setPosition(location);

        }
        if (locationMarkerSecondMap !=null) {
            locationMarkerSecondMap.setPosition(location);
        }
    }



    private LocationMarker setupLocationMarker(GoogleMap inputMap) {
        return new LocationMarker(inputMap);
    }

    /**
     * Hook that lets subclasses decide overview jumps on their own; the overview button icon at
     * the end of onLocationChanged still follows the field itself.
     */
    protected boolean isOverviewMapMustJumpToLocation() {
        return isOverviewMapFollowLocation;
    }

    /**
     * Starts the countdown that resets the satellite mode if the vehicle is too fast.
     */
    private void disableSatModeIfToFast(Location location) {
        // FIFO order: remove() drops the oldest fix until only five are left.
        lastLocations.add(location);
        while (lastLocations.size() > 5) {
            lastLocations.remove();
        }
        // -1 (unknown speed) never exceeds 30, so the countdown starts only on a measured speed
        // above 30 km/h.
        if (getCurrentSpeedKmh() > MAX_SPEED_FOR_SATTELITE_MODE) {
            startResetSatModeCountdown();
        }
    }

    @Override
    protected void initSecondMap(SupportMapFragment supportSmallMapFragment) {
        supportSmallMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Until this callback runs, locationMarkerSecondMap is null and marker updates
                // skip the overview map.
                locationMarkerSecondMap = setupLocationMarker(map);
            }
        });
    }

    @Override
    protected void setUpMap(final OnMapReadyCallback callback) {
        // Wraps the caller's callback so that the main-map marker exists before that callback
        // runs; a null callback is allowed.
        super.setUpMap(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                locationMarkerDefaultMap = setupLocationMarker(map);
                if(callback!=null){
                    callback.onMapReady(map);
                }
            }
        });
    }

    /**
     * This function collects the driving speed information and sends information
     * A Broadcast is sent to the app package to inform it to turn on or off the screenLockMode.
     */
    private void logScreenIfDrivingToFast() {
        double speed = getCurrentSpeedKmh();
        // An unknown speed (-1) sends nothing, so no broadcast goes out until five fixes have
        // produced a positive speed.
        if (speed > 0) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_IS_DRIVING);
            if (speed > MAX_SPEED_FOR_SCREEN_LOCK_MODE) {
                intent.putExtra(BROADCAST_IS_DRIVING_VALUE, true);
            } else {
                intent.putExtra(BROADCAST_IS_DRIVING_VALUE, false);
            }
            // Limits delivery to the app package named in BuildConfig.
            intent.setPackage(BuildConfig.FARMPILOT_PACKAGE);
            getContext().sendBroadcast(intent);
        }
    }


    /**
     * The first argument is the new fix and the second is the reference, as the call site passes
     * them. Example: with accuracy 10 m the distance must exceed 20 m, so 25 m gives true; with
     * accuracy 60 m the result is false at any distance.
     */
    private boolean isNextLocationFarEnoughAwayToCalculateTheBearing(Location state,Location nextState){
        if(state.getAccuracy()>MAX_ACCURACY_OF_GPS_POSITION_TO_SAVE_FOR_CALCULATING_THE_BEARING_IN_METERS){
            return false; //the position is too bad to calculate the bearing
        }
        float distance = state.distanceTo(nextState);
        if(distance>state.getAccuracy()*2){
            return true;
        }else{
            return false;
        }

    }


    protected void jumpToLastKnownLocation(float zoom) {
        Location inputLocation = locationProvider.getLastKnownLocation();
        // Does nothing while the provider has no known fix.
        if (inputLocation!=null){
            jumpToLocationOnDefaultMap(inputLocation, 17.0f, zoom, true);
        }
    }

    /**
     * Returns the bearing in degrees from the old to the new fix when rotation is enabled;
     * otherwise 0, which keeps the map unrotated.
     */
    private float getTargetBearing(Location oldLocation, Location newLocation) {
        if(isRotateMapToDrivingDirection()){
            return oldLocation.bearingTo(newLocation);
        }else{
            return 0;
        }
    }

    /**
     * Hook for subclasses; in this class rotation is always off, so every computed bearing is 0.
     */
    public boolean isRotateMapToDrivingDirection(){
        return false;
    }




    @Override
    public Bundle startTearDown() {
        return super.startTearDown();
    }

    @Override
    public void unrgisterAllReciversAndListeners() {
        super.unrgisterAllReciversAndListeners();
    }



    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, mirroring onCreate; without this the shared provider
        // would keep calling back into a destroyed fragment.
        locationProvider.removeLocationChangedListener(this);
        super.onDestroy();
    }


}
