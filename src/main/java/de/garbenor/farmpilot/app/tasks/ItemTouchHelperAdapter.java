/*
 * Receives reorder and dismiss events from SimpleItemTouchHelperCallback, given as adapter
 * positions.
 */
package de.garbenor.farmpilot.app.tasks;

interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
