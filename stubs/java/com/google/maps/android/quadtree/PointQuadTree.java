// Stand-in for com.google.maps.android.quadtree.PointQuadTree (maps-utils, not served here): a
// region quad tree of points within fixed bounds; a node holding more than 50 items splits into
// four quadrants (down to depth 40).
package com.google.maps.android.quadtree;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unlike the library's tree, this stub has no remove(T) method, so items leave only through
 * clear().
 */
public class PointQuadTree<T extends PointQuadTree.Item> {
    public interface Item {
        Point getPoint();
    }

    private static final int MAX_ITEMS = 50;
    private static final int MAX_DEPTH = 40;

    private final double minX, maxX, minY, maxY;
    private final double midX, midY;
    private final int depth;
    private List<T> items = new ArrayList<>();
    private List<PointQuadTree<T>> children;

    public PointQuadTree(double minX, double maxX, double minY, double maxY) {
        this(minX, maxX, minY, maxY, 0);
    }

    private PointQuadTree(double minX, double maxX, double minY, double maxY, int depth) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.midX = (minX + maxX) / 2;
        this.midY = (minY + maxY) / 2;
        this.depth = depth;
    }

    /** Adds the item if its point lies within the tree's bounds. */
    public void add(T item) {
        Point p = item.getPoint();
        if (p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY) insert(item, p);
    }

    private void insert(T item, Point p) {
        if (children != null) {
            child(p).insert(item, p);
            return;
        }
        items.add(item);
        if (items.size() > MAX_ITEMS && depth < MAX_DEPTH) {
            children = new ArrayList<>(4);
            children.add(new PointQuadTree<T>(minX, midX, minY, midY, depth + 1));
            children.add(new PointQuadTree<T>(midX, maxX, minY, midY, depth + 1));
            children.add(new PointQuadTree<T>(minX, midX, midY, maxY, depth + 1));
            children.add(new PointQuadTree<T>(midX, maxX, midY, maxY, depth + 1));
            List<T> old = items;
            items = null;
            for (T t : old) insert(t, t.getPoint());
        }
    }

    private PointQuadTree<T> child(Point p) {
        return children.get((p.x < midX ? 0 : 1) + (p.y < midY ? 0 : 2));
    }

    public void clear() {
        children = null;
        items = new ArrayList<>();
    }

    /** The items whose points lie within the bounds (edges included). */
    public Collection<T> search(Bounds bounds) {
        List<T> results = new ArrayList<>();
        search(bounds, results);
        return results;
    }

    private void search(Bounds b, List<T> results) {
        if (b.maxX < minX || b.minX > maxX || b.maxY < minY || b.minY > maxY) return;
        if (children != null) {
            for (PointQuadTree<T> child : children) child.search(b, results);
            return;
        }
        for (T item : items) {
            Point p = item.getPoint();
            if (p.x >= b.minX && p.x <= b.maxX && p.y >= b.minY && p.y <= b.maxY) results.add(item);
        }
    }
}
