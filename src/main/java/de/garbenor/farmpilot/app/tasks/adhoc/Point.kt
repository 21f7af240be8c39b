package de.garbenor.farmpilot.app.tasks.adhoc

/**
 * A field point as the server sends it in the ad-hoc field list (keys latitude and longitude).
 */
data class Point(val latitude: Double, val longitude: Double)
