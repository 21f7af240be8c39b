/*
 * Lets the user edit a partfield's access and exit ways on a map, holding each way as an
 * EditablePath inside the EditPathListAdapter that backs the side list. onCreateView builds the
 * adapter and registers header-menu callbacks for save, copy, paste and delete; onMapReady then
 * loads the partfield's ways into that adapter, so the view must exist before the map is ready.
 * Map clicks add points to the selected path, and the overlay buttons flip its type or undo its
 * last point. Saving replaces all stored ACCESS and EXIT ways of the partfield and broadcasts the
 * change, after which every path is marked saved.
 */
package de.garbenor.farmpilot.app.tasks.taskfieldedit;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.PointTag;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldWay;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.map.tiles.FieldRenderMode;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.navigation.EditPathCallBack;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.Clipboard;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.ViewUtil;
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.fieldmap.SizeUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Marker clicks reverse the selected path, so the user can turn a path's direction by tapping any
 * marker except the one on the first reference point.
 */
public class EditAccessExitFragment extends EditFieldBaseFragment implements GoogleMap.OnMarkerClickListener {
    /**
     * Returned by getFieldPaddingDp for the base class to use as map padding around the field.
     */
    public static final int MAP_FIELD_PADDING_DP = 150;
    public static final String LOGTAG = EditAccessExitFragment.class
            .getCanonicalName();
    /**
     * Assigned only in onMapReady; until then it is null, which is why addNewPath checks it before
     * building a path.
     */
    GoogleMap googleMap;
    private Button btnChangeDirection, btnEditUndo;
    /**
     * Holds every editable path and which one is selected; created in onCreateView only when a
     * partfield exists.
     */
    EditPathListAdapter listAdapter;
    protected Task task;
    protected Partfield partfield;
    private ImageView addButton;
    private ListView wayList;
    /**
     * Zoom at the last repaint, compared on camera idle so that panning alone does not trigger a
     * repaint.
     */
    private float currentZoomLevel;
    private View rootView;
    /**
     * Set when delete removes paths and cleared by saveChanges; needed because a removed path
     * leaves no unsaved flag behind, so without this a deletion alone would not enable save.
     */
    private boolean isPathRemoved = false;
    /**
     * Built lazily by their getters and reused for every add dialog.
     */
    private Drawable accessArrowDrawable, exitArrowDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a partfield there is nothing to edit: discardChanges makes isSomethingToSave
        // return false before the fragment leaves via back navigation.
        if (getPartField() == null) {
            discardChanges = true;
            MainActivity.getInstance().onBackPressed();
            Toast.makeText(MainActivity.getInstance(), R.string.edit_access_exit_way_fragment_no_partfield, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateMapOverlayView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_field_acces_exit_fragment, container, false);
        btnChangeDirection = (Button) view.findViewById(R.id.btn_change_direction);
        btnChangeDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDirection();
            }
        });

        btnEditUndo = (Button) view.findViewById(R.id.btn_edit_undo);
        btnEditUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeLastPoint();
            }
        });

        return view;
    }

    /**
     * Flips the selected path between ACCESS and EXIT and stamps the new type on every point; any
     * type other than ACCESS becomes ACCESS. Example: an ACCESS path of three points becomes EXIT
     * with all three codes set to EXIT.
     */
    private void changeDirection() {
        EditablePath currentPath = listAdapter.getCurrentEditablePath();

        if (currentPath != null) {
            if (currentPath.pointType == PointType.ACCESS) {
                currentPath.pointType = PointType.EXIT;
                for (PartfieldPoint point : currentPath.points) {
                    point.setCodeEnum(PointType.EXIT);
                }
            } else {
                currentPath.pointType = PointType.ACCESS;
                for (PartfieldPoint point : currentPath.points) {
                    point.setCodeEnum(PointType.ACCESS);
                }
            }

            // For these tasksets the point order is reversed as well, so the path's direction
            // changes together with its type.
            if (CustomerIdentification.isAnySZTaskset()) {
                currentPath.reversePoints();
            }

            // The flip counts as an unsaved change, which enables the save button through
            // isSomethingToSave.
            currentPath.isSaved = false;
            listAdapter.notifyDataSetChanged();
            // Point tags are recomputed before the repaint so the drawn arrows match the new type.
            setPointTagsForArrowDirection();
            currentPath.repaint();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class's map view is placed inside this fragment's own layout, in its map
        // container.
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        rootView = (View) inflater.inflate(
                R.layout.task_field_accessexit_edit_fragment, container, false);

        // With no partfield the list, adapter and header callbacks are left unset; onCreate has
        // already started leaving the screen.
        if (this.getPartField() != null) {
            wayList = rootView.findViewById(R.id.wayList);
            listAdapter = new EditPathListAdapter(this);
            wayList.setAdapter(listAdapter);

            RelativeLayout map_fragment_container = rootView.findViewById(R.id.map_fragment_container);

            if (AppStatus.getInstance().isPhone()) {
                //set Listview to the bottom of the screen
                changeLayoutParamsToPhoneParams(map_fragment_container);
            }

            map_fragment_container.addView(mapView);

            MainActivity.getInstance().getHeaderMenu().setShowEditFieldButtons(true);
            // Routes the header menu's path buttons into this fragment; onDestroy clears it again.
            MainActivity.getInstance().getHeaderMenu().setEditPathCallBack(new EditPathCallBack() {
                @Override
                public void onSavePathsClicked() {
                    onSaveClicked();
                }

                @Override
                public void onPastePathClicked() {
                    onPasteClicked();
                }

                @Override
                public void onCopySelectedPathClicked() {
                    onCopyClicked();
                }

                @Override
                public void onDeletePathClicked() {
                    onDeleteClicked();
                }
            });
            // Add Button
            addButton = rootView.findViewById(R.id.newAccessExitButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtil.Companion.animateBounce(getContext(), v);

                    onAddClicked();
                }
            });

            // Sets the header buttons' initial enabled state from the freshly created, still empty
            // adapter.
            updateButtonState();
        }
        return rootView;
    }

    /**
     * Phone layout: the list spans the full width (-1 is MATCH_PARENT) at 272 dp high along the
     * bottom, and the map fills the width above it instead of sitting beside it.
     */
    private void changeLayoutParamsToPhoneParams(RelativeLayout map_fragment_container) {
        //Listview Layout Params
        RelativeLayout.LayoutParams listViewParams = (RelativeLayout.LayoutParams) wayList.getLayoutParams();
        listViewParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        listViewParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        listViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        listViewParams.height = SizeUtil.dpToPx(272);
        listViewParams.width = -1;
        wayList.setLayoutParams(listViewParams);

        //Map container Layout Params
        RelativeLayout.LayoutParams mapViewParams = (RelativeLayout.LayoutParams) map_fragment_container.getLayoutParams();
        mapViewParams.removeRule(RelativeLayout.LEFT_OF);
        mapViewParams.removeRule(RelativeLayout.START_OF);
        mapViewParams.width = -1;
        mapViewParams.addRule(RelativeLayout.ABOVE, R.id.wayList);
        map_fragment_container.setLayoutParams(mapViewParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the header buttons and drops the callback so the header menu no longer calls into
        // this destroyed fragment.
        MainActivity.getInstance().getHeaderMenu().setShowEditFieldButtons(false);
        MainActivity.getInstance().getHeaderMenu().setEditPathCallBack(null);
    }

    @Override
    protected void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;

        googleMap.setOnMarkerClickListener(this);
        // Loading relies on listAdapter from onCreateView; the repaint afterwards draws every
        // loaded path at the current zoom.
        initEditablePathes(googleMap);
        repaintPathesOnMap();

        currentZoomLevel = googleMap.getCameraPosition().zoom;

        // The map is redrawn only after zoom changes, since the drawn paths depend on the zoom
        // level.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // repaint only when the zoom level has changed
                if (currentZoomLevel != googleMap.getCameraPosition().zoom) {
                    currentZoomLevel = googleMap.getCameraPosition().zoom;
                    repaintPathesOnMap();
                }
            }
        });
    }

    @Override
    protected void onSaveClicked() {
        // Saving needs every path to have at least two points; otherwise the dialog offers to
        // delete the short ones while staying in the editor.
        if (isFieldSaveAble()) {
            saveChanges();
            // saveChanges resets each in-memory point's tag to NONE, so the tags for the arrow
            // direction are computed again afterwards.
            setPointTagsForArrowDirection();
            if (listAdapter.getCurrentEditablePath() != null) {
                listAdapter.getCurrentEditablePath().repaint();
            }

            updateButtonState();
        } else {
            onSaveNotPossible(false);
        }
    }

    @Override
    protected void onDeleteClicked() {
        List<EditablePath> selectedPathes;
        // Removes every checkbox-selected path; isPathRemoved is set only when at least one was
        // selected, and selection returns to the first list entry.
        if (isSomethingToDelete()) {
            selectedPathes = listAdapter.getCheckBoxSelectedPathes();
            if (selectedPathes != null) {
                if (selectedPathes.size() > 0) {
                    this.isPathRemoved = true;
                }
                for (EditablePath edPath : selectedPathes) {
                    listAdapter.removeEntry(edPath);
                }

                setSelectedPath(0);
            }
        }

        updateButtonState();
    }

    @Override
    protected void onCopyClicked() {
        // Stores one new path per checked path, built with its type and point list, in the
        // application-wide clipboard so it can be pasted elsewhere.
        Clipboard clipboard = MyApplicationContext.getInstance().getClipboard();
        List<EditablePath> selectedPathes = listAdapter.getCheckBoxSelectedPathes();
        List<EditablePath> accessExitPathes = new ArrayList<>();

        for (EditablePath ePath : selectedPathes) {
            accessExitPathes.add(clonePath(ePath));
        }
        clipboard.storePathes(accessExitPathes);

        updateButtonState();
    }

    /**
     * Asks whether the new path is an access or exit way; both buttons add an ACCESS path, and the
     * exit button then flips it with changeDirection.
     */
    protected void onAddClicked() {
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(getContext());
        String title = getString(R.string.path_new_dialog_title);
        String message = getString(R.string.path_new_dialog_message);
        String accessButton = getString(R.string.path_new_dialog_button_access);
        String exitButton = getString(R.string.path_new_dialog_button_exit);

        accessArrowDrawable = getAccessArrowDrawable();
        exitArrowDrawable = getExitArrowDrawable();

        // In night mode the exit arrow is tinted white; mutate() lets the tint apply to this
        // drawable instance alone instead of the state it shares with other drawables.
        if (MyApplicationContext.getSharedPreferencesHandler().isTaskListNightMode()) {
            exitArrowDrawable.mutate().setColorFilter(getResources().getColor(R.color.alwaysWhite), PorterDuff.Mode.SRC_IN);
        }

        builder.setTitle(title)
                .setMessage(message)
                .addButtonWithDrawable(accessButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addNewPath();
                        dialog.dismiss();
                    }
                }, accessArrowDrawable)
                .addButtonWithDrawable(exitButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addNewPath();
                        changeDirection();
                        dialog.dismiss();
                    }
                }, exitArrowDrawable)
                .create()
                .show();
    }

    /**
     * Width is half of action_icon_size and height half of default_button_height_half; for example
     * 48 px and 40 px give a 24 by 20 px arrow.
     */
    private Drawable getAccessArrowDrawable() {
        if (accessArrowDrawable == null) {
            int width = getResources().getDimensionPixelSize(R.dimen.action_icon_size) / 2;
            int height = getResources().getDimensionPixelSize(R.dimen.default_button_height_half) / 2;

            accessArrowDrawable = getResizedDrawable(getResources().getDrawable(R.drawable.arrow_access), width, height);
        }
        return accessArrowDrawable;
    }

    private Drawable getExitArrowDrawable() {
        if (exitArrowDrawable == null) {
            int width = getResources().getDimensionPixelSize(R.dimen.action_icon_size) / 2;
            int height = getResources().getDimensionPixelSize(R.dimen.default_button_height_half) / 2;

            exitArrowDrawable = getResizedDrawable(getResources().getDrawable(R.drawable.arrow_exit), width, height);
        }
        return exitArrowDrawable;
    }

    private Drawable getResizedDrawable(Drawable image, int width, int height) {
        int widthPx = width;
        int heightPx = height;

        // The resource must be a BitmapDrawable for this cast; scaling uses no filtering.
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, widthPx, heightPx, false);

        return new BitmapDrawable(getContext().getResources(), bitmapResized);
    }

    /**
     * The add button stays disabled while the path is created. The new path starts empty as
     * ACCESS, is appended and selected as the last row, so following map clicks extend it; without
     * a map nothing is added.
     */
    private void addNewPath() {
        addButton.setEnabled(false);
        ViewUtil.Companion.updateButtonAlpha(addButton);

        if (googleMap != null) {
            List<PartfieldPoint> positionList = new ArrayList<>();
            EditableAccessExitPath newPath = new EditableAccessExitPath(partfield, PointType.ACCESS, positionList, googleMap, MyApplicationContext.getInstance());
            newPath.isSaved = false;
            listAdapter.addEntry(newPath);
            listAdapter.notifyDataSetChanged();
            listAdapter.updateSelection(listAdapter.getCount() - 1);
        }

        addButton.setEnabled(true);
        ViewUtil.Companion.updateButtonAlpha(addButton);

        updateButtonState();
    }

    /**
     * Rebinds a path to this fragment's partfield and map, keeping its type and point list.
     */
    public EditableAccessExitPath clonePath(EditablePath path) {
        EditableAccessExitPath ePath = new EditableAccessExitPath(partfield, path.pointType, path.points, googleMap, MyApplicationContext.getInstance());
        return ePath;
    }

    /**
     * Stored paths are rebuilt through clonePath so they draw on this map and belong to this
     * partfield; the last pasted path becomes the selection.
     */
    @Override
    protected void onPasteClicked() {
        Clipboard clipboard = MyApplicationContext.getInstance().getClipboard();
        List<EditablePath> storedPathes = clipboard.getStoredPathes();
        if (storedPathes != null){
            for (EditablePath path : storedPathes) {
                listAdapter.addEntry(clonePath(path));
            }
            listAdapter.notifyDataSetChanged();
            listAdapter.updateSelection(listAdapter.getCount() - 1);
        }

        updateButtonState();
    }

    /**
     * Builds a new list in reverse order and leaves the input untouched.
     */
    private List<LatLng> invertList(List<LatLng> list) {
        List<LatLng> reversedPoints = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            reversedPoints.add(list.get(i));
        }

        return reversedPoints;
    }

    @Override
    protected boolean isSomethingToPaste() {
        Clipboard clipboard = MyApplicationContext.getInstance().getClipboard();
        List<EditablePath> storedPathes = clipboard.getStoredPathes();

        return (storedPathes != null && storedPathes.size() > 0);
    }

    /**
     * A marker at the location of the partfield's first reference point is ignored; any other
     * marker reverses the selected path. Returning true consumes the click, so the map skips its
     * default marker handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (!isRefPoint1Set() || !(getPartField().getFirstRefPoint1().getLocation().equals(marker.getPosition()))) {
            if (listAdapter.getCurrentEditablePath() != null) {
                listAdapter.getCurrentEditablePath().reversePoints();
            }
        }
        return true;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // do nothing
    }

    @Override
    protected void onUndoClicked() {
        removeLastPoint();
    }

    /**
     * Each stored way becomes one editable path whose type comes from the way's type value. Points
     * are detached from the DAO session before editing; saveChanges later inserts them as new
     * rows. The first path is selected when any exist.
     */
    private void initEditablePathes(GoogleMap map) {
        partfield = getPartField();
        List<PartfieldWay> wayList = null;
        LinkedList<EditablePath> editablePathes = new LinkedList<EditablePath>();
        if (partfield == null) {
            Log.e(LOGTAG, "No Partfield found!");
        } else {
            wayList = partfield.getWays();
            List<PartfieldPoint> wayPoints;
            PointType accessExitPathType;

            for (PartfieldWay way : wayList) {
                wayPoints = new ArrayList<>();
                for (PartfieldPoint point : way.getPoints()) {
                    pointDao.dao.detach(point);
                    wayPoints.add(point);
                }

                accessExitPathType = PointType.fromInt(way.getType());
                EditablePath path = new EditableAccessExitPath(partfield, accessExitPathType, wayPoints, map, MyApplicationContext.getInstance());
                editablePathes.add(path);
            }
        }

        listAdapter.setEditablePaths(editablePathes);
        if (editablePathes.size() > 0) {
            listAdapter.updateSelection(0);
        }
        listAdapter.notifyDataSetChanged();

        setPointTagsForArrowDirection();
    }

    /**
     * True when the selected path has at least one point to remove.
     */
    @Override
    protected boolean isSomethingToUndo() {
        return (listAdapter.getCurrentEditablePath().points.size() > 0);
    }

    /**
     * Also drives the copy button, since copy and delete both act on the checked paths.
     */
    @Override
    protected boolean isSomethingToDelete() {
        List<EditablePath> selectedPathes = listAdapter.getCheckBoxSelectedPathes();
        if (selectedPathes == null) return false;

        return (listAdapter.getCheckBoxSelectedPathes().size() > 0);
    }

    /**
     * A save is pending when any path is unsaved or a path was removed, unless the edit was
     * abandoned through discardChanges.
     */
    @Override
    protected boolean isSomethingToSave() {
        if (discardChanges) return false;

        for (EditablePath path : listAdapter.getAllEditablePaths()) {
            if (!path.isSaved) {
                return true;
            }
        }
        if(isPathRemoved)
            return true;

        return false;
    }

    @Override
    protected boolean isFieldSaveAble() {
        return !isToShortPathInList();
    }

    /**
     * This variant leaves the editor after the incomplete paths are deleted and the rest saved.
     */
    @Override
    protected void onSaveNotPossible() {
        onSaveNotPossible(true);
    }

    /**
     * Lists the short paths by their 1-based list numbers: indices 0 and 2 build "1, 3, ", and the
     * trailing ", " is cut to give "1, 3". Cutting the last two characters relies on at least one
     * short path.
     */
    protected void onSaveNotPossible(final boolean quitAppAfterDeleting) {
        String title = getString(R.string.task_field_edit_save_not_possible_alert_title);

        StringBuilder sb = new StringBuilder();
        Integer[] toShortPathes = getToShortPathes();

        // concat path numbers for save not possible dialog text
        for (int index : toShortPathes) {
            sb.append(index + 1 + ", ");
        }

        String text = sb.subSequence(0,sb.length()-2).toString();
        String message = getString(R.string.task_field_edit_save_not_possible_alert_message, text);

        String yesText = getString(R.string.task_field_edit_delete_incomplete_pathes);
        String noText = getString(R.string.task_field_edit_save_continue_editing);
        YesNoDialogClickListener dialogClickListener = new YesNoDialogClickListener() {
            @Override
            public void onYesPressed(DialogInterface dialog) {
                // Yes deletes the short paths and saves the rest, then either leaves the editor or
                // refreshes tags and buttons to keep editing.
                deleteIncompletePathes();
                saveChanges();
                if(quitAppAfterDeleting){
                    getActivity().onBackPressed();
                } else {
                    setPointTagsForArrowDirection();
                    updateButtonState();
                }

                dialog.dismiss();
            }

            @Override
            public void onNoPressed(DialogInterface dialog) {
                dialog.dismiss();
            }
        };

        DialogUtil.showYesNoDialog(getActivity(), title, message, yesText, noText, dialogClickListener);
    }

    /**
     * Paths are collected before any removal because removing by index shifts later entries: with
     * short paths at 1 and 3, removing 1 first would move the old 3 to index 2. Each removed path
     * is also taken off the map.
     */
    private void deleteIncompletePathes() {
        List<EditablePath> toDeletePathes = new ArrayList<>();
        for (int index : getToShortPathes()) {
            toDeletePathes.add(listAdapter.getAllEditablePaths().get(index));
        }
        for (EditablePath toDeletePath : toDeletePathes) {
            listAdapter.removeEntry(toDeletePath);
            toDeletePath.removeFromMap();
        }
        listAdapter.notifyDataSetChanged();
        setSelectedPath(0);
    }

    private void removeLastPoint() {
        EditablePath editablePath = listAdapter.getCurrentEditablePath();
        if (editablePath != null) {
            // Deletes the last point of the selected path; with no selection nothing happens.
            editablePath.deleteLastPoint(true);
        }
    }

    protected void setSelectedPath(int selectedIndex) {
        listAdapter.updateSelection(selectedIndex);
    }

    /**
     * Appends the tapped position to the selected path; with no selection the tap is ignored, but
     * the buttons are still refreshed.
     */
    @Override
    public void onMapClick(LatLng point) {

        EditablePath editablePath = listAdapter.getCurrentEditablePath();
        if (editablePath != null) {
            editablePath.addPoint(point, true);
        }
        updateButtonState();
    }

    private void repaintPathesOnMap() {
        if (listAdapter.getAllEditablePaths() != null) {
            for (EditablePath path : listAdapter.getAllEditablePaths()) {
                path.repaint();
            }
        }
    }

    /**
     * Paths without points are left out, so only ways with something to tag reach the processor.
     */
    private List<List<PartfieldPoint>> getCurrentDrawnWays() {
        List<List<PartfieldPoint>> currentWays = new ArrayList<>();
        for (EditablePath path : listAdapter.getAllEditablePaths()) {
            List<PartfieldPoint> partfieldPoints = path.points;
            if (partfieldPoints != null && partfieldPoints.size() > 0) {
                currentWays.add(partfieldPoints);
            }
        }

        return currentWays;
    }

    /**
     * Each drawn way is handed with the partfield's FIELD points to a TaskFieldProcessor built
     * without a DAO, so only in-memory point tags change, not stored rows.
     */
    private void setPointTagsForArrowDirection() {
        TaskFieldProcessor tfProcessor = new TaskFieldProcessor(null);
        for (List<PartfieldPoint> way : getCurrentDrawnWays()) {
            tfProcessor.determineFieldAccessAndExitStartAndEndPointsForLine(partfield.getPoints(PointType.FIELD), way, partfield);
        }
    }

    /**
     * Saves by replacing everything: all stored ACCESS and EXIT points and ways of the partfield
     * are deleted and every current path is inserted again, so removed paths disappear and edited
     * ones need no diff.
     */
    @Override
    protected void saveChanges() {
        // delete old ways from db
        deletePathFromDb(PointType.ACCESS);
        deletePathFromDb(PointType.EXIT);
        for (EditablePath path : listAdapter.getAllEditablePaths()) {
            List<PartfieldPoint> partfieldPoints = path.points;
            // Empty paths are skipped by savePathToDb, so they produce no way row.
            savePathToDb(partfieldPoints, path.pointType, partfield.getIdRef());
        }
        // Runs the processor on the stored data, then refreshes the partfield and clears its
        // cached points and ways so later reads see the new rows.
        new TaskFieldProcessor(pointDao).determineFieldAccessAndExitStartAndEndPoints(partfield);
        partfield.refresh();
        partfield.resetPoints();
        partfield.resetWays();

        updateBoundingBox(partfield);
        // Notifies the service side of the new access and exit ways before the paths are marked
        // saved.
        AppToServiceBroadcaster.sendFieldAccessExitUpdate(partfield);

        // Marking every path saved and clearing isPathRemoved makes isSomethingToSave false until
        // the next edit.
        for (EditablePath path : listAdapter.getAllEditablePaths()) {
            path.isSaved = true;
        }
        isPathRemoved = false;

        //Send local Update Broadcast
        UpdateInformation tasksToUpdate = new UpdateInformation();
        tasksToUpdate.addChangedField(partfield.getIdRef());
        AppLocalBroadcaster.broadcastTasksChanged(tasksToUpdate);
    }

    /**
     * A way needs at least 2 points.
     *
     * @return indices of the paths which have fewer than 2 points
     */
    private Integer[] getToShortPathes() {
        // Example: paths with 3, 1, 0 and 2 points yield indices [1, 2].
        List<Integer> toShortPathes = new ArrayList<>();

        int index = 0;
        for (EditablePath path : listAdapter.getAllEditablePaths()) {
            if (path.points.size() < 2) {
                toShortPathes.add(index);
            }
            index++;
        }

        return toShortPathes.toArray(new Integer[toShortPathes.size()]);
    }

    /**
     * @return true if the list contains a way with fewer than 2 points.
     */
    private boolean isToShortPathInList() {
        Integer[] toShortPathes = getToShortPathes();
        return (toShortPathes.length > 0);
    }

    private void savePathToDb(List<PartfieldPoint> points,
                              PointType wayType, String fieldIdRef) {

        // A null or empty list writes nothing, not even an empty way row.
        if (points == null || points.size() <= 0) return;

        // Clears the partfield's cached points before new ones are inserted.
        partfield.resetPoints();

        PartfieldWay way = new PartfieldWay();
        // Every way gets sequence number 1, and a null id lets the database assign one; the way is
        // inserted first so its id can be set on each of its points.
        way.setSequenceNumber(1);
        way.setType(wayType.getValue());
        way.setPartfieldIdRef(fieldIdRef);
        way.set_id(null);
        wayDao.insert(way);

        for (int i = 0; i < points.size(); i++) {

            PartfieldPoint currentPoint = points.get(i);
            // Clearing the id makes each point insert as a new row even if it was loaded from the
            // database; code is set to the way's type and tag reset to NONE until the processor
            // sets it.
            currentPoint.set_id(null);
            currentPoint.setCode(wayType.getValue());
            currentPoint.setTag(PointTag.NONE.getValue());
            currentPoint.setPartfieldIdRef(fieldIdRef);
            currentPoint.setPartfieldWayId(way.get_id());

            pointDao.insert(currentPoint);
        }
    }

    /**
     * Points of the given type are deleted before the ways, each step followed by clearing the
     * matching cache on the partfield.
     */
    private void deletePathFromDb(PointType wayType) {
        pointDao.deleteAll(partfield.getIdRef(), wayType);
        partfield.resetPoints();

        wayDao.deleteAll(partfield.getIdRef(), wayType);
        partfield.resetWays();
    }

    @Override
    protected Task getTask() {
        // Fetched once from TaskHandler and cached after the first non-null result.
        if (task == null) {
            task = TaskHandler.getInstance().getTaskDisplayedInDetails();
        }
        return task;
    }

    @Override
    protected Partfield getPartField() {
        // Taken lazily from the task; stays null while no task is shown, which is what onCreate
        // checks.
        if (partfield == null) {
            if (getTask() != null) {
                partfield = getTask().getPartfield();
            }
        }
        return partfield;
    }

    public void updateButtonState() {
        // Reads the header's edit buttons each time, so the buttons must already be shown in the
        // header.
        ViewGroup buttonViewGroupe = MainActivity.getInstance().getHeaderMenu().getEditFieldButtonViewGroup();

        // Delete and copy share one rule: enabled only while at least one path is checked.
        ImageButton imageButton = buttonViewGroupe.findViewById(R.id.actionbutton_editpath_delete);
        updateCopyOrDeleteButton(imageButton);

        imageButton = buttonViewGroupe.findViewById(R.id.actionbutton_editpath_copy);
        updateCopyOrDeleteButton(imageButton);

        imageButton = buttonViewGroupe.findViewById(R.id.actionbutton_editpath_paste);
        updatePasteButton(imageButton);

        imageButton = buttonViewGroupe.findViewById(R.id.actionbutton_editpath_save);
        updateSaveButton(imageButton);
    }

    /**
     * Save stays disabled until the adapter and its path list exist.
     */
    private void updateSaveButton(ImageButton imageButton) {
        if (listAdapter != null && listAdapter.getAllEditablePaths() != null) {
            imageButton.setEnabled(isSomethingToSave());
        } else {
            imageButton.setEnabled(false);
        }
        ViewUtil.Companion.updateButtonAlpha(imageButton);
    }

    private void updateCopyOrDeleteButton(ImageButton imageButton) {
        if (isSomethingToDelete()) {
            imageButton.setEnabled(true);
        } else {
            imageButton.setEnabled(false);
        }
        ViewUtil.Companion.updateButtonAlpha(imageButton);
    }

    /**
     * Paste uses this class's own alpha helper, unlike the other buttons, which use ViewUtil.
     */
    private void updatePasteButton(ImageButton imageButton) {
        if (isSomethingToPaste()) {
            imageButton.setEnabled(true);
        } else {
            imageButton.setEnabled(false);
        }
        updateButtonAlpha(imageButton);
    }

    /**
     * Dims a disabled button's drawable to 110 of 255 alpha and restores full alpha once it is
     * enabled.
     */
    private void updateButtonAlpha(ImageButton imageButton) {
        if (imageButton.isEnabled()) {
            imageButton.getDrawable().setAlpha(255);
        } else {
            imageButton.getDrawable().setAlpha(110);
        }
    }

    @Override
    protected FieldRenderMode getFieldRenderMode() {
        // The option is set on the shared enum constant, so every user of TASKS_EDIT_WAYS sees
        // this task's partfield reference.
        FieldRenderMode.TASKS_EDIT_WAYS.setOption(getTask().getPartfieldIdRef());
        return FieldRenderMode.TASKS_EDIT_WAYS;
    }

    @Override
    int getFieldPaddingDp() {
        return MAP_FIELD_PADDING_DP;
    }
}
