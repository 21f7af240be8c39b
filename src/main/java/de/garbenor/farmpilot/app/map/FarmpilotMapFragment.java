/*
 * Hosts the main map screen and layers a farm's data onto the clustered, location-aware base map:
 * field and KML tile overlays, KML layers, field markers, favorites, vehicles, reference-point
 * markers, tour lines and the recorded position history. Broadcast receivers registered on the
 * application context drive most redraws. Each init method registers its receiver only while the
 * field is null, and the matching disconnect method unregisters it and sets the field back to
 * null. Nearly all drawing runs inside getMapAsync callbacks, so it waits until the map exists,
 * and most entry points return early once isTearingDown is set. Each location fix is stored in the
 * database, appended to coloured history polylines, and the stored history is trimmed and
 * simplified at fixed intervals.
 */
package de.garbenor.farmpilot.app.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.goebl.simplify.PointExtractor;
import com.goebl.simplify.Simplify;
import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.model.BitmapDescriptor;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.Dash;
import com.google.android.m4b.maps.model.Gap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.MapStyleOptions;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.PatternItem;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;
import com.google.android.m4b.maps.model.TileOverlay;
import com.google.android.m4b.maps.model.TileOverlayOptions;
import com.google.maps.android.kml.KmlLayer;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.FavoriteMode;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.favorites.FavoriteDetailFragment;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPositionHistoryPointDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Favorite;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlFile;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlPlacemark;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldWay;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PositionHistoryPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.map.kml.KmlIconDownloader;
import de.garbenor.farmpilot.app.map.kml.KmlManagementFragment;
import de.garbenor.farmpilot.app.map.kml.KmlTileProvider;
import de.garbenor.farmpilot.app.map.tiles.FieldRenderMode;
import de.garbenor.farmpilot.app.map.tiles.FieldTileProvider;
import de.garbenor.farmpilot.app.map.tiles.FieldTilesDataProvider;
import de.garbenor.farmpilot.app.members.NewTrackedVehicle;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.members.vehicletracking.ArrowInfo;
import de.garbenor.farmpilot.app.members.vehicletracking.DirectionArrowUtil;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.search.LatLngBoundingBox;
import de.garbenor.farmpilot.app.tasks.BufferedTasksQuery;
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;
import de.garbenor.farmpilot.app.tasks.adhoc.AdHocField;
import de.garbenor.farmpilot.app.utils.AccessWayUtil;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.NavigationUtil;
import de.garbenor.farmpilot.app.utils.TrafficMonitorUtil;
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.fieldmap.ClusterMapWithLocationHandlingFragment;
import de.garbenor.farmpilot.fieldmap.FieldMarker;
import de.garbenor.farmpilot.fieldmap.SizeUtil;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fields such as defaultMap, secondMap, fieldMarkerManager, isTearingDown and mMapTypeButton are
 * not declared in this class, so they come from ClusterMapWithLocationHandlingFragment. The same
 * holds for the add and remove helpers used for the click listeners.
 */
public class FarmpilotMapFragment extends ClusterMapWithLocationHandlingFragment {

    public static final String TAG = FarmpilotMapFragment.class.getSimpleName();
    /**
     * Action for broadcasts handled by KmlUpdateReceiver, which reloads the KML layers and clears
     * both KML tile caches.
     */
    public static final String KML_UPDATE_INTENT = "kml.update.intent";
    /**
     * Action matched by MapLoadingReceiver. Its boolean extra "booleanPayload" shows or hides the
     * loading indicator, and a missing extra hides it.
     */
    public static final String MAP_LOADING_INTENT = "map.loading.intent";
    public static final int CAMERA_ANIMATION_DURATION_MS = 500;
    public static final int POSITION_HISTORY_LINE_WIDTH = 10;
    /**
     * Colour of history segments recorded while a task was running; other points use
     * POSITION_HISTORY_LINE_COLOR. A change between the two starts a new polyline in
     * addToPositionHistoryOnMap.
     */
    public static final int POSITION_HISTORY_LINE_COLOR_TASK_STARTED = 0xff00ff00;
    public static final int POSITION_HISTORY_LINE_COLOR = 0xffff0000;
    /**
     * Colour of the dashed line for the other vehicle's history, drawn by
     * showCurrentVehiclePositionHistoryPoints.
     */
    public static final int VEHICLE_POSITION_HISTORY_LINE_COLOR = 0xff0000ff;
    public static final int TOUR_LINE_WIDTH = 4;
    /**
     * The tour line has a higher z-index than the day tour line (5 over 4) and is narrower, so it
     * stays visible where the two run over each other.
     */
    public static final float TOUR_LINE_Z_INDEX = 5;
    public static final int DAY_TOUR_LINE_WIDTH = 8;
    public static final float DAY_TOUR_LINE_Z_INDEX = 4;
    /**
     * Counts appended history points. When a countdown reaches zero, the last polyline is replaced
     * by a newly added one instead of being updated through setPoints, and the countdown is reset
     * to this value.
     */
    public static final int POSITION_HISTORY_REDRAW_INTERVALL_IN_UPDATES = 1000;
    /**
     * Every this many stored locations, the whole stored history is simplified. Once more than six
     * times this many points are drawn, the oldest batch of this size is dropped. With 200,
     * trimming starts above 1200 points and keeps 1000 or more.
     */
    public static final int POSITION_HISTORY_SIMPLIFYING_INTERVAL = 200;
    public static final int PATTERN_DASH_LENGTH = 20;
    public static final int PATTERN_GAP_LENGTH = 10;
    /**
     * Repeating stroke pattern for the vehicle history line: a gap of PATTERN_GAP_LENGTH followed
     * by a dash of PATTERN_DASH_LENGTH.
     */
    public static final List<PatternItem> DASHED_LINE_PATTERN = Arrays.asList(new Gap(PATTERN_GAP_LENGTH), new Dash(PATTERN_DASH_LENGTH));

    /**
     * Cluster start threshold set in setUpMap when relaxed clustering is enabled; otherwise the
     * threshold is 5.
     */
    public static final int RELAXED_CLUSTERING_START_TRESHOLD = 50;

    /**
     * Static, so it outlives fragment instances: only the first onResume in the process jumps to
     * the last known location.
     */
    private static boolean isFirstStart = true;

    /**
     * Overlay handles are kept so the recreate methods can remove the old overlay before adding a
     * new one, and so refresh calls can clear their tile caches.
     */
    private TileOverlay kmlOverlay;
    private TileOverlay kmlOverlayOverview;
    private TileOverlay fieldOverlay;
    /**
     * Created on the first recreateFieldOverlay call and reused afterwards; later overlays reuse
     * the same provider.
     */
    private FieldTileProvider fieldTileProvider;

    /**
     * Own master vehicle, read again in onVehiclesChanged. Only the overview painter and the
     * slave-specific overview framing use it.
     */
    private NewTrackedVehicle masterVehicle = null;
    /**
     * Separate renderers keep the marker state of the main map and the overview map apart. The
     * main map renderer also resolves vehicle marker clicks.
     */
    private VehicleRenderer mainMapVehicleRenderer = new VehicleRenderer();
    private VehicleRenderer overviewMapVehicleRenderer = new VehicleRenderer();

    private TasksetDownloadAvailableReceiver tasksetDownloadAvailableReceiver;
    private DailyMobileTrafficExhaustedReceiver dailyMobileTrafficExhaustedReceiver;
    private KmlUpdateReceiver kmlUpdateReceiver;
    private MapUpdateReceiver mapUpdateReceiver;
    private MapOverlayRefreshReceiver mapOverlayRefreshReceiver;
    private MapLoadingReceiver mapLoadingReceiver;
    private VehiclesChangedReceiver vehiclesChangedReceiver;
    private JumpToPositionReceiver jumpToPositionReceiver;
    private JumpToSelectedTaskReceiver jumpToSelectedTaskReceiver;
    private TaskStatusChangedReceiver taskStatusChangedReceiver;
    private KmlTileProvider kmlTileProvider;
    /**
     * KML files not drawn through the tile provider become KmlLayer objects. They are kept here so
     * updateKmlLayers can take them off the map before loading them again.
     */
    private List<KmlLayer> kmlLayers = new ArrayList<>();

    private ImageButton mNavigateButton;
    /**
     * Navigation selections. A KML click sets the placemark and a ref point 2 marker click sets
     * the field, and either one keeps the navigate button visible. hideClickInfoWindow resets
     * both, but only when it has info-window markers to remove.
     */
    private KmlPlacemark selectedKmlPlacemark;
    private Partfield selectedPartfield;

    /**
     * Shared by all ref point 2 markers and built lazily by getRefPoint2MarkerOptions.
     */
    private static MarkerOptions refPoint2MarkerOptions;
    private RelativeLayout mTopLayout;
    private RelativeLayout mBottomLayout;
    private RelativeLayout mLeftLayout;
    private RelativeLayout mRightLayout;

    /**
     * Invisible markers that exist only to show an info window for a clicked KML placemark or ref
     * point 2.
     */
    private List<Marker> infoWindowMarker = new ArrayList<>();

    /**
     * Lets a marker click find the ref point 2 behind a marker. It is rebuilt together with the
     * lines in refPoint2Line by updateSelectedTaskInformations.
     */
    private HashMap<Marker, PartfieldPoint> refPoint2Marker = new HashMap<>();
    private List<Polyline> refPoint2Line = new ArrayList<>();
    /**
     * Options of the newest history segment. New points are added here and then copied to the last
     * polyline in positionHistoryLineOnMapList.
     */
    private PolylineOptions positionHistoryLineOptions;
    private PolylineOptions tourLineOptions;
    private PolylineOptions dayTourLineOptions;
    private Polyline tourLine;
    private Polyline dayTourLine;

    /**
     * Null means no history is drawn. clearPositionHistoryOnMap resets it to null, and
     * getPositionHistorySize counts the points across all of its polylines.
     */
    private List<Polyline> positionHistoryLineOnMapList;
    private List<Polyline> vehiclePositionHistoryLineOnMapList = new ArrayList<>();

    /**
     * Stored locations since the last simplification; simplifyPositionHistory resets it to zero
     * when it reaches POSITION_HISTORY_SIMPLIFYING_INTERVAL.
     */
    private int positionHistoryCountSinceSimplify = 0;
    private int positionHistoryRedrawCountdown = POSITION_HISTORY_REDRAW_INTERVALL_IN_UPDATES;
    private int vehiclePositionHistoryRedrawCountdown = POSITION_HISTORY_REDRAW_INTERVALL_IN_UPDATES;
    private HashMap<String, Task> taskHashMap;
    /**
     * A queue of one for marker building. While buildMarkerListTask runs, only the newest task
     * list and callback are parked here, and a later request overwrites an earlier parked one.
     */
    private List<Task> taskListWaitingToBeDisplayed;
    private OnMarkerListLoadedListener callbackWaitingForMarkerList;
    private AsyncTask<Void, Void, List<FieldMarker>> buildMarkerListTask;

    private ImageButton tasksetDownloadButton;
    /**
     * The favorite icon is decoded on first use. The map links each favorite marker to its
     * favorite so that clicks and clearing can find it.
     */
    BitmapDescriptor favIcon = null;
    Map<Marker, Favorite> markerToFavorite = new HashMap<>();
    private View mapLoadingIndicator;
    /**
     * Last fix from onLocationChanged. centerOverviewOnMaster includes it in the overview bounds
     * next to the master.
     */
    private Location currentLocation;
    private NavigationArrow vehicleTrackingNavArrow;
    private NavigationArrow refPoint2NavArrow;
    private UpdateTourlineTask updateTourlineTask;
    private UpdateDayTourlineTask updateDayTourlineTask;
    /**
     * Starts at construction time. onMarkerClickListener swallows any click within 50 ms of the
     * last accepted one.
     */
    long lastMarkerKlickTimestamp = System.currentTimeMillis();

    /**
     * Looks for KML placemarks near the tap first, among the displayed files and at the rounded
     * zoom level. If any are found they get an info window. Otherwise an open info window is
     * closed and the tap is tested against field polygons.
     */
    private GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            if (isTearingDown) {
                return;
            }
            Long[] displayedKmlFiles = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().getIdsOfDisplayedFiles();
            List<KmlPlacemark> markerNearClick = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlPlacemarkDao().getMarksNearClick(displayedKmlFiles, Math.round(getCurrentZoom()), latLng);

            if (!markerNearClick.isEmpty()) {
                onKmlMarkClick(markerNearClick);
            } else {
                hideClickInfoWindow();
                handleFieldPolygonClick(latLng);
            }
        }
    };

    /**
     * Does nothing when no info-window marker exists, so both selections are left unchanged in
     * that case.
     */
    private void hideClickInfoWindow() {
        if (infoWindowMarker.size() > 0) {
            for (Marker marker : infoWindowMarker) {
                marker.remove();
            }
            infoWindowMarker.clear();
            selectedKmlPlacemark = null;
            selectedPartfield = null;
            updateNavigationButtonVisibility();
        }
    }

    /**
     * Runs once the map is ready so the invisible marker can be added. The current zoom decides
     * whether an info window is shown at all.
     */
    private void onKmlMarkClick(final List<KmlPlacemark> markerNearClick) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                float zoom = getCurrentZoom();
                // At zoom 9 or below a KML click only closes any open info window and shows no
                // title.
                if(zoom <= 9) {
                    hideClickInfoWindow();
                } else {
                    // Names are joined with ", " and the last two characters are cut off. For
                    // example, the names "A", null and "B" give "A, B". When all names are null
                    // the title stays empty.
                    String markerTitle = "";
                    for (KmlPlacemark km : markerNearClick) {
                        if(km.getName() != null) {
                            markerTitle += km.getName() + ", ";
                        }
                    }

                    if(!"".equals(markerTitle)) {
                        markerTitle = markerTitle.substring(0,markerTitle.length() - 2);
                    }

                    // The info window is anchored at the first placemark's maximum latitude and
                    // longitude. That placemark also becomes the KML navigation target.
                    LatLng location = new LatLng(markerNearClick.get(0).getMaxLatitude(), markerNearClick.get(0).getMaxLongitude());
                    Marker marker = map.addMarker(new MarkerOptions().position(location)
                            .title(markerTitle)
                    );
                    // Alpha 0 hides the pin, so only its info window shows at the spot.
                    marker.setAlpha(0);
                    marker.showInfoWindow();
                    infoWindowMarker.add(marker);
                    selectedKmlPlacemark = markerNearClick.get(0);
                    updateNavigationButtonVisibility();
                }
            }
        });
    }

    /**
     * The field becomes the navigation selection even when no info window is added.
     */
    private void handleRefPoint2Click(final Partfield partField, final PartfieldPoint selectedRefpoint2) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                selectedPartfield = partField;

                // Only a name equal to "" suppresses the window; a null name still gets a marker
                // with a null title.
                if(!"".equals(selectedRefpoint2.getName())) {
                    LatLng location = new LatLng(selectedRefpoint2.getLatitude(), selectedRefpoint2.getLongitude());
                    Marker marker = map.addMarker(new MarkerOptions().position(location)
                            .title(selectedRefpoint2.getName())
                    );
                    marker.setAlpha(0);
                    marker.showInfoWindow();
                    infoWindowMarker.add(marker);
                }
                updateNavigationButtonVisibility();
            }
        });


    }

    /**
     * Fields come from the DAO as candidates that may contain the point, and each is then checked
     * with Partfield.contains. The tasks of all matching fields go to onTaskSelected. Nothing
     * happens when no field matches or the matching fields have no tasks.
     */
    private void handleFieldPolygonClick(LatLng latLng) {
        List<Partfield> fields = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getAllPartfieldsPossiblyContaining(latLng.latitude, latLng.longitude);
        List<Partfield> filteredFields = new ArrayList<>();

        for(Partfield field : fields) {
            LatLng latLngPoint = new LatLng(latLng.latitude, latLng.longitude);
            if(field.contains(latLngPoint)) {
                filteredFields.add(field);
            }
        }

        if(filteredFields.isEmpty()) {
            return;
        }

        // Tasks of several overlapping fields are merged into one list, so the selection dialog
        // can offer tasks of different fields.
        List<Task> tasks = new ArrayList<>();
        for(Partfield field : filteredFields) {
            tasks.addAll(field.getTasks());
        }

        if(tasks.isEmpty()) {
            return;
        } else {
            onTaskSelected(tasks);
        }

    }


    private String[] getFieldDialogOptions(List<Partfield> selectedFields) {
        String[] options = new String[selectedFields.size()];
        int i = 0;
        for (Partfield field : selectedFields) {
            options[i] = field.getDescription();
            i++;
        }
        return options;
    }

    /**
     * Builds one label per task, in list order, as "sequence - description". The field description
     * is added in brackets when the task has a field, for example "12 - Spraying (North)".
     */
    private String[] getTaskDialogOptions(List<Task> selectedTasks) {
        String[] options = new String[selectedTasks.size()];
        int i = 0;
        for (Task task : selectedTasks) {
            String taskLabel = task.getSequenceNumber() + " - " + task.getDescription();
            Partfield field = task.getPartfield();
            if(field != null) {
                taskLabel += " (" + field.getDescription() + ")";
            }
            options[i] = taskLabel;
            i++;
        }
        return options;
    }

    /**
     * Passes the favorite through MainActivity's static field, then asks the activity to show its
     * details.
     */
    private void onFavoriteSelected(Favorite f) {
        MainActivity.selectedFavorite = f;
        MainActivity.getInstance().broadcastShowFavDetails();
    }

    /**
     * A single task opens directly. Several tasks are sorted by sequence number and offered in a
     * list dialog, and the clicked index is looked up in the sorted list. The sort works in place,
     * so the caller's list is reordered too.
     */
    private void onTaskSelected(final List<Task> selectedTasks) {
        if (selectedTasks == null || selectedTasks.isEmpty()) {
            return;
        }
        if (selectedTasks.size() == 1) {
            onTaskSelected(selectedTasks.get(0));
        } else {
            // Ascending sequence number. For example, tasks 7, 3 and 5 appear as 3, 5, 7, matching
            // the labels from getTaskDialogOptions.
            Collections.sort(selectedTasks, new Comparator<Task>() {
                @Override
                public int compare(Task task1, Task task2) {
                    return task1.getSequenceNumber() - task2.getSequenceNumber();
                }
            });
            DialogUtil.showListDialog(getActivity(), R.string.alertSelectTaskOfField, getTaskDialogOptions(selectedTasks),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Task task = selectedTasks.get(which);
                            onTaskSelected(task);
                        }
                    }
            );
        }
    }

    /**
     * In day-tour editing mode a click toggles the task's day-tour membership instead of opening
     * it. Otherwise the task list jumps to the task, its details are toggled, and a jump to the
     * task is broadcast with the zoom-on-click preference as second argument.
     */
    private void onTaskSelected(Task task) {
        if(isTearingDown) {
            return;
        }
        if (MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode()) {
            toggelDayTourListStatus(task);
        } else {
            AppLocalBroadcaster.broadcastJumpListToTask(task.getIdRef());
            TaskHandler.getInstance().showOrHideTaskDetails(task);

            // The preference stores the disabled state, so it is negated here.
            boolean jumpOnClick = !MyApplicationContext.getSharedPreferencesHandler().isMapMarkerZoomOnClickDisabled();
            TaskHandler.getInstance().broadcastJumpToSelectedTask(true, jumpOnClick);
        }
    }

    /**
     * Adds the task to the day tour or removes it, then saves it and tells the map, the task list
     * and the header to refresh.
     */
    private void toggelDayTourListStatus(Task task) {
        // A new member goes after the highest existing day-tour number. With none yet it gets 0;
        // with a last number of 4 it gets 5. Removal sets the number to null.
        if (task.getDayTourOrderNumber() == null) {
            Integer lastDayNumber = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getLastDayTourNumber();
            Integer nextDayNumber;
            if (lastDayNumber == null) {
                nextDayNumber = 0;
            } else {
                nextDayNumber = lastDayNumber + 1;
            }
            task.setDayTourOrderNumber(nextDayNumber);
        } else {
            task.setDayTourOrderNumber(null);
        }
        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(task);
        TaskHandler.getInstance().broadcastMapUpdate();
        TaskHandler.getInstance().broadcastTaskListUpdate(false);

        MainActivity.getInstance().getHeaderMenu().updateDayTourHeader();
    }


    /**
     * Asks for confirmation before starting external navigation to the clicked vehicle.
     */
    private void handleVehicleMarkerClick(final NewTrackedVehicle trackedVehicle) {
        String title = getString(R.string.alertNavigateToVehicleTitle);
        String message = getString(R.string.alertNavigateToVehicleMessage);

        String okLabel = getString(R.string.alertYes);
        String cancelLabel = getString(R.string.alertNo);

        // The vehicle name goes on its own line under the prompt.
        message += "\n" + trackedVehicle.getName();

        DialogUtil.showYesNoDialog(MainActivity.getInstance(), title, message, okLabel, cancelLabel, new YesNoDialogClickListener() {
            @Override
            public void onYesPressed(DialogInterface dialog) {
                // The location is read again when Yes is pressed, because it may have changed or
                // been lost while the dialog was open.
                if (trackedVehicle.getLocation() != null) {
                    navigateToVehicle(trackedVehicle.getLocation(), trackedVehicle.getName());
                } else {
                    Toast.makeText(MainActivity.getInstance(), "Invalid location", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }

            @Override
            public void onNoPressed(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Factory that attaches the arguments bundle before the fragment is added.
     */
    public static FarmpilotMapFragment getInstance(Bundle args) {
        FarmpilotMapFragment mf = new FarmpilotMapFragment();
        mf.setArguments(args);
        return mf;
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
    }

    /**
     * This is where we initialize the UI of this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class inflates the layout, which must contain the ids looked up below.
        View curView = super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(false);

        // The four border layouts are where NavigationArrow places arrows for targets outside the
        // visible area.
        mapLoadingIndicator = curView.findViewById(R.id.mapLoadingIndicator);
        mTopLayout = (RelativeLayout) curView.findViewById(R.id.top);
        mBottomLayout = (RelativeLayout) curView.findViewById(R.id.bottom);
        mLeftLayout = (RelativeLayout) curView.findViewById(R.id.left);
        mRightLayout = (RelativeLayout) curView.findViewById(R.id.right);

        // Red arrow toward the tracked vehicle when it is outside the view. Tapping it switches
        // following off and pans the main map to the vehicle.
        vehicleTrackingNavArrow = new NavigationArrow(R.drawable.navigation_arrow_red);

        vehicleTrackingNavArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (defaultMap == null || isTearingDown) {
                    return;
                }
                NewTrackedVehicle vehicle = NewVehicleTrackingHandler.getInstance().getTrackedVehicle();
                if (vehicle == null || vehicle.getLocation() == null) {
                    return;
                }
                // Following is turned off, and saved to preferences by the override below, before
                // the camera animation starts.
                setDefaultMapFollowingLocation(false);
                CameraUpdate center = CameraUpdateFactory.newLatLng(vehicle.getLocation());
                defaultMap.animateCamera(center, CAMERA_ANIMATION_DURATION_MS, null);
            }
        });

        // Blue arrow toward ref point 2 of the last selected task's field. Tapping it pans there.
        refPoint2NavArrow = new NavigationArrow(R.drawable.navigation_arrow_blue);

        refPoint2NavArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (defaultMap == null || isTearingDown || !isRefPoint2ToDisplay()) {
                    return;
                }
                setDefaultMapFollowingLocation(false);

                // isRefPoint2ToDisplay has just confirmed that the last selected task has a field
                // with at least one ref point 2 in the database.
                Partfield partfield = TaskHandler.getInstance().getLastSelectedTask().getPartfield();
                PartfieldPoint partfieldPoint = partfield.getFirstRefPoint2();
                LatLng point = new LatLng(partfieldPoint.getLatitude(), partfieldPoint.getLongitude());
                CameraUpdate center = CameraUpdateFactory.newLatLng(point);
                defaultMap.animateCamera(center, CAMERA_ANIMATION_DURATION_MS, null);
            }
        });

        initTasksetDownloadButton(curView);
        initNaviagtionButton(curView);
        updateKmlLayers();

        // Overlays and the camera position saved in onDestroy are applied once the map exists. The
        // KML layers above load through their own getMapAsync.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                recreateKmlOverlays(map, false);
                recreateFieldOverlay(map);
                setCameraPosition(map);
            }
        });
        return curView;
    }

    /**
     * Tapping the hint requests location permission. On API 29 and above, background location is
     * then requested as a second step. In both paths the status and the LocationProvider are
     * initialized and the hint is updated once the last request returns.
     */
    @Override
    protected void initLocationPermissionView(View curView) {
        locationPersmisson = curView.findViewById(R.id.locationPermissonHint);

        locationPersmisson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().requestLocationPermission(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (Build.VERSION.SDK_INT >= 29) {
                            MainActivity.getInstance().requestBackgroundLocationPermission(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    MainActivity.getInstance().initStatus();
                                    LocationProvider.getInstance().initialize(MainActivity.getInstance());
                                    updateLocationPermissionView();
                                    return false;
                                }
                            });
                        } else {
                            MainActivity.getInstance().initStatus();
                            LocationProvider.getInstance().initialize(MainActivity.getInstance());
                            updateLocationPermissionView();
                        }
                        return false;
                    }
                });
            }
        });
    }

    /**
     * One KmlTileProvider serves both maps. For the main map a new provider is always created; for
     * the overview map the existing one is reused and only created if missing.
     */
    private void recreateKmlOverlays(GoogleMap map, boolean overView) {
        //add kml overlay
        if (!overView || kmlTileProvider == null) {
            kmlTileProvider = new KmlTileProvider();
        }

        // The overview overlay goes onto secondMap, not onto the map passed in. In each branch the
        // old overlay of that map is removed first.
        if (overView) {
            if (kmlOverlayOverview != null) {
                kmlOverlayOverview.remove();
                kmlOverlayOverview = null;
            }
            kmlOverlayOverview = secondMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(kmlTileProvider));
        } else {
            if (kmlOverlay != null) {
                kmlOverlay.remove();
                kmlOverlay = null;
            }
            kmlOverlay = map.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(kmlTileProvider));
        }

        // When the downloader reports all icons done, the layers are reloaded and the tiles
        // repainted so they show the new icons.
        MyApplicationContext.getInstance().getKmlIconDownloader().setOnAllDownloadsFinishedListener(new KmlIconDownloader.OnAllDownloadsFinishedListener() {
            @Override
            public void onAllDownloadsFinished() {
                updateKml();
            }
        });
    }

    /**
     * Reloads the KmlLayer objects and repaints the tiled KML, which may start more icon
     * downloads.
     */
    private void updateKml() {
        updateKmlLayers();
        refreshKmlonCanvas();
    }

    /**
     * create fields
     *
     * @param map
     */
    private void recreateFieldOverlay(GoogleMap map) {
        //add field overlay

        if (fieldTileProvider == null) {
            // Data source for field tiles. Intersecting tasks and the per-field point lists both
            // come from TaskSetHandler, and ad-hoc fields always give an empty list, so none are
            // drawn here.
            FieldTilesDataProvider fieldTilesDataProvider = new FieldTilesDataProvider() {
                @Override
                public List<Task> getTaskIntersectingArea(LatLngBoundingBox worldBoundingBox) {
                    return TaskSetHandler.getInstance().getTaskIntersectingArea(worldBoundingBox);
                }

                @Override
                public List<AdHocField> getAdHocFieldsIntersectingArea(LatLngBoundingBox worldBoundingBox) {
                    return new ArrayList<>();
                }

                @Override
                public HashMap<String, SparseArray<List<SmallPartFieldPoint>>> getFieldIdToPointLists() {
                    return TaskSetHandler.getInstance().fieldIdToPointLists;
                }
            };

            // Uses the application context, so the provider does not hold on to the activity.
            fieldTileProvider = new FieldTileProvider(MainActivity.getInstance().getApplicationContext(), fieldTilesDataProvider, FieldRenderMode.TASKS_DEFAULT);
        }

        // Removes the old overlay first; adding without removing would stack a second field layer
        // on top.
        if (fieldOverlay != null) {
            fieldOverlay.remove();
            fieldOverlay = null;
        }

        fieldOverlay = map.addTileOverlay(new TileOverlayOptions()
                .tileProvider(fieldTileProvider));
    }

    /**
     * Clearing the tile cache makes the map request tiles again from the same provider, so changed
     * task data appears without rebuilding the overlay.
     */
    private void refreshFieldOverlay() {
        if (fieldOverlay != null) {
            fieldOverlay.clearTileCache();
        }
    }

    /**
     * Both KML overlays share the provider, so both caches are cleared.
     */
    private void refreshKmlonCanvas() {
        if (kmlOverlay != null) {
            kmlOverlay.clearTileCache();
        }
        if (kmlOverlayOverview != null) {
            kmlOverlayOverview.clearTileCache();
        }
        // Missing icons are fetched afterwards. When they are done, the listener from
        // recreateKmlOverlays calls updateKml, which repaints again.
        MyApplicationContext.getInstance().getKmlIconDownloader().downloadMissingIcons();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Unlike the other receivers, this one lives from onCreate to onDestroy, so it also fires
        // while the fragment is stopped.
        super.onCreate(savedInstanceState);

        // The null check keeps a recreated view from registering the receiver a second time.
        if (dailyMobileTrafficExhaustedReceiver == null) {
            dailyMobileTrafficExhaustedReceiver = new DailyMobileTrafficExhaustedReceiver();
            IntentFilter intentFilter = new IntentFilter("DAILY_MOBILE_TRAFFIC_EXHAUSTED_INTENT");
            MyApplicationContext.getInstance().registerReceiver(dailyMobileTrafficExhaustedReceiver, intentFilter);
        }
    }

    /**
     * The map-loading receiver is registered only here. The map-loading receiver is
     * not removed by onStop and stays until onDetach. The other receivers are also registered
     * again in onResume, because onStop disconnects them. Each init method skips registration when
     * its receiver already exists.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Markers are requested before the receivers exist, so this first load does not depend on
        // any broadcast.
        updateMarkerAndFields();

        initVehiclesChangedReceiver();
        initMapLoadingReceiver();
        initMapUpdateReceiver();
        initMapOverlayRefreshReceiver();
        initKmlUpdateReceiver();
        initTaskSelectedReceiver();
        initJumpToPositionReceiver();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a configuration change the arrows depend on the new layout sizes, so they are
        // recalculated on the next global layout pass.
        super.onConfigurationChanged(newConfig);
        if (isTearingDown) {
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }
        // The listener removes itself after its first run, so it runs only once per configuration
        // change.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                updateVehicleTracking();
                updateRefPoint2Tracking();
                View view = getView();
                if (view == null) {
                    return;
                }
                // API 15 and below only have the older removal method, which was renamed in later
                // versions.
                if (Build.VERSION.SDK_INT <= 15) {
                    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        // The map listeners and receivers are registered again because onStop removed them. Each
        // init method skips registration if its receiver already exists.
        super.onResume();
        addOnMapClickListener(onMapClickListener);
        addOnMarkerClickListener(onMarkerClickListener);
        addOnMapLongClickListener(onMapLongClicListener);

        initMapUpdateReceiver();
        initMapOverlayRefreshReceiver();
        initKmlUpdateReceiver();
        initTaskSelectedReceiver();
        initJumpToPositionReceiver();
        initTaskStatusChangedReceiver();
        initTasksetDownloadAvailableReceiver();
        initVehiclesChangedReceiver();

        // Jumps without delay, and only for the first fragment in the process.
        if (isFirstStart) {
            jumpToLastKnownLocation(0);
            isFirstStart = false;
        }
        updateCrosshair();
        updateTourLines();
        updateDayTourLines();
        // Calls super directly so the values read from preferences are applied without being
        // written back by this class's overrides.
        super.setDefaultMapFollowingLocation(MyApplicationContext.getSharedPreferencesHandler().isDefaultMapFollowingLocation());
        super.setSecondMapFollowingLocation(MyApplicationContext.getSharedPreferencesHandler().isSecondMapFollowingLocation());

    }

    @Override
    protected void initSecondMap(SupportMapFragment map) {
        super.initSecondMap(map);
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                recreateKmlOverlays(googleMap, true);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // The click listeners and most receivers are removed here. The map-loading and traffic
        // receivers stay registered until onDetach and onDestroy.
        super.onStop();
        removeOnMapClickListener(onMapClickListener);
        removeOnMarkerClickListener(onMarkerClickListener);
        removeOnMapLongClickListener(onMapLongClicListener);
        unrgisterAllReciversAndListeners();

    }

    @Override
    public void onDestroy() {
        // Saves the current camera, which setCameraPosition restores on the next start.
        super.onDestroy();

        if (defaultMap != null) {
            CameraPosition lastCameraPosition = defaultMap.getCameraPosition();
            MyApplicationContext.getSharedPreferencesHandler().setLastCameraPosition(lastCameraPosition);
        }

        // Ends the registration made in onCreate and clears the field, so a later onCreate
        // registers a new receiver.
        if (dailyMobileTrafficExhaustedReceiver != null) {
            MainActivity.getInstance().getApplicationContext().unregisterReceiver(dailyMobileTrafficExhaustedReceiver);
            dailyMobileTrafficExhaustedReceiver = null;
        }
    }

    @Override
    public void onDetach() {
        // Also releases the map-loading receiver, which onStop leaves registered. Each disconnect
        // helper skips a receiver that is already null.
        disconnectMapUpdateReceiver();
        disconnectMapOverlayRefreshReceiver();
        disconnectKmlUpdateReceiver();
        disconnectVehiclesChangedReceiver();
        disconnectMapLoadingReceiver();
        super.onDetach();
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Every camera move repositions both off-screen arrows and broadcasts a traffic update.
        super.onCameraChange(position);
        updateVehicleTracking();
        updateRefPoint2Tracking();
        AppLocalBroadcaster.broadcastTrafficUpdate();
    }

    @Override
    public void setDefaultMapFollowingLocation(boolean jumpToCurrentLocation) {
        // Also stores the flag so onResume can restore it after a restart.
        super.setDefaultMapFollowingLocation(jumpToCurrentLocation);
        MyApplicationContext.getSharedPreferencesHandler().setDefaultMapSettingsJumpToCurrentLocation(jumpToCurrentLocation);
    }

    @Override
    public void setSecondMapFollowingLocation(boolean jumpToCurrentLocation) {
        super.setSecondMapFollowingLocation(jumpToCurrentLocation);
        MyApplicationContext.getSharedPreferencesHandler().setSecondMapSettingsJumpToCurrentLocation(jumpToCurrentLocation);
    }

    private void initTasksetDownloadButton(View curView) {
        // The generic custom map button serves as the task-set download button here.
        tasksetDownloadButton = (ImageButton) curView.findViewById(R.id.mapCustomButton);
        tasksetDownloadButton.setImageResource(R.drawable.btn_download_with_alert_always_white);

        tasksetDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null to loadTaskSet on each tap.
                TaskSetHandler.getInstance().loadTaskSet(null);
            }
        });

        updateButtonVisibility();
    }

    private void updateButtonVisibility() {
        // The download button needs both an available download and fullscreen mode. The map type
        // button depends only on fullscreen.
        if (AppStatus.getInstance().isTaskSetDownloadAvailable() && isFullscreen()) {
            tasksetDownloadButton.setVisibility(View.VISIBLE);
        } else {
            tasksetDownloadButton.setVisibility(View.GONE);
        }
        if (isFullscreen()) {
            mMapTypeButton.setVisibility(View.VISIBLE);
        } else {
            mMapTypeButton.setVisibility(View.GONE);
        }
    }

    private void checkNightMode() {
        // Applies the night style to whichever maps already exist. When the preference is off,
        // nothing is changed here.
        if (MyApplicationContext.getSharedPreferencesHandler().isTaskListNightMode() == true) {
            MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(MainActivity.getInstance(), R.raw.mapstyle_night);
            if (defaultMap != null) {
                defaultMap.setMapStyle(mapStyleOptions);
            }
            if (secondMap != null) {
                secondMap.setMapStyle(mapStyleOptions);
            }
        }
    }

    @Override
    protected void toggleFullscreen() {
        // The activity switches the layout first, then the stored flag is read back so the buttons
        // match the new state.
        if(isTearingDown) {
            return;
        }
        MainActivity.getInstance().toggleMapFullscreen();
        setFullscreen(MyApplicationContext.getSharedPreferencesHandler().isMapFullscreen());
    }

    @Override
    public void setFullscreen(boolean isFullscreen) {
        super.setFullscreen(isFullscreen);
        updateButtonVisibility();
    }

    /**
     * Shows the blue arrow while a ref point 2 of the last selected task is outside the view, and
     * removes it when there is none to show.
     */
    public void updateRefPoint2Tracking() {
        if (isTearingDown) {
            return;
        }
        GoogleMap map = defaultMap;
        if (map == null) {
            return;
        }
        if (isRefPoint2ToDisplay()) {

            Partfield partfield = TaskHandler.getInstance().getLastSelectedTask().getPartfield();
            PartfieldPoint partfieldPoint = partfield.getFirstRefPoint2();
            LatLng refPoint2Location = new LatLng(partfieldPoint.getLatitude(), partfieldPoint.getLongitude());

            refPoint2NavArrow.update(map, refPoint2Location);
        } else {
            refPoint2NavArrow.remove();
        }
    }

    /**
     * The arrow is removed first and added again only when a vehicle is tracked. update also
     * removes it when the location is null or inside the view.
     */
    public void updateVehicleTracking() {
        if (isTearingDown) {
            return;
        }
        GoogleMap map = defaultMap;
        if (map == null) {
            return;
        }
        // The navigate button is updated as well, because a tracked vehicle is one of its targets.
        vehicleTrackingNavArrow.remove();
        NewTrackedVehicle vehicle = NewVehicleTrackingHandler.getInstance().getTrackedVehicle();
        if (vehicle != null) {
            vehicleTrackingNavArrow.update(map, vehicle.getLocation());
        }
        updateNavigationButtonVisibility();
    }

    /**
     * The button is visible while at least one of these exists: a tracked vehicle, a selected KML
     * placemark or a selected field.
     */
    private void updateNavigationButtonVisibility() {
        if (isTearingDown) {
            return;
        }
        if (mNavigateButton != null) {
            NewTrackedVehicle trackedVehicle = NewVehicleTrackingHandler.getInstance().getTrackedVehicle();
            if (trackedVehicle == null && selectedKmlPlacemark == null && selectedPartfield == null) {
                mNavigateButton.setVisibility(View.GONE);
            } else {
                mNavigateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Takes both arrows off the border layouts; they come back with the next tracking update.
     */
    public void clearNavigarionArrows() {
        if (isTearingDown) {
            return;
        }
        vehicleTrackingNavArrow.remove();
        refPoint2NavArrow.remove();
    }

    /**
     * Crosshair visibility and colour are read from preferences on every resume, so changes made
     * elsewhere take effect.
     */
    private void updateCrosshair() {
        if (isTearingDown) {
            return;
        }
        showCrosshair(MyApplicationContext.getSharedPreferencesHandler().isMapDisplayCrosshair(),
                MyApplicationContext.getSharedPreferencesHandler().getMapCrosshairColor());
    }



    /**
     * Gathers the available targets in a fixed order: KML placemark, selected ref point 2, tracked
     * vehicle with a location, then, from the first field in the tracking database, the field
     * itself, its ref point 2 and its access-way entry. One target starts navigation at once. With
     * more than one, a dialog is shown and its item index is looked up in navigationTargets.
     */
    protected void navigateToTrackedVehicleOrKmlPlacemark() {
        if (isTearingDown) {
            return;
        }
        final List<NavigationTargetType> navigationTargets = new ArrayList<NavigationTargetType>();
        if (selectedKmlPlacemark != null) {
            navigationTargets.add(NavigationTargetType.KML_PLACEMARK);
        }

        if (selectedPartfield != null) {
            navigationTargets.add(NavigationTargetType.REF_POINT_2);
        }

        final NewTrackedVehicle vehicle = NewVehicleTrackingHandler.getInstance().getTrackedVehicle();
        if (vehicle != null && vehicle.getLocation() != null) {
            navigationTargets.add(NavigationTargetType.VEHICLE);
        }


        // This field comes from the tracking DAO instance, not the productive one used elsewhere
        // in this class.
        Partfield partfield = DaoFactoryIsoXml.getInstanceTracking().getExtendedPartfieldDao().getFirstPartfield();
        LatLng eintritt = null;
        final Partfield finalPartfield = partfield;
        if (partfield != null) {
            navigationTargets.add(NavigationTargetType.FIELD);

            PartfieldPoint refPoint2 = partfield.getFirstRefPoint2();
            if (refPoint2 != null) {
                LatLng refPoint2Location = new LatLng(refPoint2.getLatitude(), refPoint2.getLongitude());
                // A ref point within 1e-7 degrees of zero on both axes counts as unset and is not
                // offered.
                boolean notNull = Math.abs(refPoint2Location.latitude) > 0.0000001 || Math.abs(refPoint2Location.longitude) > 0.0000001;
                if (notNull) {
                    navigationTargets.add(NavigationTargetType.REF_POINT_2);
                }
            }

            List<PartfieldPoint> accessWayPoints = null;
            List<PartfieldWay> accessWays = partfield.getAccessWays();

            // Only the first access way is used, and it needs at least two points before its entry
            // point is worked out.
            if (accessWays != null && accessWays.size() > 0) {
                accessWayPoints = accessWays.get(0).getPoints();
            }

            if (accessWayPoints != null && accessWayPoints.size() > 1) {
                eintritt = AccessWayUtil.getFirstAccessWayPoint(accessWayPoints);
            }
            if (eintritt != null) {
                navigationTargets.add(NavigationTargetType.ACCESS_WAY);
            }
        }

        final LatLng finalEintritt = eintritt;
        final NewTrackedVehicle finalVehicle = vehicle;
        // The locals are copied into finals so the dialog listener can capture them.
        if (navigationTargets.size() == 1) {
            startNavigation(finalVehicle, finalPartfield, finalEintritt, navigationTargets.get(0));
        } else {
            String[] options = new String[navigationTargets.size()];
            int i = 0;
            for (NavigationTargetType targetType : navigationTargets) {
                // A ref point 2 entry shows the selected field's ref point name after the label,
                // cut to 20 characters plus "...". For example, a 25-character name shows only its
                // first 20. Without a selected field or a name, only the label is shown.
                String refPoint2Name = null;
                if (selectedPartfield != null) {
                    PartfieldPoint refPoint2 = selectedPartfield.getFirstRefPoint2();
                    if (refPoint2 != null) {
                        refPoint2Name = refPoint2.getName();
                    }
                }
                if (targetType == NavigationTargetType.REF_POINT_2 && refPoint2Name != null && !"".equals(refPoint2Name)) {
                    if (refPoint2Name.length() > 20) {
                        options[i++] = getString(targetType.descriptionResId) + " " + refPoint2Name.substring(0, 20) + "...";
                    } else {
                        options[i++] = getString(targetType.descriptionResId) + " " + refPoint2Name;
                    }
                } else {
                    options[i++] = getString(targetType.descriptionResId);
                }
            }
            // The item listener starts navigation for the clicked entry; Cancel only closes the
            // dialog.
            FarmpilotDialogBuilder alertDialogBuilder = new FarmpilotDialogBuilder(MainActivity.getInstance());
            alertDialogBuilder.setTitle(R.string.alertNavigateFieldKoordiateQuestion);

            //noinspection ConstantConditions
            alertDialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NavigationTargetType target = navigationTargets.get(which);
                    startNavigation(finalVehicle, finalPartfield, finalEintritt, target);
                    dialog.dismiss();
                }
            });

            alertDialogBuilder.addButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // create alert dialog and show it
            alertDialogBuilder.create().show();
        }
    }

    /**
     * Every target goes to NavigationUtil with the same navigation app constants. Each case relies
     * on the data that made navigateToTrackedVehicleOrKmlPlacemark offer it, such as eintritt for
     * ACCESS_WAY and the selected placemark for KML_PLACEMARK.
     */
    private void startNavigation(NewTrackedVehicle vehicle, Partfield partfield, LatLng eintritt, NavigationTargetType target) {
        switch (target) {
            case ACCESS_WAY:
                NavigationUtil.navigateByLatLng(MyApplicationContext.getInstance(), NavigationUtil.GOOGLE_NAV,
                        NavigationUtil.GOOGLE_KEY, eintritt.latitude, eintritt.longitude, partfield.getDescription(), null);
                break;
            case FIELD:
                NavigationUtil.navigateToField(MyApplicationContext.getInstance(), NavigationUtil.GOOGLE_NAV,
                        NavigationUtil.GOOGLE_KEY, partfield, null);
                break;
            case KML_PLACEMARK:
                NavigationUtil.navigateByLatLng(MyApplicationContext.getInstance(), NavigationUtil.GOOGLE_NAV,
                        NavigationUtil.GOOGLE_KEY, selectedKmlPlacemark.getMaxLatitude(),
                        selectedKmlPlacemark.getMaxLongitude(), selectedKmlPlacemark.getName(), null);
                break;
            case REF_POINT_2:
                // Prefers the selected field's points from the productive DAO and falls back to
                // the points of the passed field. Nothing happens when neither has one.
                List<PartfieldPoint> refPoints = selectedPartfield != null
                        ? DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldPointDao().getPartfieldPoints(selectedPartfield.getIdRef(), PointType.REF_POINT_2)
                        : partfield.getPoints(PointType.REF_POINT_2);
                if (refPoints != null && refPoints.size() > 0) {
                    PartfieldPoint refPoint2 = refPoints.get(0);
                    NavigationUtil.navigateByLatLng(MyApplicationContext.getInstance(), NavigationUtil.GOOGLE_NAV,
                            NavigationUtil.GOOGLE_KEY, refPoint2.getLatitude(),
                            refPoint2.getLongitude(), refPoint2.getName(), null);
                }
                break;
            case VEHICLE:
                // The location is read again at selection time; if it is gone, a toast appears
                // instead.
                LatLng location = vehicle.getLocation();
                if (location == null) {
                    Toast.makeText(MainActivity.getInstance(), R.string.tracking_no_position, Toast.LENGTH_LONG).show();
                    return;
                }
                navigateToVehicle(location, vehicle.getName());

                break;
        }
    }

    /**
     * Starts external navigation to the given coordinates with the label as destination name.
     */
    private void navigateToVehicle(LatLng location, String label) {
        NavigationUtil.navigateByLatLng(MainActivity.getInstance().getApplicationContext(), NavigationUtil.GOOGLE_NAV, NavigationUtil.GOOGLE_KEY, location.latitude, location.longitude, label, null);
    }


    /**
     * Receivers are registered on the application context, so they outlive the view. The null
     * check is what prevents a second registration when onActivityCreated and onResume both run.
     */
    private void initMapUpdateReceiver() {
        if (isTearingDown) {
            return;
        }
        if (mapUpdateReceiver == null) {
            mapUpdateReceiver = new MapUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter("map.update.intent");

            MainActivity.getInstance().getApplicationContext().registerReceiver(mapUpdateReceiver, intentFilter);
        }
    }

    private void initMapOverlayRefreshReceiver() {
        if (isTearingDown) {
            return;
        }
        if (mapOverlayRefreshReceiver == null) {
            mapOverlayRefreshReceiver = new MapOverlayRefreshReceiver();
            IntentFilter intentFilter = new IntentFilter("map.overlay.refresh.intent");

            MainActivity.getInstance().getApplicationContext().registerReceiver(mapOverlayRefreshReceiver, intentFilter);
        }
    }

    private void initVehiclesChangedReceiver() {
        if (isTearingDown) {
            return;
        }
        if (vehiclesChangedReceiver == null) {
            vehiclesChangedReceiver = new VehiclesChangedReceiver();
            IntentFilter intentFilter = new IntentFilter("farmpilot.vehicles.updated");

            MainActivity.getInstance().getApplicationContext().registerReceiver(vehiclesChangedReceiver, intentFilter);
        }
    }

    private void initMapLoadingReceiver() {
        if (isTearingDown) {
            return;
        }
        if (mapLoadingReceiver == null) {
            mapLoadingReceiver = new MapLoadingReceiver();
            IntentFilter intentFilter = new IntentFilter(MAP_LOADING_INTENT);

            MainActivity.getInstance().getApplicationContext().registerReceiver(mapLoadingReceiver, intentFilter);
        }
    }

    /**
     * Unregisters and clears the field, so the next init call registers a new instance.
     */
    private void disconnectMapUpdateReceiver() {
        if (mapUpdateReceiver != null) {
            disconnectBroadcastReceiver(mapUpdateReceiver);
            mapUpdateReceiver = null;
        }
    }

    private void disconnectMapOverlayRefreshReceiver() {
        if (mapOverlayRefreshReceiver != null) {
            disconnectBroadcastReceiver(mapOverlayRefreshReceiver);
            mapOverlayRefreshReceiver = null;
        }
    }


    private void disconnectVehiclesChangedReceiver() {
        if (vehiclesChangedReceiver != null) {
            disconnectBroadcastReceiver(vehiclesChangedReceiver);
            vehiclesChangedReceiver = null;
        }
    }

    private void disconnectMapLoadingReceiver() {
        if (mapLoadingReceiver != null) {
            disconnectBroadcastReceiver(mapLoadingReceiver);
            mapLoadingReceiver = null;
        }
    }

    private void initKmlUpdateReceiver() {
        if (isTearingDown) {
            return;
        }
        if (kmlUpdateReceiver == null) {
            kmlUpdateReceiver = new KmlUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter(KML_UPDATE_INTENT);

            MainActivity.getInstance().getApplicationContext().registerReceiver(kmlUpdateReceiver, intentFilter);
        }
    }

    private void disconnectKmlUpdateReceiver() {
        if (kmlUpdateReceiver != null) {
            disconnectBroadcastReceiver(kmlUpdateReceiver);
            kmlUpdateReceiver = null;
        }
    }

    /**
     * Restores the camera saved in onDestroy; moveCameraPosition is inherited.
     */
    public void setCameraPosition(GoogleMap map) {
        CameraPosition cameraPosition =
                MyApplicationContext.getSharedPreferencesHandler().getLastCameraPosition();
        moveCameraPosition(cameraPosition, map);
    }

    private void initJumpToPositionReceiver() {
        if (isTearingDown) {
            return;
        }
        if (jumpToPositionReceiver == null) {
            jumpToPositionReceiver = new JumpToPositionReceiver();
            IntentFilter intentFilter = new IntentFilter("jump.map.to.position");

            MainActivity.getInstance().getApplicationContext().registerReceiver(jumpToPositionReceiver, intentFilter);
        }
    }

    /**
     * disconnectBroadcastReceiver returns early on null, so this is safe to call when nothing is
     * registered.
     */
    private void disconnectJumpToPositionReceiver() {
        disconnectBroadcastReceiver(jumpToPositionReceiver);
        jumpToPositionReceiver = null;
    }

    private void initTaskSelectedReceiver() {
        if (isTearingDown) {
            return;
        }
        if (jumpToSelectedTaskReceiver == null) {
            jumpToSelectedTaskReceiver = new JumpToSelectedTaskReceiver();
            IntentFilter intentFilter = new IntentFilter("jump.to.selected.task.intent");

            MainActivity.getInstance().getApplicationContext().registerReceiver(jumpToSelectedTaskReceiver, intentFilter);
        }
    }

    private void disconnectTaskSelectedReceiver() {
        disconnectBroadcastReceiver(jumpToSelectedTaskReceiver);
        jumpToSelectedTaskReceiver = null;
    }

    private void initTaskStatusChangedReceiver() {
        if (isTearingDown) {
            return;
        }
        if (taskStatusChangedReceiver == null) {
            taskStatusChangedReceiver = new TaskStatusChangedReceiver();
            IntentFilter intentFilter = new IntentFilter("change.task.status.intent");

            MainActivity.getInstance().getApplicationContext().registerReceiver(taskStatusChangedReceiver, intentFilter);
        }
    }

    private void initTasksetDownloadAvailableReceiver() {
        if (isTearingDown) {
            return;
        }
        if (tasksetDownloadAvailableReceiver == null) {
            tasksetDownloadAvailableReceiver = new TasksetDownloadAvailableReceiver();
            IntentFilter intentFilter = new IntentFilter("taskSetDownloadAvailable.intent");

            MainActivity.getInstance().getApplicationContext().registerReceiver(tasksetDownloadAvailableReceiver, intentFilter);
        }
    }

    /**
     * Moves at once, without animation, and does nothing before the map exists.
     */
    public void setMapZoomForDefaultMap(float zoomLevel) {
        if(defaultMap != null) {
            defaultMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }
    }

    public void setMapZoomForSecondMap(float zoomLevel) {
        if(secondMap != null) {
            secondMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }
    }


    private void disconnectTaskStatusChangedReceiver() {
        disconnectBroadcastReceiver(taskStatusChangedReceiver);
        taskStatusChangedReceiver = null;
    }

    private void disconnectTasksetDownloadAvailableReceiver() {
        disconnectBroadcastReceiver(tasksetDownloadAvailableReceiver);
        tasksetDownloadAvailableReceiver = null;
    }

    /**
     * Returns early on null. Otherwise it unregisters from the application context used for
     * registration.
     */
    private void disconnectBroadcastReceiver(BroadcastReceiver reciver) {
        if (reciver == null) {
            return;
        }
        MainActivity.getInstance().getApplicationContext().unregisterReceiver(reciver);
    }

    /**
     * Chooses the zoom for the main map. Before the map exists it is 17. With zoom change allowed
     * it is the current zoom but at least 17, so zoom 12 becomes 17 and zoom 19 stays 19.
     * Otherwise the current zoom is kept. The overview map jumps using its own logic.
     */
    protected void jumpToLocation(Location location, boolean jumpAnimated, boolean zoomChangeAllowed) {
        float currentZoom = 17;
        GoogleMap map = defaultMap;
        if (map != null) {
            if (zoomChangeAllowed) {
                currentZoom = Math.max(map.getCameraPosition().zoom, 17);
            } else {
                currentZoom = map.getCameraPosition().zoom;
            }
        }
        jumpToLocationOnDefaultMap(location, currentZoom, 0, jumpAnimated);
        jumpToLocationOnSecondMap(location, jumpAnimated);
    }

    /**
     * Targets the first ref point 1 of the field of the task shown in details. There is no jump
     * when no task is shown or its field has no ref point 1.
     */
    protected void jumpToLocationOfSelectedTask(boolean jumpAnimated, boolean zoomChangeAllowed) {
        if(isTearingDown) {
            return;
        }
        Task selectedTask = TaskHandler.getInstance().getTaskDisplayedInDetails();
        if (selectedTask == null) {
            return;
        }
        // Expects the displayed task to have a field; getPartfield is called without a null check.
        PartfieldPoint refPoint = selectedTask.getPartfield().getFirstRefPoint1();
        if (refPoint != null) {
            Double latitude = selectedTask.getPartfield().getFirstRefPoint1().getLatitude();
            Double longitude = selectedTask.getPartfield().getFirstRefPoint1().getLongitude();

            Location fieldLocation = new Location("target point");
            fieldLocation.setLatitude(latitude);
            fieldLocation.setLongitude(longitude);
            jumpToLocation(fieldLocation, jumpAnimated, zoomChangeAllowed);
        }
    }

    @Override
    public boolean isRotateMapToDrivingDirection() {
        return MyApplicationContext.getSharedPreferencesHandler().isRotateMapToDrivingDirection();
    }


    /**
     * Full redraw triggered by map update broadcasts. It clears the clustered markers, then
     * rebuilds markers, vehicles, history, favorites, tour lines, night style and ref point 2
     * display, and refreshes the field tiles. Most steps run asynchronously once the map is ready.
     */
    private void refresh() {
        if (isTearingDown) {
            return;
        }
        if (fieldMarkerManager != null) {
            fieldMarkerManager.clearMarkers();
        }

        updateMarkerAndFields();
        onVehiclesChanged();
        updatePositionHistoryOnMap();
        updateFavoriteMarkers();
        updateTourLines();
        updateDayTourLines();
        checkNightMode();
        updateSelectedTaskInformations();
        refreshFieldOverlay();

    }

    /**
     * True only when the last selected task has a field and the productive DAO lists at least one
     * ref point 2 for it. A null list counts as none.
     */
    private boolean isRefPoint2ToDisplay() {
        Task selectedTask = TaskHandler.getInstance().getLastSelectedTask();
        if (selectedTask == null) {
            return false;
        }
        Partfield partfield = selectedTask.getPartfield();
        if (partfield == null) {
            return false;
        }
        List<PartfieldPoint> refPoint2List = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldPointDao().getPartfieldPoints(partfield.getIdRef(), PointType.REF_POINT_2);
        int size = 0;
        if (refPoint2List != null) {
            size = refPoint2List.size();
        }
        if (size <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Removes the previous ref point 2 markers and lines first. A fresh set is drawn only when
     * isRefPoint2ToDisplay holds, so deselecting a task leaves nothing behind.
     */
    private void updateSelectedTaskInformations() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                if (isTearingDown) {
                    return;
                }
                for (Marker marker : refPoint2Marker.keySet()) {
                    marker.remove();
                }
                for (Polyline removeLine : refPoint2Line) {
                    removeLine.remove();
                }
                refPoint2Marker.clear();
                refPoint2Line.clear();
                Task selectedTask = TaskHandler.getInstance().getLastSelectedTask();
                if (isRefPoint2ToDisplay()) {
                    Partfield fieldForTask = selectedTask.getPartfield();
                    // For drawing, the points come from the field object, while the check above
                    // used the DAO.
                    List<PartfieldPoint> refPoint2List = fieldForTask.getPoints(PointType.REF_POINT_2);
                    List<PartfieldPoint> refPoint1List = fieldForTask.getPoints(PointType.REF_POINT_1);
                    LatLng refPoint1 = null;
                    if (refPoint1List.size() > 0) {
                        refPoint1 = new LatLng(refPoint1List.get(0).getLatitude(), refPoint1List.get(0).getLongitude());
                    }

                    for (PartfieldPoint point : refPoint2List) {
                        LatLng refPoint2 = new LatLng(point.getLatitude(), point.getLongitude());
                        Marker marker = map.addMarker(getRefPoint2MarkerOptions().position(refPoint2));
                        refPoint2Marker.put(marker, point);
                        if (refPoint1 != null) {
                            Polyline line = map.addPolyline(new PolylineOptions().add(refPoint1, refPoint2)
                                    .color(getResources().getColor(R.color.fp_red)));
                            refPoint2Line.add(line);
                        }
                    }
                }
            }
        });
    }

    /**
     * Built once and shared. position() changes this same object, so each caller sets the position
     * right before adding its marker.
     */
    public static MarkerOptions getRefPoint2MarkerOptions() {
        if (refPoint2MarkerOptions == null) {
            refPoint2MarkerOptions = new MarkerOptions();
            refPoint2MarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.google_map_marker_blue));
        }
        return refPoint2MarkerOptions;
    }


    /********************* KML *********************/
    private void updateKmlLayers() {

        if (isTearingDown) {
            return;
        }

        // Removes every existing KmlLayer before loading, so a reload does not duplicate layers.
        // Then each file that is displayed but not rendered on the canvas is parsed from its
        // stored XML as UTF-8.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                for (KmlLayer layer : kmlLayers) {
                    layer.removeLayerFromMap();
                }
                kmlLayers.clear();

                // A file whose XML cannot be read or parsed is skipped with a stack trace, and the
                // remaining files still load.
                List<KmlFile> displayedKmlFiles = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().getAllDisplayedAndNotRenderdOnCanvas();

                for (KmlFile k : displayedKmlFiles) {
                    ByteArrayInputStream inputStream;
                    inputStream = new ByteArrayInputStream(k.getRawXml().getBytes(StandardCharsets.UTF_8));
                    KmlLayer kmlLayersl = null;
                    try {
                        kmlLayersl = new KmlLayer(map, inputStream, getContext());
                        kmlLayersl.addLayerToMap();
                        kmlLayers.add(kmlLayersl);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /********************* favorite *********************/

    @Override
    public void getMarkerListFromDb(OnMarkerListLoadedListener listener) {

    }

    /**
     * Returns early while favorites are hidden or the fragment is tearing down. Otherwise it
     * replaces all favorite markers with those of the current login.
     */
    public void updateFavoriteMarkers() {
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowFavorites()) {
            return;
        }
        if (isTearingDown) {
            return;
        }
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Old markers are removed before new ones are added, so reloading does not
                // duplicate stars.
                if (markerToFavorite != null && markerToFavorite.size() > 0) {
                    clearFavMarkers();
                }
                List<Favorite> favorites = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedFavoriteDao().getAllFavoritesForCurrentLogin();
                for (Favorite favorite : favorites) {
                    displayFavoriteMarker(favorite, map);
                }
                checkNightMode();
            }
        });
    }

    /**
     * Adds the marker only when a map is given, and records it so clicks and clearing can find it.
     */
    private void displayFavoriteMarker(Favorite f, GoogleMap map) {
        LatLng refPoint2 = new LatLng(f.getLatitude(), f.getLongitude());
        if (favIcon == null) {
            favIcon = BitmapDescriptorFactory.fromResource(R.drawable.fav_star);
        }

        if(map != null) {
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(refPoint2)
                    .icon(favIcon)
                    .title(f.getName()));

            markerToFavorite.put(marker, f);
        }
    }

    private void clearFavMarkers() {
        for (Marker m : markerToFavorite.keySet()) {
            m.remove();
        }
        markerToFavorite.clear();
    }

    /********************* Vehicles *********************/

    private void onVehiclesChanged() {
        if (isTearingDown) {
            return;
        }
        // The master is read before the renderers run, because the overview painter and
        // centerOverviewOnMaster both use masterVehicle.
        this.masterVehicle = NewVehicleTrackingHandler.getInstance().getOwnMaster();
        updateVehiclesOnOverviewMap();
        updateVehiclesOnMainMap();
        centerOverviewOnMaster();
    }

    /**
     * The overview shows only the master, when present, plus the tracked vehicle. Nothing is drawn
     * while overviewMapFragment is null.
     */
    public void updateVehiclesOnOverviewMap() {
        if (overviewMapFragment == null) {
            return;
        }
        overviewMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                HashMap<String, NewTrackedVehicle> members = new HashMap<>();
                if (masterVehicle != null) {
                    members.put(masterVehicle.getId(), masterVehicle);
                }
                overviewMapVehicleRenderer.paintFleet(members, googleMap);
                NewTrackedVehicle vehicle = NewVehicleTrackingHandler.getInstance().getTrackedVehicle();
                overviewMapVehicleRenderer.paintTrackedVehicle(vehicle, googleMap, false);
            }
        });
    }

    /**
     * Paints the member fleet and the tracked vehicle on the main map.
     */
    public void updateVehiclesOnMainMap() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mainMapVehicleRenderer.paintFleet(NewVehicleTrackingHandler.getInstance().getMembersToDisplayOnMap(), googleMap);
                // Other vehicles are drawn only when showing all vehicles is enabled. Otherwise
                // the handler's set of all members is reset.
                if (MyApplicationContext.getSharedPreferencesHandler().isShowAllVehicles()) {
                    mainMapVehicleRenderer.paintOtherVehicles(NewVehicleTrackingHandler.getInstance().getAllMembersToDisplayOnMap(), googleMap);
                } else {
                    NewVehicleTrackingHandler.getInstance().resetAllMembersToDisplayOnMap();
                }
                NewTrackedVehicle vehicle = NewVehicleTrackingHandler.getInstance().getTrackedVehicle();
                mainMapVehicleRenderer.paintTrackedVehicle(vehicle, googleMap, true);
            }
        });
    }

    /**
     * Only acts for a slave device with a known master, a visible overview map and a base class
     * that wants jumps. It then fits the master, and the own location if known, into the overview.
     * It calls the base version of isOverviewMapMustJumpToLocation, not the override below.
     */
    private void centerOverviewOnMaster() {
        boolean showOverviewMap =
                (secondMap != null && secondMapLayout != null && secondMapLayout.getVisibility() == View.VISIBLE);

        boolean mustJumpOnMove = super.isOverviewMapMustJumpToLocation();
        boolean isSlave = masterVehicle != null && AppStatus.getInstance().isSlave();

        if (showOverviewMap && isSlave && mustJumpOnMove) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boundsBuilder.include(masterVehicle.getLocation());

            if(currentLocation != null) {
                boundsBuilder.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            }

            LatLngBounds bounds = boundsBuilder.build();
            int padding = SizeUtil.dpToPx(150);
            CameraUpdate cu = null;
            try {
                // Uses 150 dp of padding when the container is large enough, otherwise 20 % of its
                // shorter side; a 400 × 300 px container gives 60 px. If building or animating the
                // update throws, it retries with zero padding.
                cu = CameraUpdateFactory.newLatLngBounds(bounds, isMapViewHugeEnoughForPadding(padding) ? padding : (int) (0.2 * (secondMapContainer.getWidth() < secondMapContainer.getHeight() ? secondMapContainer.getWidth() : secondMapContainer.getHeight())));
                secondMap.animateCamera(cu);
            } catch (Exception e) {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                secondMap.animateCamera(cu);
            }
        }
    }

    /**
     * The padding fits when half of each side exceeds 1.2 × padding. If dpToPx(150) gives 300 px,
     * the threshold is 360, so both sides must be at least 722 px under integer division.
     */
    private boolean isMapViewHugeEnoughForPadding(int padding) {
        double threshold = padding * 1.2;
        return secondMapContainer.getHeight() / 2 > threshold && secondMapContainer.getWidth() / 2 > threshold;
    }

    /**
     * Tourlines
     */
    private void drawTourLines() {
        // Always removes the old tour line, then adds one from the options last built by
        // UpdateTourlineTask. Without a task set, nothing is drawn.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                clearTourlinesOnMap();
                if (AppStatus.getInstance().getTaskSetId() == null) {
                    return;
                }
                if (map != null && !isTearingDown) {
                    if (tourLineOptions != null) {
                        tourLine = map.addPolyline(tourLineOptions);
                    }
                }
            }
        });
    }

    private void drawDayTourLines() {
        // The old line is only removed here when the day tour line setting is on.
        if (MyApplicationContext.getSharedPreferencesHandler().isShowDayTourline()) {
            getMapAsync(new OnMapReadyCallback() {
                @Override public void onMapReady(GoogleMap map) {
                    clearDayTourlinesOnMap();
                    if (AppStatus.getInstance().getTaskSetId() == null) {
                        return;
                    }
                    if (map != null && !isTearingDown) {
                        if (dayTourLineOptions != null) {
                            dayTourLine = map.addPolyline(dayTourLineOptions);
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the day tour line from the filtered task list in the background, or hides it where
     * editing mode requires that.
     */
    private void updateDayTourLines() {
        if (isTearingDown) {
            return;
        }
        if (MyApplicationContext.getSharedPreferencesHandler().isShowDayTourline()) {
            // In day-tour editing mode the line is hidden unless it should also show while
            // editing.
            if (MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode() && !MyApplicationContext.getSharedPreferencesHandler().isShowDayTourlineAlsoInEditMode()) {
                clearDayTourlinesOnMap();
            } else {
                BufferedTasksQuery.OnQueryFinished readyPipeline = new BufferedTasksQuery.OnQueryFinished() {
                    @Override
                    public void onFinished(List<Task> allTasksUsingCurrentFilter) {
                        if (isTearingDown) {
                            return;
                        }
                        // A still-running previous task is cancelled, so only the newest result
                        // assigns the options and draws.
                        if (updateDayTourlineTask != null) {
                            updateDayTourlineTask.cancel(true);
                            updateDayTourlineTask = null;
                        }
                        updateDayTourlineTask = new UpdateDayTourlineTask(allTasksUsingCurrentFilter);
                        updateDayTourlineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                };
                MyApplicationContext.getInstance().bufferedTasksQuery.getAllTasksUsingCurrentFilter(readyPipeline, BufferedTasksQuery.ID_DAY_TOURLINE);
            }
        }
    }

    /**
     * Same pipeline as updateDayTourLines for the regular tour line, without an editing-mode rule.
     */
    private void updateTourLines() {
        if (isTearingDown) {
            return;
        }
        if (MyApplicationContext.getSharedPreferencesHandler().isShowTourline()) {
            BufferedTasksQuery.OnQueryFinished readyPipeline = new BufferedTasksQuery.OnQueryFinished() {
                @Override
                public void onFinished(List<Task> allTasksUsingCurrentFilter) {
                    if (isTearingDown) {
                        return;
                    }
                    if (updateTourlineTask != null) {
                        updateTourlineTask.cancel(true);
                        updateTourlineTask = null;
                    }
                    updateTourlineTask = new UpdateTourlineTask(allTasksUsingCurrentFilter);
                    updateTourlineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            };
            MyApplicationContext.getInstance().bufferedTasksQuery.getAllTasksUsingCurrentFilter(readyPipeline, BufferedTasksQuery.ID_TOURLINE);
        }
    }

    /**
     * TourlineTask
     */

    private class UpdateTourlineTask extends AsyncTask<Void, Void, Void> {

        /**
         * Snapshot of the filtered task list, read on the worker thread.
         */
        List<Task> tasks;

        public UpdateTourlineTask(List<Task> tasks) {
            this.tasks = tasks;
        }

        /**
         * Builds the points and options on a worker thread and stores the finished options in the
         * fragment. Drawing happens on the main thread in onPostExecute.
         */
        @Override protected Void doInBackground(Void... params) {
            List<LatLng> locationList = buildTourLine(tasks, false);
            updateTourlineOptions(locationList);
            return null;
        }

        /**
         * Adds one point per task that is not FINISHED or CANCELED, in list order; day-tour mode
         * also requires a day-tour number. If cancelled partway, it returns the points collected
         * so far.
         */
        List<LatLng> buildTourLine(List<Task> tasks, boolean onlyDayTourTasks) {
            List<LatLng> locationList = new ArrayList<>();
            for (Task task : tasks) {
                if (isCancelled()) {
                    return locationList;
                }
                if (task.getStatusEnum() != TaskStatus.FINISHED && task.getStatusEnum() != TaskStatus.CANCELED) {
                    if (!onlyDayTourTasks || task.getDayTourOrderNumber() != null) {
                        Partfield partfield = task.getPartfield();
                        if (partfield != null) {
                            // A missing centre, or one exactly at 0/0, falls back to the first ref
                            // point 1. Tasks with neither are skipped.
                            boolean fieldNotFound = (partfield.getCenterLatitude() == null || partfield.getCenterLongitude() == null || (partfield.getCenterLatitude().doubleValue() == 0 && partfield.getCenterLongitude().doubleValue() == 0));
                            if (fieldNotFound) {
                                if (partfield.getFirstRefPoint1() != null) {
                                    locationList.add(new LatLng(partfield.getFirstRefPoint1().getLatitude().doubleValue(),
                                            partfield.getFirstRefPoint1().getLongitude().doubleValue()));
                                }
                            } else {
                                locationList.add(partfield.getCenterLocation());
                            }
                        }
                    }
                }
            }
            return locationList;
        }

        /**
         * The options are built fully before being assigned.
         */
        private void updateTourlineOptions(List<LatLng> locationList) {
            if (locationList != null) {
                int color = MainActivity.getInstance().getResources().getColor(R.color.fp_blue_transparent);
                PolylineOptions options = new PolylineOptions().width(TOUR_LINE_WIDTH).color(color).geodesic(false).zIndex(TOUR_LINE_Z_INDEX);
                for (int ii = 0; ii < locationList.size(); ii++) {
                    options.add(locationList.get(ii));
                }
                // A cancelled task does not assign its options, so it cannot replace the line of
                // the newer task that cancelled it.
                if (isCancelled()) {
                    return;
                }
                tourLineOptions = options;
            }
        }
        
        /**
         * Draws only when the fragment is alive, the task was not cancelled and the tour line
         * setting is still on.
         */
        @Override protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            getMapAsync(new OnMapReadyCallback() {
                @Override public void onMapReady(GoogleMap map) {
                    if (!isTearingDown && !isCancelled()) {
                        if (MyApplicationContext.getSharedPreferencesHandler().isShowTourline()) {
                            drawTourLines();
                        }
                    }
                }
            });
        }
    }


    /**
     * DayTourlineTask
     */

    private class UpdateDayTourlineTask extends UpdateTourlineTask {

        /**
         * Reuses the parent's list and buildTourLine, but fills dayTourLineOptions with the
         * day-tour style.
         */
        public UpdateDayTourlineTask(List<Task> tasks) {
            super(tasks);
        }

        /**
         * The day-tour filter keeps only tasks with a day-tour order number.
         */
        @Override protected Void doInBackground(Void... params) {
            List<LatLng> locationList = buildTourLine(tasks, true);
            updateDayTourlineOptions(locationList);
            return null;
        }

        /**
         * Same cancellation rule as updateTourlineOptions: options are assigned only if the task
         * is still live.
         */
        private void updateDayTourlineOptions(List<LatLng> locationList) {
            if (locationList != null) {
                int color = MainActivity.getInstance().getResources().getColor(R.color.fp_yellow_transparent);
                PolylineOptions options = new PolylineOptions().width(DAY_TOUR_LINE_WIDTH).color(color).geodesic(false).zIndex(DAY_TOUR_LINE_Z_INDEX);
                for (int ii = 0; ii < locationList.size(); ii++) {
                    options.add(locationList.get(ii));
                }
                if (isCancelled()) {
                    return;
                }
                dayTourLineOptions = options;
            }
        }

        /**
         * super here is UpdateTourlineTask.onPostExecute, so a finished day-tour task also redraws
         * the regular tour line when that setting is on, before drawing the day tour line.
         */
        @Override protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            getMapAsync(new OnMapReadyCallback() {
                @Override public void onMapReady(GoogleMap map) {
                    if (!isTearingDown && !isCancelled()) {
                        drawDayTourLines();
                    }
                }
            });
        }

    }

    /********************* POSITION HISTORY *********************/

    private synchronized void addLocationToPositionHistory(Location location, Task task) {
        if (location == null || isTearingDown) {
            return;
        }
        // The sequence number is the count of points currently drawn, so it continues after the
        // visible history. With segments of 10, 5 and 2 points, the new point gets 17.
        PositionHistoryPoint historyPoint = new PositionHistoryPoint();
        historyPoint.setLatitude(location.getLatitude());
        historyPoint.setLongitude(location.getLongitude());
        historyPoint.setSequenceNumber(getPositionHistorySize());
        if (task != null) {
            historyPoint.setTaskIdRef(task.getIdRef());
        }
        historyPoint.setIsTaskStarted(TaskHandler.getInstance().getRunningTask() != null);
        // A database error is only logged; the point is still drawn, and trimming or simplifying
        // follows.
        try {
            DaoFactoryIsoXml.getInstanceProductive().getExtendedPositionHistoryPointDao().insertOrReplace(historyPoint);
        } catch (Throwable throwable) {
            Log.e(TAG, "unable to store location history in db", throwable);
        }
        addPointToPositionHistory(historyPoint.getPosition());
        simplifyPositionHistory();
    }

    /**
     * Only draws; nothing is stored. Returns at once while location history display is off.
     */
    protected void addPointToPositionHistory(LatLng point) {
        if (isTearingDown) {
            return;
        }
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowLocationHistory()) {
            return;
        }

        // Wraps the point in a one-element list with the current task-running flag, so it goes
        // through the same segment logic as a full redraw.
        final List<PositionHistoryPoint> points = new ArrayList<>(1);
        PositionHistoryPoint historyPoint = new PositionHistoryPoint();
        historyPoint.setLatitude(point.latitude);
        historyPoint.setLongitude(point.longitude);
        historyPoint.setIsTaskStarted(TaskHandler.getInstance().getRunningTask() != null);
        points.add(historyPoint);

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                addToPositionHistoryOnMap(points, map);
            }
        });

    }

    /**
     * Appends points to the drawn history and splits the line by colour, so starting or stopping a
     * task begins a new segment.
     */
    protected void addToPositionHistoryOnMap(List<PositionHistoryPoint> points, GoogleMap map) {
        if (map == null || isTearingDown) {
            return;
        }
        if (positionHistoryLineOnMapList == null) {
            positionHistoryLineOnMapList = new ArrayList<>();
        }
        for (PositionHistoryPoint historyPoint : points) {
            int lineColor;
            if (historyPoint.getIsTaskStarted()) {
                lineColor = POSITION_HISTORY_LINE_COLOR_TASK_STARTED;
            } else {
                lineColor = POSITION_HISTORY_LINE_COLOR;
            }
            // A new segment starts when none exists or the colour changes. It starts from new
            // options without the previous point, so segments are not joined.
            if (positionHistoryLineOnMapList.size() == 0 || positionHistoryLineOnMapList.get(positionHistoryLineOnMapList.size() - 1).getColor() != lineColor) {
                createPositionHistoryLineOptions(lineColor);
                positionHistoryLineOnMapList.add(map.addPolyline(positionHistoryLineOptions));
            }
            positionHistoryLineOptions.add(historyPoint.getPosition());

            // Counts down across calls. Every 1000th point the last polyline is replaced by a
            // newly added one; in between, its points are updated in place.
            if (--positionHistoryRedrawCountdown <= 0) {
                positionHistoryRedrawCountdown = POSITION_HISTORY_REDRAW_INTERVALL_IN_UPDATES;
                // remove(int) returns the polyline taken from the list, which is then removed from
                // the map.
                positionHistoryLineOnMapList.remove(positionHistoryLineOnMapList.size() - 1).remove();
                positionHistoryLineOnMapList.add(map.addPolyline(positionHistoryLineOptions));
            } else {
                positionHistoryLineOnMapList.get(positionHistoryLineOnMapList.size() - 1).setPoints(positionHistoryLineOptions.getPoints());
            }
        }
    }

    /**
     * Fresh options hold only the colour and width; the points are added by the caller.
     */
    private void createPositionHistoryLineOptions(int lineColor) {
        positionHistoryLineOptions = new PolylineOptions().width(POSITION_HISTORY_LINE_WIDTH).color(lineColor);
    }

    /**
     * Setting the list to null also makes getPositionHistorySize return 0 until something is drawn
     * again.
     */
    protected void clearPositionHistoryOnMap() {
        if (isTearingDown) {
            return;
        }
        if (positionHistoryLineOnMapList != null) {
            for (Polyline line : positionHistoryLineOnMapList) {
                line.remove();
            }
            positionHistoryLineOnMapList = null;
        }
    }

    /**
     * Clears the handle so drawTourLines can tell no line is on the map.
     */
    protected void clearTourlinesOnMap() {
        if (isTearingDown) {
            return;
        }
        if (tourLine != null) {
            tourLine.remove();
            tourLine = null;
        }
    }

    protected void clearDayTourlinesOnMap() {
        if (isTearingDown) {
            return;
        }
        if (dayTourLine != null) {
            dayTourLine.remove();
            dayTourLine = null;
        }
    }

    /**
     * Sums the points of all drawn segments. Sequence numbers and the trim threshold use this
     * count, not the number of database rows.
     */
    protected int getPositionHistorySize() {
        int pointCount = 0;
        if (positionHistoryLineOnMapList != null) {
            for (Polyline line : positionHistoryLineOnMapList) {
                pointCount += line.getPoints().size();
            }
        }
        return pointCount;
    }

    /**
     * Performe the clearing and redrawing of the position history on the map in all task statusses.
     * Use this method if task is selected or a group of task is replaced.
     * If the position history only contains one task aware point post a lighter marker update to
     * {@link de.garbenor.farmpilot.app.map.FarmpilotMapFragment#addPointToPositionHistory(com.google.android.m4b.maps.model.LatLng)}
     */
    private void updatePositionHistoryOnMap() {
        if (isTearingDown) {
            return;
        }
        // Redraws from the database. The old lines are removed first, then nothing more is drawn
        // without a task set, with history display off, or with no stored points. Otherwise the
        // own history and the other vehicle's history are drawn.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Clearing before the checks means that switching history display off also removes
                // the drawn line on the next update.
                clearPositionHistoryOnMap();
                if (AppStatus.getInstance().getTaskSetId() == null) {
                    return;
                }
                if (!MyApplicationContext.getSharedPreferencesHandler().isShowLocationHistory()) {
                    return;
                }

                List<PositionHistoryPoint> points = getCurrentPositionHistoryPoints();
                if (points.isEmpty()) {
                    return;
                }

                addToPositionHistoryOnMap(points, map);
                showCurrentVehiclePositionHistoryPoints(map);
            }
        });
    }

    /**
     * Prefers the running task's points, then the last selected task's, and falls back to all
     * stored points when no task is selected.
     */
    private List<PositionHistoryPoint> getCurrentPositionHistoryPoints() {
        List<PositionHistoryPoint> points = new ArrayList<>();
        Task runningTask = TaskHandler.getInstance().getRunningTask();
        if (runningTask != null) {
            points.addAll(DaoFactoryIsoXml.getInstanceProductive().getExtendedPositionHistoryPointDao().getPositionHistoryPointsForTaskIdRef(runningTask.getIdRef()));
        } else {
            Task selectedTask = TaskHandler.getInstance().getLastSelectedTask();
            if (selectedTask != null) {
                points.addAll(DaoFactoryIsoXml.getInstanceProductive().getExtendedPositionHistoryPointDao().getPositionHistoryPointsForTaskIdRef(selectedTask.getIdRef()));
            } else {
                points = DaoFactoryIsoXml.getInstanceProductive().getExtendedPositionHistoryPointDao().getAllPositionHistoryPoints();
            }
        }
        return points;
    }

    /**
     * Draws all stored vehicle history points as one dashed line, after removing the earlier lines
     * from the map.
     */
    private void showCurrentVehiclePositionHistoryPoints(GoogleMap map) {

        if (map == null || isTearingDown) {
            return;
        }

        for (Polyline line : vehiclePositionHistoryLineOnMapList) {
            line.remove();
        }
        vehiclePositionHistoryLineOnMapList.clear();

        // The options are built fresh each call, so the line holds exactly the stored points.
        List<PositionHistoryPoint> points = DaoFactoryIsoXml.getInstanceProductive().getExtendedVehiclePositionHistoryPointDao().getAllPositionHistoryPoints();

        PolylineOptions options = new PolylineOptions().width(POSITION_HISTORY_LINE_WIDTH).color(VEHICLE_POSITION_HISTORY_LINE_COLOR).pattern(DASHED_LINE_PATTERN);
        for (PositionHistoryPoint historyPoint : points) {

            if (vehiclePositionHistoryLineOnMapList.size() == 0) {
                vehiclePositionHistoryLineOnMapList.add(map.addPolyline(options));
            }
            options.add(historyPoint.getPosition());

            // Shares the countdown rule with the own history. When it hits zero, the last polyline
            // is taken off the map and a new one from the same options is added to the list.
            if (--vehiclePositionHistoryRedrawCountdown <= 0) {
                vehiclePositionHistoryRedrawCountdown = POSITION_HISTORY_REDRAW_INTERVALL_IN_UPDATES;
                vehiclePositionHistoryLineOnMapList.get(vehiclePositionHistoryLineOnMapList.size() - 1).remove();
                vehiclePositionHistoryLineOnMapList.add(map.addPolyline(options));
            } else {
                vehiclePositionHistoryLineOnMapList.get(vehiclePositionHistoryLineOnMapList.size() - 1).setPoints(options.getPoints());
            }
        }

    }

    /**
     * Runs after each stored location and has two independent steps: trimming the oldest points
     * and simplifying every POSITION_HISTORY_SIMPLIFYING_INTERVAL calls. Either step redraws the
     * history afterwards. Any Throwable is caught, so a failing step does not reach the location
     * callback.
     */
    private void simplifyPositionHistory() {
        positionHistoryCountSinceSimplify++;

        try {
            ExtendedPositionHistoryPointDao dao = DaoFactoryIsoXml.getInstanceProductive().getExtendedPositionHistoryPointDao();

            // The threshold is measured with getPositionHistorySize, that is, points drawn on the
            // map.
            if (getPositionHistorySize() > (POSITION_HISTORY_SIMPLIFYING_INTERVAL * 6)) {
                /* drop the oldest "POSITION_HISTORY_SIMPLIFYING_INTERVAL" values */
                List<PositionHistoryPoint> allPoints = dao.getAllPositionHistoryPoints();
                // All points are deleted, and the kept ones are stored again, renumbered from 0.
                // For example, 1250 points become 1050 numbered 0 to 1049.
                dao.delete(allPoints);

                List<PositionHistoryPoint> pointsToStore = allPoints.subList(POSITION_HISTORY_SIMPLIFYING_INTERVAL, allPoints.size());

                for (int j = 0; j < pointsToStore.size(); j++) {
                    pointsToStore.get(j).setSequenceNumber(j);
                }

                dao.insertOrReplace(pointsToStore);
                clearPositionHistoryOnMap();
                updatePositionHistoryOnMap();
            }

            // Fires on exactly the interval-th call since the last reset.
            if (positionHistoryCountSinceSimplify == POSITION_HISTORY_SIMPLIFYING_INTERVAL) {
                positionHistoryCountSinceSimplify = 0;
                List<PositionHistoryPoint> allPoints = dao.getAllPositionHistoryPoints();

                if (!allPoints.isEmpty()) {
                    // The empty array only gives Simplify the element type. The extractor maps
                    // longitude to x and latitude to y.
                    Simplify<PositionHistoryPoint> simplify = new Simplify<PositionHistoryPoint>(new PositionHistoryPoint[0],
                            new PointExtractor<PositionHistoryPoint>() {
                                @Override
                                public double getX(PositionHistoryPoint point) {
                                    return point.getLongitude();
                                }

                                @Override
                                public double getY(PositionHistoryPoint point) {
                                    return point.getLatitude();
                                }
                            });

                    dao.delete(allPoints);
                    List<List<PositionHistoryPoint>> lineParts = new ArrayList<>();

                    // Splits the history into runs with the same task-started flag. Each run is
                    // simplified on its own, so the points where the colour changes survive.
                    for (int i = 0; i < allPoints.size(); i++) {
                        if (i == 0) {
                            lineParts.add(new ArrayList<PositionHistoryPoint>());
                            lineParts.get(0).add(allPoints.get(i));
                        } else {
                            if (allPoints.get(i - 1).getIsTaskStarted() != allPoints.get(i).getIsTaskStarted()) {
                                lineParts.add(new ArrayList<PositionHistoryPoint>());
                            }
                            lineParts.get(lineParts.size() - 1).add(allPoints.get(i));
                        }
                    }

                    int sequenceNumber = 0;
                    for (int i = 0; i < lineParts.size(); i++) {
                        PositionHistoryPoint[] pointsToSimplify = lineParts.get(i).toArray(new PositionHistoryPoint[lineParts.get(i).size()]);
                        // The tolerance is in degrees, because x and y are raw coordinates. The
                        // true flag asks the library for its highest-quality mode. Sequence
                        // numbers continue across runs so the stored order stays intact.
                        pointsToSimplify = simplify.simplify(pointsToSimplify, 0.0001, true);
                        for (PositionHistoryPoint p : pointsToSimplify) {
                            p.setSequenceNumber(sequenceNumber);
                            sequenceNumber++;
                        }
                        dao.insertOrReplace(pointsToSimplify);
                    }
                    clearPositionHistoryOnMap();
                    updatePositionHistoryOnMap();
                }
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Chain of steps: once the map is ready, the visible area is updated, tasks inside an enlarged
     * visible area are queried with the current filter, and a marker list is built in the
     * background and handed to onNewMarkerList.
     */
    @Override protected void updateMarkerAndFields() {
        if (isTearingDown) {
            return;
        }
        getMapAsync(new OnMapReadyCallback() {
            @Override public void onMapReady(GoogleMap map) {
                updateVisibleArea(map);
                getFilteredTasks(new BufferedTasksQuery.OnQueryFinished() {
                    @Override public void onFinished(List<Task> allTasksUsingCurrentFilter) {
                        buildMarkerListAsync(allTasksUsingCurrentFilter, new OnMarkerListLoadedListener() {
                            @Override public void onMarkerListLoaded(List<FieldMarker> markerList) {
                                onNewMarkerList(markerList);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Queries an enlarged area so small pans can reuse the result without a new query.
     */
    private void getFilteredTasks(BufferedTasksQuery.OnQueryFinished callback) {
        LatLngBounds cachingArea = getEnlargedVisibleArea();
        MyApplicationContext.getInstance().bufferedTasksBoundingBoxQuery.getAllTasksUsingCurrentFilter(callback, cachingArea);
    }

    /**
     * Only one build runs at a time. A request arriving during a build is parked, replacing any
     * earlier parked one, and started from onPostExecute when the build ends. This method and the
     * block in onPostExecute both lock the fragment, so parking and clearing do not interleave.
     */
    private synchronized void buildMarkerListAsync(final List<Task> tasks, OnMarkerListLoadedListener callback) {
        if (buildMarkerListTask != null) {
            taskListWaitingToBeDisplayed = tasks;
            callbackWaitingForMarkerList = callback;
            return;
        }

        final OnMarkerListLoadedListener listener = callback;
        final Context context = MainActivity.getInstance().getApplicationContext();
        buildMarkerListTask = new AsyncTask<Void, Void, List<FieldMarker>>() {

            @Override protected List<FieldMarker> doInBackground(Void... params) {
                // Groups tasks by field id and keeps the Partfield of the first task seen for each
                // id. A field id with a null Partfield gets no marker.
                HashMap<String, List<Task>> partfieldIdRef2Task = new HashMap<>(tasks.size() * 3);
                HashMap<String, Partfield> partfieldIdRef2Partfield = new HashMap<>(tasks.size() * 3);
                for (Task task : tasks) {
                    if (isCancelled()) {
                        return null;
                    }
                    List<Task> taskList;
                    if (!partfieldIdRef2Task.containsKey(task.getPartfieldIdRef())) {
                        taskList = new ArrayList<>(5);
                        partfieldIdRef2Task.put(task.getPartfieldIdRef(), taskList);
                    } else {
                        taskList = partfieldIdRef2Task.get(task.getPartfieldIdRef());
                    }
                    taskList.add(task);
                    if (!partfieldIdRef2Partfield.containsKey(task.getPartfieldIdRef())) {
                        Partfield partfield = task.getPartfield();
                        partfieldIdRef2Partfield.put(task.getPartfieldIdRef(), partfield);
                    }
                }
                List<FieldMarker> markerList = new ArrayList<>();
                // One FarmpilotFieldMarker per field, carrying all tasks of that field.
                // Cancellation returns null, which onPostExecute skips.
                for (Partfield partfield : partfieldIdRef2Partfield.values()) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (partfield != null) {
                        FieldMarker marker = new FarmpilotFieldMarker(partfield, partfieldIdRef2Task.get(partfield.getIdRef()), context);
                        markerList.add(marker);
                    }
                }
                return markerList;
            }

            // Runs on the main thread, where the marker list is delivered.
            @Override protected void onPostExecute(List<FieldMarker> markerList) {
                if (markerList != null) {
                    listener.onMarkerListLoaded(markerList);
                }
                // The finished task is cleared before the restart; otherwise the parked request
                // would only be parked again.
                synchronized (FarmpilotMapFragment.this) {
                    buildMarkerListTask = null;
                    if (taskListWaitingToBeDisplayed != null) {
                        buildMarkerListAsync(taskListWaitingToBeDisplayed, callbackWaitingForMarkerList);
                        taskListWaitingToBeDisplayed = null;
                        callbackWaitingForMarkerList = null;
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Any map update broadcast triggers the full refresh.
     */
    private class MapUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    /**
     * Rebuilds the field tile overlay, with the old one removed, instead of only clearing its
     * cache.
     */
    private class MapOverlayRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    recreateFieldOverlay(googleMap);
                }
            });
        }
    }

    /**
     * Shows or hides the loading indicator from the broadcast's boolean extra.
     */
    private class MapLoadingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean mapLoading = intent.getBooleanExtra("booleanPayload", false);
            setLoadingIndicatorVisible(mapLoading);
        }
    }



    /**
     * Vehicle list changes repaint both maps and may recentre the overview.
     */
    private class VehiclesChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onVehiclesChanged();
        }
    }

    /**
     * Reads the target coordinates and the animation and zoom flags from the extras, then jumps
     * both maps.
     */
    private class JumpToPositionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean jumpAnimated = intent.getBooleanExtra("jump.is.animated", false);
            boolean zoomChangeAllowed = intent.getBooleanExtra("jump.is.zoom.changeType.allowed", false);
            double longitude = intent.getDoubleExtra("longitude", 0);
            double latitude = intent.getDoubleExtra("latitude", 0);
            Location location = new Location("target point");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            jumpToLocation(location, jumpAnimated, zoomChangeAllowed);
        }
    }

    /**
     * Jumps to the task shown in details, using the flags from the extras.
     */
    private class JumpToSelectedTaskReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean jumpAnimated = intent.getBooleanExtra("jump.is.animated", false);
            boolean zoomChangeAllowed = intent.getBooleanExtra("jump.is.zoom.changeType.allowed", false);
            jumpToLocationOfSelectedTask(jumpAnimated, zoomChangeAllowed);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
     */
    private void setLoadingIndicatorVisible(boolean isVisible) {
        if (isVisible) {
            mapLoadingIndicator.setVisibility(View.VISIBLE);
        } else {
            mapLoadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Only a change to RUNNING redraws the history, because the points shown switch to the running
     * task's. valueOf throws for a missing or unknown status string.
     */
    private class TaskStatusChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String statusString = intent.getStringExtra("change.task.status.intent.task.status");
            if (TaskStatus.valueOf(statusString) == TaskStatus.RUNNING) {
                clearPositionHistoryOnMap();
                updatePositionHistoryOnMap();
            }
        }
    }

    /**
     * Re-evaluates the download button once a task set download becomes available.
     */
    private class TasksetDownloadAvailableReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            updateButtonVisibility();
        }

    }

    /**
     * Registered in onCreate on the application context. It informs the user and switches away
     * from satellite imagery.
     */
    public class DailyMobileTrafficExhaustedReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String title = getString(R.string.daily_volumen_exhausted_title);
            String message = getString(R.string.daily_volumen_exhausted_message);
            String okLabel = getString(R.string.alertOk);
            DialogUtil.showOkDialog(FarmpilotMapFragment.this.getActivity(), title, message, okLabel, null, true);
            // The normal map type replaces any satellite type. The reset countdown and the warning
            // are stopped, since there is nothing left to reset.
            setMapType(GoogleMap.MAP_TYPE_NORMAL);
            stopResetSatModeCountdown();
            setSatteliteModeWarningVisible(false);
        }

    }

    private class DayTourListUpdateReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            refresh();
        }

    }

    /**
     * Reloads the KML layers and repaints the KML tiles.
     */
    private class KmlUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateKml();
        }
    }

    /**
     * Screen-edge arrow pointing toward a location outside the visible region. The ImageView and
     * bitmap are created lazily on first need, and a click listener set before that is attached
     * when the view is created.
     */
    private class NavigationArrow {

        /**
         * Pixels kept clear at the far end of each border when the arrow position is clamped.
         */
        public static final int NAV_ARROW_OFFSET = 35;

        /**
         * Original bitmap decoded once; each update creates a rotated copy from it.
         */
        ImageView imageView;
        Bitmap bitmap;
        ArrowInfo arrowInfo;
        int imageResId;
        View.OnClickListener clickListener;

        public void setOnClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
            if (imageView != null) {
                imageView.setOnClickListener(clickListener);
            }
        }

        public NavigationArrow(int imageResId) {
            this.imageResId = imageResId;
        }

        /**
         * Removes the arrow when the location is null or visible. Otherwise it rotates the image
         * toward the target and places it on the border layout that DirectionArrowUtil picks.
         */
        public void update(GoogleMap map, LatLng arrowLocation) {
            if (isTearingDown) {
                return;
            }
            LatLngBounds currentView = map.getProjection().getVisibleRegion().latLngBounds;
            if (arrowLocation != null && !currentView.contains(arrowLocation)) {
                initializeIfNecessary();
                // DirectionArrowUtil is given the camera target and the visible region's corners,
                // and returns a border, a position and a rotation.
                arrowInfo = DirectionArrowUtil.calculateArrowPointInfo(map, map.getCameraPosition().target, map.getProjection().getVisibleRegion().latLngBounds.southwest, map.getProjection().getVisibleRegion().latLngBounds.northeast, arrowLocation);
                final float arrowRotation = (float) arrowInfo.getDegreeRotation() + 90;
                Matrix matrix = new Matrix();
                matrix.setRotate(arrowRotation);
                // Rotating a copy each time keeps the original bitmap upright, so rotations do not
                // add up.
                Bitmap rotatedArrow = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                imageView.setImageBitmap(rotatedArrow);

                // Clamps x to between 0 and the top layout width minus 35, and y to between 0 and
                // the right layout height minus 35. For example, x = 1200 on a 1080-wide top bar
                // becomes 1045.
                int maxXPos = mTopLayout.getWidth() - NAV_ARROW_OFFSET;
                int maxYPos = mRightLayout.getHeight() - NAV_ARROW_OFFSET;

                if (arrowInfo.getPositionX() < 0) {
                    arrowInfo.setPositionX(0);
                }
                if (arrowInfo.getPositionX() > maxXPos) {
                    arrowInfo.setPositionX(maxXPos);
                }

                if (arrowInfo.getPositionY() < 0) {
                    arrowInfo.setPositionY(0);
                }
                if (arrowInfo.getPositionY() > maxYPos) {
                    arrowInfo.setPositionY(maxYPos);
                }

                // Detaches the view from whichever layout holds it, since a view can have only one
                // parent before addView.
                remove();

                switch (arrowInfo.getBorderType()) {
                    case TOP_BORDER:
                        imageView.setX(arrowInfo.getPositionX());
                        imageView.setY(0);
                        mTopLayout.addView(imageView);
                        break;
                    case BOTTOM_BORDER:
                        imageView.setX(arrowInfo.getPositionX());
                        imageView.setY(0);
                        mBottomLayout.addView(imageView);
                        break;
                    case LEFT_BORDER:
                        imageView.setY(arrowInfo.getPositionY());
                        imageView.setX(0);
                        mLeftLayout.addView(imageView);
                        break;
                    case RIGHT_BORDER:
                        imageView.setY(arrowInfo.getPositionY());
                        imageView.setX(0);
                        mRightLayout.addView(imageView);
                        break;
                }

            } else {
                remove();
            }
        }

        /**
         * Creating the view needs the activity, so it is deferred until an arrow is actually
         * shown.
         */
        private void initializeIfNecessary() {
            if (imageView == null) {
                imageView = new ImageView(getActivity());
                if (clickListener != null) {
                    imageView.setOnClickListener(clickListener);
                }
            }
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), imageResId);
            }
        }

        /**
         * Removes the view from all four layouts because it may be in any of them. removeView does
         * nothing for a layout that does not contain it.
         */
        public void remove() {
            if (mTopLayout != null && mBottomLayout != null && mLeftLayout != null && mRightLayout != null && imageView != null) {
                mTopLayout.removeView(imageView);
                mBottomLayout.removeView(imageView);
                mLeftLayout.removeView(imageView);
                mRightLayout.removeView(imageView);
            }
        }

    }

    /**
     * Rebuilds currentMapOptions on every call so the index passed to onMapOptionSelected matches
     * the shown labels.
     */
    @Override public CharSequence[] getMapOptionItems() {
        currentMapOptions.clear();
        // On API 23 and above with the daily mobile volume used up, only normal and terrain are
        // offered; otherwise satellite and hybrid as well.
        if (Build.VERSION.SDK_INT >= 23 && TrafficMonitorUtil.getInstance().isDailyVolumenExhausted()) {
            currentMapOptions.add(new MapOption(MapOptionType.MAP_TYPE, getResources().getString(R.string.map_type_map), GoogleMap.MAP_TYPE_NORMAL));
            currentMapOptions.add(new MapOption(MapOptionType.MAP_TYPE, getResources().getString(R.string.map_type_terrain), GoogleMap.MAP_TYPE_TERRAIN));
        } else {
            currentMapOptions.add(new MapOption(MapOptionType.MAP_TYPE, getResources().getString(R.string.map_type_map), GoogleMap.MAP_TYPE_NORMAL));
            currentMapOptions.add(new MapOption(MapOptionType.MAP_TYPE, getResources().getString(R.string.map_type_satellite), GoogleMap.MAP_TYPE_SATELLITE));
            currentMapOptions.add(new MapOption(MapOptionType.MAP_TYPE, getResources().getString(R.string.map_type_terrain), GoogleMap.MAP_TYPE_TERRAIN));
            currentMapOptions.add(new MapOption(MapOptionType.MAP_TYPE, getResources().getString(R.string.map_type_hybrid), GoogleMap.MAP_TYPE_HYBRID));
        }
        // The KML management entry is only offered in fullscreen.
        if(isFullscreen()) {
            currentMapOptions.add(new MapOption(MapOptionType.KML_OVERVIEW, getResources().getString(R.string.action_overlays), null));
        }


        CharSequence[] charSequences = new CharSequence[currentMapOptions.size()];
        int i = 0;
        for (MapOption option : currentMapOptions) {
            charSequences[i] = option.name;
            i++;
        }
        return charSequences;
    }

    @Override
    public void onMapOptionsClicked() {
        // Dialog with map type radios and the second-map switch. Its satellite radio stands for
        // the HYBRID type.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View curView = getActivity().getLayoutInflater().inflate(R.layout.dialog_map_options, null);

        RadioButton normalView = (RadioButton) curView.findViewById(R.id.mapViewRadio);
        RadioButton satelliteView = (RadioButton) curView.findViewById(R.id.satelliteViewRadio);
        RadioButton terrainView = (RadioButton) curView.findViewById(R.id.terrainViewRadio);
        Switch secondSwitch = (Switch) curView.findViewById(R.id.doubleMapSwitch);

        if (MyApplicationContext.getSharedPreferencesHandler().isSecondMapEnabled()) {
            secondSwitch.setChecked(true);
        }

        // HYBRID checks the satellite radio. SATELLITE or any other type leaves every radio
        // unchecked.
        switch (mapType) {
            case GoogleMap.MAP_TYPE_HYBRID:
                satelliteView.setChecked(true);
                break;

            case GoogleMap.MAP_TYPE_NORMAL:
                normalView.setChecked(true);
                break;

            case GoogleMap.MAP_TYPE_TERRAIN:
                terrainView.setChecked(true);
                break;
        }

        // On OK the chosen type is applied and saved, along with the satellite warning state. Then
        // the second-map setting is stored and the overview is shown or hidden.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (satelliteView.isChecked()) {
                    setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    setSatteliteModeWarningVisible(true);
                } else if (terrainView.isChecked()) {
                    setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    setSatteliteModeWarningVisible(false);
                } else {
                    setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    setSatteliteModeWarningVisible(false);
                }
                // mapType is read after setMapType, so the stored value is the one just applied.
                MyApplicationContext.getSharedPreferencesHandler().setMapFragmentMapType(mapType);

                boolean secondMapEnabled = secondSwitch.isChecked();

                MyApplicationContext.getSharedPreferencesHandler().setSecondMapEnabled(secondMapEnabled);
                if (secondMapEnabled) {
                    showSecondMap();
                } else {
                    hideSecondMap();
                }
            }
        });
        builder.setView(curView);

        builder.show();
    }


    /**
     * The index comes from the list built by getMapOptionItems, and out-of-range values are
     * ignored.
     */
    @Override
    public void onMapOptionSelected(int index) {


        // Satellite and hybrid show the satellite warning; normal and terrain stop the reset
        // countdown and hide it. The type is saved afterwards.
        if(index >= 0 && index < currentMapOptions.size()) {
            MapOption option = currentMapOptions.get(index);
            if(option.type == MapOptionType.MAP_TYPE) {
                switch((Integer) option.value) {
                    case GoogleMap.MAP_TYPE_HYBRID:
                        setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        setSatteliteModeWarningVisible(true);
                        break;
                    case GoogleMap.MAP_TYPE_NORMAL:
                        setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        stopResetSatModeCountdown();
                        setSatteliteModeWarningVisible(false);
                        break;
                    case GoogleMap.MAP_TYPE_SATELLITE:
                        setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        setSatteliteModeWarningVisible(true);
                        break;
                    case GoogleMap.MAP_TYPE_TERRAIN:
                        setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        stopResetSatModeCountdown();
                        setSatteliteModeWarningVisible(false);
                        break;
                    default:
                        Log.e(TAG, "Map type not supported!");
                }
                MyApplicationContext.getSharedPreferencesHandler().setMapFragmentMapType(mapType);
            } else if(option.type == MapOptionType.KML_OVERVIEW) {
                new KmlManagementFragment().show(MainActivity.getInstance().getSupportFragmentManager(), null);
            } else if(option.type == MapOptionType.KML_OVERLAY) {
                // Flips a KML file's displayed flag, saves it and reloads the KML.
                Long kmlFileId = (Long) option.value;
                KmlFile file = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().get(kmlFileId);
                file.setIsDisplayed(!file.getIsDisplayed());
                DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().dao.update(file);
                updateKml();
            }
        }
    }

    @Override
    protected boolean isToggleFullscreenEnabled() {
        return true;
    }

    /**
     * Button visibility follows fullscreen from the start, matching updateButtonVisibility.
     */
    @Override
    protected void initMapOptionsButton(View view) {
        super.initMapOptionsButton(view);

        if (isFullscreen()) {
            mMapTypeButton.setVisibility(View.VISIBLE);
        } else {
            mMapTypeButton.setVisibility(View.GONE);
        }
    }

    /**
     * The navigate button opens the navigation target choice.
     */
    public void initNaviagtionButton(View curView) {
        mNavigateButton = (ImageButton) curView.findViewById(R.id.mapNavigateButton);

        mNavigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id check confirms the click came from this button before navigating.
                if (v.getId() == R.id.mapNavigateButton) {
                    navigateToTrackedVehicleOrKmlPlacemark();
                }
            }
        });
    }

    /**
     * Each fix is stored against the running task, remembered for the overview bounds, and may
     * recentre the overview on the master.
     */
    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        if (isTearingDown) {
            return;
        }
        // Runs before currentLocation is updated, so storing uses the fix passed in rather than
        // the field.
        addLocationToPositionHistory(location, TaskHandler.getInstance().getRunningTask());
        currentLocation = location;
        centerOverviewOnMaster();
    }

    /**
     * A slave with a known master and an overview map does not follow the own location on the
     * overview, because centerOverviewOnMaster frames master and self instead.
     */
    @Override
    protected boolean isOverviewMapMustJumpToLocation() {

        if(masterVehicle != null && secondMap!= null && AppStatus.getInstance().isSlave()) {
            return false;
        }
        return super.isOverviewMapMustJumpToLocation();
    }

    /**
     * Each navigation target carries the string resource used for its dialog entry.
     */
    enum NavigationTargetType {
        VEHICLE(R.string.alertNavigateTrackedVehicle), FIELD(R.string.alertNavigateFieldKoordiateFieldEntrance), ACCESS_WAY(R.string.alertNavigateFieldKoordiateFieldAccessLine), KML_PLACEMARK(R.string.alertNavigateMarker), REF_POINT_2(R.string.alertNavigateFieldKoordiateRefPoint2);
        int descriptionResId;

        NavigationTargetType(int descriptionResId) {
            this.descriptionResId = descriptionResId;
        }
    }

    /**
     * Always returns true, which consumes the click so the map's default marker behaviour,
     * centring and the info window, does not run. Lookup order is favorite, ref point 2, vehicle,
     * then tasks at the marker position.
     */
    private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {

            if (isTearingDown) {
                return true;
            }

            // Swallows clicks within 50 ms of the last accepted one, so one tap does not trigger
            // two handlers.
            if(lastMarkerKlickTimestamp + 50 > System.currentTimeMillis()) {
                return true;
            } else {
                lastMarkerKlickTimestamp = System.currentTimeMillis();
            }

            hideClickInfoWindow();

            // Any open info window closes before the click is dispatched.
            Favorite favorite = markerToFavorite.get(marker);

            if(favorite != null) {
                onFavoriteSelected(favorite);
                return true;
            }

            PartfieldPoint partfieldPoint = refPoint2Marker.get(marker);
            if(partfieldPoint != null) {
                Partfield field = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getPartfieldByIdRef(partfieldPoint.getPartfieldIdRef());
                handleRefPoint2Click(field, partfieldPoint);

                return true;
            }

            // Only the main map renderer is asked, so overview markers are not matched here.
            NewTrackedVehicle vehicle = mainMapVehicleRenderer.getVehicleForMarker(marker);
            if(vehicle != null) {
                handleVehicleMarkerClick(vehicle);
                return true;
            }

            // Remaining markers are treated as field markers, and the tasks at their position go
            // to selection.
            List<Task> selectedTasks = TaskSetHandler.getInstance().getTaskContaining(marker.getPosition());
            if(!selectedTasks.isEmpty()) {
                onTaskSelected(selectedTasks);
            }


            return true;
        }
    };

    /**
     * Called from onStop. It leaves the map-loading receiver registered, which onDetach releases.
     */
    @Override
    public void unrgisterAllReciversAndListeners() {
        super.unrgisterAllReciversAndListeners();
        disconnectMapUpdateReceiver();
        disconnectMapOverlayRefreshReceiver();
        disconnectVehiclesChangedReceiver();
        disconnectKmlUpdateReceiver();
        disconnectTaskStatusChangedReceiver();
        disconnectTaskSelectedReceiver();
        disconnectJumpToPositionReceiver();
        disconnectTasksetDownloadAvailableReceiver();
    }

    /**
     * With favorites shown, a long press opens the favorite editor for a new favorite at the
     * pressed point.
     */
    private GoogleMap.OnMapLongClickListener onMapLongClicListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            if(MyApplicationContext.getInstance().getSharedPreferencesHandler().isShowFavorites()) {
                Favorite fav = new Favorite();

                fav.setLatitude(latLng.latitude);
                fav.setLongitude(latLng.longitude);

                FavoriteDetailFragment.newInstance(true, FavoriteMode.EDIT, fav).show(getActivity().getSupportFragmentManager(), "fav_frag");
            }
        }
    };

    /**
     * Closes info windows and clears the selections before the base class tears down.
     */
    @Override
    public Bundle startTearDown() {
        hideClickInfoWindow();
        return super.startTearDown();
    }

    @Override
    public void reinitialise() {
        super.reinitialise();
    }

    /**
     * Picks the clustering threshold and shows the second map, if enabled, before the base setup.
     */
    @Override
    protected void setUpMap(final OnMapReadyCallback callback) {
        if (MyApplicationContext.getSharedPreferencesHandler().isRelaxedClusteringEnabled()) {
            clusteringStartTreshold = RELAXED_CLUSTERING_START_TRESHOLD;
        } else {
            clusteringStartTreshold = 5;
        }

        if (MyApplicationContext.getSharedPreferencesHandler().isSecondMapEnabled()) {
            showSecondMap();
        }
        // Once the map is ready, the following run in this order: history, vehicles, the caller's
        // callback, buttons, favorites and the stored map type.
        super.setUpMap(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                updatePositionHistoryOnMap();
                onVehiclesChanged();
                if(callback != null) {
                    callback.onMapReady(map);
                }
                updateButtonVisibility();
                updateFavoriteMarkers();
                setMapType(MyApplicationContext.getSharedPreferencesHandler().getMapFragmentMapType());
            }
        });


    }

    /**
     * The satellite warning and auto-reset flags for the base class come from preferences.
     */
    @Override public boolean isSatteliteModeWarningEnabled() {
        return MyApplicationContext.getSharedPreferencesHandler().isSatteliteModeWarningEnabled();
    }

    @Override public boolean isSatteliteModeAutoresetEnabled() {
        return MyApplicationContext.getSharedPreferencesHandler().isSatteliteModeAutoresetEnabled();
    }

}
