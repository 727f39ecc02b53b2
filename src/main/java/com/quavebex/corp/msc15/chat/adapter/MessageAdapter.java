/*
 * Adapts a shared list of `MstChat` messages to a `RecyclerView`. The sender id doubles as the
 * view type: the current user's id selects the outgoing bubble, 0 or a null entry selects a
 * progress row, and any other id selects the incoming layout. A scroll listener set up in the
 * constructor calls the `LoadMoreListener` once when scrolling up near the top, and stays quiet
 * until the owner calls `resetLoading`. Each bound message shows its time, plus a date header
 * whenever its calendar day differs from the message above it.
 */
package com.quavebex.corp.msc15.chat.adapter;

import timber.log.Timber;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.entidades.pojo.MstChat;

import corp.msc.pro.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;


public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is the owner's own list, so `ChatFragment` inserts and removes entries directly and
     * then notifies this adapter; a null entry is a loading placeholder.
     */
    private List<MstChat> messages;
    /**
     * Read and set only by the owner's load-more callback: the first callback merely sets it, and
     * later ones load older pages.
     */
    public boolean historyLoaded = false;
    protected Context context;
    private LoadMoreListener loadMoreListener;
    private int lastVisibleItem, firstVisibleItem;
    /**
     * Set true when a load-more request fires and cleared only through `resetLoading`, so at most
     * one request is pending at a time.
     */
    private boolean loading;
    /**
     * Rows from the top within which an upward scroll makes a load-more request.
     */
    private int loadThreshold = 5;
    /**
     * Holds the current user's id, not a layout constant; a row whose sender id equals it uses the
     * outgoing layout.
     */
    private int ownViewType = 0;

    public class MessageHolder extends RecyclerView.ViewHolder
    {
        TextView messageText;
        TextView timeText;
        TextView dateText;
        FrameLayout bubble;
        /**
         * Outgoing bubbles get the balloon drawable tinted with the app colour; `SRC_ATOP`
         * recolours only its opaque pixels, so the balloon shape is kept. The adapter's context is
         * used because this is an inner class.
         */
        public MessageHolder(View v, boolean outgoingLayout)
        {
            super(v);
            messageText = (TextView) v.findViewById(R.id.textview_message);
            timeText = (TextView) v.findViewById(R.id.textview_time);
            dateText = (TextView) v.findViewById(R.id.tvFechaChat);
            bubble = (FrameLayout) v.findViewById(R.id.outgoing_layout_bubble);

            if (outgoingLayout) {
                int versionSDK = android.os.Build.VERSION.SDK_INT;
                Drawable mipmap = context.getResources().getDrawable(R.drawable.balloon_outgoing_normal);
                mipmap.setColorFilter(AppComponents.dialogs.getAppColor(context), PorterDuff.Mode.SRC_ATOP);

                bubble.setBackground(mipmap);
            }
        }
    }

    public static class ProgressHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    public MessageAdapter(Context context, List<MstChat> messages, int ownerId, RecyclerView recyclerView) {
        this.context = context;
        this.messages = messages;
        this.ownViewType = ownerId;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // The listener is attached only when the list uses a `LinearLayoutManager`; otherwise
            // load-more never fires.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // A negative `dy` means the content moved toward the top, i.e. the user is
                    // reaching for older messages.
                    if (dy<0)
                    {
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        // With `loadThreshold` 5, scrolling up until row 3 is first visible fires
                        // one request; further scrolling does nothing until `resetLoading`.
                        if (!loading && (firstVisibleItem <= loadThreshold))
                        {
                            if (loadMoreListener != null) {
                                loadMoreListener.onLoadMore();
                            }
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    public void resetLoading()
    {
        loading = false;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry yields view type 0, which `onCreateViewHolder` maps to the progress row.
        // This is how the placeholder inserted by the owner becomes a spinner.
        return (messages.get(position)!=null?messages.get(position).getIdUsuarioEnvia():0);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * Shows `textDate` when there is no previous timestamp (0) or when the two times fall on
     * different calendar days. For example, 23:50 and 00:10 on the next day give a visible header,
     * while 09:00 and 18:00 on the same day hide it.
     */
    private void updateDateHeader(long currMessageTime, long prevMessageTime, TextView tv_date, String textDate)
    {
        try {
            if (prevMessageTime == 0) {
                tv_date.setVisibility(View.VISIBLE);
                tv_date.setText(textDate);
                return;
            } else {
                Calendar smgCalendar = Calendar.getInstance();
                Calendar prevCalendar = Calendar.getInstance();
                smgCalendar.setTimeInMillis(currMessageTime);
                prevCalendar.setTimeInMillis(prevMessageTime);
                boolean sameMonth = smgCalendar.get(Calendar.MONTH) == prevCalendar.get(Calendar.MONTH);
                boolean sameYear = smgCalendar.get(Calendar.YEAR) == prevCalendar.get(Calendar.YEAR);
                boolean sameDay = smgCalendar.get(Calendar.DAY_OF_MONTH) == prevCalendar.get(Calendar.DAY_OF_MONTH);
                if (sameMonth && sameYear && sameDay) {
                    tv_date.setVisibility(View.GONE);
                    tv_date.setText("");
                } else {
                    tv_date.setVisibility(View.VISIBLE);
                    tv_date.setText(textDate);
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // The own-id test runs before the 0 test, so a current user whose id is 0 would get
            // message bubbles rather than a spinner.
            if (viewType == ownViewType) {
                View v = inflater.inflate(R.layout.chat_usuario2_item, parent, false);
                holder = new MessageHolder(v, true);
            }

            else if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
                holder = new ProgressHolder(view);
            }

            else {
                View v = inflater.inflate(R.layout.chat_usuario1_item, parent, false);
                holder = new MessageHolder(v, false);
            }

        }
        catch (Exception ex){ Timber.e(ex); }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try
        {
            if (holder instanceof  MessageHolder)
            {
                MstChat message= messages.get(position);
                ((MessageHolder) holder).messageText.setText(Html.fromHtml(message.getMensaje() + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));

                String valTime = "", valHoy="";
                Date fechaAymd_now = new Date();
                Date fechaAymd_chat = AppComponents.dialogs.parseDateTime(message.getFecha());
                valTime = AppComponents.dialogs.formatTime(fechaAymd_chat) + " ";
                String s_now = AppComponents.dialogs.formatDateCompact(fechaAymd_now);
                String s_chat = AppComponents.dialogs.formatDateCompact(fechaAymd_chat);

                // Shows "Hoy" when the compact forms of today's date and the message date match,
                // and the long date of the message otherwise.
                valHoy = s_now.equals(s_chat)? "Hoy":AppComponents.dates.formatDateLong(message.getFecha());

                long prevTimestamp = 0;
                try  {
					// At position 0 the index -1 throws, and a null placeholder above throws on
					// `getFecha`. Both are caught and leave 0, which forces the date header to
					// show.
					prevTimestamp = AppComponents.dialogs.parseDateTime(messages.get(position - 1 ).getFecha()).getTime();
				}
				catch (Exception ex)
				{
	                Timber.e(ex);
				}

                updateDateHeader(fechaAymd_chat.getTime(), prevTimestamp,((MessageHolder) holder).dateText, valHoy);

                ((MessageHolder) holder).timeText.setText(valTime);
            }
            else
            {
                ((ProgressHolder) holder).progressBar.setIndeterminate(true);
            }

            // The fade-in runs on every bind, including rebinds after `notifyDataSetChanged`, not
            // only on first display.
            AppComponents.dialogs.fadeIn(context, holder.itemView);

        }
        catch (Exception ex){ Timber.e(ex); }
    }
}
