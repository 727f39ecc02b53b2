/*
 * Keeps its own copy of the server names and shows each in a row with a drag handle. Touching the
 * handle starts a drag at once, with no long press needed. Its ItemTouchHelper is built around
 * ServerTouchCallback in the constructor and attached once the adapter joins a RecyclerView. Moves
 * swap entries and pass the whole list to the listener, while removals only update the list and
 * the view.
 */
package com.quavebex.corp.msc15.developer.serversconfig;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServersAdapter extends RecyclerView.Adapter<ServersAdapter.ServerViewHolder>
        implements ServerItemActions {

  /**
   * A copy of the constructor's list, so the caller's fixed-size list from Arrays.asList is never
   * changed.
   */
  private final List<String> servers = new ArrayList<>();
  private final ServersOrderListener listener;
  private ItemTouchHelper touchHelper;

  public ServersAdapter(ServersOrderListener listener, List<String> serversArray){
    this.listener = listener;
    servers.addAll(serversArray);

    ServerTouchCallback callback = new ServerTouchCallback(this);
    touchHelper = new ItemTouchHelper(callback);
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    // The helper receives touch events only once it is attached here. It is created in the
    // constructor so that startDrag has a helper from the first bind.
    touchHelper.attachToRecyclerView(recyclerView);
  }

  @Override public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_item_server,
            parent, false);
    return new ServerViewHolder(view);
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onBindViewHolder(final ServerViewHolder viewHolder, int position) {

    viewHolder.nameText.setText(servers.get(position));

    viewHolder.handleView.setOnTouchListener((view, motionEvent) -> {
      // Only ACTION_DOWN starts the drag. Returning false lets the rest of the touch stream reach
      // other handlers.
      if (motionEvent.getActionMasked() ==  MotionEvent.ACTION_DOWN) {
        touchHelper.startDrag(viewHolder);
      }
      return false;
    });
  }

  @Override public int getItemCount() {
    return servers.size();
  }

  public boolean moveItem(int fromPosition, int toPosition) {
    // Swaps the two entries, e.g. moving from 0 to 1 in [A, B, C] gives [B, A, C].
    Collections.swap(servers,fromPosition,toPosition);
    notifyItemMoved(fromPosition,toPosition);
    // The listener receives this adapter's own list, not a copy, and ConfAmbienteActivity joins it
    // right away.
    listener.onServersReordered(servers);
    return true;
  }

  public void removeItem(int position) {
    // The listener is not called here, so the order it last received stays as it was at the last
    // move.
    servers.remove(position);
    notifyItemRemoved(position);
  }

  public static class ServerViewHolder extends RecyclerView.ViewHolder
          implements ReorderableHolder{

    public final TextView nameText;
    public final ImageView handleView;

    public ServerViewHolder(View itemView) {
      super(itemView);
      nameText = (TextView) itemView.findViewById(R.id.tvServerName);
      handleView = (ImageView) itemView.findViewById(R.id.ivHandler);
    }
  }
}
