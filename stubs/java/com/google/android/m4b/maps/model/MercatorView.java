// Part of the stand-in for the Maps for Business SDK (not an SDK class): the Web-Mercator geometry
// of a map view of a given size in pixels for a camera. The world is 256 dp wide at zoom 0 and
// doubles with each zoom level; the bearing turns the map anticlockwise on the screen.
package com.google.android.m4b.maps.model;

public final class MercatorView {
    private static final double EARTH_RADIUS_M = 6378137.0;
    private static final double MAX_LATITUDE = 85.05112878;

    public final CameraPosition camera;
    public final int width;
    public final int height;
    /** Width of the whole world in pixels at the camera's zoom. */
    public final double worldSize;
    /** The camera target in world pixels. */
    public final double centerX;
    public final double centerY;
    private final double cos;
    private final double sin;

    public MercatorView(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        this.centerX = x(camera.target.longitude) * worldSize;
        this.centerY = y(camera.target.latitude) * worldSize;
        this.cos = Math.cos(Math.toRadians(camera.bearing));
        this.sin = Math.sin(Math.toRadians(camera.bearing));
    }

    /** Longitude as a fraction of the world width, 0 at 180 degrees west. */
    public static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world height, 0 at the northern edge (85.05 degrees). */
    public static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    /** Screen pixel position {x, y} of a point, taking the copy of the world nearest the target. */
    public double[] toScreen(LatLng point) {
        double dx = x(point.longitude) * worldSize - centerX;
        dx -= Math.floor(dx / worldSize + 0.5) * worldSize;
        double dy = y(point.latitude) * worldSize - centerY;
        return new double[] {width / 2.0 + dx * cos + dy * sin, height / 2.0 - dx * sin + dy * cos};
    }

    /** World pixel position {x, y} (x not wrapped) under a screen pixel. */
    private double[] toWorld(double screenX, double screenY) {
        double sx = screenX - width / 2.0;
        double sy = screenY - height / 2.0;
        return new double[] {centerX + sx * cos - sy * sin, centerY + sx * sin + sy * cos};
    }

    public LatLng fromScreen(double screenX, double screenY) {
        double[] w = toWorld(screenX, screenY);
        double y = Math.max(0, Math.min(1, w[1] / worldSize));
        return new LatLng(latitude(y), longitude(w[0] / worldSize));
    }

    /** The box around the four corners of the view. */
    public LatLngBounds visibleBounds() {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int[] corner : new int[][] {{0, 0}, {width, 0}, {0, height}, {width, height}}) {
            double[] w = toWorld(corner[0], corner[1]);
            minX = Math.min(minX, w[0]);
            maxX = Math.max(maxX, w[0]);
            minY = Math.min(minY, w[1]);
            maxY = Math.max(maxY, w[1]);
        }
        double south = latitude(Math.min(1, maxY / worldSize));
        double north = latitude(Math.max(0, minY / worldSize));
        if (maxX - minX >= worldSize) {
            return new LatLngBounds(new LatLng(south, -180.0), new LatLng(north, Math.nextDown(180.0)));
        }
        return new LatLngBounds(new LatLng(south, longitude(minX / worldSize)), new LatLng(north, longitude(maxX / worldSize)));
    }

    /** Screen pixels per metre on the ground at a latitude. */
    public double pixelsPerMetre(double latitude) {
        return worldSize / (2 * Math.PI * EARTH_RADIUS_M * Math.cos(Math.toRadians(latitude)));
    }
}
