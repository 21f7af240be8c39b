/*
 * Shows a full-screen map dialog where the user taps to move a single marker and then accepts its
 * coordinate, which is passed to a listener. Each fragment lifecycle call is forwarded to the
 * embedded MapView, whose own state is saved in a bundle nested inside the fragment's state. When
 * the map becomes ready in onStart, it applies the chosen map type, starts tracking zoom and draws
 * the task shown in details as a tile overlay. It then applies the night style if enabled and
 * places the marker at the last known location. setListener is private, so createInstance is the
 * only shown way to attach the result listener.
 */
package de.garbenor.farmpilot.app.measureform

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.google.android.m4b.maps.CameraUpdateFactory
import com.google.android.m4b.maps.GoogleMap
import com.google.android.m4b.maps.MapView
import com.google.android.m4b.maps.OnMapReadyCallback
import com.google.android.m4b.maps.model.LatLng
import com.google.android.m4b.maps.model.MapStyleOptions
import com.google.android.m4b.maps.model.Marker
import com.google.android.m4b.maps.model.MarkerOptions
import com.google.android.m4b.maps.model.TileOverlay
import com.google.android.m4b.maps.model.TileOverlayOptions

import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.map.kml.KmlManagementFragment
import de.garbenor.farmpilot.app.map.tiles.FieldRenderMode
import de.garbenor.farmpilot.app.map.tiles.FieldTileProvider
import de.garbenor.farmpilot.app.map.tiles.FieldTilesDataProvider
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder
import de.garbenor.farmpilot.app.search.LatLngBoundingBox
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint
import de.garbenor.farmpilot.app.tasks.TaskHandler
import de.garbenor.farmpilot.app.tasks.TaskSetHandler
import de.garbenor.farmpilot.app.tasks.adhoc.AdHocField
import de.garbenor.farmpilot.app.tasks.taskfieldedit.EditFieldBaseFragment
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil
import de.garbenor.farmpilot.fieldmap.location.LocationProvider

import kotlin.jvm.JvmStatic

open class GeoLocationMeasureFormPicker : DialogFragment(), GoogleMap.OnMapClickListener {
    /**
     * Set only inside the getMapAsync callback, so it is null until the map is ready; every map
     * operation below checks it first.
     */
    var googleMap: GoogleMap? = null
    var map: MapView? = null
    /**
     * Created once by addMarkerAndjumpToPosition; later calls reuse its position instead of
     * jumping back to the device location.
     */
    private var marker: Marker? = null
    protected var onGeoResultListener: OnGeoResultListener? = null
    /**
     * Kept current by the camera-idle listener so that re-centering in a later onStart keeps the
     * user's zoom.
     */
    var zoomLevel: Float = 0f

    /**
     * Subclasses can set this to false to keep the dialog open after a result is delivered.
     */
    protected var isDismissOnAccept: Boolean = true
    /**
     * Survives map re-creation because onMapReady applies it again each time.
     */
    var mapType: Int = GoogleMap.MAP_TYPE_SATELLITE
    private var fieldTileProvider: FieldTileProvider? = null
    private var fieldOverlay: TileOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Requesting the feature must happen before content is added, and it relies on the
        // fragment running as a dialog, which onCreateDialog provides.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val rootView: View = inflater.inflate(R.layout.measure_form_element_geocoordinate_picker, null, false)
        map = rootView.findViewById<MapView>(R.id.map)
        // The MapView gets back only its own nested bundle, written by onSaveInstanceState below,
        // not the whole fragment state.
        val savedBundle: Bundle? = savedInstanceState?.getBundle(MAP_VIEW_BUNDLE_KEY)

        map?.onCreate(savedBundle)
        rootView.findViewById<View>(R.id.close)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })
        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // An existing nested bundle is reused; otherwise a new one is attached first, so the
        // MapView writes straight into the bundle stored in outState.
        var mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY)
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle)
        }
        map?.onSaveInstanceState(mapViewBundle)
    }

    override fun onStart() {
        super.onStart()
        map?.onStart()
        DialogFragmentUtil.onStartShowFullscreenIfPhone(getDialog())

        /*
          * Let us define the button click behaviour after map is created.
          */getView()?.let {
            initMapOptionsButton(it)
            initZoomInButton(it)
            initZoomOutButton(it)
            initAcceptButton(it)
        }
        // Runs on every onStart, so the map setup can repeat. The overlay and marker code below is
        // written to cope with a second run.
        map?.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                this@GeoLocationMeasureFormPicker.googleMap = googleMap
                googleMap.setMapType(mapType)
                googleMap.setOnMapClickListener(this@GeoLocationMeasureFormPicker)
                googleMap.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
                    override fun onCameraIdle() {
                        zoomLevel = googleMap.getCameraPosition().zoom
                    }
                })
                googleMap.getUiSettings().setMapToolbarEnabled(false)
                initFieldMapOverlay(googleMap)
                checkNightMode()
                // Must follow the assignment of googleMap above, because adding the marker and
                // moving the camera are skipped while it is null.
                addMarkerAndjumpToPosition()
            }
        })
    }

    /**
     * Without a task shown in details, no overlay is added. The provider asks TaskHandler again on
     * each tile request and ignores the bounding box. Tiles therefore show whichever task is in
     * details at render time, and ad hoc fields are never drawn.
     */
    fun initFieldMapOverlay(googleMap: GoogleMap) {
        // check if we have a task displayed in details
        val taskDisplayedInDetails: Task? = TaskHandler.getInstance().getTaskDisplayedInDetails()
        if (taskDisplayedInDetails == null) {
            return
        }
        if (fieldTileProvider == null) {
            val taskDataProvider: FieldTilesDataProvider = object : FieldTilesDataProvider {
                public override fun getTaskIntersectingArea(bBox: LatLngBoundingBox): List<Task> {
                    val list: ArrayList<Task> = ArrayList<Task>()
                    val t: Task? = TaskHandler.getInstance().getTaskDisplayedInDetails()
                    if (t != null) {
                        list.add(t)
                    }
                    return list
                }

                public override fun getAdHocFieldsIntersectingArea(bBox: LatLngBoundingBox): List<AdHocField> {
                    return emptyList()
                }

                override val fieldIdToPointLists: HashMap<String, SparseArray<List<SmallPartFieldPoint>>>
                    get() = TaskSetHandler.getInstance().fieldIdToPointLists
            }
            // Built lazily once per fragment and reused on later starts.
            fieldTileProvider = FieldTileProvider(MainActivity.getInstance().getApplicationContext(), taskDataProvider, FieldRenderMode.TASKS_DEFAULT)
        }
        // Dropping the previous overlay keeps repeated onStart calls from stacking duplicate field
        // layers.
        if (fieldOverlay != null) {
            fieldOverlay!!.remove()
            fieldOverlay = null
        }
        fieldOverlay = googleMap.addTileOverlay(TileOverlayOptions().tileProvider(fieldTileProvider))
    }

    override fun onMapClick(latLng: LatLng) {
        // Taps made before the marker exists have no effect.
        marker?.setPosition(latLng)
    }

    /**
     * With an existing marker, its position and the current zoomLevel are kept. Otherwise the
     * marker goes to the last known location at zoom 17, or to 0,0 at zoom 0 without a fix. For
     * example, a fix at 52.5, 13.4 puts the marker there and the camera at zoom 17.
     */
    private fun addMarkerAndjumpToPosition() {
        // Read even when a marker already exists, so the GPS toast can appear on every start while
        // there is no fix.
        val location: Location? = currentPosition
        val markerPosition: LatLng
        if (marker != null) {
            markerPosition = marker!!.getPosition()
        } else {
            var lon: Double = 0.0
            var lat: Double = 0.0
            zoomLevel = 0.0f
            if (location != null) {
                lon = location.longitude
                lat = location.latitude
                zoomLevel = 17.0f
            }
            markerPosition = LatLng(lat, lon)
            // Stays null when the map is not ready, so a later call will try to create it again.
            marker = if (googleMap == null) null else googleMap!!.addMarker(MarkerOptions().flat(true).position(markerPosition))
        }

        // Move the camera instantly with a certain zoom
        if (googleMap != null) googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, zoomLevel))
    }

    private val currentPosition: Location?
        private get() {
            var location: Location? = null
            location = LocationProvider.getInstance().getLastKnownLocation()
            if (location == null) {
                Log.e(TAG, TAG + " getCurrentPosition() location is NULL. Check if GPS is enabled.")
                Toast.makeText(getContext(), R.string.check_GPS, Toast.LENGTH_LONG).show()
            }
            return location
        }

    override fun onPause() {
        super.onPause()
        map?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        map?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        map?.onLowMemory()
    }

    /**
     * Menu items 0 to 3 choose the map type. Item 4 opens KML management and leaves mapType
     * unchanged, so the type applied afterwards is the same one as before.
     */
    private fun initMapOptionsButton(rootView: View) {
        rootView.findViewById<View>(R.id.mapOptionsButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // open menu here
                if (context != null) {
                    val dialogBuilder: FarmpilotDialogBuilder = FarmpilotDialogBuilder(getContext())
                    dialogBuilder.setItems(R.array.edit_map_option_items, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            when (which) {
                                0 -> {
                                    mapType = GoogleMap.MAP_TYPE_NORMAL
                                }
                                1 -> {
                                    mapType = GoogleMap.MAP_TYPE_SATELLITE
                                }
                                2 -> {
                                    mapType = GoogleMap.MAP_TYPE_TERRAIN
                                }
                                3 -> {
                                    mapType = GoogleMap.MAP_TYPE_HYBRID
                                }
                                4 -> {
                                    KmlManagementFragment().show(MainActivity.getInstance().getSupportFragmentManager(), null)
                                }
                                else ->
                                    Log.e(EditFieldBaseFragment.LOGTAG, "Map type not supported!")
                            }
                            if (googleMap != null) googleMap!!.setMapType(mapType)
                        }
                    })
                    val dialog: Dialog = dialogBuilder.createWithAdaptiveSize()
                    dialog.show()
                }
            }
        })
    }

    private fun initAcceptButton(rootView: View) {
        rootView.findViewById<Button>(R.id.accept).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (onGeoResultListener != null) {
					// A missing marker yields 0,0 rather than null, so the listener always gets a
					// position.
					val latlng: LatLng? = if (marker == null) null else marker!!.getPosition()
					onGeoResultListener!!.onResult(if (latlng == null) LatLng(0.0, 0.0) else latlng)
                }
				// Dismissal does not depend on whether a listener is set.
				if(isDismissOnAccept) {
					dismiss()
				}
            }
        })
    }

    override fun onResume() {
        super.onResume()
        map?.onResume()
    }

    override fun onStop() {
        super.onStop()
        map?.onStop()
    }

    private fun zoomIn() {
        // Before the map is ready, the zoom buttons do nothing.
        if (googleMap == null) return
        if (googleMap != null) googleMap!!.animateCamera(CameraUpdateFactory.zoomIn())
    }

    private fun zoomOut() {
        if (googleMap == null) return
        if (googleMap != null) googleMap!!.animateCamera(CameraUpdateFactory.zoomOut())
    }

    private fun initZoomInButton(rootView: View) {
        val zoomButton: View = rootView.findViewById(R.id.mapZoomInButtonX)
        zoomButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                zoomIn()
            }
        })
        // A long press jumps to zoom 17. Returning true consumes the event, so no normal click
        // zoom follows.
        zoomButton.setOnLongClickListener(object : View.OnLongClickListener {
            public override fun onLongClick(v: View): Boolean {
                if (googleMap == null) return true
                if (googleMap != null) googleMap!!.animateCamera(CameraUpdateFactory.zoomTo(17.0f))
                return true
            }
        })
    }

    private fun setListener(resultListener: OnGeoResultListener?) {
        onGeoResultListener = resultListener
    }

    private fun initZoomOutButton(rootView: View) {
        val zoomButton: View = rootView.findViewById(R.id.mapZoomOutButtonX)
        zoomButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                zoomOut()
            }
        })
        // A long press zooms out to level 1, and the event is consumed the same way.
        zoomButton.setOnLongClickListener(object : View.OnLongClickListener {
            public override fun onLongClick(v: View): Boolean {
                if (googleMap == null) return true
                if (googleMap != null) googleMap!!.animateCamera(CameraUpdateFactory.zoomTo(1.0f))
                return true
            }
        })
    }

    private fun checkNightMode() {
        // The night style is only ever applied, never reset, so turning the preference off takes
        // effect only on a newly created map.
        if (MyApplicationContext.getSharedPreferencesHandler().isTaskListNightMode()) {
            val styleOptions: MapStyleOptions = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_night)
            if (googleMap != null) googleMap!!.setMapStyle(styleOptions)
        }
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog uses the fullScreenDialog style and takes MainActivity's instance as its
        // context instead of the fragment's own context.
        return Dialog(MainActivity.getInstance() as Context, R.style.fullScreenDialog)
    }

    /**
     * Being a fun interface, it can be passed to createInstance as a Kotlin lambda.
     */
    fun interface OnGeoResultListener {
        fun onResult(position: LatLng)
    }

    companion object {
        private val TAG = GeoLocationMeasureFormPicker::class.java.name
        /**
         * Key under which the MapView's nested state bundle is stored and read back.
         */
        private const val MAP_VIEW_BUNDLE_KEY: String = "MapViewBundleKey"

        private const val FRAGMENT_TAG: String = "geoMap"

        /**
         * The listener is set before the caller shows the dialog. It is held only in a field, so
         * it is not restored if the system re-creates the fragment.
         */
        @JvmStatic
        fun createInstance(resultListener: OnGeoResultListener): GeoLocationMeasureFormPicker {
            val geoLocationPicker: GeoLocationMeasureFormPicker = GeoLocationMeasureFormPicker()
            geoLocationPicker.setListener(resultListener)
            return geoLocationPicker
        }
    }
}
