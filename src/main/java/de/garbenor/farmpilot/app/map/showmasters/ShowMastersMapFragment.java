/*
 * Shows tracked vehicles on a map, parsed from an XML string passed in the fragment arguments
 * under "eventResult", and lets the user switch to another vehicle's login by tapping its marker.
 * Markers are drawn once the map is ready: orange for the own vehicle, blue for the others. A tap
 * is mapped back to a vehicle by comparing the marker position with each vehicle location.
 * Confirming the switch opens the login screen for that vehicle and stores the current zoom, which
 * onMapReady later reads for the camera. Between onStart and onStop a receiver listens for the
 * change-user result broadcast; on login success it forces the restricted settings on, reloads
 * tasks, may ask for an app restart and leaves the screen.
 */
package de.garbenor.farmpilot.app.map.showmasters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptor;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.MapStyleOptions;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.map.VehicleIconGenerator;
import de.garbenor.farmpilot.app.map.ZoomMapBaseFragment;
import de.garbenor.farmpilot.app.members.NewTrackedVehicle;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener;
import de.garbenor.farmpilot.app.utils.broadcaster.ChangeUserResult;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

import java.util.List;

@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal", "FieldMayBeFinal"})
public class ShowMastersMapFragment extends ZoomMapBaseFragment  {

    @Override
    public View onCreateMapOverlayView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_show_masters_map, container, false);
    }

    VehicleIconGenerator vehicleIconGenerator;
    // Set only when the fragment has arguments; both marker drawing and tap lookup walk this list.
    List<NewTrackedVehicle> vehicels;
    // The vehicle the user last confirmed switching to.
    NewTrackedVehicle target;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments no vehicles are loaded.
        if (getArguments() != null) {
            String eventResultXml = getArguments().getString("eventResult");
            vehicels = ApprovedVehicleReader.getMastersAndSelf(eventResultXml);
            // This draws nothing unless the map field is already set; the drawing that shows
            // markers comes from onMapReady.
            drawVehicels();
        }
        // drawVehicels uses this one generator for every marker icon.
        vehicleIconGenerator = new VehicleIconGenerator(MainActivity.getInstance());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only while started, so a result broadcast sent while the
        // fragment is stopped is not seen here.
        startListeningForUserChange();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopListeningForUserChange();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map must be stored before drawing, because drawVehicels skips all work while it is
        // null.
        this.googleMap = googleMap;
        drawVehicels();
        googleMap.setOnMarkerClickListener(onMarkerClickListener);

        // The zoom comes from the value saved when a switch was last confirmed, e.g. a camera at
        // 14.6 was saved as 15.
        jumpToOwnPosition(MyApplicationContext.getSharedPreferencesHandler().getZoomLevel());
        // Applied last, and only when task-list night mode is on and the fragment has a context;
        // otherwise the default map style stays.
        checkNightMode();
    }

    private void checkNightMode() {
        if (MyApplicationContext.getSharedPreferencesHandler().isTaskListNightMode() && getContext() != null) {
            MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(getContext(),
                    R.raw.mapstyle_night);
            googleMap.setMapStyle(mapStyleOptions);
        }
    }

    private void jumpToOwnPosition(float zoomLevel) {
        Location locationTarget = new Location("target point");
        LocationProvider provider = LocationProvider.getInstance();
        // With no known fix the camera is not moved and a long toast is shown instead.
        if (provider.getLastKnownLocation() != null) {
            locationTarget.setLatitude(provider.getLastKnownLocation().getLatitude());
            locationTarget.setLongitude(provider.getLastKnownLocation().getLongitude());

            jumpToLocationWithZoom(locationTarget, true, zoomLevel);
        } else {
            Toast.makeText(MyApplicationContext.getInstance(), R.string.no_location_found, Toast.LENGTH_LONG).show();
        }
    }

    // Adds one marker per vehicle that has a location, with the vehicle name rendered into the
    // icon in a text style picked from the marker size preference.
    public void drawVehicels() {
        if (googleMap != null) {
            SharedPreferencesHandler.MapMarkerSize size =
                    MyApplicationContext.getSharedPreferencesHandler().getMapMarkerSize();
            int style;
            // SMALL, MEDIUM and LARGE map to their styles; any other value, including null, since
            // == compares safely, falls to the mini style.
            if (SharedPreferencesHandler.MapMarkerSize.SMALL == size) {
                style = R.style.MemberMarkerNameSmall;
            } else if (SharedPreferencesHandler.MapMarkerSize.MEDIUM == size) {
                style = R.style.MemberMarkerNameMedium;
            } else if (SharedPreferencesHandler.MapMarkerSize.LARGE == size) {
                style = R.style.MemberMarkerNameLarge;
            } else {
                style = R.style.MemberMarkerNameMini;
            }
            for (NewTrackedVehicle vehicel : vehicels) {
                if (vehicel.isOwnVehicle()) {
                    // The own vehicle is drawn orange so it stands out from the blue ones the user
                    // can switch to.
                    vehicleIconGenerator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.orange_transparent));
                } else {
                    vehicleIconGenerator.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.fp_blue_transparent));
                }
                // Background and text style are set on the shared generator before each icon is
                // made, so every icon reflects this vehicle's settings.
                vehicleIconGenerator.setVehicleNameTextAppearance(style);
                BitmapDescriptor iconMember = BitmapDescriptorFactory
                        .fromBitmap(vehicleIconGenerator.makeIconName(vehicel.getName()));

                LatLng location = vehicel.getLocation();
                // Vehicles without a location get no marker, so they can never be tapped either.
                if (location != null) {
                    googleMap.addMarker(new MarkerOptions().position(location).icon(iconMember));
                }
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // do nothing
    }

    private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            NewTrackedVehicle trackedVehicle = getTrackedVehicle(marker);
            if (trackedVehicle != null) {
                handleVehicleMarkerClick(trackedVehicle);
            }
            // Returning true consumes every marker click, so the map's default marker behaviour
            // never runs, even for markers that match no vehicle.
            return true;
        }
    };

    // Linear search; the first vehicle whose location equals the marker position wins, so two
    // vehicles at identical coordinates both resolve to the earlier one in the list.
    private NewTrackedVehicle getTrackedVehicle(Marker marker) {
        for (NewTrackedVehicle trackedVehicle : vehicels) {
            if (marker.getPosition().equals(trackedVehicle.getLocation())) {
                return trackedVehicle;
            }
        }
        return null;
    }

    private void handleVehicleMarkerClick(final NewTrackedVehicle trackedVehicle) {
        // Tapping the own vehicle only shows a toast; a switch is offered for other vehicles only.
        if (trackedVehicle.isOwnVehicle()) {
            Toast.makeText(getActivity(), R.string.switch_to_fleet_own_vehicle_clicked, Toast.LENGTH_LONG).show();
        } else {
            String title = getString(R.string.switch_to_fleet_title);
            String message = getString(R.string.switch_to_fleet_message, trackedVehicle.getName());
            String acceptButtonText = getString(R.string.alertYes);
            String cancelButtonText = getString(R.string.alertNo);
            DialogUtil.showYesNoDialog(MainActivity.getInstance(), title, message, acceptButtonText, cancelButtonText, new YesNoDialogClickListener() {
                @Override
                public void onYesPressed(DialogInterface dialog) {
                   target = trackedVehicle;
                    MainActivity.getInstance().showLoginFragmentForVehicleRadar(
                            trackedVehicle.getId(), trackedVehicle.getName());
                    dialog.dismiss();
                    // The camera zoom is rounded before storing, e.g. 14.6 becomes 15 and 14.4
                    // becomes 14.
                    int zoomLevel = Math.round(googleMap.getCameraPosition().zoom);
                    SharedPreferencesHandler sharedPreferencesHandler =
                            MyApplicationContext.getSharedPreferencesHandler();
                    sharedPreferencesHandler.setZoomLevel(zoomLevel);
                }

                @Override
                public void onNoPressed(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
        }
    }

    // Non-null exactly while the receiver is registered.
    private CloseOnChangeSuccessReceiver closeOnChangeSuccessReceiver;

    private void stopListeningForUserChange() {
        if (closeOnChangeSuccessReceiver != null) {
            MyApplicationContext.getInstance().unregisterReceiver(closeOnChangeSuccessReceiver);
            closeOnChangeSuccessReceiver = null;
        }
    }

    private void startListeningForUserChange() {
        // The null check makes repeated onStart calls register only once.
        if (closeOnChangeSuccessReceiver == null) {
            closeOnChangeSuccessReceiver = new CloseOnChangeSuccessReceiver();
            IntentFilter closeOnChangeSuccessFilter = new IntentFilter("farmpilot.change.user.result.intent");
            Context applicationContext = MainActivity.getInstance().getApplicationContext();
            // From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps
            // broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationContext.registerReceiver(
                        closeOnChangeSuccessReceiver, closeOnChangeSuccessFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                applicationContext.registerReceiver(
                        closeOnChangeSuccessReceiver, closeOnChangeSuccessFilter);
            }
        }
    }

    // Reacts to the change-user result broadcast; only LOGIN_SUCCESS does anything.
    public class CloseOnChangeSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving after the fragment is detached are ignored.
            if (!ShowMastersMapFragment.this.isAdded()) {
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            // A missing result code defaults to SERVER_ERROR, which lands in the default branch
            // and does nothing.
            int resultCode = bundle.getInt("CHANGE_USER_RESULT_CODE", ChangeUserResult.SERVER_ERROR.getValue());
            ChangeUserResult result = ChangeUserResult.getByValue(resultCode);
            switch (result) {
                case LOGIN_SUCCESS:
                    boolean restrictionModeChanged = false;
                    SharedPreferencesHandler sharedPreferencesHandler =
                            MyApplicationContext.getSharedPreferencesHandler();
                    // The previous value is saved as history before forcing the mode on; inside
                    // this branch that saved value is always false.
                    if (!sharedPreferencesHandler.isRestrictedMode()) {
                        sharedPreferencesHandler.setRestrictedModeHistoryValue(sharedPreferencesHandler.isRestrictedMode());
                        sharedPreferencesHandler.setRestrictedMode(true);
                        restrictionModeChanged = true;
                    }
                    if (!sharedPreferencesHandler.isConstrictedTaskList()) {
                        sharedPreferencesHandler.setConstrictedTaskListHistoryValue(sharedPreferencesHandler.isConstrictedTaskList());
                        sharedPreferencesHandler.setIsConstrictedTaskList(true);
                        restrictionModeChanged = true;
                    }
                    // The task set reloads after one second, on a Handler bound to the looper of
                    // the thread running onReceive.
                    new Handler().postDelayed(() -> TaskSetHandler.getInstance().loadTaskSet(null), 1000);
                    // The restart dialog appears only if at least one setting was switched on,
                    // e.g. restricted mode already on but constricted list off still shows it.
                    if (restrictionModeChanged) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // The dialog is posted 1.5 seconds later, so the activity may be gone
                            // by then.
                            if (MainActivity.getInstance() == null) {
                                return;
                            }
                            new FarmpilotDialogBuilder(MainActivity.getInstance())
                                    .setTitle(R.string.title_fleet_vehicle_radar)
                                    .setMessage(R.string.app_config_changed_message)
                                    .setCancelable(false)
                                    .addButton(R.string.alertOk, (dialog, which) -> {
                                        dialog.dismiss();
                                        // OK is the only button and the dialog is not cancelable,
                                        // so closing it always restarts the app.
                                        MyApplicationContext.getInstance().restartApp();
                                    })
                                    .create()
                                    .show();
                        }, 1500);
                    }
                    // Leaves this screen at once, before either delayed task runs.
                    MainActivity.getInstance().onBackPressed();
                    break;
                default:
            }
        }
    }
}
