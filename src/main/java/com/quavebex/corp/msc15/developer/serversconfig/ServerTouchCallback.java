package com.quavebex.corp.msc15.developer.serversconfig;

import android.graphics.Canvas;
import android.graphics.Color;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The actions object must be a ServersAdapter, because every callback here casts it to one.
 */
public class ServerTouchCallback extends ItemTouchHelper.Callback {

  private final ServerItemActions actions;

  public ServerTouchCallback(ServerItemActions actions){
    this.actions = actions;
  }

  @Override
  public boolean a(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
    // Holders that differ in d() are never moved onto each other.
    if (viewHolder.d() != target.d()) {
      return false;
    }
    ((ServersAdapter) actions).moveItem(viewHolder.c(), target.c());
    return true;
  }

  /**
   * A swiped row is removed from the adapter by its position.
   */
  @Override
  public void b(RecyclerView.ViewHolder viewHolder, int i) {
    ((ServersAdapter) actions).removeItem(viewHolder.c());
  }

  @Override
  public boolean e() {
     return true;
  }

  @Override
  public boolean f() {
    return true;
  }

  /**State**/
  @Override
  public void a(RecyclerView.ViewHolder viewHolder, int actionState) {
    // Rows light up grey when any drag or swipe starts. The cast assumes every ReorderableHolder
    // is a ServerViewHolder.
    if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
      if (viewHolder instanceof ReorderableHolder) {
        ServersAdapter.ServerViewHolder itemViewHolder = (ServersAdapter.ServerViewHolder) viewHolder;
        itemViewHolder.f.setBackgroundColor(Color.LTGRAY);
      }
    }
    super.a(viewHolder, actionState);
  }

  /** Solo arrastre vertical, sin swipe */
  @Override
  public int c(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // up/down drag flags for the idle and drag states
    return 196611;
  }

  @Override
  public void a(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,float dX, float dY, int actionState, boolean isCurrentlyActive) {
    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
      // The row fades as it slides, so with a width of 400 and dX of -100, alpha is 0.75.
      float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.f.getWidth();
      viewHolder.f.setAlpha(alpha);
      viewHolder.f.setTranslationX(dX);
    } else {
      super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
  }

  @Override
  public void a(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    super.a(recyclerView, viewHolder);
    // Alpha and background are reset because recycled holders keep their last fade and highlight.
    viewHolder.f.setAlpha(1.0f);
    if (viewHolder instanceof ReorderableHolder) {
      ServersAdapter.ServerViewHolder itemViewHolder = (ServersAdapter.ServerViewHolder) viewHolder;
      itemViewHolder.f.setBackgroundColor(Color.TRANSPARENT);
    }
  }
}
