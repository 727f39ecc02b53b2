/*
 * Shows AccountModel rows in a RecyclerView, each with name, NIT and phone text, and passes row
 * taps to an optional ActionListener. onCreateViewHolder inflates item_busqueda_cuentas_list and
 * wraps it in an AccountViewHolder, which also adds a touch listener that recolors the add button
 * while the row is pressed. onBindViewHolder then fills the texts, wires the click callback and
 * plays a fade-in. setClickListener must be called before rows are bound, because binding only
 * attaches clicks when a listener is already set.
 */
package com.quavebex.corp.msc15.checkInOut.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.items.model.AccountModel;
import com.quavebex.corp.msc15.master.callback.ActionListener;

import corp.msc.pro.R;

import java.util.ArrayList;

public class AccountAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, kept by reference; getItemCount treats null as empty, so a null list shows no
     * rows.
     */
    private ArrayList<AccountModel> accounts;
    private Context context;
    /**
     * Set through setClickListener and null until then; rows bound while it is null get no click
     * handler.
     */
    private ActionListener clickListener;

    public AccountAdapter(Context context, ArrayList<AccountModel> accounts) {
        this.accounts = accounts;
        this.context = context;
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        protected TextView nameText;
        protected TextView nitText;
        protected TextView phoneText;
        protected ImageView addIcon;
        protected RelativeLayout addLayout;

        public AccountViewHolder(View view) {
            super(view);
            itemView = view;
            this.nameText = (TextView)view.findViewById(R.id.tvCuenta);
            this.nitText = (TextView)view.findViewById(R.id.tvNit);
            this.phoneText = (TextView)view.findViewById(R.id.rvTelefono);
            this.addIcon = (ImageView)view.findViewById(R.id.btnAgregar);
            this.addLayout = (RelativeLayout) view.findViewById(R.id.layBtnAgregar);

            // Gives press feedback on the add button: ACTION_DOWN tints the icon white and fills
            // its background, and ACTION_UP or ACTION_CANCEL restores the blue-grey tint and the
            // left-bordered shape.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            addIcon.setColorFilter(context.getResources().getColor(R.color.white));
                            addLayout.setBackground(context.getResources().getDrawable(R.drawable.shape_square_rounded));
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            addIcon.setColorFilter(context.getResources().getColor(R.color.md_blue_grey_500));
                            addLayout.setBackground(context.getResources().getDrawable(R.drawable.shape_square_rounded_border_left));
                            break;
                        }
                    }
                    // Returning false leaves the touch unconsumed, so the click listener set by
                    // bindClick still receives the tap.
                    return false;
                }
            });

        }

        /**
         * Replaces the row's click listener on each bind, so a reused holder reports the account
         * it currently shows.
         */
        public void bindClick(final AccountModel account, final ActionListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAction(account);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final AccountViewHolder itemController = (AccountViewHolder) holder;
        final AccountModel account = accounts.get(position);

        itemController.nameText.setText(account.getNombre());
        itemController.nitText.setText(account.getNit());
        itemController.phoneText.setText(account.getTelefono());

        if (clickListener!= null){
            itemController.bindClick(account, clickListener);
        }
        // The shared fade-in runs on every bind; onViewRecycled clears it when the row leaves the
        // screen.
        AppComponents.dialogs.fadeIn(this.context, holder.itemView);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        // Stop any ongoing animations when the view is recycled
        AccountViewHolder mHolder = (AccountViewHolder) holder;
        mHolder.itemView.clearAnimation();
    }

    public void setClickListener(ActionListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView only reuses a
     * holder for the same position, even though onCreateViewHolder inflates one layout for all
     * types.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return accounts != null ? accounts.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_busqueda_cuentas_list, parent, false);
        return new AccountViewHolder(view);
    }

}
