/*
 * Draws vehicle markers on a map in three groups: the fleet, other vehicles and one tracked
 * vehicle. Each paint call first removes its group's previous markers, then adds one marker per
 * vehicle that has a location, recording which vehicle each marker stands for. Every painted
 * position also goes into a per-vehicle history, and a direction relative to the user's last known
 * location is derived from it and drawn into the icon. One shared icon generator is reconfigured
 * with colors and text styles before each icon is made. The public paint and clear methods are
 * synchronized on the renderer.
 */
package de.garbenor.farmpilot.app.map

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.util.Log

import com.google.android.m4b.maps.GoogleMap
import com.google.android.m4b.maps.model.BitmapDescriptor
import com.google.android.m4b.maps.model.LatLng
import com.google.android.m4b.maps.model.Marker
import com.google.android.m4b.maps.model.MarkerOptions

import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.enums.VehicleConnectionStatus
import de.garbenor.farmpilot.app.enums.VehicleType
import de.garbenor.farmpilot.app.members.NewTrackedVehicle
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler
import de.garbenor.farmpilot.fieldmap.location.LocationProvider

class VehicleRenderer {
	private var vehicleTrackingMarker: Marker? = null

	/**
	 * Maps each drawn fleet marker to its vehicle; clearFleet empties it together with removing
	 * the markers from the map.
	 */
	private val fleetVehicleMarkers = HashMap<Marker, NewTrackedVehicle>()
	private val otherVehicleMarkers = HashMap<Marker, NewTrackedVehicle>()
	private val vehicleIconGenerator = VehicleIconGenerator(MyApplicationContext.getInstance() as Context)

	/**
	 * Per vehicle id, a list of timestamp-in-milliseconds and position pairs, oldest first because
	 * new positions are appended.
	 */
	private var locationHistory = HashMap<String, MutableList<Pair<Long, LatLng>>>()

	enum class CalculatedDirection {
		ARRIVING,
		LEAVING,
		UNKNOWN
	}

	companion object {
		/**
		 * Two minutes in milliseconds; older history entries are pruned whenever a new position is
		 * recorded.
		 */
		private const val HISTORY_LOCATION_MAX_AGE = 120000
	}

	@Synchronized
	fun clearFleet() {
		for (marker in fleetVehicleMarkers.keys) {
			marker.remove()
		}
		fleetVehicleMarkers.clear()
	}

	@Synchronized
	fun clearOtherVehicles() {
		for (marker in otherVehicleMarkers.keys) {
			marker.remove()
		}
		otherVehicleMarkers.clear()
	}

	@Synchronized
	fun paintFleet(fleetVehicles: HashMap<String, NewTrackedVehicle>, map: GoogleMap) {
		clearFleet()
		var vehiclesToDisplay: Map<String, NewTrackedVehicle> = fleetVehicles
		// Disconnected vehicles are skipped only when this preference is set; their old markers
		// were already removed by clearFleet.
		if (MyApplicationContext.getSharedPreferencesHandler().isHideInactiveVehicles) {
			vehiclesToDisplay = vehiclesToDisplay.filterNot {
				it.value.communicationStatus == VehicleConnectionStatus.DISCONNECTED
			}
		}
		for (vehicle in vehiclesToDisplay.values) {
			paintFleetMember(map, vehicle)
		}
	}

	@Synchronized
	fun paintOtherVehicles(vehicles: HashMap<String, NewTrackedVehicle>, map: GoogleMap) {
		clearOtherVehicles()
		for (vehicle in vehicles.values) {
			paintOtherMember(map, vehicle)
		}
	}

	private fun paintFleetMember(map: GoogleMap, vehicle: NewTrackedVehicle) {
		val loc = vehicle.location
		if (loc != null) {
			// The history is updated before the direction is computed, so the current position
			// takes part in it.
			addLocationToHistory(vehicle.id, loc)
			val options = MarkerOptions()
			options.position(loc)
			options.icon(generateVehicleIcon(vehicle, getCalculatedDirection(vehicle.id)))
			if (vehicle.isMaster) {
				// A master is drawn one z-level higher, so it sits on top of overlapping vehicles.
				options.zIndex(options.zIndex + 1)
			}
			val marker = map.addMarker(options)
			fleetVehicleMarkers[marker] = vehicle
		}
	}

	private fun paintOtherMember(map: GoogleMap, vehicle: NewTrackedVehicle) {
		val loc = vehicle.location
		if (loc != null) {
			addLocationToHistory(vehicle.id, loc)
			val options = MarkerOptions()
			options.position(loc)
			// Other vehicles always get the blue background, overriding the group-based color
			// choice.
			options.icon(generateVehicleIcon(vehicle, getCalculatedDirection(vehicle.id), R.color.fp_blue))
			val marker = map.addMarker(options)
			otherVehicleMarkers[marker] = vehicle
		}
	}

	@Synchronized
	fun paintTrackedVehicle(vehicle: NewTrackedVehicle?, map: GoogleMap, isPaintArrow: Boolean) {
		// The old tracked marker is removed first, so a null vehicle or one without a location
		// leaves no tracked marker on the map.
		clearTrackedVehicle()
		val location = vehicle?.location
		if (isPaintArrow && location != null) {
			paintTrackingArrow(location)

		} else {
			deleteTrackingArrow()
		}
		if (vehicle != null && location != null) {
			addLocationToHistory(vehicle.id, location)
			vehicleTrackingMarker = map.addMarker(MarkerOptions().position(location).icon(generateVehicleIcon(vehicle, getCalculatedDirection(vehicle.id))))
		}
	}

	fun paintTrackingArrow(location: LatLng) {
	}

	fun deleteTrackingArrow() {
	}

	@Synchronized
	fun clearTrackedVehicle() {
		vehicleTrackingMarker?.remove()
		vehicleTrackingMarker = null
	}

	private fun getCalculatedDirection(vehicleId: String): CalculatedDirection {
		val history = locationHistory[vehicleId]
		val userLocation = LocationProvider.getInstance().lastKnownLocation
		// At least two positions and a user location are needed to compare distances.
		if (history == null || history.isEmpty() || history.size == 1 || userLocation == null) {
			return CalculatedDirection.UNKNOWN
		} else {
			// this calculation is based on the differences between the number of meters from the user position
			// to each of the vehicle positions in the history
			var result = 0f
			// The summed consecutive differences reduce to the first distance minus the last. For
			// example, 500, 400 and 300 m give 100 + 100 = 200, which means ARRIVING. A negative
			// sum means LEAVING, and zero counts as ARRIVING.
			for (i in history.indices) {
				if (i != history.size - 1) {
					result += distanceBetween(userLocation, history[i].second) - distanceBetween(userLocation, history[i + 1].second)
				}
			}
			return if (result < 0) CalculatedDirection.LEAVING else CalculatedDirection.ARRIVING
		}
	}

	private fun distanceBetween(location: Location, latLng: LatLng): Float {
		// Wraps the LatLng in a Location so distanceTo can return the distance in meters.
		val location2 = Location(LocationManager.GPS_PROVIDER)
		location2.latitude = latLng.latitude
		location2.longitude = latLng.longitude
		return location.distanceTo(location2)
	}

	private fun addLocationToHistory(vehicleId: String, location: LatLng) {
		// Keeps only entries younger than the maximum age, and starts an empty list for a vehicle
		// seen for the first time.
		locationHistory[vehicleId] = locationHistory[vehicleId]?.filter { it.first > System.currentTimeMillis() - HISTORY_LOCATION_MAX_AGE }?.toMutableList()
				?: mutableListOf()
		// A position already in the history is not added again, so a vehicle standing still keeps
		// only its first timestamp. Once that entry ages out, the history is too short and the
		// direction becomes UNKNOWN.
		if (!(locationHistory[vehicleId]?.map { it.second }?.contains(location) ?: false)) {
			locationHistory[vehicleId]?.add(Pair(System.currentTimeMillis(), location))
		}
	}

	private fun generateVehicleIcon(vehicle: NewTrackedVehicle, direction: CalculatedDirection?, determinedBackgroundColorResId: Int? = null): BitmapDescriptor {
		// An unsupported or null type is logged and falls back to orange.
		val colorResId = when (vehicle.vehicleType) {
			VehicleType.MASTER, VehicleType.TRACKED -> R.color.fp_red
			VehicleType.SLAVE_TO_REF1 -> R.color.fp_green
			VehicleType.SLAVE_TO_REF2 -> R.color.fp_blue
			VehicleType.DEFAULT -> R.color.fp_gray_dark
			else -> {
				Log.e(VehicleRenderer::class.java.name, "generateVehicleIcon: member type not supported: " + (vehicle.vehicleType?.name ?: "null"))
				R.color.fp_orange
			}
		}
		val vn = vehicle.name
		val master: NewTrackedVehicle?
		val bgColorResId: Int
		val ownVehicle = NewVehicleTrackingHandler.instance.ownVehicle
		// The type color is used when there is no own group, when the vehicle shares the own
		// vehicle's group, or when the vehicle is a master. Otherwise the background turns blue
		// and the name of its group's master is drawn as well.
		if (ownVehicle?.groupId == null || ownVehicle.groupId == vehicle.groupId || vehicle.isMaster) {
			master = null
			bgColorResId = colorResId
		} else {
			master = NewVehicleTrackingHandler.instance.getMasterOfGroup(vehicle.groupId)
			bgColorResId = R.color.fp_blue
		}
		// An explicit background color wins over the group-based one, and alpha is scaled to 75
		// percent.
		vehicleIconGenerator.setBackgroundColor(adjustAlpha(MyApplicationContext.getInstance().resources.getColor(determinedBackgroundColorResId
				?: bgColorResId), 0.75f))
		val markerSize: SharedPreferencesHandler.MapMarkerSize? = MyApplicationContext.getSharedPreferencesHandler().vehicleMarkerSize
		var vehicleTextAppearance = 0
		var masterTextAppearance = 0
		// The master name is one style step smaller than the vehicle name. If no size is set, both
		// names use the mini style.
		when (markerSize) {
			SharedPreferencesHandler.MapMarkerSize.SMALL -> {
				vehicleTextAppearance = R.style.MemberMarkerNameSmall
				masterTextAppearance = R.style.MemberMarkerNameMini
			}
			SharedPreferencesHandler.MapMarkerSize.MEDIUM -> {
				vehicleTextAppearance = R.style.MemberMarkerNameMedium
				masterTextAppearance = R.style.MemberMarkerNameSmall
			}
			SharedPreferencesHandler.MapMarkerSize.LARGE -> {
				vehicleTextAppearance = R.style.MemberMarkerNameLarge
				masterTextAppearance = R.style.MemberMarkerNameMedium
			}
			else -> {
				vehicleTextAppearance = R.style.MemberMarkerNameMini
				masterTextAppearance = R.style.MemberMarkerNameMini
			}
		}
		vehicleIconGenerator.setVehicleNameTextAppearance(vehicleTextAppearance)
		vehicleIconGenerator.setMasterNameTextAppearance(masterTextAppearance)
		return if (master != null) {
			vehicleIconGenerator.makeIcon(vn, master.name, vehicle.communicationStatus, vehicle.gpsAccuracy, direction)
		} else {
			vehicleIconGenerator.makeIcon(vn, vehicle.communicationStatus, vehicle.gpsAccuracy, direction)
		}
	}

	private fun adjustAlpha(color: Int, factor: Float): Int {
		// For example, an opaque alpha of 255 times 0.75 = 191.25 rounds to 191.
		return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color),
				Color.green(color), Color.blue(color))
	}

	fun getVehicleForMarker(marker: Marker): NewTrackedVehicle? {
		// Fleet markers are checked first, then other vehicles; the tracked-vehicle marker is
		// found in neither.
		return fleetVehicleMarkers[marker] ?: otherVehicleMarkers[marker]
	}
}
