/*
 * Drives drag-to-reorder in a RecyclerView. ItemTouchHelper asks this callback which directions
 * are allowed, forwards accepted moves and swipes to the ItemTouchHelperAdapter by adapter
 * position, and calls back for drawing, selection and release. Selection tints the row yellow and
 * calls onItemSelected, while clearView restores alpha and background and calls onItemClear, so
 * the two must stay paired.
 */
package de.garbenor.farmpilot.app.tasks;

import android.graphics.Canvas;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;

/**
 * benötigte Klasse für den ItemTouchHelper beim Movemode
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press dragging off, a drag begins only when code calls startDrag on the
        // ItemTouchHelper.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // The helper does not start swipes from gestures itself, even though linear lists declare
        // swipe directions below.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {


        // A grid can place neighbours beside an item, so all four drag directions are allowed
        // there and swiping is disabled.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            //Bei der Kartenübersicht freie Bewegung in alle Richtungen
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        // Linear Recycler View nur rauf runter
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Refusing a move between rows of different view types keeps an item from trading places
        // with a row of another type. Returning false leaves the adapter untouched.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades the row as it slides. For a 400 px wide row swiped 100 px, alpha is 1.0 -
            // 100/400 = 0.75, reaching 0 at a full-width swipe.
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Only holders implementing ItemTouchHelperViewHolder are tinted and notified; others
            // keep their look.
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder =
                        (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();

                viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.yellow_transparent));
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    /**
     * Im Movemode wird ein gelber Hintergrund gesetzt, der zurückgesetzt werden muss.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Views are recycled, so without this reset a row faded by a swipe or tinted during a drag
        // would carry that look to other items.
        viewHolder.itemView.setAlpha(ALPHA_FULL);
        viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(MainActivity.getInstance(), R.color.backgroundTextFields));

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
