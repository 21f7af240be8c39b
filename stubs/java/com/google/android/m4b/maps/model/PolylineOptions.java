// Stand-in for com.google.android.m4b.maps.model.PolylineOptions (Maps for Business SDK, not served
// here). Written from the app's calls. Geodesic, clickable, caps and joint type are kept but the
// stand-in map draws straight, round-jointed lines.
package com.google.android.m4b.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects a line's points and style in package fields that the Polyline constructor reads,
 * copying points and pattern; caps stay null until set, where the SDK defaults them to butt caps.
 */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10.0f;
    float zIndex;
    boolean geodesic;
    boolean clickable;
    List<PatternItem> pattern;
    Cap startCap;
    Cap endCap;
    int jointType;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        return this;
    }

    public PolylineOptions startCap(Cap cap) {
        this.startCap = cap;
        return this;
    }

    public PolylineOptions endCap(Cap cap) {
        this.endCap = cap;
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        this.jointType = jointType;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
