// Stand-in for com.google.android.m4b.maps.model.Dash (Maps for Business SDK, not served here).
package com.google.android.m4b.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(true, length);
    }
}
