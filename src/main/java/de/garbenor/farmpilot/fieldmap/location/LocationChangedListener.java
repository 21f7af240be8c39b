/*
 * Callback that receives each non-null location LocationProvider gets from fused location updates.
 */
package de.garbenor.farmpilot.fieldmap.location;

import android.location.Location;

public interface LocationChangedListener {
    void onLocationChanged(Location location);
}
