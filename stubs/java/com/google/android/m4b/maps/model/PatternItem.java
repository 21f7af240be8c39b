// Stand-in for com.google.android.m4b.maps.model.PatternItem (Maps for Business SDK, not served
// here): one stroke (dash) or space (gap) of a line pattern, its length in pixels.
package com.google.android.m4b.maps.model;

public class PatternItem {
    final boolean stroke;
    final float length;

    PatternItem(boolean stroke, float length) {
        this.stroke = stroke;
        this.length = Math.max(0f, length);
    }
}
