// Stand-in for com.google.android.m4b.maps.OnMapReadyCallback (Maps for Business SDK, not served
// here).
package com.google.android.m4b.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
