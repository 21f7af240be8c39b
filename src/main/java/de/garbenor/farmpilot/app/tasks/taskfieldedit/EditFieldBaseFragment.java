/*
 * Hosts a map for editing one field and leaves the editing itself to subclasses through abstract
 * hooks. The view is the subclass's overlay layout with the map placed inside it, plus zoom and
 * map-type buttons. Map setup runs through several getMapAsync callbacks: one adds the KML layer
 * and the field tiles, one wires click listeners, and one runs on every start to store the map and
 * zoom to the field. The zoom buttons and the map-type dialog use the stored map. KML tiles are
 * refreshed when icon downloads finish or a "kml.update.intent" broadcast arrives. The receiver is
 * registered in onResume and dropped in onStop.
 */
package de.garbenor.farmpilot.app.tasks.taskfieldedit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Polygon;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.TileOverlay;
import com.google.android.m4b.maps.model.TileOverlayOptions;
import com.google.maps.android.SphericalUtil;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CardinalDirection;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldPointDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldWayDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.map.kml.KmlIconDownloader;
import de.garbenor.farmpilot.app.map.kml.KmlManagementFragment;
import de.garbenor.farmpilot.app.map.kml.KmlTileProvider;
import de.garbenor.farmpilot.app.map.tiles.FieldRenderMode;
import de.garbenor.farmpilot.app.map.tiles.FieldTileProvider;
import de.garbenor.farmpilot.app.map.tiles.FieldTilesDataProvider;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.search.LatLngBoundingBox;
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;
import de.garbenor.farmpilot.app.tasks.adhoc.AdHocField;
import de.garbenor.farmpilot.app.utils.AndroidUtils;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclasses get map clicks and long clicks through the listener interfaces declared here, because
 * initMap registers this fragment as both listeners.
 */
public abstract class EditFieldBaseFragment extends SupportMapFragment implements
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {


    /**
     * Holds the map type chosen in the options dialog, which is applied right after each choice;
     * onStart overwrites it on every start.
     */
    protected int mapType = GoogleMap.MAP_TYPE_NORMAL;

    /**
     * These values are the item positions the options dialog passes as "which", so the order of
     * entries in edit_map_option_items decides which action each row runs.
     */
    public static final int OPTION_KEY_TYPE_MAP = 0;
    public static final int OPTION_KEY_TYPE_SATTELITE = 1;
    public static final int OPTION_KEY_TYPE_TERRAIN = 2;
    public static final int OPTION_KEY_TYPE_HYBRID = 3;
    public static final int OPTION_KEY_KML_LAYER = 4;


    /**
     * Used as a ground distance in metres, passed to SphericalUtil.computeOffset to widen the task
     * bounds when searching for surrounding tasks.
     */
    private static final int SURROUNDING_DISTANCE = 300; // meter
    public static final String LOGTAG = EditFieldBaseFragment.class.getName();

    /**
     * These three DAOs are assigned in onCreate and are null until then.
     */
    protected ExtendedPartfieldPointDao pointDao;
    protected ExtendedPartfieldDao fieldDao;
    protected ExtendedPartfieldWayDao wayDao;
    /**
     * Map shapes are kept here so repaintField can remove them from the map before drawing again.
     */
    protected List<com.google.android.m4b.maps.model.Polyline> fieldLinesOnMap = new ArrayList<>();
    protected List<com.google.android.m4b.maps.model.Polygon> fieldPolygonsOnMap = new ArrayList<>();
    /**
     * Set to true only when the user picks discard in the unsaved-changes dialog, and always
     * before the activity's back handling is triggered.
     */
    protected boolean discardChanges = false;
    /**
     * Assigned in the first map-ready callback of onCreateView; refreshKmlLayer checks for null
     * because a refresh can come before that.
     */
    TileOverlay kmlOverlay;
    private View rootView;
    private FrameLayout mapViewContainer;
    /**
     * Set only by the onStart map callback; the zoom handlers return early while it is null.
     */
    private GoogleMap googleMap;

    /**
     * All DAOs come from the productive factory instance, so edits made through them go to the
     * live data store.
     */
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pointDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldPointDao();
        this.fieldDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao();
        this.wayDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldWayDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass layout must contain map_fragment_container, mapOptionsButton,
        // mapZoomInButtonX and mapZoomOutButtonX. If any is missing, findViewById returns null and
        // setting it up throws.
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        rootView = onCreateMapOverlayView(inflater, container, savedInstanceState);
        mapViewContainer = (FrameLayout) rootView.findViewById(R.id.map_fragment_container);
        mapViewContainer.addView(mapView);
        initMapOptionsButton(rootView);

        initZoomInButton(rootView);
        initZoomOutButton(rootView);
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The KML overlay is stored so refreshKmlLayer can clear its tile cache later.
                KmlTileProvider provider = new KmlTileProvider();
                kmlOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(provider));


                List<Task> tasks = new ArrayList<>();


                // Surrounding tasks are only looked up when a task exists, because
                // getSurroundingTasks reads the task's bounds directly.
                if (MyApplicationContext.getSharedPreferencesHandler().isShowSurroundingFieldInEditingMode() && getTask() != null) {
                    tasks.addAll(getSurroundingTasks());
                }

                if (getTask() != null) {
                    tasks.add(getTask());
                }

                // The set removes repeated field ids, for example when two tasks share a field or
                // the current task is also among the surrounding ones, so each field's points are
                // queried once.
                Set<String> partfieldIds = new HashSet<>();
                for (Task task : tasks) {
                    partfieldIds.add(task.getPartfieldIdRef());
                }


                // Points are read once, when the map becomes ready. The provider below hands out
                // this same map on every call.
                final HashMap<String, SparseArray<List<SmallPartFieldPoint>>> smallPartfieldPointsMap = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldPointDao().getSmallPoints(partfieldIds);


                // Every method of this provider ignores the box it is given: each tile request
                // gets the full captured task list and no ad hoc fields.
                FieldTilesDataProvider dataProvider = new FieldTilesDataProvider() {
                    @Override
                    public List<Task> getTaskIntersectingArea(LatLngBoundingBox coords) {

                        return tasks;
                    }

                    public List<AdHocField> getAdHocFieldsIntersectingArea(LatLngBoundingBox coords) {

                        return new ArrayList<AdHocField>();
                    }

                    public HashMap<String, SparseArray<List<SmallPartFieldPoint>>> getFieldIdToPointLists() {
                        return smallPartfieldPointsMap;
                    }

                };
                FieldTileProvider fieldTileProvider = new FieldTileProvider(MainActivity.getInstance().getApplicationContext(), dataProvider, getFieldRenderMode());
                fieldTileProvider.setAdjustAlpha(false);
                // Field tiles go in a separate overlay from the KML layer, so clearing the KML
                // tile cache leaves the field drawing alone.
                googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(fieldTileProvider));

                // The downloader is application-wide, so this listener is reset to null in
                // onDestroyView. After that it no longer calls back into this fragment once the
                // view is gone.
                MyApplicationContext.getInstance().getKmlIconDownloader().setOnAllDownloadsFinishedListener(new KmlIconDownloader.OnAllDownloadsFinishedListener() {
                    @Override
                    public void onAllDownloadsFinished() {
                        refreshKmlLayer();
                    }
                });

            }
        });


        return rootView;
    }

    @Override
    public void onDestroyView() {
        MyApplicationContext.getInstance().getKmlIconDownloader().setOnAllDownloadsFinishedListener(null);
        super.onDestroyView();
    }

    /**
     * Padding in dp kept between the field bounds and the map edge when the camera zooms to the
     * field; jumpAndZommField converts it to pixels.
     */
    abstract int getFieldPaddingDp();

    /**
     * Subclasses can override this to draw the field tiles in another FieldRenderMode.
     */
    protected FieldRenderMode getFieldRenderMode() {
        return FieldRenderMode.TASKS_DEFAULT;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so returning to the fragment re-centres the camera on the
        // field and sets the map back to hybrid.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {


                EditFieldBaseFragment.this.googleMap = googleMap;
                // Every start shows the hybrid type, and mapType is reset to match it.
                mapType = GoogleMap.MAP_TYPE_HYBRID;
                googleMap.setMapType(mapType);
                jumpAndZommField();

            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listener wiring is delayed until the activity exists; the map callback then runs once
        // the map is available.
        initMap();


    }

    /**
     * Must return the layout that contains the map container and the map button views named in
     * onCreateView.
     */
    public abstract View onCreateMapOverlayView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    // init method where we implement the events of the map
    private void initMap() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Listeners are set before the subclass hook runs, so a subclass can already
                // receive clicks while it draws.
                googleMap.setOnMapClickListener(EditFieldBaseFragment.this);
                googleMap.setOnMapLongClickListener(EditFieldBaseFragment.this);
                EditFieldBaseFragment.this.onMapReady(googleMap);
                repaintField(googleMap);
            }
        });


    }

    /**
     * Called once the map is ready and the click listeners are in place, and before repaintField.
     */
    protected abstract void onMapReady(GoogleMap googleMap);

    protected abstract Task getTask();

    protected abstract Partfield getPartField();


    private void initZoomOutButton(View rootView) {
        View zoomOut = rootView.findViewById(R.id.mapZoomOutButtonX);
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short tap zooms out one level; a long press jumps straight to zoom level 1.
                zoomOut();
            }
        });

        zoomOut.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (googleMap == null) {
                    return true;
                }

                // Long press returns true so the normal click does not also fire.
                CameraUpdate update = CameraUpdateFactory.zoomTo(1);
                googleMap.animateCamera(update);
                return true;
            }
        });
    }

    private void initZoomInButton(View rootView) {
        View zoomIn = rootView.findViewById(R.id.mapZoomInButtonX);
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short tap zooms in one level; a long press jumps straight to zoom level 17.
                zoomIn();
            }
        });

        zoomIn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (googleMap == null) {
                    return true;
                }

                CameraUpdate update = CameraUpdateFactory.zoomTo(17);
                googleMap.animateCamera(update);
                return true;
            }
        });
    }

    /**
     * Does nothing before onStart's map callback has stored the map.
     */
    private void zoomIn() {
        if (googleMap == null) {
            return;
        }

        CameraUpdate update = CameraUpdateFactory.zoomIn();
        googleMap.animateCamera(update);
    }

    private void zoomOut() {
        if (googleMap == null) {
            return;
        }

        CameraUpdate update = CameraUpdateFactory.zoomOut();
        googleMap.animateCamera(update);
    }

    /**
     * This method initializes the Maptype-Button
     *
     * @param rootView
     */

    public void initMapOptionsButton(View rootView) {
        // After any choice the current mapType is applied again. For the KML entry or an unknown
        // index it keeps its previous value, so only the first four entries change the display.
        final View mapTypeButton = rootView.findViewById(R.id.mapOptionsButton);
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(getActivity());
                builder.setItems(R.array.edit_map_option_items, new DialogInterface.OnClickListener() {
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
                            case OPTION_KEY_KML_LAYER:
                                // The KML management dialog is shown on MainActivity's fragment
                                // manager, not this fragment's child manager.
                                final KmlManagementFragment kmlManagementFragment = new KmlManagementFragment();
                                kmlManagementFragment.show(MainActivity.getInstance().getSupportFragmentManager(), null);
                                break;
                            default:
                                Log.e(LOGTAG, "Map type not supported!");
                        }
                        googleMap.setMapType(mapType);
                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * Removes all lines on the map, only the stock on the map is untouched.
     */
    private void repaintField(GoogleMap googleMap) {

        // Each shape is removed from the map first and then the list is cleared, so the next
        // repaint does not try to remove the same shapes again.
        for (Polyline line : fieldLinesOnMap) {
            line.remove();
        }
        fieldLinesOnMap.clear();
        for (Polygon polygon : fieldPolygonsOnMap) {
            polygon.remove();
        }
        fieldPolygonsOnMap.clear();

        List<Task> tasks = new ArrayList<Task>();
        tasks.add(getTask());
    }

    /**
     * ARGB colours with the same RGB part: the stroke has alpha 0xff (opaque) and the fill has
     * alpha 0x3f, about 25% opacity.
     */
    public static final int TASKSTAUS_1_POLYGON_STROKE_COLOR = 0xff1dbbff;
    public static final int TASKSTAUS_1_POLYGON_FILL_COLOR = 0x3f1dbbff;


    /**
     * Returns the box around the field's ACCESS, EXIT and FIELD points, plus reference point 1 if
     * it is set. It returns null when there is no partfield, no points, or no point with usable
     * coordinates.
     */
    protected LatLngBounds getFieldBounds() {


        if (getPartField() == null)
            return null;
        // Each extreme starts at the opposite end of its range, so the first accepted point
        // replaces all four. If every point is skipped, the extremes keep these start values and
        // null is returned.
        double maxLat = -90;
        double minLat = 90;
        double maxLon = -180;
        double minLon = 180;

        List<PartfieldPoint> points = new ArrayList<>();

        points.addAll(pointDao.getPartfieldPoints(getPartField().getIdRef(), PointType.ACCESS));
        points.addAll(pointDao.getPartfieldPoints(getPartField().getIdRef(), PointType.EXIT));
        points.addAll(pointDao.getPartfieldPoints(getPartField().getIdRef(), PointType.FIELD));


        if (isRefPoint1Set()) {
            PartfieldPoint refPoint1 = getPartField().getFirstRefPoint1();
            // Only latitude and longitude are copied into a new point, which is all the bounds
            // loop reads.
            points.add(new PartfieldPoint(refPoint1.getLatitude(), refPoint1.getLongitude()));
        }

        if (points.size() == 0)
            return null;

        for (PartfieldPoint point : points) {
            // A zero latitude or longitude counts as unset, so a point exactly on the equator or
            // prime meridian is skipped as well.
            if (point.getLatitude() == null || point.getLatitude() == 0 || point.getLongitude() == null || point.getLongitude() == 0)
                continue;

            minLat = Math.min(minLat, point.getLatitude());
            maxLat = Math.max(maxLat, point.getLatitude());
            minLon = Math.min(minLon, point.getLongitude());
            maxLon = Math.max(maxLon, point.getLongitude());
        }

        // This is only true when no point was accepted. For example, points (52.1, 8.2) and (52.3,
        // 8.5) give south-west (52.1, 8.2) and north-east (52.3, 8.5).
        if (minLat > maxLat)
            return null;


        LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
        return bounds;
    }

    /**
     * Uses the same null-or-zero rule as getFieldBounds, so a reference point at a zero coordinate
     * counts as not set.
     */
    protected boolean isRefPoint1Set() {

        Partfield partfield = getPartField();

        if (partfield == null) {
            return false;
        }

        PartfieldPoint refPoint1 = getPartField().getFirstRefPoint1();


        return refPoint1 != null && refPoint1.getLatitude() != null && refPoint1.getLatitude() != 0
                && refPoint1.getLongitude() != null && refPoint1.getLongitude() != 0;
    }

    /**
     * Moves the camera to the field bounds; without bounds it only logs a warning and leaves the
     * camera where it is.
     */
    private void jumpAndZommField() {
        final LatLngBounds bounds = getFieldBounds();

        if (bounds == null) {
            Log.w(getClass().getName(), "No Points found to Zoom to Field Location");
            return;
        }

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                try {
                    int padding = (int) AndroidUtils.convertDpToPixel(getFieldPaddingDp(), MainActivity.getInstance());

                    // Padding is used only when half of both the container's height and width
                    // exceed 1.2 times the padding. With 50 px padding, each half must exceed 60
                    // px, so the container needs more than 120 px each way; otherwise the field
                    // fills the view edge to edge.
                    boolean hasHeight = (mapViewContainer.getHeight() / 2) > padding * 1.2;
                    boolean hasWigth = (mapViewContainer.getWidth() / 2) > padding * 1.2;
                    if (hasHeight && hasWigth) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                    } else {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                    }
                } catch (Exception e) {
                    // Any exception while computing or applying the padded update falls back to
                    // the same bounds with zero padding.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                }
            }
        });
    }

    /**
     * Besides enabling or disabling the button, this swaps text colour and background so a
     * disabled button looks grey.
     */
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

    /**
     * Does the actual save.
     */
    protected abstract void saveChanges();

    /**
     * Closes this page, but checks before if there are changes that can be saved and if so warns the user about losing this changes.
     * If there are no changes the page is directly closed
     */
    protected void onCloseClicked() {
        // There are three outcomes: with nothing to save, the page closes at once; with savable
        // changes, the user chooses save or discard; with unsavable changes, the subclass decides
        // through onSaveNotPossible.
        if (isSomethingToSave()) {
            if (isFieldSaveAble()) {
                String title = getString(R.string.unsaved_changes_alert_title);
                String message = getString(R.string.unsaved_changes_alert_message);
                String yesButtonText = getString(R.string.unsaved_changes_alert_save_now);
                String noButtonText = getString(R.string.unsaved_changes_alert_discard);

                DialogUtil.showYesNoCancelDialog(getActivity(), title, message, yesButtonText, noButtonText, new YesNoDialogClickListener() {
                    @Override
                    public void onYesPressed(DialogInterface dialog) {
                        // Saving happens before back navigation, so the data is written before the
                        // page closes.
                        saveChanges();
                        getActivity().onBackPressed();
                        dialog.dismiss();
                    }

                    @Override
                    public void onNoPressed(DialogInterface dialog) {
                        discardChanges = true;
                        getActivity().onBackPressed();
                        dialog.dismiss();
                    }
                });
            } else {
                onSaveNotPossible();
            }

        } else {
            getActivity().onBackPressed();
        }
    }

    protected abstract boolean isFieldSaveAble();

    protected abstract void onSaveNotPossible();

    /**
     * Saves the changes and closes this fragment.
     */
    protected void onSaveClicked() {

        // Saves without checking isFieldSaveAble first; callers are expected to offer this only
        // when saving is allowed.
        saveChanges();
        getActivity().onBackPressed();
    }

    protected abstract boolean isSomethingToDelete();

    protected abstract void onDeleteClicked();

    protected abstract boolean isSomethingToPaste();

    protected abstract void onPasteClicked();

    protected abstract boolean isSomethingToUndo();

    protected abstract void onUndoClicked();

    protected abstract void onCopyClicked();


    /**
     * Looks if there is any kind of a change in the current edit view.
     */
    protected abstract boolean isSomethingToSave();

    /**
     * Widens the task's stored bounds by SURROUNDING_DISTANCE on each side and returns the tasks
     * that intersect the result. North and south offsets use longitude 0 because moving along a
     * meridian only changes latitude. For a task spanning latitude 50.00 to 50.01, north becomes
     * about 50.0127 (300 m is about 0.0027°). East and west move by about 0.0042° at that
     * latitude.
     */
    protected List<Task> getSurroundingTasks() {
        Task chosenTask = getTask();
        LatLng north = SphericalUtil.computeOffset(new LatLng(chosenTask.getMaxPointLatitude(), 0), SURROUNDING_DISTANCE, CardinalDirection.NORTH.getValue());
        // Longitude offsets are computed at the task latitude farthest from the equator, so the
        // margin covers at least 300 m on the ground across the whole task.
        double offsetLat = Math.abs(chosenTask.getMaxPointLatitude()) > Math.abs(chosenTask.getMinPointLatitude()) ? chosenTask.getMaxPointLatitude() : chosenTask.getMinPointLatitude();
        LatLng east = SphericalUtil.computeOffset(new LatLng(offsetLat, chosenTask.getMaxPointLongitude()), SURROUNDING_DISTANCE, CardinalDirection.EAST.getValue());
        LatLng south = SphericalUtil.computeOffset(new LatLng(chosenTask.getMinPointLatitude(), 0), SURROUNDING_DISTANCE, CardinalDirection.SOUTH.getValue());
        LatLng west = SphericalUtil.computeOffset(new LatLng(offsetLat, chosenTask.getMinPointLongitude()), SURROUNDING_DISTANCE, CardinalDirection.WEST.getValue());

        Double distance = SphericalUtil.computeDistanceBetween(new LatLng(chosenTask.getMaxPointLongitude(), 0), new LatLng(east.longitude, 0));
        // The box is built as south, west, north, east from the four offset points.
        LatLngBoundingBox latLngBoundingBox = new LatLngBoundingBox(south.latitude, west.longitude, north.latitude, east.longitude);

        return TaskSetHandler.getInstance().getTaskIntersectingArea(latLngBoundingBox);

    }

    /**
     * Returns false and starts the close flow when there are unsaved changes; with nothing to
     * save, the caller may go back normally.
     */
    public boolean onBackPressedAllowed() {
        if (isSomethingToSave()) {
            onCloseClicked();
            return false;
        }

        return true;

    }

    /**
     * Clearing the tile cache makes the KML tiles render again; any icons still missing are then
     * requested, and their completion calls this method again through the downloader listener.
     */
    private void refreshKmlLayer() {
        if (kmlOverlay != null) {
            kmlOverlay.clearTileCache();
        }
        MyApplicationContext.getInstance().getKmlIconDownloader().downloadMissingIcons();
    }

    private KmlUpdateReceiver kmlUpdateReceiver;

    /**
     * The null check keeps the receiver from being registered twice if onResume runs again without
     * an onStop in between.
     */
    private void initKmlUpdateReceiver() {

        if (kmlUpdateReceiver == null) {
            kmlUpdateReceiver = new KmlUpdateReceiver();

            IntentFilter kmlUpdateFilter = new IntentFilter("kml.update.intent");

            // Registered on the application context, so it must be unregistered with that same
            // context, which disconnectBroadcastReceiver does.
            MainActivity.getInstance().getApplicationContext().registerReceiver(kmlUpdateReceiver, kmlUpdateFilter);
        }
    }

    private void disconnectKmlUpdateReceiver() {
        if (kmlUpdateReceiver != null) {
            disconnectBroadcastReceiver(kmlUpdateReceiver);
            // Clearing the field lets the next onResume register a fresh receiver.
            kmlUpdateReceiver = null;
        }
    }

    private class KmlUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every matching broadcast triggers a full KML refresh, whatever the intent carries.
            refreshKmlLayer();
        }
    }

    private void disconnectBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        if (broadcastReceiver == null) {
            return;
        }

        Context context = MainActivity.getInstance().getApplicationContext();
        context.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onStop, so KML updates only arrive while the
        // fragment is visible.
        initKmlUpdateReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        disconnectKmlUpdateReceiver();
    }

    /**
     * Starts the box at the field's centre and expands it by every point except REF_POINT_2, so
     * the centre is always inside the result. Centre (52.2, 8.3) and one point (52.25, 8.4) give
     * 52.2 to 52.25 latitude and 8.3 to 8.4 longitude.
     */
    void updateBoundingBox(Partfield partfield) {

        LatLngBoundingBox latLngBoundingBox = new LatLngBoundingBox(partfield.getCenterLatitude(), partfield.getCenterLongitude(), partfield.getCenterLatitude(), partfield.getCenterLongitude());
        for (PartfieldPoint point : partfield.getPoints()) {
            if (point.getCode().equals(PointType.REF_POINT_2.toInt())) {
                continue;
            }

            latLngBoundingBox.expand(point);
        }
        partfield.setMinPointLatitude(latLngBoundingBox.getMinLat());
        partfield.setMinPointLongitude(latLngBoundingBox.getMinLng());
        partfield.setMaxPointLatitude(latLngBoundingBox.getMaxLat());
        partfield.setMaxPointLongitude(latLngBoundingBox.getMaxLng());
        // resetBoundingBox runs after the new min/max values are set, so any cached box is rebuilt
        // from the new values.
        partfield.resetBoundingBox();

        // The partfield is saved first; each of its tasks then gets the same bounds and is saved
        // on its own.
        DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().update(partfield);

        List<Task> tasks = partfield.getTasks();

        if (tasks != null) {
            for (Task task : tasks) {
                task.setMinPointLatitude(latLngBoundingBox.getMinLat());
                task.setMinPointLongitude(latLngBoundingBox.getMinLng());
                task.setMaxPointLatitude(latLngBoundingBox.getMaxLat());
                task.setMaxPointLongitude(latLngBoundingBox.getMaxLng());
                task.resetBoundingBox();

                DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(task);
            }
        }


    }
}
