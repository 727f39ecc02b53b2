/*
 * Shows one list row per Indicator with its label, two currency-prefixed amounts taken from
 * getPeriod and getFootnote, and its caption in the app color. The currency prefix and the color
 * are read once in the constructor, from the application's current route and from AppComponents.
 * Each bind compares getTotal with the days elapsed since the label's date to show or hide a
 * warning icon. When setBroadcastEnabled(true) has been called, an overdue row also sends an
 * "updateCartera" broadcast carrying its outstanding amount.
 */
package com.quavebex.corp.msc15.pedidos.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.items.model.Indicator;

import corp.msc.pro.R;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CarteraAdapter extends ArrayAdapter<Indicator> {
    /**
     * Holds the caller's list reference; getView reads each row from it by position.
     */
    private ArrayList<Indicator> items = new ArrayList<Indicator>();
    LayoutInflater inflater;
    protected Context context;
    private int textColor;
    private String currency;
    boolean showBroadcast;


    public CarteraAdapter(ArrayList<Indicator> items, Context context) {
        super(context, R.layout.itempedidocartera, items);
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // The cast requires the application object to be appPedidos, and the current route's notes
        // become the prefix on every amount shown.
        appPedidos app = (appPedidos) context.getApplicationContext();
        currency = app.getCurrentRoute().getNotes();
        textColor= AppComponents.dialogs.getAppColor(context);
    }

    public void setBroadcastEnabled(boolean broadcastEnabled) {
        this.showBroadcast = broadcastEnabled;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Indicator item = items.get(position);
        CarteraViewHolder holder;
        if (view == null) {
            holder = new CarteraViewHolder();
            view = inflater.inflate(R.layout.itempedidocartera, parent, false);
            holder.dateView = (TextView) view.findViewById(R.id.tvFechaPed);
            holder.warningIcon = (ImageView) view.findViewById(R.id.ivWarning);
            holder.totalOrderView = (TextView) view.findViewById(R.id.tvTotalPedido);
            holder.totalPaidView = (TextView) view.findViewById(R.id.tvTotalPagado);
            holder.pendingView = (TextView) view.findViewById(R.id.tvTexto_000);

            view.setTag(holder);
        } else {
            // A recycled row reuses the holder stored as its tag, so the view lookups above run
            // only when a row is first inflated.
            holder = (CarteraViewHolder) view.getTag();
        }
        holder.dateView.setText(item.getLabel());

        holder.totalOrderView.setText(currency + " " + AppComponents.dialogs.formatDecimalFloor(new BigDecimal(item.getPeriod())));
        holder.totalPaidView.setText(currency + " " + AppComponents.dialogs.formatDecimalFloor(new BigDecimal(item.getFootnote())));
        holder.pendingView.setText(item.getCaption());
        holder.pendingView.setTextColor(textColor);

        // Overdue entries show a warning and may report the unpaid amount
        if(item.getTotal()<= AppComponents.dates.daysBetween(AppComponents.dates.normalizeDate(item.getLabel()), AppComponents.dialogs.getLocalDateYmd()))
        {
            // For example, getTotal() of 30 with a label dated 45 days before today gives 30 <=
            // 45, so the icon shows; with a label dated 20 days back it is hidden.
            holder.warningIcon.setVisibility(View.VISIBLE);
            if(showBroadcast)
            {
                // The outstanding amount is period minus footnote, for example 150 - 40 = 110; the
                // broadcast goes out on every bind of an overdue row, so scrolling a row back into
                // view sends it again.
                BigDecimal SumTotal = new BigDecimal(item.getPeriod()).subtract(new BigDecimal(item.getFootnote()));
                Intent intent = new Intent("updateCartera");
                intent.putExtra("SumTotal", SumTotal);
                context.getApplicationContext().sendBroadcast(intent);
            }
        }
        else
        {
            holder.warningIcon.setVisibility(View.GONE);
        }
        return view;
    }

    public void selectPosition(int position) {

    }

    /**
     * Caches a row's child views and is attached to the row as its tag.
     */
    private class CarteraViewHolder{
        TextView dateView;
        ImageView warningIcon;
        TextView totalOrderView;
        TextView totalPaidView;
        TextView pendingView;
    }
}
