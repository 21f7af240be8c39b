// Stand-in for com.google.android.m4b.maps.model.Gap (Maps for Business SDK, not served here).
package com.google.android.m4b.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
        super(false, length);
    }
}
