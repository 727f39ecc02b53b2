/*
 * Abstract RecyclerView adapter that holds a record list and builds every row from one layout
 * chosen by the ListType passed at construction. onCreateViewHolder inflates that layout and wraps
 * it in an ItemViewHolder built with the same ListType, which creates the matching holder object.
 * Binding data to rows is left to subclasses, which must supply onBindViewHolder. Callers set the
 * click listener and the loaded flag, and this class only stores them for subclasses.
 */
package com.quavebex.corp.msc15.master.adapters;

import timber.log.Timber;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.callback.ActionListener;
import com.quavebex.corp.msc15.master.viewholders.ItemViewHolder;

import corp.msc.pro.R;

import java.util.ArrayList;

public abstract class ItemListAdapter extends RecyclerView.Adapter {
    public Context context;
    public appPedidos app;
    /**
     * Stays null until setListener is called.
     */
    protected ActionListener listener;
    public ArrayList<?> items;
    /**
     * Fixed for the adapter's lifetime; it decides the layout and holder kind of every row,
     * whatever its position.
     */
    private ListType viewType;
    /**
     * True once the caller has handed over the fully loaded list.
     */
    protected boolean loaded;

    public ItemListAdapter(Context context, ArrayList<?> records, ListType viewType) {
        this.context = context;
        // The application context must be an appPedidos instance, or this cast throws
        // ClassCastException at construction.
        this.app = (appPedidos) context.getApplicationContext();
        // The list is stored by reference, so getItemCount follows later changes the caller makes
        // to it.
        this.items = records;
        this.viewType = viewType;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Every holder this adapter creates is an ItemViewHolder, so the cast holds; clearing
        // stops any animation still running on a row that leaves the screen.
        ItemViewHolder ivh = (ItemViewHolder) holder;
        ivh.itemView.clearAnimation();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = null;

        try {
            switch (viewType) {
                case ListaDeActividades: {
                    view = inflater.inflate(R.layout.item_actividad, parent, false);
                    break;
                }
                case ListaDeModulos: {
                    view = inflater.inflate(R.layout.item_lista_modulos, parent, false);
                    break;
                }
                case ListaDeContactosMonitoreo: {
                    view = inflater.inflate(R.layout.item_lista_contacto_monitoreo, parent, false);
                    break;
                }
                case ListaDeCheckActividad: {
                    view = inflater.inflate(R.layout.item_historial_actividades_list, parent, false);
                    break;
                }
                case ListaDeCheckRecorrido: {
                    view = inflater.inflate(R.layout.item_historial_recorrido_list, parent, false);
                    break;
                }
                case ListaDeContactos: {
                    view = inflater.inflate(R.layout.item_lista_contacto_chat, parent, false);
                    break;
                }
                case ListaDeCuentas: {
                    view = inflater.inflate(R.layout.item_lista_cuentas_list, parent, false);
                    break;
                }
                case ListaDeRutas: {
                    view = inflater.inflate(R.layout.item_lista_rutas_list, parent, false);
                    break;
                }
                case HeaderItemMonitoreo: {
                    view = inflater.inflate(R.layout.transparent_header_view, parent, false);
                    break;
                }
                // ListType values without their own case get the module row layout.
                default: {
                    view = inflater.inflate(R.layout.item_lista_modulos, parent, false);
                    break;
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        if (view != null) {
            return new ItemViewHolder(view, context, viewType);
        }

        return null;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id follows the slot, not the record in it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type, for example positions 0 and 3 give types 0 and
        // 3, so RecyclerView reuses a recycled holder only for the position it was made for.
        return position;
    }
}
