/*
 * Records a payment against one order. onCreate reads the order id and currency from the launch
 * extras and loads the order's code, date and total along with the sum already paid. It then shows
 * the total, paid and outstanding amounts and prefills the outstanding balance for entry. The
 * confirm button checks the entered amount against that balance and stores it with insertPayment.
 * It updates the order status when the order is fully paid, starts sending portfolio and order
 * data, and then closes. Any exception during setup is logged, and the screen stays as far as it
 * was built.
 */
package com.quavebex.corp.orders;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import corp.msc.pro.R;

import com.quavebex.corp.msc15.actions.SyncType;

import java.math.BigDecimal;

import timber.log.Timber;

public class frmPagoPedidos extends Activity {
    TextView tvOrderCode, tvOrderCode2, tvOrderDate, tvOrderTotal, tvPaid, tvDebt;
    appPedidos app;

    /**
     * Both start at zero, so if the order row is not found the total stays zero.
     */
    BigDecimal total = new BigDecimal(0);
    BigDecimal paid = new BigDecimal(0);
    int orderId = 0;
    String currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.frmpagopedidos);

            appPedidos.currentMethod = "frmPagoPedidos.setData(boolean init)";

            tvOrderCode = (TextView) findViewById(R.id.tvCodigoPedido);
            tvOrderCode2 = (TextView) findViewById(R.id.tvCodigoPedido2);
            tvOrderDate = (TextView) findViewById(R.id.tvFechaPedido);
            tvOrderTotal = (TextView) findViewById(R.id.tvValorPedido);
            tvPaid = (TextView) findViewById(R.id.tvValorAbonado);
            tvDebt = (TextView) findViewById(R.id.tvValorDeuda);

            Button btnNo = findViewById(R.id.btnNo);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            app = (appPedidos) getApplicationContext();

            Bundle b = getIntent().getExtras();
            orderId = b.getInt("IdPedido");
            currency = (b.getString("mnd"));

            Cursor m = app.getOrderDatabase().getOrder(orderId);
            if (m != null && m.moveToFirst()) {
                tvOrderCode.setText(m.getString(m.getColumnIndex("docped")));
                tvOrderCode2.setText(m.getString(m.getColumnIndex("docped")));
                tvOrderDate.setText(AppComponents.dialogs
                        .formatDateTimeDisplay(m.getString(m.getColumnIndex("fecpro"))));
                tvOrderTotal.setText(currency + " " + AppComponents.dialogs
                        .formatDecimalFloor
                                (new BigDecimal(
                                m.getString(
                                        m.getColumnIndex("total")))));
                // The total is parsed from the stored text, keeping its scale, so "150.50" has two
                // decimals.
                total = new BigDecimal(
                        m.getString(
                                m.getColumnIndex("total")));
            }
            if (m != null) m.close();

            // Example: with a total of 150.50 and 50 already paid, the debt label shows 100.50
            // after the floor formatting and the currency prefix.
            String abonos = app.getOrderDatabase().getPaidTotal(orderId);
            paid = new BigDecimal(abonos);
            tvPaid.setText(currency + " " + AppComponents.dialogs
                    .formatDecimalFloor(paid));
            tvDebt.setText(currency + " " + AppComponents.dialogs
                    .formatDecimalFloor((total.subtract(paid))));

            final EditText edtPago = (EditText) findViewById(R.id.edtPago);

            TextView tvCurrency = (TextView) findViewById(R.id.textView2);
            tvCurrency.setText(currency + " ");

            // The outstanding balance is prefilled and selected, so typing a new amount replaces
            // it.
            edtPago.setText(String.valueOf(total.subtract(paid)));
            edtPago.selectAll();

            Button btnSi = (Button) findViewById(R.id.btnSi);
            btnSi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // signum ignores scale, so any zero pending value matches.
                    if (total.subtract(paid).signum() == 0) {
                        AppComponents.dialogs.showMsgboxInflater("Este pedido no tiene saldo pendiente.",
                                frmPagoPedidos.this,frmPagoPedidos.this.getLayoutInflater());

                        // With nothing left to pay, no payment is inserted. The same status update
                        // used for a full payment is applied, and the screen stays open.
                        app.getOrderDatabase().updateStatus(orderId, 2, 1);
                        return;
                    }

                    if (edtPago.getText().toString().trim().length()==0)
                    {
                        AppComponents.dialogs.showMsgboxInflater("Debe ingresar un monto para Pago.",
                                frmPagoPedidos.this,frmPagoPedidos.this.getLayoutInflater());
                        return;
                    }

                    BigDecimal Xpago;
                    try {
                        Xpago = new BigDecimal(edtPago.getText().toString());
                    } catch (NumberFormatException e) {
                        AppComponents.dialogs.showMsgboxInflater("Debe ingresar un monto válido.",
                                frmPagoPedidos.this,frmPagoPedidos.this.getLayoutInflater());
                        return;
                    }

                    // compareTo returns 1 only when the entry exceeds the balance. With 100.50
                    // outstanding, 100.5 passes and 101 is rejected.
                    if (Xpago.compareTo(total.subtract(paid)) == 1)
                    {
                        AppComponents.dialogs.showMsgboxInflater(
                                "Pago no debe ser mayor que el saldo pendiente.",
                                frmPagoPedidos.this,frmPagoPedidos.this.getLayoutInflater());
                        return;
                    }

                    // signum ignores scale, so any zero amount is rejected.
                    if (Xpago.signum() == 0)
                    {
                        AppComponents.dialogs.showMsgboxInflater("No se permiten pagos con valor cero.",
                                frmPagoPedidos.this,frmPagoPedidos.this.getLayoutInflater());
                        return;
                    }

                    // The amount is stored as the text typed. Full payment is detected with
                    // compareTo, which ignores scale: a total of 150.50 with 50 paid and an entry
                    // of 100.5 sums to 150.5, which compares equal, so the status update runs.
                    try {

                        //Guarda el pago
                        app.getOrderDatabase().insertPayment(
                                0,
                                orderId,
                                edtPago.getText().toString(),
                                AppComponents.dates.getLocalDateTime(),
                                "0",
                                "True",
                                app.getCurrentUser().getId(),
                                0);

                        // Pago completo: actualiza el estado del pedido
                        if (total.compareTo(paid.add(new BigDecimal(edtPago.getText().toString()))) == 0)
                            app.getOrderDatabase().updateStatus(orderId, 2, 1);

                        AppComponents.dialogs.showMsgboxInflater("Pago registrado exitosamente.",
                                frmPagoPedidos.this,frmPagoPedidos.this.getLayoutInflater());

                        // Both syncs are started after the success message and before the screen
                        // closes.
                        AppComponents.dialogs.
                                startServiceSync(getApplicationContext(), SyncType.SendCartera, null);

                        AppComponents.dialogs.
                                startServiceSync(getApplicationContext(), SyncType.SendPedidos, null);

                    } catch (Exception ex) {
                        // On any failure the message is shown and the screen stays open for
                        // another attempt.
                        Timber.e(ex);
                        AppComponents.dialogs.showMsgboxInflater("No se pudo registrar el pago.",
                                frmPagoPedidos.this,frmPagoPedidos.this.getLayoutInflater());
                        return;
                    }

                    // Runs after the payment has been recorded.
                    finish();
                }
            });

            // The app's theme colour is applied to both buttons.
            int colorTemaApp = AppComponents.dialogs.getAppColor(this);
            btnSi.setBackgroundColor(colorTemaApp);
            btnNo.setBackgroundColor(colorTemaApp);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

}
