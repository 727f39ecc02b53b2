/*
 * Binds one order line to a row of the order's product list and, when editing is allowed, wires
 * the row's buttons that change it. bindItem fills the name, quantity, unit price and discounted
 * subtotal, then attaches listeners: currency shows a converted-price box, cancel and delete
 * broadcast "refrescarDatos" so the list reloads, and edit opens a dialog that checks quantity,
 * discount and stock before updating the temporary order line. showDiscountPicker serves that
 * dialog, writing the chosen discount into its label's text and tag. The warehouse id used for
 * stock checks is shared state that a receiver replaces, so callers pair registerWarehouseReceiver
 * with unregisterWarehouseReceiver.
 */
package com.quavebex.corp.msc15.pedidos;

import timber.log.Timber;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.pedidos.adapters.ProductListAdapter;
import com.quavebex.corp.msc15.pedidos.catalog.Category;
import com.quavebex.corp.msc15.pedidos.catalog.Discount;
import com.quavebex.corp.msc15.pedidos.catalog.DiscountAdapter;
import com.quavebex.util.LogWriter;

import corp.msc.pro.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.records.RouteRecord;
import app.profile.OrderLineData;
import app.db.OrderDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class OrderItemEditor {

    Activity activity;
    Context context;
    appPedidos app;
    String currencySymbol;
    int orderId;
    /**
     * Together with orderId, decides whether bindItem attaches any button listeners; the value 1
     * allows edits.
     */
    int editFlag;
    /**
     * Set by the constructor and later overwritten by warehouseReceiver; the edit dialog reads it
     * at confirm time, so a broadcast that arrives while a dialog is open changes the warehouse
     * checked.
     */
    int warehouseId;
    /**
     * Stays empty unless the constructor loads a second currency from the route.
     */
    String currencyName = "";
    /**
     * Holds the rate as text and stays "0" unless the constructor loads one; the currency box
     * parses it with Double.parseDouble.
     */
    String exchangeRate = "0";

    /**
     * The activity's application context must be an appPedidos, otherwise the casts throw
     * ClassCastException before any field that depends on the route is set.
     */
    public OrderItemEditor(Activity activity, String currencySymbol, int idp, int warehouseId, int editFlag){
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.app = ((appPedidos) context);
        this.currencySymbol = currencySymbol;
        this.orderId = idp;
        this.editFlag = editFlag;
        this.warehouseId = warehouseId;

        RouteRecord ruta = ((appPedidos) context).getCurrentRoute();
        // A rate and currency name are loaded only when the route's customer id differs from its
        // priority; when they are equal both fields keep their defaults.
        if(ruta.getCustomerId() != ruta.getPriority()){

            this.exchangeRate = app.getParameterStore().getExchangeRate(ruta.getId(), ruta.getCustomerId(), ruta.getPriority());
            this.currencyName = ruta.getName();

        }
    }

    /**
     * Unregistering a receiver that is not registered throws; the exception is only logged, so a
     * repeated or unpaired call does not reach the caller.
     */
    public void unregisterWarehouseReceiver(){
        try {
            context.unregisterReceiver(warehouseReceiver);
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * Listens for the "cambiaIdAlmacen" action so later stock checks use the warehouse it names.
     */
    public void registerWarehouseReceiver(){
        try{
            AppComponents.device.registerReceiver(context, warehouseReceiver, new IntentFilter("cambiaIdAlmacen"));
        }catch (Exception ex){
            Timber.e(ex);
        }
    }

    BroadcastReceiver warehouseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The id comes from the "ida" extra; an intent without that extra sets the warehouse
            // to 0.
            warehouseId = intent.getIntExtra("ida", 0);
        }
    };

    /**
     * Parses the line's numeric strings before any view is touched, so a non-numeric id, quantity
     * or price throws NumberFormatException to the caller and leaves the row unbound.
     */
    public void bindItem(RecyclerView.ViewHolder item, final Category row){

        appPedidos.currentMethod = "FuncionesEditarPedido.CrearItem()";

        ImageButton editButton;
        ImageButton cancelButton;
        ImageButton deleteButton;
        TextView productName;
        TextView productQuantity;
        TextView productPrice;
        TextView productSubtotal;
        LinearLayout itemLayout;
        Button currencyButton;
        ImageView discountIcon;
        // Only ProductListAdapter.ProductViewHolder rows are accepted; any other holder type
        // throws ClassCastException.
        final ProductListAdapter.ProductViewHolder holder = (ProductListAdapter.ProductViewHolder)item;
        editButton = holder.editButton;
        cancelButton = holder.cancelButton;
        deleteButton = holder.deleteButton;
        productName = holder.productView;
        productQuantity = holder.quantityView;
        productPrice = holder.priceView;
        productSubtotal = holder.subtotalView;
        itemLayout = holder.itemLayout;
        currencyButton = holder.currencyButton;
        discountIcon = holder.discountIcon;

        OrderLineData line = (OrderLineData)row.type;

        // These values are final because the listeners below capture them; they reflect the line
        // as it was when bound, not later edits.
        final int lineId = Integer.parseInt(line.getLineId());

        final int productId = Integer.parseInt(line.getProductId());
        final int quantity = Integer.parseInt(line.getQuantity());
        final double price = Double.parseDouble(line.getPrice());
        // A discount id of "0" means no discount, so the marker icon is hidden.
        if(line.getDiscountId().compareTo("0") == 0){
            discountIcon.setVisibility(View.GONE);
        }else{
            discountIcon.setVisibility(View.VISIBLE);
        }

        currencyButton.setText(currencyName);

        productName.setText(line.getName());
        productQuantity.setText(AppComponents.dialogs.formatInteger(Integer.parseInt(line.getQuantity())));
        productPrice.setText(currencySymbol + " " + AppComponents.dialogs.formatDecimalFloor(new BigDecimal(line.getPrice())));
        // Subtotal = price × (1 − percent/100) × quantity, for example price 10, 15% and quantity
        // 3 give (10 − 1.5) × 3 = 25.5. Dividing by 100 always has an exact decimal result, so
        // divide without a scale cannot throw here.
        BigDecimal bcSubtotal = new BigDecimal(line.getPrice());
        bcSubtotal = bcSubtotal.subtract(bcSubtotal.multiply((new BigDecimal(line.getDiscountPercent()).divide(new BigDecimal(100)))));
        bcSubtotal = bcSubtotal.multiply(new BigDecimal(quantity));
        productSubtotal.setText(currencySymbol + " " + AppComponents.dialogs.formatDecimalFloor(bcSubtotal));

        if( !this.exchangeRate.equals("0") ){
            currencyButton.setText(currencyName);
        }

        // Tapping the row highlights it and reveals its action buttons; cancel does not restore
        // the colours itself but relies on the refresh broadcast.
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.itemLayout.setBackgroundColor(Color.DKGRAY );
                holder.productView.setTextColor(Color.WHITE);
                holder.quantityView.setTextColor(Color.WHITE);
                holder.priceView.setTextColor(Color.WHITE);
                holder.subtotalView.setTextColor(Color.WHITE);

                holder.buttonsLayout.setVisibility(View.VISIBLE);
            }
        });

        // Listeners are attached only when editFlag is 1 or orderId is 0.
        if(editFlag == 1 || orderId == 0) {
            currencyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appPedidos.currentMethod = "FuncionesEditarPedido.btnMoneda.setOnClickListener.onClick(View v)";

                    // Converted unit price = rate × price and the amount = shown quantity ×
                    // converted price, for example rate 0.5, price 20 and "3" shown give 10 and
                    // 30. Commas are stripped so a displayed "1,200" parses as 1200.
                    double exchRate = Double.parseDouble(exchangeRate) * price;
                    double shownQuantity = Integer.parseInt(holder.quantityView.getText().toString().replace(",",""));

                    String html = "<b>Producto: </b>" + holder.productView.getText().toString() +
                            "<br/>" + "<div><b>Cantidad</b>\t<b>Precio " + currencyName + "</b>\t<b>Monto " + currencyName + "</b></div>" +
                            "<div>" + quantity + "\t\t\t\t" + exchRate + "\t\t"+(shownQuantity*exchRate)+"</div>";

                    AppComponents.dialogs.showInfoBox("Costo de Producto", html, activity, activity.getLayoutInflater());
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appPedidos.currentMethod = "FuncionesEditarPedido.btnCancelar.setOnClickListener.onClick(View v)";
                    // Asks the list to reload, which also rebinds this row in its normal state.
                    context.sendBroadcast(new Intent("refrescarDatos"));
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        appPedidos.currentMethod = "FuncionesEditarPedido.btnEliminar.setOnClickListener.onClick(View v)";
                        OrderDatabase db = app.getOrderDatabase();
                        // Removes the line from the temporary order; if the delete throws, the
                        // refresh broadcast is skipped and the error is only logged.
                        db.deleteTempOrderLine(lineId, orderId);
                        context.sendBroadcast(new Intent("refrescarDatos"));
                    }catch (Exception ex){
                        Timber.e(ex);
                    }
                }
            });
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appPedidos.currentMethod = "FuncionesEditarPedido.btnEditar.setOnClickListener.onClick(View v)";

                    // Builds the edit dialog from its layout; the price and discount labels are
                    // filled after show() further down.
                    MaterialDialog dlg = AppComponents.dialogs.createSimpleDialog(activity, holder.productView.getText().toString(), R.layout.dialog_detalle_pedido).build();
                    View vw = dlg.getCustomView();
                    TextView tvPrecio = (TextView) vw.findViewById(R.id.tvPrecio);
                    final AppCompatEditText txtCantidad = (AppCompatEditText) vw.findViewById(R.id.txtCantidad);
                    final TextView tvDescuentoActual = (TextView) vw.findViewById(R.id.tvDescActual);

                    // Prefills the entered quantity from the displayed one without thousands
                    // separators, and selects it so typing replaces it.
                    txtCantidad.setText(holder.quantityView.getText().toString().replace(",",""));

                    txtCantidad.selectAll();
                    txtCantidad.requestFocus();

                    AppComponents.dialogs.setDecimalInput(txtCantidad, 9);

                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the soft keyboard open; both dialog buttons hide it again.
                    if(imm != null)
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

                    // Positive button: validate and save the new quantity and discount
                    dlg.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {
                        @SuppressLint({"MissingPermission", "SetTextI18n"})
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction button) {
                            try {
                                OrderDatabase db = app.getOrderDatabase();
                                line.getLineId();

                                // The empty and zero checks run before the discount check. A
                                // non-numeric entry throws and ends in the catch, which shows the
                                // error.
                                if (txtCantidad.getText().toString().trim().equals("") || txtCantidad.getText().toString().trim().equals("0")) {
                                    AppComponents.dialogs.showMsgboxInflater("La cantidad debe ser mayor que 0", activity, activity.getLayoutInflater());
                                    return;
                                } else if (Integer.parseInt(txtCantidad.getText().toString().trim()) == 0) {
                                    AppComponents.dialogs.showMsgboxInflater("La cantidad debe ser mayor que 0", activity, activity.getLayoutInflater());
                                    return;
                                } else if (!db.isDiscountApplicable(tvDescuentoActual.getTag().toString(), Integer.parseInt(txtCantidad.getText().toString()))){
                                    AppComponents.dialogs.showMsgboxInflater("La cantidad no aplica al descuento actual. Cambie cantidad o descuento.", activity, activity.getLayoutInflater());
                                    return;
                                }

                                // Stock is checked only when the quantity grows, so lowering a
                                // quantity never fails for stock. Going from 5 to 8 checks 8 units
                                // in the current warehouse.
                                int newQuantity = Integer.parseInt(txtCantidad.getText().toString());
                                boolean incrementStock = newQuantity > quantity;
                                if (incrementStock) {
                                    Object[] checkResult = db.checkStock(productId, newQuantity, warehouseId);

                                    // checkStock returns an array with the pass flag at index 0
                                    // and, when it fails, the available count at index 1.
                                    boolean isSuccess = (boolean) checkResult[0];

                                    if (!isSuccess) {
                                        int currentAmount = (int) checkResult[1];

                                        AppComponents.dialogs.showMsgboxInflater("Este producto solo tiene disponible " + currentAmount + " items", activity, activity.getLayoutInflater());
                                        return;
                                    }
                                }

                                // The discount is saved before the quantity. If the discount
                                // update throws, the quantity is not saved either.
                                if (tvDescuentoActual.getTag().toString() != line.getDiscountId()){
                                    double price = Double.parseDouble(tvPrecio.getTag().toString());
                                    double discountPercent = Double.parseDouble(String.valueOf(tvDescuentoActual.getText().toString()).replace("%","").trim());

                                    db.updateTempLineDiscount(lineId,
                                            tvDescuentoActual.getTag().toString(),
                                            tvDescuentoActual.getText().toString().replace("%",""),
                                            tvPrecio.getTag().toString(),
                                            orderId);
                                }

                                // Saved after any discount update, so a failure there leaves both
                                // values unchanged.
                                db.updateTempLineQuantity(lineId, Integer.parseInt(txtCantidad.getText().toString()), orderId);

                                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if(imm != null)
                                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);

                                // The list reloads only after both updates succeed; every
                                // exception lands in the catch, which logs it and shows its text.
                                context.sendBroadcast(new Intent("refrescarDatos"));

                            } catch (Exception ex){
                                Timber.e(ex);
                                AppComponents.dialogs.showMsgboxInflater(ex.toString(), activity, activity.getLayoutInflater());
                            }
                        }
                    });

                    // Cancelling only hides the keyboard; nothing is written.
                    dlg.getBuilder().onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction button) {
                            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(imm != null)
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                        }
                    });

                    dlg.show();

                    // The label text is what the user sees, while the tag holds the raw discount
                    // id and price that the confirm step sends to the database. The picker may
                    // later store an Integer tag, which is why readers call getTag().toString().
                    tvDescuentoActual.setText(line.getDiscountPercent());
                    tvDescuentoActual.setTag(line.getDiscountId());
                    tvPrecio.setText(currencySymbol + (AppComponents.dialogs.formatDecimalHalfEven(Double.parseDouble(line.getPrice()))));
                    tvPrecio.setTag(line.getPrice());

                    tvDescuentoActual.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Uses the quantity typed so far, or 0 when the field is empty, to
                            // test the discount ranges in the picker.
                            int quantity = txtCantidad.getText().toString().length() > 0 ? Integer.parseInt(txtCantidad.getText().toString()) : 0;

                            OrderDatabase db = app.getOrderDatabase();
                            // Fetches the discounts for this product as of the current local date
                            // and time, with the line's current discount passed in.
                            Cursor dtDiscounts = db.getDiscountsCursor(String.valueOf(productId), line.getDiscountId(),line.getDiscountPercent(),AppComponents.dates.getLocalDateTime());
                            // The picker opens only with more than one row; with one or none the
                            // user is told no discounts are configured.
                            if(dtDiscounts.getCount() > 1){
                                try{
                                    showDiscountPicker(dtDiscounts, tvDescuentoActual, quantity);
                                }catch (Exception ex){
                                    AppComponents.dialogs.showMsgboxInflater(ex.toString(), activity, activity.getLayoutInflater());
                                }
                            } else{
                                AppComponents.dialogs.showMsgboxInflater("El producto no tiene configurado descuentos",activity, activity.getLayoutInflater());
                            }
                            // Closed after either branch, and also when the picker fails, since
                            // that failure is caught above.
                            dtDiscounts.close();

                        }
                    });
                }
            });
        }

    }

    /**
     * Reads columns 0 (id), 1 (description), 3 (minimum) and 4 (maximum) of each cursor row;
     * column 2 is not used. Any failure resets the error reporter and is rethrown as a
     * RuntimeException, which the caller shows as a message.
     */
    private void showDiscountPicker(Cursor dtDiscounts, final TextView tvDescuentoActual, final int quantity) {
        List<Discount> items = new ArrayList<>();

        try {
            if (dtDiscounts.moveToFirst() && dtDiscounts.getCount() > 0) {
                do {
                    Discount discount = new Discount(dtDiscounts.getInt(0), dtDiscounts.getString(1), dtDiscounts.getInt(3), dtDiscounts.getInt(4));
                    items.add(discount);
                } while (dtDiscounts.moveToNext());
            }

            DiscountAdapter adapter = new DiscountAdapter(items, activity);
            MaterialDialog dialogCompat = AppComponents.dialogs.createConfirmBuilder(activity.getString(R.string.seleccionar_descuento), activity, new LinearLayoutManager(activity), adapter).build();

            adapter.setOnItemClickListener(new DiscountAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Discount discount) {

                    // The id 0 entry clears the discount, showing "0" in the label.
                    if (discount.getDiscountId() == 0){
                        tvDescuentoActual.setText("0");
                        tvDescuentoActual.setTag(discount.getDiscountId());

                        dialogCompat.dismiss();
                    }else {

                        // No quantity range configured: the discount always applies
                        if (discount.getMinimum() <= 0 && discount.getMaximum() <= 0){
                            tvDescuentoActual.setText(discount.getDescription());
                            tvDescuentoActual.setTag(discount.getDiscountId());

                            dialogCompat.dismiss();
                        }else {

                            boolean mySelected = false;

                            if (discount.getMinimum() > 0 && discount.getMaximum() > 0){
                                if (quantity >= discount.getMinimum() && quantity <= discount.getMaximum()){
                                    mySelected = true;
                                }else {
                                    AppComponents.dialogs.showMsgboxInflater("Descuento aplica para cantidades entre " + discount.getMinimum() + " y " + discount.getMaximum() + " ", activity, activity.getLayoutInflater());
                                }
                            }

                            if (discount.getMinimum() > 0 && discount.getMaximum() == 0){
                                if (quantity >= discount.getMinimum()){
                                    mySelected = true;
                                }else {
                                    AppComponents.dialogs.showMsgboxInflater("Descuento aplica por compras igual o mayores a " + discount.getMinimum(), activity, activity.getLayoutInflater());
                                }
                            }

                            if (discount.getMinimum() == 0 && discount.getMaximum() > 0){
                                if (quantity <= discount.getMaximum()){
                                    mySelected = true;
                                }else {
                                    AppComponents.dialogs.showMsgboxInflater("Descuento solo aplica por compras igual o menores a " + discount.getMaximum(), activity, activity.getLayoutInflater());
                                }
                            }

                            // Only an accepted discount updates the label and closes the picker.
                            if (mySelected){
                                tvDescuentoActual.setText(discount.getDescription());
                                tvDescuentoActual.setTag(discount.getDiscountId());

                                dialogCompat.dismiss();
                            }

                        }
                    }
                }
            });

            dialogCompat.show();
        } catch (Exception ex) {
            LogWriter errorReporter = AppComponents.errorReporter;
            errorReporter.reset();
            throw new RuntimeException(ex);
        }
    }

}
