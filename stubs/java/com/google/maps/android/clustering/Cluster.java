// Stand-in for com.google.maps.android.clustering.Cluster (maps-utils on Maps for Business types,
// not served here): a group of items shown as one marker.
package com.google.maps.android.clustering;

import com.google.android.m4b.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
