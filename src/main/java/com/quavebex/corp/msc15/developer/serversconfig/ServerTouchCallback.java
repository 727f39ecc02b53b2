/*
 * Drives drag and swipe gestures on the server list through ItemTouchHelper. Dragging over a row
 * of the same view type swaps the two entries in ServersAdapter, a swipe removes the row, and the
 * active row is tinted light gray until the gesture ends. actions is cast to ServersAdapter for
 * every move and removal, so it must be one.
 */
package com.quavebex.corp.msc15.developer.serversconfig;

import android.graphics.Canvas;
import android.graphics.Color;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ServerTouchCallback extends ItemTouchHelper.Callback {

  private final ServerItemActions actions;

  public ServerTouchCallback(ServerItemActions actions){
    this.actions = actions;
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
    // Rows of different view types are not swapped, and returning false leaves both in place.
    if (viewHolder.getItemViewType() != target.getItemViewType()) {
      return false;
    }
    ((ServersAdapter) actions).moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    return true;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    ((ServersAdapter) actions).removeItem(viewHolder.getAdapterPosition());
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
     return true;
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return true;
  }

  /**State**/
  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    // Any non-idle state, drag or swipe, tints the row. The instanceof check also skips a null
    // holder.
    if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
      if (viewHolder instanceof ReorderableHolder) {
        ServersAdapter.ServerViewHolder itemViewHolder = (ServersAdapter.ServerViewHolder) viewHolder;
        itemViewHolder.itemView.setBackgroundColor(Color.LTGRAY);
      }
    }
    super.onSelectedChanged(viewHolder, actionState);
  }

  /** Solo arrastre vertical, sin swipe */
  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // up/down drag flags for the idle and drag states
    return 196611;
  }

  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,float dX, float dY, int actionState, boolean isCurrentlyActive) {
    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
      // Fades the row as it slides, e.g. a dX of 300 on a 1200-pixel-wide row gives alpha 1 -
      // 300/1200 = 0.75, reaching 0 at a full width.
      float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
      viewHolder.itemView.setAlpha(alpha);
      viewHolder.itemView.setTranslationX(dX);
    } else {
      super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // Resets the alpha and background changed during the gesture so a recycled view does not keep
    // them.
    super.clearView(recyclerView, viewHolder);
    viewHolder.itemView.setAlpha(1.0f);
    if (viewHolder instanceof ReorderableHolder) {
      ServersAdapter.ServerViewHolder itemViewHolder = (ServersAdapter.ServerViewHolder) viewHolder;
      itemViewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }
  }
}
