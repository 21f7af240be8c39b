/*
 * A base map fragment that embeds the map view inside an overlay layout supplied by each subclass
 * and wires zoom and map-option buttons. It hands the ready map to the subclass's onMapReady. The
 * googleMap field is filled asynchronously in onStart, so every direct use of it checks for null,
 * while camera jumps go through getMapAsync and wait for the map. The chosen map type lives in
 * mapType and is reapplied on every start. A broadcast receiver for KML updates is registered on
 * resume and removed on stop; each broadcast clears the KML tile cache and asks for missing icons
 * to be downloaded.
 */
package de.garbenor.farmpilot.app.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.TileOverlay;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.map.kml.KmlManagementFragment;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

public abstract class ZoomMapBaseFragment extends SupportMapFragment implements GoogleMap.OnMapClickListener {

    public static final String LOGTAG = ZoomMapBaseFragment.class.getName();

    /**
     * These values must match the order of the entries in R.array.edit_map_option_items, because
     * the dialog reports the tapped position.
     */
    public static final int OPTION_KEY_TYPE_MAP = 0;
    public static final int OPTION_KEY_TYPE_SATTELITE = 1;
    public static final int OPTION_KEY_TYPE_TERRAIN = 2;
    public static final int OPTION_KEY_TYPE_HYBRID = 3;
    public static final int OPTION_KEY_KML_LAYER = 4;

    /**
     * Reapplied to the map in onStart and after each option-dialog choice, so a choice survives
     * the fragment being restarted.
     */
    protected int mapType = GoogleMap.MAP_TYPE_NORMAL;

    protected boolean discardChanges = false;

    /**
     * Stays null until the getMapAsync callback in onStart runs. Code that reads it directly has
     * to handle that.
     */
    public GoogleMap googleMap;
    private FrameLayout mapViewContainer;

    /**
     * A single shared instance for every fragment and every caller; see getRefPoint1MarkerOptions.
     */
    private static MarkerOptions refPoint1MarkerOptions;

    public float currentZoomLevel;
    private View rootView;
    TileOverlay kmlOverlay;

    private KmlUpdateReceiver kmlUpdateReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The map's own view has to exist before it can be placed into the subclass's container
        // below. The buttons are looked up in rootView, so they must come from the subclass
        // layout.
        final View mapFragmentView = super.onCreateView(inflater, container, savedInstanceState);
        rootView = onCreateMapOverlayView(inflater, container, savedInstanceState);
        mapViewContainer = (FrameLayout) rootView.findViewById(R.id.map_fragment_container);
        mapViewContainer.addView(mapFragmentView);
        initMapOptionsButton(rootView);
        initZoomInButton(rootView);
        initZoomOutButton(rootView);
        initMap();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start and reapplies the last chosen type kept in mapType.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMv) {
                // This is the only place the field is assigned. The zoom buttons and the option
                // dialog do nothing to the map until this callback has run.
                googleMap = googleMv;
                googleMap.setMapType(mapType);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initMap() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMv) {
                // The click listener is attached before the subclass callback, so a subclass can
                // replace it there if it needs to.
                googleMv.setOnMapClickListener(ZoomMapBaseFragment.this);
                ZoomMapBaseFragment.this.onMapReady(googleMv);
            }
        });
    }


    private void initZoomOutButton(final View mapFragmentRootView) {
        View zoomOutButton = mapFragmentRootView.findViewById(R.id.mapZoomOutButtonX);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                zoomOut();
            }
        });
        zoomOutButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the normal click zoom does not also
                // fire. Zoom 1 is the widest view; the zoom-in button uses 17 as its close-up
                // level.
                if (googleMap == null) return true;
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(1));
                return true;
            }
        });
    }

    private void initZoomInButton(final View mapFragmentRootView) {
        View zoomInButton = mapFragmentRootView.findViewById(R.id.mapZoomInButtonX);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                zoomIn();
            }
        });
        zoomInButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (googleMap == null) return true;
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(17));
                return true;
            }
        });
    }

    private void zoomIn() {
        if (googleMap == null) {
            return;
        }
        googleMap.animateCamera(CameraUpdateFactory.zoomIn());

    }

    private void zoomOut() {
        if (googleMap == null) {
            return;
        }
        googleMap.animateCamera(CameraUpdateFactory.zoomOut());
    }

    private void jumpToOwnPosition() {
        Location mCurrentLocation;

        // Only latitude and longitude are copied from the last known fix. With no fix a toast is
        // shown and the camera stays put.
        Location targetBasePoint = new Location("target point");

        LocationProvider locationProvider = LocationProvider.getInstance();
        mCurrentLocation = locationProvider.getLastKnownLocation();

        if (mCurrentLocation != null) {
            targetBasePoint.setLatitude(mCurrentLocation.getLatitude());
            targetBasePoint.setLongitude(mCurrentLocation.getLongitude());
            jumpToLocation(targetBasePoint, true, true);
        } else {
            Toast.makeText(MyApplicationContext.getInstance(), R.string.no_location_found, Toast.LENGTH_LONG).show();
        }
    }


    public void initMapOptionsButton(final View mapFragmentRootView) {
        View mapOptionsButton = mapFragmentRootView.findViewById(R.id.mapOptionsButton);
        mapOptionsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FarmpilotDialogBuilder dialogBuilder = new FarmpilotDialogBuilder(getActivity());

                dialogBuilder.setItems(R.array.edit_map_option_items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case OPTION_KEY_TYPE_MAP:
                                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                                        break;
                                    case OPTION_KEY_TYPE_SATTELITE:
                                        mapType = GoogleMap.MAP_TYPE_SATELLITE;
                                        break;
                                    case OPTION_KEY_TYPE_TERRAIN:
                                        mapType = GoogleMap.MAP_TYPE_TERRAIN;
                                        break;
                                    case OPTION_KEY_TYPE_HYBRID:
                                        mapType = GoogleMap.MAP_TYPE_HYBRID;
                                        break;
                                    // Opens the KML dialog without changing mapType. The
                                    // setMapType call below then just reapplies the current type.
                                    case OPTION_KEY_KML_LAYER:
                                        KmlManagementFragment kmlManagementFragment = new KmlManagementFragment();
                                        kmlManagementFragment.show(MainActivity.getInstance().getSupportFragmentManager(), null);
                                        break;
                                    default:
                                        Log.e(LOGTAG, "Map type not supported!");
                                        break;
                                }
                                // If the map is not ready yet, the choice is only stored and
                                // onStart applies it later.
                                if (googleMap != null) {
                                    googleMap.setMapType(mapType);
                                }
                            }

                        });

                dialogBuilder.create().show();
            }
        });
    }


    /**
     * Each call moves the same shared object to the new position. Any reference returned earlier
     * now points there too, so callers should use it right away, for example by passing it
     * straight to addMarker. The icon is loaded only on the first call.
     */
    public static MarkerOptions getRefPoint1MarkerOptions(LatLng position) {
        if (ZoomMapBaseFragment.refPoint1MarkerOptions == null) {
            ZoomMapBaseFragment.refPoint1MarkerOptions = new MarkerOptions();
            ZoomMapBaseFragment.refPoint1MarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.google_map_marker_green));
        }
        ZoomMapBaseFragment.refPoint1MarkerOptions.position(position);

        return ZoomMapBaseFragment.refPoint1MarkerOptions;
    }

    /**
     * With zoomIn the zoom becomes at least 17: a camera at 12 jumps to 17, one at 19 stays at 19.
     * Without zoomIn the current zoom is kept. Before the map exists, 17 is always used.
     */
    protected void jumpToLocation(Location location, boolean animate, boolean zoomIn) {
        float currentZoom;

        if (googleMap != null) {
            currentZoom = googleMap.getCameraPosition().zoom;
            if (zoomIn) {
                currentZoom = Math.max(currentZoom, 17f);
            }
        } else {
            currentZoom = 17f;
        }

        jumpToLocationOnMap(location, currentZoom, 0, animate);
    }

    protected void jumpToLocationWithZoom(Location location, boolean animate, float zoomLevel) {
        jumpToLocationOnMap(location, zoomLevel, 0, animate);
    }

    public void jumpToLocationOnMap(final Location location, final float zoom, final float bearing, final boolean isAnimatedJump) {
        final LatLng target = new LatLng(location.getLatitude(), location.getLongitude());

        // The target position is built immediately and applied once the map is ready. Bearing and
        // tilt are passed through as given, so callers get a flat, north-up view when they pass 0.
        final CameraPosition cameraPosition = new CameraPosition.Builder().target(target).bearing(bearing).zoom(zoom).tilt(0).build();
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMv) {
                if (isAnimatedJump) {
                    // An animated jump takes 500 ms with no completion callback. The other branch
                    // switches instantly.
                    googleMv.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);
                } else {
                    googleMv.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });
    }

    protected void setButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        if (enabled) {
            button.setTextColor(getResources().getColor(R.color.textColorButton));
            button.setBackgroundResource(R.drawable.btn_blue_dark_selector);
        } else {
            button.setTextColor(getResources().getColor(R.color.fp_gray_verry_light));
            button.setBackgroundResource(R.drawable.btn_gray_light);
        }
    }


    public abstract View onCreateMapOverlayView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    abstract protected void onMapReady(GoogleMap googleMap);


    /*===============================================================
    Receiver
    ===============================================================*/
    //KML

    private void refreshKmlLayer() {
        // Clearing the tile cache makes the overlay fetch its tiles again, so they reflect the
        // updated KML data. Nothing is cleared when no overlay is set.
        if (kmlOverlay != null) {
            kmlOverlay.clearTileCache();
        }
        MyApplicationContext.getInstance().getKmlIconDownloader().downloadMissingIcons();
    }

    private void initKmlUpdateReceiver() {
        // The null check stops a second registration when onResume runs again without an onStop in
        // between. The receiver is registered on the application context, not on the fragment's
        // activity.
        if (kmlUpdateReceiver == null) {
            kmlUpdateReceiver = new KmlUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter("kml.update.intent");
            MainActivity.getInstance().getApplicationContext().registerReceiver(kmlUpdateReceiver, intentFilter);
        }
    }

    private void disconnectKmlUpdateReceiver() {
        if (kmlUpdateReceiver != null) {
            disconnectBroadcastReceiver(kmlUpdateReceiver);
            // Set back to null so the next onResume registers a fresh receiver.
            kmlUpdateReceiver = null;
        }
    }

    private void disconnectBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        if (broadcastReceiver == null) return;
        MainActivity.getInstance().getApplicationContext().unregisterReceiver(broadcastReceiver);
    }


    /*===============================================================
    Lifecycle
    ===============================================================*/

    @Override
    public void onResume() {
        super.onResume();

        // Plug in receiver
        initKmlUpdateReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();

        disconnectKmlUpdateReceiver();
    }

    private class KmlUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for every "kml.update.intent" broadcast received while registered.
            refreshKmlLayer();
        }
    }
}
