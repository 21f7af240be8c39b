/*
 * Interpolates linearly between two coordinates, with one implementation that shifts the longitude
 * difference by 360 degrees so the path takes the shorter way across the 180th meridian.
 */
package de.garbenor.farmpilot.fieldmap.location

import com.google.android.m4b.maps.model.LatLng

interface LatLngInterpolator {
    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    class LinearFixed : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            var lngDelta = b.longitude - a.longitude

            // Takes care of crossing the 180th meridian
            if (Math.abs(lngDelta) > 180) {
                // Example: from 170 to -170 the delta of -340 becomes 20.
                lngDelta -= Math.signum(lngDelta) * 360
            }
            val lng = lngDelta * fraction + a.longitude
            val lat = (b.latitude - a.latitude) * fraction + a.latitude
            return LatLng(lat, lng)
        }
    }
}
