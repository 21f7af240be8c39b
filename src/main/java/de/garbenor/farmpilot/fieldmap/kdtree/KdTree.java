/*
 * Stores KdEntry points in a k-d tree that splits on axis depth % dimensions, so the root splits
 * on the first coordinate and its children on the second. The bulk constructor builds a
 * median-balanced tree, while addEntry appends leaves without rebalancing. rangeSearch collects
 * entries whose coordinates fall inside an inclusive box, and it skips subtrees that cannot hold
 * matches on the split axis. removeEntry detaches the matching node and reinserts each descendant
 * through addEntry, so repeated removals can leave the tree unbalanced.
 */
package de.garbenor.farmpilot.fieldmap.kdtree;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KdTree<T>
{

    private static final String LOGTAG = KdTree.class.getName();

    /**
     * Tree node whose depth is set when it is placed and selects the axis used when comparing
     * against it.
     */
    private class Node<T> {

        KdEntry<T> entry;
        int depth;

        Node<T> left;
        Node<T> right;

        Node(KdEntry<T> entry) {
            this.entry = entry;
        }

    }

    /**
     * Comparators indexed by axis, filled lazily by getComparator.
     */
    private List<Comparator<Node<T>>> comparators = new ArrayList<>();

    private Node<T> tree;
    private int dimensions;

    private class NodeComparator implements Comparator<Node<T>> {
        private int dimension;

        public NodeComparator(int dimension) {
            this.dimension = dimension;
        }

        @Override
        public int compare(Node<T> node1, Node<T> node2) {
            return Double.compare(node1.entry.points[this.dimension], node2.entry.points[this.dimension]);
        }
    }

    public KdTree(int dimensions) {
        this.dimensions = dimensions;
    }

    /**
     * @param entries  List of entries
     * @param dimensions Number of dimensions (e.g. 2)
     */
    public KdTree(Collection<KdEntry<T>> entries, int dimensions)
    {

        this.dimensions = dimensions;
        List<Node<T>> entryList = new ArrayList<>(entries.size());
        for(KdEntry<T> curr: entries) {
            entryList.add(new Node<T>(curr));
        }

        tree = this.buildTree(entryList, /* start depth */ 0);
    }

    /**
     * Find entries within the given range.
     *
     * @param from Array with lower boundaries (e.g. [b,c])
     * @param to   Array with higher boundaries (e.g. [b,c])
     * @return entries within the given range
     */
    public List<KdEntry<T>> rangeSearch(double[] from, double[] to) {
        // from and to are swapped here and swapped back by the argument order of the call below,
        // so the inner search receives from as its lower bound and to as its upper bound.
        Node<T> queryMin = new Node<>(new KdEntry<T>(to, null));
        Node<T> queryMax = new Node<>(new KdEntry<T>(from, null));
        List<KdEntry<T>> result = new ArrayList<>();
        this.rangeSearch(queryMax, queryMin, this.tree, result);
        return result;
    }

    /**
     * Find entries within the given range.
     *
     * @param queryMin Node with lower boundaries
     * @param queryMax Node with higher boundaries
     * @param tree     Node to be searched recursively
     * @param result   List that receives the matching entries
     */
    public void rangeSearch(Node<T> queryMin, Node<T> queryMax, Node<T> tree, List<KdEntry<T>> result) {

        if (tree == null) {
            return;
        }
        boolean isMatch = true;

        Comparator<Node<T>> comparator = getComparator(tree.depth % dimensions);
        // The left side is visited only when the lower bound does not exceed this node's value on
        // its split axis.
        if (comparator.compare(queryMin, tree) <= 0) {
            this.rangeSearch(queryMin, queryMax, tree.left, result);
        }

        // Checks every axis with inclusive bounds; for the box [0,0] to [5,5], point (5,2) matches
        // and (6,2) does not.
        for (int i = 0; i < dimensions; i++) {

            comparator = getComparator(i);
            if (comparator.compare(queryMin, tree) > 0 ||
                comparator.compare(queryMax, tree) < 0) {
                isMatch = false;
                break;
            }
        }
        if (isMatch) {
            result.add(tree.entry);
        }

        comparator = getComparator(tree.depth % dimensions);
        // The right subtree holds values at or above the node on the split axis, so it is searched
        // only when the upper bound reaches the node's value.
        if (comparator.compare(queryMax, tree) >= 0) {
            this.rangeSearch(queryMin, queryMax, tree.right, result);
        }
    }

    public void removeEntry(KdEntry<T> entry) {

        if (tree == null) {
            Log.e(LOGTAG, "removeNode was unable to find entry " + entry);
            return;
        }

        // Matching tests the entries with equals, and KdEntry does not override it, so only the
        // same KdEntry object is found, not one with equal coordinates.
        Node<T> node = new Node<>(entry);

        Node<T> parent = new Node<>(new KdEntry<T>(
                                            new double[]{0.0d,0.0d},
                                            null)); // dirty: dummy parent so the root is checked like any other child
        parent.left = tree;
        parent.right = tree;

        this.removeNode(node, parent);
    }

    private void removeNode(Node<T> node, Node<T> parent) {

        // A null child was reached without a match, so the entry is not in the tree; this is
        // logged and ignored.
        if (parent == null) {
            Log.e(LOGTAG, "removeNode was unable to find entry " + node.entry);
            return;
        }

        // A node is removed through its parent's link, so the search checks the children before
        // comparing against the parent.
        if (parent.left != null && node.entry.equals(parent.left.entry)) {
            Node<T> removed = parent.left;
            parent.left = null;
            this.reinsertChildren(removed);
            return;
        }

        if (parent.right != null && node.entry.equals(parent.right.entry)) {
            Node<T> removed = parent.right;
            parent.right = null;
            this.reinsertChildren(removed);
            return;
        }

        // Descends with the same rule as addNode: strictly smaller goes left and ties go right.
        Comparator<Node<T>> comparator = getComparator(parent.depth % dimensions);
        if (comparator.compare(node, parent) < 0) {
            this.removeNode(node, parent.left);
        } else {
            this.removeNode(node, parent.right);
        }
    }

    private void reinsertChildren(Node<T> removed) {
        // When the root itself was removed, the tree is emptied so that the first reinserted
        // descendant becomes the new root.
        if (removed == this.tree)
            this.tree = null;
        // Each descendant is re-added as a fresh node from the root, so its depth and position are
        // recomputed; the removed node's own entry is not re-added.
        List<KdEntry<T>> entries = new ArrayList<>();
        collectEntries(removed.left, entries);
        collectEntries(removed.right, entries);
        for (KdEntry<T> curr : entries)
            addEntry(curr);
    }

    /**
     * Pre-order walk that appends every entry in the subtree.
     */
    private void collectEntries(Node<T> node, List<KdEntry<T>> entries) {
        if (node == null)
            return;
        entries.add(node.entry);
        collectEntries(node.left, entries);
        collectEntries(node.right, entries);
    }

    public void addEntry(KdEntry<T> entry) {
        Node<T> newNode = new Node<>(entry);
        // An empty tree takes the new node as its root at depth 0.
        if( this.tree == null ) {
            newNode.depth = 0;
            this.tree = newNode;
        } else {
            addNode(newNode, this.tree);
        }
    }

    /**
     * Walks down, comparing on each node's split axis, until it finds a free child; the new node's
     * depth is one more than its parent's.
     */
    private void addNode(Node<T> newNode, Node<T> currentPos) {

        Comparator<Node<T>> comparator = getComparator(currentPos.depth % dimensions);
        if (comparator.compare(newNode, currentPos) < 0) {
            if (currentPos.left == null) {
                currentPos.left = newNode;
                newNode.depth = currentPos.depth + 1;
            } else
                addNode(newNode, currentPos.left);
        } else {
            if (currentPos.right == null) {
                currentPos.right = newNode;
                newNode.depth = currentPos.depth + 1;
            } else
                addNode(newNode, currentPos.right);
        }
    }


    /**
     * Sorts the sublist by the current axis and picks index size/2 as the node. With 5 entries,
     * index 2 becomes the node, 0 and 1 go left, and 3 and 4 go right. With 4 entries, index 2 is
     * chosen, 0 and 1 go left, and 3 goes right.
     */
    private Node<T> buildTree(List<Node<T>> entries, int depth) {

        if (entries.isEmpty())
            return null;

        Comparator<Node<T>> comparator = getComparator(depth % dimensions);

        // Sorting the list with depth prevents rebalancing of the tree at the cost of sorting it several times.
        Collections.sort(entries, comparator);

        Node<T> median;

        int indexOfLastHalf = entries.size() / 2;
        median = entries.get(indexOfLastHalf);
        median.depth = depth;

        // subList views share the backing list, so sorting each half in the recursive calls
        // reorders only its own disjoint range.
        List<Node<T>> firstHalf = entries.subList(0, indexOfLastHalf);
        List<Node<T>> secondHalf = entries.subList(indexOfLastHalf + 1, entries.size());

        median.left = buildTree(firstHalf, depth + 1);
        median.right = buildTree(secondHalf, depth + 1);

        return median;
    }

    /**
     * Lazily creates a comparator by appending it when the list is too short, then returns the one
     * stored at the requested index.
     */
    private Comparator<Node<T>> getComparator(int dimension) {
        if (comparators.size() <= dimension)
            comparators.add(new NodeComparator(dimension));
        return comparators.get(dimension);
    }


    /**
     * Drops the whole tree; the comparator cache is kept because it depends only on the axis.
     */
    public void clear() {
        this.tree = null;
    }
}
