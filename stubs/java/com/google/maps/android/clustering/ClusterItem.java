// Stand-in for com.google.maps.android.clustering.ClusterItem (maps-utils on Maps for Business
// types, not served here). Exactly the one method the app's items implement.
package com.google.maps.android.clustering;

import com.google.android.m4b.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
