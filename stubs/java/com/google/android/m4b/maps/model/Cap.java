// Stand-in for com.google.android.m4b.maps.model.Cap (Maps for Business SDK, not served here): the
// base type of a line end; the app uses only CustomCap.
package com.google.android.m4b.maps.model;

public class Cap {
    Cap() {
    }
}
