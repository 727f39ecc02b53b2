/*
 * Shows a flat RecyclerView list of Category rows in which id 0 marks a group header and id 1 an
 * item row, and lets each header collapse or expand the item rows that follow it. The mode
 * argument picks the role: with 100, OrderProductListAdapter fills item rows; with 200,
 * OrderItemEditor fills them and headers also show an amount. getItemViewType passes each row's id
 * to onCreateViewHolder, which inflates either the header layout or the mode's item layout.
 * onBindViewHolder fills headers itself and hands item rows to the mode's helper. Collapsing and
 * expanding edit the shared items list in place, moving rows into the header's children list and
 * back again.
 */
package com.quavebex.corp.msc15.pedidos.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.pedidos.OrderItemEditor;
import com.quavebex.corp.msc15.pedidos.OrderProductListAdapter;
import com.quavebex.corp.msc15.pedidos.OrderContract;
import com.quavebex.corp.msc15.pedidos.catalog.Category;
import com.quavebex.corp.msc15.pedidos.catalog.Restriction;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OrderContract{
    /**
     * The same list object the caller passed; toggles insert and remove entries in it directly, so
     * positions shift after each toggle.
     */
    private List<Category> items;
    Context context;
    RecyclerView recyclerView;
    OrderProductListAdapter productAdapter;
    OrderItemEditor detailAdapter;
    /**
     * 100 means product selection and 200 means order detail; any other value leaves both helpers
     * null.
     */
    int mode;
    String currency;

    public ProductListAdapter(Activity activity, List<Category> items, String currency,int userId,int supplierId, int orderId, RecyclerView recyclerView, int mode, List<Restriction> restrictionList) {
        super();
        this.items =  items;
        // Only the application context is kept; the activity itself goes only to the helper
        // constructors.
        this.context = activity.getApplicationContext();
        appPedidos app = (appPedidos) context;
        this.recyclerView =recyclerView;
        this.mode = mode;
        this.currency=currency;
        switch (mode){
            case 100:
                productAdapter = new OrderProductListAdapter(activity,currency,userId,orderId,restrictionList);
                break;
            case 200:
                detailAdapter = new OrderItemEditor(activity,currency,orderId,userId,supplierId);
                detailAdapter.unregisterWarehouseReceiver();
                detailAdapter.registerWarehouseReceiver();
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        switch (viewType)
        {
            // viewType is the row's Category id from getItemViewType: 0 gives a header and 1 gives
            // an item row; any other id returns null.
            case 0:
                view = inflater.inflate(R.layout.exgroup, parent, false);
                return new GroupViewHolder(view);
            case 1:
                // The item layout depends on mode, and ProductViewHolder looks up the views that
                // match that layout.
                switch (mode){
                    case 100:
                        view = inflater.inflate(R.layout.itemproducto_v2, parent, false);
                        break;
                    case 200:
                        view = inflater.inflate(R.layout.itemdetallepedido_v2, parent, false);
                        break;
                }
                return new ProductViewHolder(view);
        }
        return null;
    }


    /**
     * Valid only in mode 100, because productAdapter is created only then; in mode 200 the call
     * throws NullPointerException.
     */
    public void loadProducts() {
        appPedidos.currentMethod= "ListaProductosPedidosAdapter.cargar()";
        productAdapter.loadItems();
    }

    public void unregisterReceiver() {
        // Valid only in mode 200, where detailAdapter exists; it undoes the receiver registration
        // made in the constructor.
        detailAdapter.unregisterWarehouseReceiver();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        holder.itemView.clearAnimation();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's id doubles as its view type, so headers and item rows never share holders.
        return items.get(position).id;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Category category = items.get(position);
        switch (category.id)
        {
            case 0:
                final GroupViewHolder groupHolder = (GroupViewHolder) holder;
                groupHolder.item=category;
                groupHolder.titleView.setText(category.name);
                if (mode==200){
                    groupHolder.amountView.setVisibility(View.VISIBLE);
                    // In mode 200 a header shows its code as an amount after the currency; for
                    // example currency "USD" and code "120.00" show "USD 120.00".
                    groupHolder.amountView.setText(currency+" "+category.code);
                }
                // A new listener is set on each bind and captures this row's category and holder;
                // on click it finds the header's current position with indexOf, because earlier
                // toggles may have moved the header.
                groupHolder.toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean expanded;
                        // A collapsed group keeps its item rows in children; expanding puts them back in the list
                        if (category.children!=null)
                        {
                            // For example, [G, A, B, H] collapsed to [G, H] with G.children [A,
                            // B]: clicking G finds position 0, inserts A at 1 and B at 2, then
                            // notifies the range (1, 2).
                            int position = items.indexOf(groupHolder.item);
                            int start = position + 1;
                            int count = 0;
                            // Inside this loop, category names the child being reinserted; after
                            // the loop the name refers to the header again.
                            for (Category category : category.children) {
                                items.add(start + count, category);
                                count += 1;
                            }
                            notifyItemRangeInserted(start, count);
                            recyclerView.scrollToPosition(start);
                            expanded = true;
                            // A null children list is what marks a header as expanded, including
                            // headers that were never collapsed.
                            category.children=null;
                        }
                        else
                        {
                            category.children = new ArrayList<Category>();
                            int position = items.indexOf(groupHolder.item);
                            int start = position+1;
                            int count = 0;
                            // Takes item rows (id 1) one at a time from just after the header
                            // until the next header or the end of the list, so the same index is
                            // removed each time; for [G, A, B, H] it removes A and B and notifies
                            // the range (1, 2).
                            while ((items.size()>(position+1)) && (items.get(position+1).id==1))
                            {
                                category.children.add(items.remove(position+1));
                                count++;
                            }
                            notifyItemRangeRemoved(start, count);
                            expanded = false;
                        }
                        // The icon shows "less" while expanded and "more" while collapsed; it
                        // changes only here, not on bind.
                        int drawableResource = expanded ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp;
                        groupHolder.toggleButton.setImageResource(drawableResource);
                    }
                });
                break;
            case 1:
                switch (mode)
                {
                    case 100:
                        // Item rows are filled entirely by the mode's helper, which receives the
                        // holder and its Category.
                        productAdapter.bindRow(holder,category);
                        break;
                    case 200:
                        detailAdapter.bindItem(holder,category);
                        break;
                }
                break;
        }
    }

    /**
     * Keeps the bound Category so the toggle listener can look up the header's current position.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder {
        private Category item;
        private AppCompatTextView titleView;
        private AppCompatTextView amountView;
        public AppCompatImageView toggleButton;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (AppCompatTextView) itemView.findViewById(R.id.tvTitulo);
            amountView = (AppCompatTextView) itemView.findViewById(R.id.tvMonto);
            toggleButton = (AppCompatImageView) this.itemView.findViewById(R.id.btn_expand_toggle);
        }
    }

    /**
     * Views are looked up per mode, and fields missing from that mode's layout stay null. In mode
     * 100 the ids differ from the field names: quantityView holds tvCodigo, subtotalView holds
     * tvDesc and discountIcon holds imgProducto.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder
    {
        public AppCompatEditText quantityInput;
        public Button moreButton;
        public Button lessButton;
        public ImageView discountIcon;
        public TextView productView;
        public TextView quantityView;
        public TextView priceView;
        public TextView subtotalView;
        public Button currencyButton;
        public AppCompatImageButton editButton;
        public AppCompatImageButton deleteButton;
        public AppCompatImageButton cancelButton;
        public LinearLayout buttonsLayout;
        public LinearLayout rightDescLayout;
        public LinearLayout itemLayout;


        public ProductViewHolder(View itemView) {
            super(itemView);
            switch (mode)
            {
                case 100:
                    discountIcon = (ImageView) itemView.findViewById(R.id.imgProducto);
                    rightDescLayout = (LinearLayout) itemView.findViewById(R.id.flrightDesc);
                    subtotalView = (TextView) itemView.findViewById(R.id.tvDesc);
                    productView = (TextView) itemView.findViewById(R.id.tvNombre);
                    quantityView = (TextView) itemView.findViewById(R.id.tvCodigo);
                    priceView = (TextView) itemView.findViewById(R.id.tvPrecio);
                    quantityInput = (AppCompatEditText)itemView.findViewById(R.id.txtCantidad);
                    moreButton = (Button) itemView.findViewById(R.id.cantMore);
                    lessButton = (Button) itemView.findViewById(R.id.cantLess);
                    break;
                case 200:
                    buttonsLayout = (LinearLayout) itemView.findViewById(R.id.llBotones);
                    currencyButton = (Button) itemView.findViewById(R.id.btnMoneda);
                    editButton = (AppCompatImageButton) itemView.findViewById(R.id.btnEditar);
                    deleteButton = (AppCompatImageButton) itemView.findViewById(R.id.btnEliminar);
                    cancelButton = (AppCompatImageButton) itemView.findViewById(R.id.btnCancelar);
                    productView = (TextView) itemView.findViewById(R.id.tvProducto);
                    quantityView = (TextView) itemView.findViewById(R.id.tvCantidad);
                    priceView = (TextView) itemView.findViewById(R.id.tvPrecio);
                    subtotalView = (TextView) itemView.findViewById(R.id.tvSubTotal);
                    discountIcon = (ImageView) itemView.findViewById(R.id.ivDescuento);
                    itemLayout = (LinearLayout) itemView.findViewById(R.id.llDatos);
                    break;
            }

        }
    }
}
