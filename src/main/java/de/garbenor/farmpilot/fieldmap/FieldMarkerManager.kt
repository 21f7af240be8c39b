/*
 * Keeps the map's markers in step with a set of FieldMarker items, so only the items inside the
 * visible region are drawn. Each camera move and each new item list run updateMap. It finds the
 * visible items and picks a level of detail from their count and the zoom. It then adds and
 * removes markers against a MarkerCache, which maps items to the markers on the map. A change in
 * level of detail clears all markers, so they are redrawn in the new style.
 */
package de.garbenor.farmpilot.fieldmap

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import com.google.android.m4b.maps.GoogleMap
import com.google.android.m4b.maps.model.LatLngBounds
import com.google.android.m4b.maps.model.MarkerOptions
import com.google.maps.android.MarkerManager

class FieldMarkerManager(
    val map: GoogleMap,
    private val renderer: FieldMarkerRenderer,
    private val context: Context
) : GoogleMap.OnCameraMoveListener {
    /**
     * Holds the markers this manager draws, which lets clearMarkers wipe only its own markers.
     */
    val markers: MarkerManager.Collection
    private val markerCache: MarkerCache<FieldMarker>
    private val markerManager: MarkerManager

    /**
     * Tracks the detail level of the markers now drawn, so updateMap can tell when they have to be
     * rebuilt.
     */
    private var currentFieldMarkerType: FieldMarkerType
    private var items: HashSet<FieldMarker>


    enum class FieldMarkerType {
        ONLY_NUMBER, NUMBER_AND_NAME, ALL_DETAILS;

        companion object {

            /**
             * Example with the default min zoom of 13: 3 items gives ALL_DETAILS. 20 items at zoom
             * 12.5 gives ONLY_NUMBER, and 20 items at zoom 14 gives NUMBER_AND_NAME.
             */
            fun getMarkerType(context: Context, map: GoogleMap, itemCount: Int): FieldMarkerType {
                if (itemCount < MAX_ITEMS_FULL_DETAILS) {
                    return ALL_DETAILS
                }

                val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
                val minZoomLvl = sharedPref.getInt(
                    "pref_key_map_show_field_name_min_zoom",
                    DEFAULT_SHOW_FIELD_NAMES_ON_MARKER_MIN_ZOOM
                )

                val zoomLvl = map.cameraPosition.zoom
                return if (zoomLvl < minZoomLvl) {
                    ONLY_NUMBER
                } else {
                    NUMBER_AND_NAME
                }
            }
        }
    }

    companion object {
        const val DEFAULT_SHOW_FIELD_NAMES_ON_MARKER_MIN_ZOOM = 13
        const val MAX_ITEMS_VISIBLE = 60
        const val MAX_ITEMS_FULL_DETAILS = 5
    }

    init {
        // Registering here means every camera move recomputes the markers for the new viewport.
        map.setOnCameraMoveListener(this)
        markerCache = MarkerCache()
        items = HashSet()


        markerManager = MarkerManager(map)
        markers = markerManager.newCollection()
        currentFieldMarkerType = FieldMarkerType.ALL_DETAILS
    }

    override fun onCameraMove() {
        updateMap()
    }

    fun setItems(markerList: List<FieldMarker>) {
        val markersAsSet = markerList.toHashSet()
        updateData(markersAsSet)
    }

    private fun updateData(markers: HashSet<FieldMarker>) {
        // The set is copied, so later changes to the caller's set don't change the stored items.
        items = markers.clone() as HashSet<FieldMarker>
        updateMap()
    }

    fun clearMarkers() {
        markers.clear()
        markerCache.clear()
    }

    private fun updateMap() {

        val projection = map.projection
        val bounds = projection.visibleRegion.latLngBounds

        val startTs = System.currentTimeMillis()
        //If Size out of boundaries, remove all
        val visiblePatches = itemsInBounds(bounds)
        val totalVisibleItems = visiblePatches.size
        // This counts only the items in view. Above 60, every marker is removed.
        if (totalVisibleItems > MAX_ITEMS_VISIBLE) {
            clearMarkers()
            return
        }

        // Convert total visible items to the approporiate MarkerType and see if it has changed
        // if it did, we have to get rid of all markers and rebuild them.
        val newMarkerType = FieldMarkerType.getMarkerType(context, map, totalVisibleItems)
        if (newMarkerType != currentFieldMarkerType) {
            // Clearing empties the cache keys, so every visible item is re-added below with icons
            // in the new style.
            clearMarkers()
        }
        currentFieldMarkerType = newMarkerType

        val keys = markerCache.keys


        val shouldBeDeleted = keys.subtract(visiblePatches)
        // Example: the cache holds {A, B} and the visible set is {B, C}. A is deleted, C is added,
        // and B's marker stays.
        val shouldBeAdded = items.intersect(visiblePatches).subtract(keys)

        for (added in shouldBeAdded) {
            addNewMarker(added, newMarkerType)
        }

        for (deleted in shouldBeDeleted) {
            removeMarker(deleted)
        }
        Log.d("MARKERUPDATE", "Time for calcs: " + (System.currentTimeMillis() - startTs))
    }

    /**
     * Check, what is visible in current map bounds
     */
    private fun itemsInBounds(bounds: LatLngBounds): HashSet<FieldMarker> {
        val markersInBounds = ArrayList<FieldMarker>()
        for (item in items) {
            if (bounds.contains(item.position)) {
                markersInBounds.add(item)
            }
        }
        val visibleSet = markersInBounds.toHashSet()
        // Past the visible limit, an empty set is returned so that no markers are shown.
        return if (MAX_ITEMS_VISIBLE < visibleSet.size) HashSet() else {
            visibleSet
        }
    }

    private fun addNewMarker(item: FieldMarker, fieldMarkerType: FieldMarkerType) {
        // The cache check makes re-adding an item that already has a marker do nothing.
        if (markerCache.get(item) == null) {
            val options = MarkerOptions()
            options.position(item.position)
            options.icon(renderer.getIconFromIconGenerator(item, fieldMarkerType))
            if (item.containsActiveTask()) {
                // Fields with an active task are drawn above neighbouring markers where they
                // overlap.
                options.zIndex(options.zIndex + 1)
            }
            options.anchor(renderer.iconFactory.anchorU, renderer.iconFactory.anchorV)
            val m = markers.addMarker(options)
            markerCache.put(item, m)
        }
    }

    private fun removeMarker(item: FieldMarker) {
        val existingMarker = markerCache.get(item)
        if (existingMarker != null) {
            markers.remove(existingMarker)
            // Removing through the marker clears both directions of the cache.
            markerCache.remove(existingMarker)
        }

    }

}
