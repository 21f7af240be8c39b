/*
 * Lets the user pick one or several ad hoc fields of a customer, from a server-loaded list and
 * from a hybrid map on which the fields are drawn as tiles. onCreate reads the arguments and the
 * target listener, onCreateView wires the buttons and the MapView, and onViewCreated requests the
 * field list. Assigning the parsed result to fields runs updateList, which filters and pre-checks
 * the list, stores it in availableFields and feeds the adapter, and then redraws the overlay. List
 * taps, map taps and check-all all change the shared checked flags, and the ready button hands the
 * checked entries of availableFields to the callback. Every MapView lifecycle call is forwarded
 * from the matching dialog callback.
 */
package de.garbenor.farmpilot.app.tasks.adhoc

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.m4b.maps.CameraUpdateFactory
import com.google.android.m4b.maps.GoogleMap
import com.google.android.m4b.maps.MapView
import com.google.android.m4b.maps.OnMapReadyCallback
import com.google.android.m4b.maps.model.CameraPosition
import com.google.android.m4b.maps.model.LatLng
import com.google.android.m4b.maps.model.MapStyleOptions
import com.google.android.m4b.maps.model.TileOverlay
import com.google.android.m4b.maps.model.TileOverlayOptions

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.map.tiles.FieldRenderMode
import de.garbenor.farmpilot.app.map.tiles.FieldTileProvider
import de.garbenor.farmpilot.app.map.tiles.FieldTilesDataProvider
import de.garbenor.farmpilot.app.search.LatLngBoundingBox
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint
import de.garbenor.farmpilot.app.tasks.TaskSetHandler
import de.garbenor.farmpilot.app.tasks.taskfieldedit.CreateFieldFragment
import de.garbenor.farmpilot.app.utils.JSONUtils
import de.garbenor.farmpilot.app.utils.PolyUtil
import de.garbenor.farmpilot.app.utils.toLatLngList
import de.garbenor.farmpilot.app.utils.visibleIf
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector
import de.garbenor.farmpilot.fieldmap.location.LocationProvider

import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SelectAdHocFieldDialog(private val multipleSelectionAllowed : Boolean, private val parentDialog: CreateAdHocTaskDialog) : AdHocDialog(), OnMapReadyCallback {

    /**
     * Customer key from the arguments, sent with the list request and passed on to the field
     * creation screen.
     */
    var customerPk: String? = null
    /**
     * Comma-separated partFieldIds that updateList drops from the list. Ids are compared exactly,
     * so they must not contain spaces.
     */
    var fieldsToWait: String? = null
    /**
     * Comma-separated partFieldIds that updateList marks as checked each time it runs, with the
     * same exact matching as fieldsToWait.
     */
    var fieldsToCheck: String? = null
    /**
     * Receives the selection. onCreate takes it from targetFragment, so the target must implement
     * AdHocOnSelectedListener.
     */
    var callback: AdHocOnSelectedListener? = null

    companion object {
        private const val DEFAULT_ZOOM = 14f
        private const val MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey"
        const val ARG_CUSTOMER_PK = "customerPk"
        const val ARG_FIELDS_PK = "fieldsPk"
        const val ARG_WAITFIELDS_PK = "waitfieldsPK"
        const val ARG_IS_FIELD_CREATION_POSSIBLE = "isFieldCreationPossible"
    }

    /**
     * Full unfiltered server list. The setter rebuilds the visible list and the map overlay, so
     * assigning it is what makes loaded data appear.
     */
    var fields: List<AdHocField> = listOf()
        set(value) {
            field = value
            updateList(value, false)
            recreateFieldOverlay()
        }
    /**
     * Rows report checks through onFieldChecked, which redraws the overlay and centres the map on
     * that field.
     */
    val adapter = AdHocFieldAdapter(multipleSelectionAllowed,::onFieldChecked)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(activity!!, R.style.fullScreenDialog)
    }


    /**
     * The list currently shown after filtering and removals; map taps, the tile provider and the
     * ready button all read from it.
     */
    var availableFields: List<AdHocField> = listOf()

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reuses the nested bundle if it is already there, so the MapView always writes its state
        // under the same key that onCreateView reads back.
        var mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY)
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle)
        }
        mapView?.onSaveInstanceState(mapViewBundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callback = targetFragment as AdHocOnSelectedListener
        customerPk = arguments?.getString(ARG_CUSTOMER_PK)
        fieldsToCheck = arguments?.getString(ARG_FIELDS_PK)
        fieldsToWait = arguments?.getString(ARG_WAITFIELDS_PK)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.select_adhoc_field_fragment, null, false)

        // Must come before the dialog's content is set, which happens only after this view has
        // been returned.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        view.findViewById<TextView>(R.id.titleView).setText(R.string.adhoc_select_field_title)
        view.findViewById<Button>(R.id.adHocCreateButton).setOnClickListener {
            openCreateFieldDialog()
        }
        // The create button shows only when the argument is present and true; a missing argument
        // hides it.
        view.findViewById<Button>(R.id.adHocCreateButton).visibility = if(arguments?.getBoolean(ARG_IS_FIELD_CREATION_POSSIBLE) == true) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.adHocReadyButton).setOnClickListener {
            safeFields()
        }
        // Check-all exists only in multi-select mode; in single-select mode both its label and its
        // box are hidden.
        if(multipleSelectionAllowed) {
            view.findViewById<TextView>(R.id.checkAllView).setOnClickListener {
                // The label toggles the box itself, then reapplies the box state to the full
                // unfiltered list, so any search filter is cleared.
                view.findViewById<CheckBox>(R.id.checkAll).isChecked = !view.findViewById<CheckBox>(R.id.checkAll).isChecked
                updateList(fields,  true)
            }
        } else {
            view.findViewById<TextView>(R.id.checkAllView).visibility = View.GONE
            view.findViewById<CheckBox>(R.id.checkAll).visibility = View.GONE
        }

        // A tap on the box has already toggled it, so only the list update is needed here.
        view.findViewById<CheckBox>(R.id.checkAll).setOnClickListener {
            updateList(fields, true)
        }

        mapView = view.findViewById<View>(R.id.mapView) as MapView?
        view.findViewById<ImageButton>(R.id.zoomInButton).setOnClickListener {
            val update = CameraUpdateFactory.zoomIn()
            googleMap?.animateCamera(update)
        }
        // Long presses jump straight to zoom 17 or zoom 1, and they return true so that no normal
        // click follows.
        view.findViewById<ImageButton>(R.id.zoomInButton).setOnLongClickListener {
            val update = CameraUpdateFactory.zoomTo(17f)
            googleMap?.animateCamera(update)
            true
        }
        view.findViewById<ImageButton>(R.id.zoomOutButton).setOnClickListener {
            val update = CameraUpdateFactory.zoomOut()
            googleMap?.animateCamera(update)
        }
        view.findViewById<ImageButton>(R.id.zoomOutButton).setOnLongClickListener {
            val update = CameraUpdateFactory.zoomTo(1f)
            googleMap?.animateCamera(update)
            true
        }

        var mapViewBundle: Bundle? = null
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY)
        }
        // The saved bundle is null on first creation; getMapAsync later calls onMapReady on this
        // dialog.
        mapView?.onCreate(mapViewBundle)
        mapView?.getMapAsync(this)

        return view
    }

    /**
     * Centres the map on the plain average of the outline vertices, for example (50,8) and (52,10)
     * give (51,9).
     */
    private fun onFieldChecked(field: AdHocField) {
        recreateFieldOverlay()
        field.points?.let { points ->
            jumpToLatLng(LatLng(points.map { it.latitude }.sum() / points.size, points.map { it.longitude }.sum() / points.size))
        }
    }

    private var mapView: MapView? = null
    private var googleMap: GoogleMap? = null

    private fun openCreateFieldDialog() {
        // Replaces the main content with field creation and closes this dialog and its parent, so
        // no selection is reported.
        MainActivity.getInstance()
            .showFragmentAsMainContent(CreateFieldFragment(customerPk))
        dismiss()
        parentDialog.dismiss()
    }

    /**
     * Only checked entries of availableFields are returned, so a checked field hidden by the
     * current search text is not part of the result.
     */
    private fun safeFields() {
        val selectedFields = mutableListOf<AdHocField>()

        availableFields.forEach {
            if(it.checked) {
                selectedFields.add(it)
            }
        }
        println(selectedFields.size)
        callback?.onFieldsSelected(selectedFields)
        dialog?.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The request is sent before the adapter is attached, but its result arrives
        // asynchronously through the fields setter.
        loadItemsFromServer()

        requireView().findViewById<RecyclerView>(R.id.adHocSelectFieldList).layoutManager = LinearLayoutManager(MainActivity.getInstance())
        requireView().findViewById<RecyclerView>(R.id.adHocSelectFieldList).adapter = adapter


        // Keeps the fields whose name or partFieldId contains the text, ignoring case in the
        // default locale. Both values must be non-null.
        requireView().findViewById<EditText>(R.id.adHocSearchInput).afterTextChanged {filterString ->
            val filteredFields = mutableListOf<AdHocField>()
            fields.forEach{
                if(
                        it.name!!.lowercase(Locale.getDefault()).contains(filterString.lowercase(Locale.getDefault())) ||
                        it.partFieldId!!.lowercase(Locale.getDefault()).contains(filterString.lowercase(Locale.getDefault()))
                        ) {
                    filteredFields.add(it)
                }
            }
            // Passing false keeps the existing checked flags, apart from the fieldsToCheck ids
            // that updateList checks again.
            updateList(filteredFields, false)
        }
    }

    /**
     * Moves to zoom 14 over 500 ms and keeps the current bearing, so a rotated map stays rotated.
     */
    private fun jumpToLatLng(latLng: LatLng) {
        val previousBearing = googleMap?.cameraPosition?.bearing
        val builder = CameraPosition.builder()
        builder.target(latLng)
        builder.zoom(DEFAULT_ZOOM)
        if (previousBearing != null) {
            builder.bearing(previousBearing)
        }
        val position = builder.build()
        googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500, null)
    }

    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        googleMap?.mapType = GoogleMap.MAP_TYPE_HYBRID

        checkNightMode()

        // Without a known location the map keeps its default camera.
        LocationProvider.getInstance().lastKnownLocation?.let { lastLocation ->
            jumpToLatLng(LatLng(lastLocation.latitude, lastLocation.longitude))
        }

        // The hit test runs off the UI thread. Fields are tried in list order and only the first
        // whose outline contains the tap is toggled, on the UI thread.
        googleMap?.setOnMapClickListener {
            doAsync {
                val fieldCount = availableFields.size
                if (fieldCount > 0) {
                    var position = 0
                    do {
                        val field = availableFields[position++]
                        if (PolyUtil.containsLocation(it, field.points?.toLatLngList(), false)) {
                            uiThread {
                                adapter.checkField(field, !field.checked)
                                recreateFieldOverlay()
                            }
                            break
                        }
                    } while (position < fieldCount)
                }
            }
        }
        // Calls made before the map existed added no overlay, so the overlay is created here once
        // the map is ready.
        recreateFieldOverlay()
    }

    private var fieldOverlay: TileOverlay? = null
    private var fieldTileProvider: FieldTileProvider? = null

    /**
     * Builds the tile provider once, then replaces the overlay so that tiles are requested again
     * and show the current checked state.
     */
    internal fun recreateFieldOverlay(){
        if(fieldTileProvider == null) {
            // This data provider returns no tasks and an empty point map; only the ad hoc field
            // lookup supplies data.
            val fieldTileDataProvider = object : FieldTilesDataProvider {
                override fun getTaskIntersectingArea(bounds: LatLngBoundingBox): List<Task> {
                    return emptyList()
                }

                // A field without points gets a box with all four values at 0.0.
                private fun getBoundingBox(points: Array<Point>?): LatLngBoundingBox {
                    val lats = points?.map { it.latitude}
                    val lngs = points?.map { it.longitude}
                    return LatLngBoundingBox(lats?.minOrNull() ?: 0.0, lngs?.minOrNull() ?: 0.0, lats?.maxOrNull() ?: 0.0, lngs?.maxOrNull() ?: 0.0)
                }
                // Uses a coarse bounding-box test against the tile bounds, so a field may be
                // returned for a tile its outline never touches.
                override fun getAdHocFieldsIntersectingArea(bounds: LatLngBoundingBox): List<AdHocField> {
                    val adHocFieldsIntersectingArea = mutableListOf<AdHocField>()
                    availableFields.forEach{
                        if(bounds.intersects(getBoundingBox(it.points))) {
                            adHocFieldsIntersectingArea.add(it)
                        }
                    }
                    return adHocFieldsIntersectingArea
                }

                override val fieldIdToPointLists: HashMap<String, SparseArray<List<SmallPartFieldPoint>>>
                    get() = hashMapOf()
            }
            fieldTileProvider = FieldTileProvider(MainActivity.getInstance().applicationContext, fieldTileDataProvider, FieldRenderMode.AD_HOC_FIELDS)
        }
        // Removing the old overlay first keeps only one field layer on the map.
        fieldOverlay?.remove()
        fieldOverlay = null
        fieldOverlay = googleMap?.addTileOverlay(TileOverlayOptions().tileProvider(fieldTileProvider))
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    private fun checkNightMode(){
        // The night style is applied only when the preference is set; otherwise the default map
        // style stays.
        if(MyApplicationContext.getSharedPreferencesHandler().isTaskListNightMode()) {
            // Customize the styles of the base map using a JSON object defined
            // in a raw resource file.
            val nightModeStyle = MapStyleOptions.loadRawResourceStyle(activity as Context?, R.raw.mapstyle_night)
            googleMap?.setMapStyle(nightModeStyle)
        }
    }

    private fun loadItemsFromServer() {
        val jsonObject = JSONUtils.createAdHocFieldListEventJson(customerPk)
        // On success the loading dialog shows while Gson parses on a background thread and hides
        // again on the UI thread. Any parse error, or a null result, goes to onFailure, which
        // closes this dialog.
        ServerConnector.sendEventAndBlockUi(jsonObject, object : ServerConnector.OnResultRecivedListener {
            override fun onSuccess(statuscodes: String?, eventResult: String?, eventResultList: String?) {
                try {
                    AppLocalBroadcaster.broadcastShowLoadingStatusDialogIntent()
                    doAsync {
                        val resultType = object : TypeToken<List<AdHocField>>() {}.type
                        val data = try {
                            Gson().fromJson<ArrayList<AdHocField>>(eventResultList, resultType)
                        } catch (error: Throwable) {
                            Log.e(SelectAdHocFieldDialog::class.java.name, "failed to parse service result", error)
                            null
                        }
                        uiThread {
                            AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent()
                            // Assigning fields runs its setter, which fills the list and the map.
                            if (data == null) onFailure(null, null, null) else fields = data
                        }
                    }
                } catch (error: Throwable) {
                    Log.e(SelectAdHocFieldDialog::class.java.name, "failed to parse service result", error)
                    onFailure(null, null, null)
                }
            }

            override fun onFailure(statuscodes: String?, eventResult: String?, eventResultList: String?) {
                dialog?.dismiss()
            }
        }, MainActivity.getInstance() as Context, ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true)
    }

    /**
     * Example: with fieldsToCheck "A,B", fieldsToWait "C" and a filtered task on D, the data
     * A,B,C,D,E becomes A,B,E with A and B checked, and check-all ends up unchecked because E is
     * not checked.
     */
    private fun updateList(newData: List<AdHocField>, isCheckAll: Boolean) {
        val newList = newData.toMutableList()
        // Fields that already appear in the current filtered task set are removed, so they cannot
        // be picked again.
        val tasks = TaskSetHandler.getInstance().getCurrentFilteredTasks()
        val fieldsWithTasks = mutableListOf<String>()


        val fieldsToRemove = mutableListOf<AdHocField>()
        tasks.forEach {
            fieldsWithTasks.add(it.partfieldIdRef)
        }

        // Iterates over a copy, so newList itself is changed only by the single removeAll below.
        val uncheckedFields = newList.toList()
        uncheckedFields.forEach {
            if(!fieldsToCheck.isNullOrEmpty()) {
                val fieldsToCheckList = fieldsToCheck!!.split(",")
                fieldsToCheckList.forEach {checkedField ->
                    if(it.partFieldId == checkedField) {
                        // This sets the flag on the shared AdHocField object, so it stays set
                        // across later filtering.
                        it.checked = true
                    }
                }
            }
            fieldsWithTasks.forEach { fieldWithTask ->
                if(it.partFieldId == fieldWithTask) {
                    fieldsToRemove.add(it)
                }
            }

            if(!fieldsToWait.isNullOrEmpty()) {
                val waitedFieldsList = fieldsToWait!!.split(",")
                waitedFieldsList.forEach {waitedField ->
                    if(it.partFieldId == waitedField) {
                        fieldsToRemove.add(it)
                    }
                }

            }
        }

        newList.removeAll(fieldsToRemove)

        // Stores the same list object, so the check-all loop below also changes what
        // availableFields holds.
        availableFields = newList

        if(isCheckAll) {
            newList.forEach{
                it.checked = requireView().findViewById<CheckBox>(R.id.checkAll).isChecked
            }
        }

        // An empty list counts as all checked, so the box is ticked when nothing is shown.
        requireView().findViewById<CheckBox>(R.id.checkAll).isChecked = newList.all { it.checked }
        adapter.fields = newList
        requireView().findViewById<View>(R.id.adHocEmptyListView).visibleIf(newList.isEmpty())
        requireView().findViewById<View>(R.id.adHocSelectFieldList).visibleIf(newList.isNotEmpty())
    }
}
