/*
 * Pairs a coordinate array with a payload stored in the k-d tree.
 */
package de.garbenor.farmpilot.fieldmap.kdtree;

public class KdEntry<T> {

    T data;
    double[] points;

    public KdEntry(double[] points, T data) {
        this.points = points;
        this.data = data;
    }

}
