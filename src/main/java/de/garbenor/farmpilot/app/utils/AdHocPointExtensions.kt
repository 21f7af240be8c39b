package de.garbenor.farmpilot.app.utils

import com.google.android.m4b.maps.model.LatLng
import de.garbenor.farmpilot.app.tasks.adhoc.Point

/**
 * The ad-hoc field points as map coordinates, in the same order.
 */
fun Array<Point>.toLatLngList(): List<LatLng> = map { LatLng(it.latitude, it.longitude) }
