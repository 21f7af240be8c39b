package de.garbenor.farmpilot.app.tasks;

/**
 * Implemented by view holders that react when a drag starts or ends.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Callback when the {@link ItemTouchHelper} activates this ViewHolder.
     */
    void onItemSelected();

    /**
     * Callback when the {@link ItemTouchHelper} clears this ViewHolder.
     */
    void onItemClear();
}
