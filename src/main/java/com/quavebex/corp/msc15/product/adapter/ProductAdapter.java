/*
 * Shows products in a RecyclerView with a name, code text, currency-prefixed price and image for
 * each. items is the list on screen and allItems the full set; ProductFilter narrows allItems into
 * items. Tapping a row passes its Ranking to the click listener, if one is set.
 */
package com.quavebex.corp.msc15.product.adapter;

import timber.log.Timber;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.items.model.Ranking;
import com.quavebex.corp.msc15.master.callback.ActionListener;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.product.filter.ProductFilter;

import corp.msc.pro.R;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter implements Filterable {
    private Context context;
    protected ActionListener<Ranking> clickListener;
    ProductFilter productFilter;

    public ArrayList<Ranking> items = new ArrayList<Ranking>();
    public ArrayList<Ranking> allItems = new ArrayList<Ranking>();
    String currency = "";

    public ProductAdapter(Context context) {
        this.context = context;
        // Read once here from the current route's notes and put in front of every price.
        currency = ((appPedidos)context.getApplicationContext()).getCurrentRoute().getNotes();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProductViewHolder ph = (ProductViewHolder) holder;
        Ranking order = items.get(position);
        ph.nameText.setText(order.getName());
        // The code line shows the region field and the price line shows the zone field.
        ph.codeText.setText(order.getRegion());
        ph.priceText.setText(currency+" " + order.getZone());
        AppComponents.dialogs.loadImage(context, ph.productImage, order.getComment(), R.drawable.gridproductos, Section.Productos);
    }

    @Override
    public Filter getFilter() {
        // Created once with the allItems list object it sees at that moment; if allItems is later
        // reassigned, the filter keeps searching the old list.
        if(productFilter==null)
        {
            productFilter=new ProductFilter(allItems,ProductAdapter.this);
        }
        return productFilter;
    }

    public void setOnItemClickListener(final ActionListener<Ranking> listener) {
        this.clickListener = listener;
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;
        TextView nameText;
        TextView codeText;
        TextView priceText;

        public ProductViewHolder(View itemView) {
            super(itemView);
            productImage = (ImageView) itemView.findViewById(R.id.imgProducto);
            nameText = (TextView) itemView.findViewById(R.id.tvNombre);
            codeText = (TextView) itemView.findViewById(R.id.tvCodigo);
            priceText = (TextView) itemView.findViewById(R.id.tvPrecio);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener==null) return;
                    int i=getAdapterPosition();
                    // -1 is RecyclerView.NO_POSITION, returned when the holder is no longer bound
                    // to a position.
                    if(i==-1) return;
                    clickListener.onAction(items.get(i));
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // If inflation throws, the error is logged and null is returned.
        ProductAdapter.ProductViewHolder holder = null;
        try{
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_producto, parent, false);
            holder = new ProductAdapter.ProductViewHolder(itemView);
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return holder;
    }
}
