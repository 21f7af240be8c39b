/*
 * Lets the user edit the piles of the partfield that belongs to the task shown in details. Each
 * pile is held as an EditablePilePath of at most two map points, drawn on the map and listed by
 * EditPilesListAdapter. onCreateView builds the layout and hooks up the header save button.
 * onMapReady then loads the stored piles, detaching their points so edits stay in memory, fills
 * the list and selects the first pile. Map clicks, undo, add, delete and rename all act on the
 * shared editablePilePathes list and selectedPileIndex, then refresh the list and the button
 * states. saveChanges replaces every stored pile and pile point of the field with the edited set
 * and broadcasts the change.
 */
package de.garbenor.farmpilot.app.tasks.taskfieldedit;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldPointDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPileDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Pile;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.map.tiles.FieldRenderMode;
import de.garbenor.farmpilot.app.navigation.EditPileCallback;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.ViewUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.fieldmap.location.LocationChangedListener;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

import java.util.ArrayList;
import java.util.List;

public class EditPileFragment extends EditFieldBaseFragment {

    /**
     * Padding in dp that getFieldPaddingDp returns to the base fragment.
     */
    public static final int MAP_FIELD_PADDING_DP = 50;

    /**
     * Copy of the task's partfield, detached from GreenDAO and with its pile list emptied; built
     * lazily by getPartField.
     */
    protected Partfield detatchedPartfield;
    /**
     * Partfield as returned by the task, without detaching; the piles to edit are read from it and
     * saveChanges writes to its id.
     */
    protected Partfield connectedPartfield;
    protected Task task;
    private GoogleMap googleMap;
    /**
     * One path per pile, in list order. The adapter holds this same list instance, so every
     * structural change must be followed by notifyDataSetChanged.
     */
    private List<EditablePath> editablePilePathes = new ArrayList<>();
    /**
     * Index into editablePilePathes of the pile that map clicks and undo act on; it stays -1 until
     * selectPile gets a valid index.
     */
    private int selectedPileIndex = -1;

    /**
     * Set when a pile is added, deleted or renamed, because those changes leave no unsaved point
     * on any path; cleared by saveChanges.
     */
    boolean isUnsavedAddOrDeletePile = false;
    private View rootView;

    ListView pileListView;
    EditPilesListAdapter listAdapter;
    /**
     * Fetched from the header menu on the first updateButtonStates call and cached.
     */
    ImageButton saveButton = null;

    LinearLayout editFooter;
    private Button undoButton;
    private Button copyButton;
    private Button pasteButton;
    private View mapOverLayView;
    /**
     * Kept so that onDestroy can unregister it from LocationProvider.
     */
    LocationChangedListener locationChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateMapOverlayView(LayoutInflater inflater,
                                              ViewGroup container,
                                              Bundle savedInstanceState) {
        // Overlay drawn over the map holding the undo, jump-to-position and copy/paste buttons.
        mapOverLayView = inflater.inflate(R.layout.edit_field_pile_fragment, container, false);
        editFooter = (LinearLayout) mapOverLayView.findViewById(R.id.edit_footer);

        // Undo calls onDeleteClicked; both it and onUndoClicked remove the last point of the
        // selected pile.
        undoButton = (Button) mapOverLayView.findViewById(R.id.btn_edit_pile_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClicked();
            }
        });

        mapOverLayView.findViewById(R.id.btn_edit_pile_jump_to_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToOwnPosition();
            }
        });

        // Assigns pasteButton, which updateButtonStates passes to setButtonEnabled on the next
        // line.
        initCopyPasteButtons();

        updateButtonStates();
        return mapOverLayView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


        // The base fragment's map view is embedded into this layout's map container.
        View fieldFragmentView = super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.edit_pile_fragment, container, false);

        RelativeLayout mapHolder = (RelativeLayout)rootView.findViewById(R.id.map_fragment_container);
        mapHolder.addView(fieldFragmentView);

        rootView.findViewById(R.id.add_pile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddPileClicked();
            }
        });

        // Shows the header's pile save button and routes its clicks to onSaveClicked; onDestroy
        // hides the button and clears the callback again.
        MainActivity.getInstance().getHeaderMenu().setShowEditPileButtons(true);
        MainActivity.getInstance().getHeaderMenu().setEditPileCallback(new EditPileCallback() {
            @Override
            public void onSavePilesClicked() {
                onSaveClicked();
            }
        });

        // Copy and paste are hidden in this editor, and the footer's weight sum drops from 6 to 4
        // to fill the gap.
        enableCopyPasteFunction(false);

        return rootView;
    }

    @Override
    protected void onMapReady(GoogleMap googleMap) {
        // The paths are built before the adapter is created, because the adapter shares the same
        // list.
        this.initEditablePathes(googleMap);

        pileListView = (ListView) rootView.findViewById(R.id.pile_list);
        listAdapter = new EditPilesListAdapter(this.editablePilePathes, this);
        pileListView.setAdapter(listAdapter);
        // With no piles, selectedPileIndex stays -1 and map clicks are ignored until a pile is
        // added.
        if (editablePilePathes.size() > 0)
        {
            selectPile(0);
            updateButtonStates();
        }

        showLocationMarker(googleMap);
    }

    /**
     * Adds a flat marker centred on its icon, parked at 0,0 until the first location update moves
     * it.
     */
    private void showLocationMarker(GoogleMap googleMap) {
        final Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(0.0d, 0.0d))
                .anchor(0.5f, 0.5f)
                .flat(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));

        locationChangedListener = new LocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                marker.setPosition(loc);
            }
        };
        LocationProvider.getInstance().addLocationChangedListener(locationChangedListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, LocationProvider would keep calling the listener that moves this
        // fragment's marker.
        LocationProvider.getInstance().removeLocationChangedListener(locationChangedListener);
        MainActivity.getInstance().getHeaderMenu().setShowEditPileButtons(false);
        MainActivity.getInstance().getHeaderMenu().setEditPileCallback(null);
    }

    @Override
    protected boolean isSomethingToDelete() {
        return getSelectedEditablePath() != null
                && getSelectedEditablePath().length() > 0;
    }

    @Override
    protected void onDeleteClicked() {
        removeLastPoint();
    }

    @Override
    protected void onUndoClicked() {
        removeLastPoint();
    }

    /**
     * Keeps the map for paths created later and builds one EditablePilePath per stored pile,
     * keeping the pile's name.
     */
    private void initEditablePathes(GoogleMap googleMap){
        this.googleMap = googleMap;
        for (Pile pile : getConnectedPartField().getPiles()) {
            List<PartfieldPoint> points = new ArrayList<PartfieldPoint>();
            for (PartfieldPoint point : pile.getPoints()) {
                //detatch all pile points for editing
                pointDao.dao.detach(point);
                points.add(point);
            }
            editablePilePathes.add(
                    new EditablePilePath(PointType.PILE_POSITION_REAL, points, googleMap, MyApplicationContext.getInstance(), pile.getName()));
        }
        // Draws every loaded pile once on the new map.
        redrawAllPiles();
    }

    @Override
    protected boolean isSomethingToUndo(){
        if (getSelectedEditablePath() == null) return false;
        return getSelectedEditablePath().length() > 0;
    }

    @Override
    protected boolean isSomethingToSave() {
        if (discardChanges) {
            return false;
        }
        // were points added or deleted?
        for (EditablePath EditablePath : editablePilePathes) {
            if (EditablePath != null && !EditablePath.isSaved) {
                return true;
            }
        }

        return isUnsavedAddOrDeletePile;
    }

    @Override
    protected boolean isFieldSaveAble() {
        return true;
    }

    @Override
    protected boolean isSomethingToPaste() {
        return false;
    }

    @Override
    protected void onCopyClicked() {

    }

    @Override
    protected void onPasteClicked() {

    }

    /**
     * Out-of-range indices, including -1, leave the selection unchanged and only refresh the
     * buttons.
     */
    public void selectPile(int pileIndex){
        if (pileIndex < 0 || pileIndex >= editablePilePathes.size()){
            updateButtonStates();
            return ;
        }
        // The previous index is checked again because the list may have shrunk since it was set.
        if (selectedPileIndex >= 0 && selectedPileIndex < editablePilePathes.size()) {
            editablePilePathes.get(selectedPileIndex).setSelected(false);
        }
        editablePilePathes.get(pileIndex).setSelected(true);
        selectedPileIndex = pileIndex;
        // Scrolls the list to the pile; updateSelection then moves the row highlight.
        pileListView.setSelection(pileIndex);

        updateButtonStates();
        listAdapter.updateSelection(this.selectedPileIndex);
    }

    @Override
    protected void onSaveNotPossible() {

    }

    /**
     * Removes the selected pile's last point, then refreshes its list row and the button states.
     */
    private void removeLastPoint() {
        if (getSelectedEditablePath() == null) return;
        getSelectedEditablePath().deleteLastPoint(true);
        listAdapter.notifyDataSetChanged();
        updateButtonStates();
    }

    /**
     * Returns null when no pile is selected or the index is out of range; every caller in this
     * fragment checks for null.
     */
    private EditablePath getSelectedEditablePath(){
        if (selectedPileIndex >= 0 && selectedPileIndex < editablePilePathes.size()) {
            return editablePilePathes.get(selectedPileIndex);
        }
        return null;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (getSelectedEditablePath() == null) return;

        // A pile has at most two points. For example, once points A and B are set, a third click
        // shows the pile_max_length toast and adds nothing, so undo must remove an end first.
        if (getSelectedEditablePath().points.size() >= 2){
            Toast.makeText(getContext(), getString(R.string.pile_max_length), Toast.LENGTH_SHORT).show();
            return;
        }
        getSelectedEditablePath().addPoint(latLng, true);
        listAdapter.notifyDataSetChanged();
        updateButtonStates();
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        //NOP
    }

    @Override
    int getFieldPaddingDp() {
        return MAP_FIELD_PADDING_DP;
    }

    /**
     * Rewrites the field's piles completely rather than diffing them against the database.
     */
    @Override
    protected void saveChanges(){
        DaoFactoryIsoXml daoFactory = DaoFactoryIsoXml.getInstanceProductive();
        ExtendedPartfieldPointDao ppDao = daoFactory.getExtendedPartfieldPointDao();
        ExtendedPileDao pileDao = daoFactory.getExtendedPileDao();
        // Deletes the planned and real pile points and all pile rows of the field, so the loop
        // below can reinsert every edited pile from scratch. Any pile no longer in
        // editablePilePathes is gone after this.
        ppDao.deleteAll(this.getConnectedPartField().getIdRef(), PointType.PILE_POSITION_PLANNED);
        ppDao.deleteAll(this.getConnectedPartField().getIdRef(), PointType.PILE_POSITION_REAL);
        pileDao.deleteAllPilesOfField(this.getConnectedPartField().getIdRef());
        // Resets the cached to-many pile list so that it is reloaded on next access.
        this.getConnectedPartField().resetPiles();

        for (EditablePath EditablePath : editablePilePathes) {
            savePathToDb(ppDao, pileDao, (EditablePilePath) EditablePath);
        }

        //reload partfield for update
        this.getConnectedPartField().refresh();
        // After refresh, resetting points and piles makes the next getters read the rows just
        // written, before the bounding box and the pile-update broadcast use them.
        this.getConnectedPartField().resetPoints();
        this.getConnectedPartField().resetPiles();
        updateBoundingBox(this.getConnectedPartField());
        AppToServiceBroadcaster.sendPileUpdate(this.getConnectedPartField());
        // Each path's isSaved flag was already set in savePathToDb; this clears the add, delete
        // and rename flag.
        isUnsavedAddOrDeletePile = false;
        updateButtonStates();
        // Tells tasks-changed listeners which field id changed.
        UpdateInformation updateInfo = new UpdateInformation();
        updateInfo.addChangedField(this.getConnectedPartField().getIdRef());
        AppLocalBroadcaster.broadcastTasksChanged(updateInfo);
    }

    /**
     * Builds a new real-position pile named after the path. A path without points is marked saved
     * but never stored, so a pile with no points disappears after saving.
     */
    private void savePathToDb(ExtendedPartfieldPointDao ppDao, ExtendedPileDao pileDao, EditablePilePath EditablePath) {
        Pile pile = new Pile();
        pile.setPartFieldIdRef(getConnectedPartField().getIdRef());
        pile.setType(PointType.PILE_POSITION_REAL.getValue());

        pile.setName(EditablePath.getName());
        if (EditablePath.points.isEmpty()) {
            EditablePath.isSaved = true;
            return;
        }

        // The insert fills in the pile's generated id, which each point then links to.
        pileDao.insert(pile);
        long pileId = pile.get_id();

        for (PartfieldPoint point : EditablePath.points) {
            point.setPileId(pileId);
            // A null id makes the insert create a new row; the point's old row was deleted in
            // saveChanges.
            point.set_id(null);
            point.setPartfieldIdRef(connectedPartfield.getIdRef());
            ppDao.insert(point);
            // Detached again, as in initEditablePathes, so further edits to the in-memory point
            // stay out of the DAO session.
            ppDao.dao.detach(point);
        }
        EditablePath.isSaved = true;
        EditablePath.repaint();
    }

    /**
     * The map is required because each new path draws on it.
     */
    public void onAddPileClicked(){
        if (googleMap == null){
            Toast.makeText(MainActivity.getInstance(), "Map not ready", Toast.LENGTH_LONG).show();
            return;
        }
        // Default names count from one: with 2 piles the new one is named pile 3. Names can
        // repeat, e.g. deleting pile 1 of 2 and then adding gives a second pile 2.
        String defaultName = getString(R.string.pile) + " " + (editablePilePathes.size() + 1);
        editablePilePathes.add(
                new EditablePilePath(PointType.PILE_POSITION_REAL, new ArrayList<PartfieldPoint>(), googleMap, MyApplicationContext.getInstance(), defaultName));

        listAdapter.notifyDataSetChanged();
        // The new pile becomes the selection, so the next map clicks place its points.
        selectPile(editablePilePathes.size() - 1);
        isUnsavedAddOrDeletePile = true;
        updateButtonStates();
    }

    public void onDeletePileClicked(int pilePosition){
        // Ignores positions that no longer exist, since list rows can be stale.
        if (editablePilePathes.size() <= pilePosition || pilePosition < 0){
            return ;
        }
        EditablePath editablePath = editablePilePathes.get(pilePosition);
        // Points are cleared and the path repainted before it is removed, so the pile also
        // vanishes from the map.
        editablePath.points.clear();
        editablePath.repaint();
        editablePilePathes.remove(pilePosition);
        listAdapter.notifyDataSetChanged();
        // Example: pile 2 of 3 is selected and pile 0, 1 or 2 is deleted, so index 1 becomes
        // selected; deleting a later pile keeps the selection. With pile 0 selected and deleted,
        // selectPile(-1) changes nothing and index 0 now points at the former second pile.
        if (pilePosition <= selectedPileIndex && selectedPileIndex <= editablePilePathes.size()){
            selectPile(selectedPileIndex - 1);
        }
        isUnsavedAddOrDeletePile = true;
        updateButtonStates();
    }

    /**
     * Renames the path for the list and for the next save; this counts as an unsaved pile change.
     */
    public void onPileNameChanged(int pilePosition, String name){
        if (editablePilePathes.size() <= pilePosition || pilePosition < 0){
            return ;
        }
        EditablePath editablePath = editablePilePathes.get(pilePosition);
        ((EditablePilePath)editablePath).setName(name);
        listAdapter.notifyDataSetChanged();
        isUnsavedAddOrDeletePile = true;
        updateButtonStates();
    }

    @Override
    protected Task getTask() {
        // Cached on first call; later changes to the task shown in details are not picked up.
        if (task == null) {
            task = TaskHandler.getInstance().getTaskDisplayedInDetails();
        }
        return task;
    }

    @Override
    protected Partfield getPartField() {
        // PartField is detatched from GreenDAO. Therefore change in partField-Object does NOT influence
        // the real data in database.
        if (detatchedPartfield == null && getTask() != null) {
            detatchedPartfield = getTask().getPartfield();
            // fill polygon
            detatchedPartfield.getPoints();

            // Points are loaded before detaching so the copy keeps its polygon; its pile list is
            // then emptied.
            DaoFactoryIsoXml daoFactory = DaoFactoryIsoXml.getInstanceProductive();
            daoFactory.getExtendedPartfieldDao().detatch(detatchedPartfield);
            detatchedPartfield.getPiles().clear();

        }
        return detatchedPartfield;
    }

    protected Partfield getConnectedPartField() {
        // Not detached, unlike getPartField, so it is the source of the piles and the target of
        // saveChanges.
        if (connectedPartfield == null && getTask() != null){
            connectedPartfield = getTask().getPartfield();
        }
        return connectedPartfield;
    }


    private void redrawAllPiles() {
        for (EditablePath EditablePath : editablePilePathes) {
            EditablePath.repaint();
        }
    }

    /**
     * Centres the map on the last known location, or shows a toast when there is no fix.
     */
    private void jumpToOwnPosition() {
        Location location = LocationProvider.getInstance().getLastKnownLocation();
        if (location != null) {
            jumpToLocationOnMap(new LatLng(location.getLatitude(), location.getLongitude()));
        } else {
            Toast.makeText(getContext(), R.string.no_location_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Animates over 500 ms, copying bearing, zoom and tilt from the current camera so that only
     * the target moves.
     */
    public void jumpToLocationOnMap(final LatLng location) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder()
                                        .target(location)
                                        .bearing(googleMap.getCameraPosition().bearing)
                                        .zoom(googleMap.getCameraPosition().zoom)
                                        .tilt(googleMap.getCameraPosition().tilt)
                                        .build()), 500, null);            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing resets the detached field's pile cache; onResume empties that list again, so the
        // detached copy has no piles while the fragment runs.
        if (detatchedPartfield != null) {
            this.detatchedPartfield.resetPiles();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (detatchedPartfield != null) {
            this.detatchedPartfield.getPiles().clear();
        }
    }

    /**
     * Wires copy and paste to onCopyClicked and onPasteClicked, which do nothing in this fragment.
     */
    private void initCopyPasteButtons() {
        // COPY-Button
        copyButton = (Button) mapOverLayView.findViewById(R.id.btn_edit_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCopyClicked();
            }
        });
        setButtonEnabled(copyButton, true);

        // PASTE-Button
        pasteButton = (Button) mapOverLayView.findViewById(R.id.btn_edit_paste);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPasteClicked();
            }
        });
        setButtonEnabled(pasteButton, true);
    }

    protected void updateButtonStates() {
        if(saveButton == null){
            // The save button belongs to the header menu, not to this fragment's views.
            saveButton = (ImageButton) MainActivity.getInstance().getHeaderMenu().getEditPileButtonViewGroup().findViewById(R.id.actionbutton_editpile_save);;
        }
        // Save follows isSomethingToSave, with its alpha updated to match; paste follows
        // isSomethingToPaste, which is always false here.
        saveButton.setEnabled(isSomethingToSave());
        ViewUtil.Companion.updateButtonAlpha(saveButton);
        setButtonEnabled(pasteButton, isSomethingToPaste());
    }

    /**
     * Weight sum 6 fits the footer with copy and paste shown, and 4 fits it without them.
     */
    protected void enableCopyPasteFunction(boolean activate){
        if(activate){
            editFooter.setWeightSum(6);
            copyButton.setVisibility(View.VISIBLE);
            pasteButton.setVisibility(View.VISIBLE);
        } else {
            editFooter.setWeightSum(4);
            copyButton.setVisibility(View.GONE);
            pasteButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected FieldRenderMode getFieldRenderMode() {
        return FieldRenderMode.TASKS_EDIT_PILES;
    }
}
