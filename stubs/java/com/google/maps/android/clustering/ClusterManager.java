// Stand-in for com.google.maps.android.clustering.ClusterManager (maps-utils on Maps for Business
// types, not served here). The app only names the type and calls addItem (from FieldMarker.addToMap,
// which nothing calls); no manager is ever made, so this one only collects its items.
package com.google.maps.android.clustering;

import java.util.ArrayList;
import java.util.Collection;

public class ClusterManager<T extends ClusterItem> {
    private final Collection<T> items = new ArrayList<>();

    public void addItem(T item) {
        synchronized (items) {
            items.add(item);
        }
    }
}
