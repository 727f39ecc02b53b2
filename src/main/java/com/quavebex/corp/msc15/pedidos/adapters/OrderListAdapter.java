/*
 * Binds Metric entries into a RecyclerView of order rows, each showing a title, an HTML-rendered
 * subtitle, a price with the route's currency prefix, a status caption in the app color and a
 * status icon. The constructor reads the color and the currency once. onCreateViewHolder inflates
 * a row, OrderViewHolder caches its views, and onBindViewHolder fills them and starts a fade-in
 * that onViewDetachedFromWindow clears. A listener given to setItemClickListener is attached to
 * rows bound after it is set, and each tap passes that row's Metric to it.
 */
package com.quavebex.corp.msc15.pedidos.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.items.model.Metric;
import com.quavebex.corp.msc15.master.callback.ActionListener;

import corp.msc.pro.R;

import java.util.ArrayList;

public class OrderListAdapter extends RecyclerView.Adapter {
	
	private ArrayList<Metric> items;
	private Context context;
    private int textColor;
    private String currencySymbol;

    private ActionListener listener;
	
	public OrderListAdapter(Context context, ArrayList<Metric> items)
	{
		this.items = items;
		this.context = context;
        textColor= AppComponents.dialogs.getAppColor(context);
        appPedidos app = (appPedidos) context.getApplicationContext();
        // Requires the application object to be appPedidos; the current route's notes serve as the
        // currency prefix on every price.
        currencySymbol = app.getCurrentRoute().getNotes();
	}
	
	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		// Stops the fade-in started in onBindViewHolder, so a row that leaves the window does not
		// keep animating.
		holder.itemView.clearAnimation();
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		OrderViewHolder orderHolder = (OrderViewHolder) holder;
        Metric item = items.get(position);

        orderHolder.nameView.setText(item.getTitle());
        orderHolder.codeView.setText(Html.fromHtml(item.getSubtitle()));
        // getUnit must hold a numeric string, because Double.parseDouble throws
        // NumberFormatException otherwise; for example "12.5" is parsed and then passed to the
        // half-even formatter.
        orderHolder.priceView.setText(currencySymbol+" "+AppComponents.dialogs.formatDecimalHalfEven(Double.parseDouble(item.getUnit())));
        orderHolder.statusTextView.setText(item.getStatus());
        orderHolder.statusTextView.setTextColor(textColor);
        // Only targets 1 to 4 set an icon; any other value leaves whatever image the holder
        // already shows.
        switch (item.getTarget()) {
            case 1:
                orderHolder.statusIcon.setImageResource(R.drawable.estpedido1);
                break;
            case 2:
                orderHolder.statusIcon.setImageResource(R.drawable.estpedido2);
                break;
            case 3:
                orderHolder.statusIcon.setImageResource(R.drawable.estpedido3);
                break;
            case 4:
                orderHolder.statusIcon.setImageResource(R.drawable.estpedido4);
                break;
        }
        // With no listener set, rows are not made clickable here, and a listener set later reaches
        // only rows bound after that point.
        if (listener != null) {
            orderHolder.bindClickListener(item, listener);
        }
        AppComponents.dialogs.fadeIn(context,orderHolder.itemView);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista_pedidos_list, parent, false);
        return new OrderViewHolder(view);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Each position gets its own view type, so RecyclerView reuses a holder only for the same
		// position.
		return position;
	}
	
	@Override
	public int getItemCount() {
		// A null list counts as empty rather than throwing.
		return items!=null ? items.size() :0;
	}

    public void setItemClickListener(ActionListener listener) {
        this.listener = listener;
    }


    public class OrderViewHolder extends RecyclerView.ViewHolder {

        protected TextView nameView;
        protected TextView codeView;
        protected TextView priceView;
        protected TextView statusTextView;
        protected ImageView statusIcon;
        private View rootView;

        public OrderViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.tvNombre);
            codeView = (TextView) itemView.findViewById(R.id.tvCodigo);
            priceView = (TextView) itemView.findViewById(R.id.tvPrecio);
            statusTextView = (TextView) itemView.findViewById(R.id.tvTexto_000);
            statusIcon = (ImageView) itemView.findViewById(R.id.btnIconoEstado);
        }

        /**
         * Replaces any earlier click listener on the row, so a rebound row reports the Metric it
         * currently shows.
         */
        public void bindClickListener(final Metric item, final ActionListener listener) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAction(item);
                }
            });
        }

    }
}
