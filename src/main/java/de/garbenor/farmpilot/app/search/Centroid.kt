/*
 * A mutable latitude/longitude pair used as an item's centre.
 */
package de.garbenor.farmpilot.app.search

class Centroid(var lat: Double, var lng: Double)
