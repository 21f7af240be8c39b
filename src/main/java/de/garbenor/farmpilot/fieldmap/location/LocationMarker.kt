/*
 * Draws a flat position icon and a red accuracy circle on the map and glides both to each new fix.
 * Each setPosition call cancels any running animation and starts a fresh one from the marker's
 * current spot to the fix. Its length is the average gap between past calls, so the motion roughly
 * fills the time until the next fix. The circle's radius jumps to the fix accuracy at once.
 */
package de.garbenor.farmpilot.fieldmap.location

import android.animation.ValueAnimator
import android.graphics.Color
import android.location.Location
import android.view.animation.LinearInterpolator
import com.google.android.m4b.maps.GoogleMap
import com.google.android.m4b.maps.model.BitmapDescriptorFactory
import com.google.android.m4b.maps.model.Circle
import com.google.android.m4b.maps.model.CircleOptions
import com.google.android.m4b.maps.model.LatLng
import com.google.android.m4b.maps.model.MarkerOptions
import de.garbenor.farmpilot.fieldmap.R

class LocationMarker(val googleMap: GoogleMap) {
    val circle: Circle
    val MIN_DELAY_BETWEEN_ANIMATIONS: Long = 100
    var lastUpdate: Long = 0
    /**
     * Millisecond gaps between successive setPosition calls, averaged to pick each animation's
     * length.
     */
    val durations: MutableList<Long> = mutableListOf()

    var valueAnimator: ValueAnimator = ValueAnimator.ofFloat((0.0f), (1.0f))

    val marker = googleMap.addMarker(
            MarkerOptions()
                    .position(LatLng(0.0, 0.0))
                    .anchor(0.5f, 0.5f)
                    .flat(true)
                    .zIndex(Float.MAX_VALUE)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker))
    )

    fun setPosition(loc: Location) {
        animateMarker(loc)
    }

    private fun animateMarker(dest: Location) {
        // Starts from where the marker sits now, which may be midway through a cancelled
        // animation.
        val position = marker.position
        val destination = LatLng(dest.latitude, dest.longitude)
        // The first call, or a zero gap, uses 300 ms; otherwise the running average is used, e.g.
        // gaps of 1000 and 1200 give 1100 ms.
        var duration = 300L;
        if (lastUpdate != 0L) {
            val last = System.currentTimeMillis()-lastUpdate
            if (last > 0L) {
                durations.add(last)
                duration = durations.longAverage()
            }
        }

        circle.radius = dest.accuracy.toDouble()
        val interpolator = LatLngInterpolator.LinearFixed()

        // Cancelled before being replaced so the old listener stops moving the marker toward a
        // stale target.
        valueAnimator.cancel()

        valueAnimator = ValueAnimator.ofFloat((0.0f), (1.0f))
        valueAnimator.duration = duration
        valueAnimator.interpolator = LinearInterpolator()
        var lastRun = System.currentTimeMillis()
        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // Limits marker and circle moves to about one every 100 ms; the last frame
                // always moves them, so the marker ends on the fix.
                val v = animation.animatedFraction
                if (v >= 1f || (System.currentTimeMillis() - lastRun) > MIN_DELAY_BETWEEN_ANIMATIONS) {
                    val newPosition = interpolator.interpolate(v, position, destination)
                    marker.position = newPosition
                    circle.center = newPosition
                    lastRun = System.currentTimeMillis()
                }
            }
        })
        valueAnimator.start()
        lastUpdate = System.currentTimeMillis()
        // Above 1000 entries, the 499 oldest are dropped, keeping the average tied to recent
        // intervals.
        if (durations.size > 1000) {
            for (i in 1..499) {
                durations.removeAt(0)
            }
        }
    }

    init {
        // The circle sits at 0,0 with radius 1 until the first fix sets its centre and radius.
        circle = googleMap.addCircle(
                CircleOptions().center(LatLng(0.0, 0.0))
                        .radius(1.0)
                        .fillColor(Color.parseColor("#33FF0000"))
                        .strokeColor(Color.RED)
                        .strokeWidth(1f)
        )
    }
}
