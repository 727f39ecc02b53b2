/*
 * ItemTouchHelper callback that lets widget-config rows be dragged up and down to reorder them. A
 * drag starts only through an explicit startDrag call, because long-press drag and swiping are
 * both off. Each step of a drag reaches onMove, which passes the source and target positions to
 * the adapter's moveItem.
 */
package com.quavebex.corp.msc15.helpers.adapters.touch;

import timber.log.Timber;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.msc15.helpers.adapters.WidgetConfigAdapter;

public class ReorderCallback extends ItemTouchHelper.Callback {
    private final ReorderableAdapter reorderAdapter;

    /**
     * The adapter given here must be a WidgetConfigAdapter, because onMove casts it.
     */
    public ReorderCallback(ReorderableAdapter reorderAdapter) {
        this.reorderAdapter = reorderAdapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }


    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Rows of different view types never swap.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        ((WidgetConfigAdapter) reorderAdapter).moveItem(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move happened.
        return true;
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        Timber.i("onSwiped");
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Rows are dragged vertically; the swipe flags go unused while swiping is disabled.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        Timber.i("dragFlags: " + dragFlags + ", swipeFlags: " + swipeFlags);

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The holder can be null when the state returns to idle, so the cast runs only for an
        // active drag or swipe.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ((WidgetConfigAdapter.WidgetViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        Timber.i("clearView");
    }
}
