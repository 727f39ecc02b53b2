/*
 * RecyclerView holder that wraps one row and, based on the ListType, creates one typed holder
 * object over the same view. Code binding the row must read the field that matches the list type
 * the holder was built with, since the other fields stay null.
 */
package com.quavebex.corp.msc15.master.viewholders;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.holders.AccountHolder;
import com.quavebex.corp.msc15.master.holders.ActivityHolder;
import com.quavebex.corp.msc15.master.holders.ChatHolder;
import com.quavebex.corp.msc15.master.holders.HeaderHolder;
import com.quavebex.corp.msc15.master.holders.HistoryActivityHolder;
import com.quavebex.corp.msc15.master.holders.HistoryRouteHolder;
import com.quavebex.corp.msc15.master.holders.ModuleHolder;
import com.quavebex.corp.msc15.master.holders.MonitorHolder;
import com.quavebex.corp.msc15.master.holders.RouteViewHolder;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ModuleHolder moduleHolder;
    public MonitorHolder monitorHolder;
    public ActivityHolder activityHolder;
    public HistoryActivityHolder historyActivityHolder;
    public HistoryRouteHolder historyRouteHolder;
    public ChatHolder chatHolder;
    public AccountHolder accountHolder;
    public RouteViewHolder routeHolder;
    public HeaderHolder headerHolder;

    /**
     * Context goes only to the holders that take it; ListType values without a case here leave
     * every field null, even though ItemListAdapter still inflates its default layout for them.
     */
    public ItemViewHolder(View itemView, Context context, ListType viewType) {
        super(itemView);
        switch (viewType) {
            // Example: a ListaDeModulos adapter gets moduleHolder set and the other eight fields
            // null.
            case ListaDeModulos: {
                moduleHolder = new ModuleHolder(itemView);
                break;
            }
            case ListaDeContactosMonitoreo: {
                monitorHolder = new MonitorHolder(itemView);
                break;
            }
            case ListaDeActividades: {
                activityHolder = new ActivityHolder(itemView);
                break;
            }
            case ListaDeCheckActividad: {
                // Both history holders register their own click and pre-draw listeners in their
                // constructors, so expand and collapse work as soon as the holder is made.
                historyActivityHolder = new HistoryActivityHolder(itemView, context);
                break;
            }
            case ListaDeCheckRecorrido: {
                historyRouteHolder = new HistoryRouteHolder(itemView, context);
                break;
            }
            case ListaDeContactos: {
                chatHolder = new ChatHolder(itemView);
                break;
            }
            case ListaDeCuentas: {
                accountHolder = new AccountHolder(itemView, context);
                break;
            }
            case ListaDeRutas: {
                routeHolder = new RouteViewHolder(itemView, context);
                break;
            }
            // HeaderItemMonitoreo is the last case, so having no break here changes nothing.
            case HeaderItemMonitoreo: {
                headerHolder = new HeaderHolder(itemView);
            }
        }
    }
}
