/*
 * Binds the product rows of an order-entry list and keeps one shared list of Restriction entries,
 * one per product code, holding the typed quantity, the unit price, the chosen discount id and its
 * percentage. bindRow wires each row's quantity field, plus and minus buttons and discount picker.
 * Every quantity change goes through setProductQuantity, which checks stock before writing to the
 * list, and a discount choice is written through setProductoDescuentoById. When a row is bound
 * again, the getters read the same list back, so recycled views show the stored values. loadItems
 * later walks the list and writes each entry with a positive quantity as a temporary order line.
 */
package com.quavebex.corp.msc15.pedidos;

import timber.log.Timber;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.pedidos.adapters.ProductListAdapter.ProductViewHolder;
import com.quavebex.corp.msc15.pedidos.catalog.Category;
import com.quavebex.corp.msc15.pedidos.catalog.Discount;
import com.quavebex.corp.msc15.pedidos.catalog.DiscountAdapter;
import com.quavebex.corp.msc15.pedidos.catalog.Restriction;

import app.profile.OrderLineData;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderProductListAdapter {

    // VARIABLES
    List<Restriction> items = new ArrayList<Restriction>();
    appPedidos app;
    Activity activity;
    String unitLabel;
    Context context;
    int branchId, orderId;
    boolean focusRequested = false;
    private String focusedProductId = "";
    /**
     * Keyed by the input view, so a recycled view's previous watcher can be found and removed
     * before a new one is added.
     */
    private final Map<TextView, TextWatcher> quantityWatchers = new HashMap<>();

    /**
     * The application context is cast to appPedidos, so the activity must run inside that
     * application class or the cast throws ClassCastException; unitLabel is put in front of every
     * shown price.
     */
    public OrderProductListAdapter(Activity activity, String unitLabel, int branchId, int orderId, List<Restriction> items) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.app = (appPedidos) context;
        this.unitLabel = unitLabel;
        this.branchId = branchId;
        this.orderId = orderId;
        this.items = items;
    }

    /**
     * The OrderLineData comes from c.type; this is called on every bind of a possibly recycled
     * holder.
     */
    public void bindRow(RecyclerView.ViewHolder holder, Category c) {
        final ProductViewHolder ph = (ProductViewHolder) holder;
        final OrderLineData line = c.type;
        final String productId = line.getProductId();
        final String price = line.getPrice();
        // The old watcher is removed before the setText calls below and the new watcher is only
        // added at the end, so filling in the stored quantity never writes into another product's
        // entry.
        TextWatcher oldWatcher = quantityWatchers.remove(ph.quantityInput);
        if(oldWatcher != null)
            ph.quantityInput.removeTextChangedListener(oldWatcher);

        AppComponents.dialogs.loadImage(context, ph.discountIcon, line.getImageUrl(), R.drawable.gridproductos, Section.Pedidos);

        ph.productView.setText(line.getName());
        ph.quantityView.setText(line.getQuantity());
        // The price is parsed as a double, so a non-numeric price throws NumberFormatException
        // here.
        ph.priceView.setText(unitLabel+" "+ AppComponents.dialogs.formatDecimalHalfEven(Double.parseDouble(line.getPrice())));
        // The watcher splits this tag on the pipe, e.g. "15|2.50" gives id "15" and price "2.50".
        ph.quantityInput.setTag(productId + "|" + price);

        // Restores the stored quantity text, or "" when the product has no entry yet.
        ph.quantityInput.setText(getCantidadProductoById(line.getProductId()));
        AppComponents.dialogs.setDecimalInput(ph.quantityInput, 9);

        // The view shows the chosen percentage, which getDescuentoByProducto returns only when a
        // discount id is stored, otherwise "0".
        ph.subtotalView.setTag(line.getDiscountId());
        ph.subtotalView.setText(getDescuentoByProducto(line.getProductId()));
        AppComponents.dialogs.fadeIn(context, ph.itemView);

        ph.productView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppComponents.dialogs.showYesNoDialog("", line.getName(), activity, true, false, "Aceptar", "", null, null);
            }
        });

        // The discount picker is only offered when the line's trimmed discount id is not "0".
        if(line.getDiscountId().trim().compareTo("0") != 0) {
            ph.rightDescLayout.setVisibility(View.VISIBLE);
            ph.rightDescLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int quantity = 0;
                    // Empty input counts as 0; any other text goes through Integer.parseInt, so it
                    // must be a whole number.
                    if(ph.quantityInput.getText().toString().length() > 0) {
                        quantity = Integer.parseInt(ph.quantityInput.getText().toString());
                    }

                    // The dialog opens only when the query returns more than one row; with one row
                    // or none the "no discounts" message is shown instead.
                    Cursor disposer = app.getOrderDatabase().getDiscountsCursor(productId, "0", "0", AppComponents.dates.getLocalDateTime());
                    if(disposer.getCount() > 1) {
                            try {
                                showDiscountDialog(disposer, ph.subtotalView, productId, quantity);
                            } catch (Exception ex) {
                                Timber.e(ex);
                                AppComponents.dialogs.showMsgboxInflater(ex.toString(), activity, activity.getLayoutInflater());
                            }
                    } else {
                        AppComponents.dialogs.showMsgboxInflater("El producto no tiene configurado descuentos", activity, activity.getLayoutInflater());
                    }
                    // Closing here is fine because showDiscountDialog copies every row into a list
                    // before it returns.
                    disposer.close();
                }
            });
        } else {
            ph.rightDescLayout.setVisibility(View.GONE);
        }

        if(line.getProductId().equals(focusedProductId)) {
            if(!focusRequested)
                ph.quantityInput.requestFocus();
        }

        ph.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String quantityText = ph.quantityInput.getText().toString();
                // Blank text counts as 0, so "" becomes "1" and "4" becomes "5"; setText fires the
                // watcher, so the stock check still applies.
                int numericQuantity = quantityText.trim().equals("") ? 0 : Integer.parseInt(quantityText);
                ph.quantityInput.setText(String.valueOf(numericQuantity+1));
            }

        });

        ph.lessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String quantityText = ph.quantityInput.getText().toString();
                int numericQuantity = quantityText.trim().equals("") ? 0 : Integer.parseInt(quantityText);
                // Nothing happens at 0, so the quantity never goes negative through this button.
                if(numericQuantity > 0)
                    ph.quantityInput.setText(String.valueOf(numericQuantity-1));
            }

        });

        TextWatcher watcher = new TextWatcher() {
            // Captured before each change so setProductQuantity can put the old text back when
            // stock is short.
            String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String[] tag = ph.quantityInput.getTag().toString().split("\\|");
                // When stock is short, setProductQuantity calls setText(previousText), which runs
                // this watcher again with the restored text.
                setProductQuantity(tag[0], s.toString(), tag[1], previousText, ph.quantityInput);

                if(ph.quantityInput.getText().toString().length() > 0) {
                    // A result of "0" means no discount has been chosen for this product.
                    String id =  getIDDescuentoByProducto(line.getProductId());
                    if(id.compareTo("0") != 0) {
                        // If the new quantity is outside the discount's range, the discount is
                        // cleared: the view shows "0" and the entry's id and percentage are set to
                        // 0.
                        if(!app.getOrderDatabase().isDiscountApplicable(id,
                                Integer.parseInt(ph.quantityInput.getText().toString()))) {
                            AppComponents.dialogs.showMsgboxInflater("El descuento fue eliminado ya que la cantidad no aplica.", activity, activity.getLayoutInflater());
                            ph.subtotalView.setText("0");
                            setProductoDescuentoById(line.getProductId(), 0, 0);
                        }
                    }
                }
            }

        };
        ph.quantityInput.addTextChangedListener(watcher);
        // Recorded so the next bind of this view can remove it.
        quantityWatchers.put(ph.quantityInput, watcher);

    }

    /**
     * A linear search by trimmed code leaves i at the matching index, or at items.size() when
     * there is no match. Stock is read for the parsed id in branchId. If stock covers the
     * quantity, a new entry is added or the found entry's name (quantity) and description (price)
     * are updated. Otherwise a message is shown and the text is reverted; with stock 10 and "12"
     * typed, the message reports 10 and the field goes back to its previous text.
     */
    private void setProductQuantity(String id, String cantidad, String precio, String previousText, AppCompatEditText et) {
        appPedidos.currentMethod = "ListaProductosPedidosAdapter.setProductoById(String id, String cantidad)";
        //insert
        boolean insert = true;
        int i = 0;
        for (i = 0; i < items.size(); i++) {
            if (items.get(i) != null && items.get(i).getCode() != null && items.get(i).getCode().trim().equals(id.trim())) {
                insert = false;
                break;
            } else {
                insert = true;
            }
        }

        int qtyStock = app.getOrderDatabase().getStock(Integer.parseInt(id), branchId);
        // A blank quantity passes the stock check as 0 but is stored as "", and loadItems later
        // skips it.
        int intCantidad = cantidad.trim().equals("") ? 0 : Integer.parseInt(cantidad);
        if(qtyStock >= intCantidad) {
            if (insert == true) {
                items.add(new Restriction(id, cantidad, precio));
            } else {
                if (i != -1) {
                    items.get(i).setName(cantidad);
                    items.get(i).setDescription(precio);
                }
            }
        } else {
            AppComponents.dialogs.showMsgboxInflater("Este producto solo tiene disponible " + qtyStock + " items", context, activity.getLayoutInflater());
            et.setText(previousText);
        }
    }

    /**
     * Uses the same lookup as setProductQuantity. If the product has no entry, a new entry with
     * its discount data and no quantity yet is added.
     */
    private void setProductoDescuentoById(String id, int idDescuentoActivo, int porcDescuento) {
        appPedidos.currentMethod = "ListaProductosPedidosAdapter.setProductoDescuentoById()";
        boolean insert = true;
        int i = 0;
        for (i = 0; i < items.size(); i++) {
            if (items.get(i) != null && items.get(i).getCode() != null && items.get(i).getCode().trim().equals(id.trim())) {
                insert = false;
                break;
            } else {
                insert = true;
            }
        }

        if (insert == true) {
            // a discount picked before the quantity: the entry keeps its product, the quantity comes later
            Restriction entry = new Restriction(id, "", null);
            entry.setMinimum(idDescuentoActivo);
            entry.setMaximum(porcDescuento);
            items.add(entry);
        } else {
            if (i != -1) {
                // The minimum field holds the discount id and the maximum field holds the
                // percentage; the getters and loadItems read them back the same way.
                items.get(i).setMinimum(idDescuentoActivo);
                items.get(i).setMaximum(porcDescuento);
            }
        }
    }

    /**
     * Returns the stored percentage when the discount id is non-zero, and "0" otherwise or when
     * there is no entry; for example minimum 3 and maximum 10 give "10".
     */
    private String getDescuentoByProducto(String id) {
        appPedidos.currentMethod = "ListaProductosPedidosAdapter.getDescuentoByProducto(String id)";
        for (Restriction item : items) {
            if(item != null && item.getCode() != null) {
                if(item.getCode().trim().equals(id.trim())) {
                    if(item.getMinimum() == 0) {
                        return "0";
                    }
                    return String.valueOf(item.getMaximum());
                }
            }
        }
        return "0";
    }

    /**
     * The first entry with a matching trimmed code wins; returns "" when there is none.
     */
    private String getCantidadProductoById(String id) {
        appPedidos.currentMethod = "ListaProductosPedidosAdapter.getCantidadProductoById(String id)";
        for (Restriction item : items) {
            if (item != null && item.getCode() != null) {
                if (item.getCode().trim().equals(id.trim())) {
                    return item.getName();
                }
            }
        }
        return "";
    }

    /**
     * Returns "0" when no discount is set, the id as text otherwise, and "" when the product has
     * no entry.
     */
    private String getIDDescuentoByProducto(String id) {
        appPedidos.currentMethod = "ListaProductosPedidosAdapter.getIDDescuentoByProducto(String id)";
        for (Restriction item : items) {
            if (item != null && item.getCode() != null) {
                if (item.getCode().trim().equals(id.trim())) {
                    return item.getMinimum() == 0 ? "0" : String.valueOf(item.getMinimum());
                }
            }
        }
        return "";
    }

    /**
     * Copies cursor columns 0, 1, 3 and 4 into Discount objects, skipping column 2, before
     * building the dialog, so the caller can close the cursor afterwards; exceptions are logged.
     */
    private void showDiscountDialog(Cursor cursor, TextView descView, String id, int quantity) {

        final List<Discount> list = new ArrayList<>();
        try {
            if(cursor.moveToFirst()) {
                if(cursor.getCount()>0) {
                    do {
                        list.add(new Discount(cursor.getInt(0), cursor.getString(1), cursor.getInt(3), cursor.getInt(4)));
                    } while (cursor.moveToNext());
                }
            }

            final DiscountAdapter adapter = new DiscountAdapter(list, activity);
            final TextView desc = descView;
            final String productId = id;
            final MaterialDialog dialog = AppComponents.dialogs.createConfirmBuilder(activity.getString(R.string.seleccionar_descuento), activity,
                    new LinearLayoutManager(activity), adapter).build();
            adapter.setOnItemClickListener(new DiscountAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Discount item) {
                    // Id 0 is the "no discount" choice; its description is still parsed as the
                    // percentage to store.
                    if(item.getDiscountId() == 0) {
                        desc.setText("0");
                        setProductoDescuentoById(productId, item.getDiscountId(), Integer.parseInt(item.getDescription()));
                        dialog.dismiss();
                    } else if(item.getMinimum() <= 0 && item.getMaximum() <= 0) {
                        desc.setText(item.getDescription());
                        setProductoDescuentoById(productId, item.getDiscountId(), Integer.parseInt(item.getDescription()));
                        dialog.dismiss();
                    } else {
                        boolean allow = false;
                        // Both bounds are inclusive; for example with min 5 and max 10, quantity 7
                        // is allowed and 12 gets the range message.
                        if(item.getMinimum() > 0 && item.getMaximum() > 0) {
                            if (quantity >= item.getMinimum() && quantity <= item.getMaximum()) {
                                allow = true;
                            } else {
                                AppComponents.dialogs.showMsgboxInflater("Descuento aplica para cantidades entre "+ item.getMinimum() + " y " +
                                        item.getMaximum() + " " , activity, activity.getLayoutInflater());
                            }
                        }

                        // Only a minimum: the quantity must reach it.
                        if(item.getMinimum() > 0 && item.getMaximum() == 0) {
                            if (quantity >= item.getMinimum()) {
                                allow = true;
                            } else {
                                AppComponents.dialogs.showMsgboxInflater("Descuento aplica por compras igual o mayores a " +
                                        item.getMinimum(), activity, activity.getLayoutInflater());
                            }
                        }

                        // Only a maximum: the quantity must not exceed it.
                        if(item.getMinimum() == 0 && item.getMaximum() > 0) {
                            if (quantity <= item.getMaximum()) {
                                allow = true;
                            } else {
                                AppComponents.dialogs.showMsgboxInflater("Descuento solo aplica por compras igual o menores a " +
                                        item.getMaximum(), activity, activity.getLayoutInflater());
                            }
                        }

                        // When the choice is refused, the dialog stays open so another discount
                        // can be picked; bounds that match none of the three checks leave allow
                        // false with no message.
                        if(allow) {
                            desc.setText(item.getDescription());
                            // The description is parsed with Integer.parseInt, so it must be
                            // whole-number text.
                            setProductoDescuentoById(productId, item.getDiscountId(), Integer.parseInt(item.getDescription()));
                            dialog.dismiss();
                        }
                    }
                }
            });
            dialog.show();
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * For each entry with a code and a quantity above 0, the product row is looked up and a
     * temporary order line is inserted for orderId. The line carries the entry's discount id and
     * percentage.
     */
    public void loadItems() {
        appPedidos.currentMethod = "ListaProductosPedidosAdapter.cargar()";
        try {

            for (Restriction r : items) {
                if (r != null && r.getCode() != null) {
                    // The price column is the entry's description echoed as a literal, so cursor
                    // column 3 is the stored price, e.g. description "2.50" gives prc "2.50".
                    Cursor cursor = app.getOrderDatabase().query("SELECT _id, nom, cod, '"+ r.getDescription() +"'as prc, img, costo from PRDTS WHERE _id=" + r.getCode());
                    try {
                    if(cursor.moveToFirst()) {
                        // Entries with a blank quantity, such as ones created only by a discount
                        // choice, are skipped, and so are zero quantities.
                        if(r.getName().trim().length() > 0) {
                            int quantity = Integer.parseInt(r.getName().trim());
                            if(quantity > 0) {
                                Double linea = Double.parseDouble(cursor.getString(3));
                                int descuentoPorcentaje = 0;

                                descuentoPorcentaje = r.getMinimum() == 0 ? 0 : r.getMinimum();

                                if (descuentoPorcentaje != 0) {
                                    Double montodescuento = (((Double.parseDouble(r.getMaximum() + "")) / 100D) * (linea));
                                    linea = linea - montodescuento;
                                }

                                // Any commas in the formatted price are removed, so "1,234.50"
                                // would be stored as "1234.50".
                                app.getOrderDatabase().insertTempOrderLine(orderId, cursor.getInt(0), cursor.getString(1),
                                        AppComponents.dialogs.formatDecimalHalfEven(Double.parseDouble(cursor.getString(3))).replace(",", ""),
                                        Integer.parseInt(r.getName()), cursor.getString(5), r.getMinimum(), r.getMaximum());
                            }
                        }
                    }
                    } finally {
                        // The cursor is closed even when parsing throws; the exception then leaves
                        // the loop, so later entries are not written, and it is logged.
                        cursor.close();
                    }
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

}
