/*
 * Shows and edits the header of one stored order: account, date, discount, tax and total amounts,
 * observations, the customer's credit figures, and spinners for discount, payment terms, branch
 * and, in one price-list mode, category. onViewCreated reads the launching activity's extras,
 * opens the discount and payment cursors, attaches adapters and installs every listener; onResume
 * then calls loadData(true), which reads the order row, fills the texts and rebuilds the branch
 * and category cursors and selections. The discount, payment, branch and observation handlers
 * write each change to the order database, and the discount handler and the category confirmation
 * call loadData(false) to refresh the amounts. The skipCategorySelection and
 * categoryRestorePending flags, shared by onResume, the category listener and its dialog buttons,
 * decide whether a category event is stored, accepted silently or first confirmed because it
 * deletes the temporary detail rows.
 */
package com.quavebex.corp.msc15.pedidos.detalle;

import timber.log.Timber;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.cuentas.frmListaCuentasActivity;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.pedidos.frmPedidosMaster;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.util.MscUtils;
import app.records.RouteRecord;
import corp.msc.pro.R;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class InfoPedidoFragment extends Fragment {
    /**
     * Raw discount, tax and total of the order as last read by loadData; the currency button
     * multiplies them by exchangeRate, and they are only assigned inside loadData.
     */
    BigDecimal discountAmount;
    BigDecimal taxAmount;
    BigDecimal totalAmount;
    EditText accountInput;
    int companyId;
    LinearLayout branchLayout;
    Spinner branchSpinner;
    LinearLayout categoryLayout;
    Button carteraButton;
    LinearLayout carteraLayout;
    AppCompatTextView carteraDisponibleText;
    AppCompatTextView carteraUsadaText;
    FrameLayout carteraFrame;
    /**
     * Stored category of the order, refreshed by loadData and overwritten by the category
     * listener; the cancel button of the category dialog moves the spinner back to this id, so it
     * must hold the stored value rather than the spinner's current row.
     */
    public int categoryId;
    Cursor categoryCursor;
    Spinner categorySpinner;
    Cursor branchCursor;
    String currencyCode;
    Button currencyButton;
    String currencyName = "";
    public int customerId;
    Cursor discountCursor;
    TextInputLayout accountInputLayout;
    AppCompatTextView discountText;
    AppCompatTextView discountLabel;
    Spinner discountSpinner;
    FrameLayout dateBackgroundFrame;
    TextInputLayout dateInputLayout;
    int orderId;
    FrameLayout accountFrame;
    FrameLayout dateFrame;
    FrameLayout rightFrame;
    /**
     * Price list of the order as read by loadData; passed on to the account list as IdListaActual.
     */
    public int priceListId;
    EditText observationInput;
    Cursor paymentCursor;
    Spinner paymentSpinner;

    /**
     * Set true by onResume after loadData(true); the category listener then treats the next event
     * as the programmatic restore, only storing a category when none is set, and clears the flag
     * afterwards.
     */
    public boolean skipCategorySelection = false;
    /**
     * Set by the cancel button of the category confirmation just before it reselects the stored
     * category, so that reselection event is accepted without a prompt or database write.
     */
    public boolean categoryRestorePending = false;
    /**
     * Price-list mode read from the parameter store in onViewCreated; only the value 3 builds the
     * category section, and categoryLayout and categorySpinner are bound only in that case.
     */
    public int orderType;
    int orderState;
    AppCompatTextView taxText;
    AppCompatTextView totalText;
    int userId;
    AppCompatTextView dateText;
    /**
     * Multiplier for the currency dialog; it keeps "0" unless onViewCreated loads a rate, and with
     * "0" a total of 150 shows as zero.
     */
    String exchangeRate = "0";
    appPedidos app;
    /**
     * Cursor columns drawn by the spinner adapters into text1: _desc for discount, payment and
     * category rows, Nombre for branch rows.
     */
    String[] descColumns = {"_desc"};
    String[] nameColumns = {"Nombre"};
    int[] viewIds = {R.id.text1};

    /**
     * Pads one-digit values with a leading zero for the date and time strings: 7 becomes "07", 12
     * stays "12".
     */
    private String padTwoDigits(int i) {
        if (i < 10) {
            return new StringBuilder("0").append(String.valueOf(i)).toString();
        }
        return String.valueOf(i);
    }

    /**
     * Tells whether any temporary detail rows exist.
     */
    private boolean hasTempDetail() {
        // The category listener uses this to decide whether a change needs confirmation; only the
        // presence of a first row matters, and the finally block closes the cursor even if the
        // check throws.
        Cursor cursor = this.app.getOrderDatabase().query("Select * from DETPEDDTMP");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the order row and refreshes the amount texts, credit section and observation; with z
     * true it also rebuilds the branch and category cursors and moves every spinner to the stored
     * ids. The spinner handlers call it with false, so refreshing totals does not rerun the
     * setSelection calls that feed those same handlers. Any exception is logged and leaves the
     * screen partly filled.
     */
    private void loadData(boolean z) {
        try {
            appPedidos.currentMethod = "InfoPedidoFragment.setData(boolean init)";
            Cursor queryOrder = this.app.getOrderDatabase().queryOrder(this.orderId);
            // When the order id has no row nothing is filled and the views keep their previous
            // values.
            if (!(queryOrder == null || !queryOrder.moveToFirst())) {
                this.accountInput.setText(queryOrder.getString(queryOrder.getColumnIndex("cntas")));
                // Credit figures are only considered when the company has the cartera parameter;
                // the balance is looked up by the order's customer id.
                Boolean checkCartera = this.app.getParameterStore().isInCartera(this.companyId);
                this.priceListId = queryOrder.getInt(queryOrder.getColumnIndex("IdListaPedido"));
                this.categoryId = queryOrder.getInt(queryOrder.getColumnIndex("IdCategoriaPedido"));
                this.customerId = queryOrder.getInt(queryOrder.getColumnIndex("idcntas"));
                if (checkCartera) {
                    Map<String, String> account = this.app.getOrderDatabase().getCreditBalance(Integer.parseInt(queryOrder.getString(queryOrder.getColumnIndex("idcntas"))));
                    // A balance of exactly -1 hides the credit section; BigDecimal.compareTo
                    // ignores scale, so "-1.00" hides it too.
                    if (new BigDecimal(account.get("CarteraDisponible").trim()).compareTo(new BigDecimal(-1)) != 0) {
                        this.carteraLayout.setVisibility(0);
                        this.carteraFrame.setVisibility(0);
                        this.carteraButton.setVisibility(0);
                        BigDecimal bigDecimal = new BigDecimal(account.get("CarteraDisponible"));
                        // Negative balances are clamped to zero for display: an available value of
                        // -50.25 shows as 0, while 80.50 is passed unchanged to formatDecimalFloor
                        // after the currency code.
                        if (bigDecimal.compareTo(new BigDecimal(0)) == -1) {
                            bigDecimal = new BigDecimal(0);
                        }
                        this.carteraDisponibleText.setText(new StringBuilder(String.valueOf(this.currencyCode)).append(" ").append(AppComponents.dialogs.formatDecimalFloor(bigDecimal)).toString());
                        BigDecimal bigDecimal2 = new BigDecimal(account.get("CarteraUsada"));
                        // Same clamp for the used amount, reusing bigDecimal as the value shown.
                        if (bigDecimal2.compareTo(new BigDecimal(0)) == -1) {
                            bigDecimal = new BigDecimal(0);
                        } else {
                            bigDecimal = bigDecimal2;
                        }
                        this.carteraUsadaText.setText(new StringBuilder(String.valueOf(this.currencyCode)).append(" ").append(AppComponents.dialogs.formatDecimalFloor(bigDecimal)).toString());
                    } else {
                        this.carteraLayout.setVisibility(8);
                        this.carteraFrame.setVisibility(8);
                        this.carteraButton.setVisibility(8);
                    }
                } else {
                    this.carteraLayout.setVisibility(8);
                    this.carteraFrame.setVisibility(8);
                    this.carteraButton.setVisibility(8);
                }
                // showDateDialog parses this text by fixed positions (day 0-1, month 3-4, year
                // 6-9), so the day-first format shown here has to match that layout.
                this.dateText.setText(AppComponents.dates.formatDateDayFirst(queryOrder.getString(queryOrder.getColumnIndex("fecpro"))));
                // Each amount is shown after the currency code and also kept as a BigDecimal for
                // the currency dialog; new BigDecimal throws on a null or non-numeric column,
                // which ends the refresh through the catch below.
                this.discountText.setText(new StringBuilder(String.valueOf(this.currencyCode)).append(" ").append(AppComponents.dialogs.formatDecimalFloor(new BigDecimal(queryOrder.getString(queryOrder.getColumnIndex("descnt"))))).toString());
                this.discountAmount = new BigDecimal(queryOrder.getString(queryOrder.getColumnIndex("descnt")));
                this.taxText.setText(new StringBuilder(String.valueOf(this.currencyCode)).append(" ").append(AppComponents.dialogs.formatDecimalFloor(new BigDecimal(queryOrder.getString(queryOrder.getColumnIndex("iva"))))).toString());
                this.taxAmount = new BigDecimal(queryOrder.getString(queryOrder.getColumnIndex("iva")));
                this.totalText.setText(new StringBuilder(String.valueOf(this.currencyCode)).append(" ").append(AppComponents.dialogs.formatDecimalFloor(new BigDecimal(queryOrder.getString(queryOrder.getColumnIndex("total"))))).toString());
                this.totalAmount = new BigDecimal(queryOrder.getString(queryOrder.getColumnIndex("total")));
                // setText fires the observation TextWatcher, so every refresh writes the same
                // observation back to the database.
                this.observationInput.setText(queryOrder.getString(queryOrder.getColumnIndex("obs")));
                // Only the full load rebuilds cursors and selections; loadData(false) stops after
                // the texts.
                if (z) {
                    // onResume runs on every return to the screen, so the previous branch cursor
                    // is closed before a new one replaces it.
                    if (this.branchCursor != null) {
                        this.branchCursor.close();
                    }
                    this.branchCursor = this.app.getDataDao().listSucursales(queryOrder.getInt(queryOrder.getColumnIndex("IdSucursal")), queryOrder.getString(queryOrder.getColumnIndex("Suc")), queryOrder.getInt(queryOrder.getColumnIndex("idcntas")));
                    int i = queryOrder.getInt(queryOrder.getColumnIndex("iddesc"));
                    int i2 = queryOrder.getInt(queryOrder.getColumnIndex("idconpag"));
                    int i3 = queryOrder.getInt(queryOrder.getColumnIndex("IdSucursal"));
                    // The branch row is shown only when the account has at least one branch.
                    if (this.branchCursor.getCount() > 0) {
                        this.branchLayout.setVisibility(0);
                    } else {
                        this.branchLayout.setVisibility(8);
                    }
                    // The category section exists only in price-list mode 3, and the spinner
                    // starts disabled each time.
                    if (this.orderType == 3) {
                        this.categorySpinner.setEnabled(false);
                        this.categoryLayout.setVisibility(0);
                        int i4;
                        Cursor queryCategories = this.app.getDataDao().getCntasListaCategoria(queryOrder.getInt(queryOrder.getColumnIndex("idcntas")));
                        // Column 1 of the account's category row selects which categories are
                        // listed, and only the value 1 enables the spinner; with no row the
                        // spinner keeps its previous adapter and stays disabled.
                        if (queryCategories.moveToFirst()) {
                            if (this.categoryCursor != null) {
                                this.categoryCursor.close();
                            }
                            this.categoryCursor = this.app.getOrderDatabase().getCategories(queryCategories.getInt(1));
                            i4 = queryCategories.getInt(1);
                            if (i4 == 1) {
                                this.categorySpinner.setEnabled(true);
                            }
                            ResourceCursorAdapter cursorSpinnerAdapter = new SimpleCursorAdapter(getActivity(), R.layout.spinerlayout, this.categoryCursor, this.descColumns, this.viewIds);
                            cursorSpinnerAdapter.setDropDownViewResource(R.layout.spinerlayoutdd);
                            this.categorySpinner.setAdapter(cursorSpinnerAdapter);
                            // onResume sets skipCategorySelection right after this load, so the
                            // category listener does not treat this restore as a user change.
                            this.categorySpinner.setSelection(AppComponents.dialogs.getCursorPositionById(this.categoryId, this.categoryCursor), true);
                        }
                        queryCategories.close();
                    }
                    // Branch rows show the Nombre column, unlike the other spinners, which show
                    // _desc.
                    ResourceCursorAdapter cursorSpinnerAdapter2 = new SimpleCursorAdapter(getActivity(), R.layout.spinerlayout, this.branchCursor, this.nameColumns, this.viewIds);
                    cursorSpinnerAdapter2.setDropDownViewResource(R.layout.spinerlayoutdd);
                    // Stored discount, branch and payment ids are mapped to cursor positions; the
                    // discount and payment adapters were attached in onViewCreated, the branch
                    // adapter just above.
                    this.discountSpinner.setSelection(AppComponents.dialogs.getCursorPositionById(i, this.discountCursor), true);
                    this.branchSpinner.setAdapter(cursorSpinnerAdapter2);
                    this.branchSpinner.setSelection(AppComponents.dialogs.getCursorPositionById(i3, this.branchCursor), true);
                    this.paymentSpinner.setSelection(AppComponents.dialogs.getCursorPositionById(i2, this.paymentCursor), true);
                }
            }
            if (queryOrder != null) {
                queryOrder.close();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The full load runs on every resume, so returning from an activity started here
            // re-reads the order row and rebuilds the spinners.
            loadData(true);
            this.skipCategorySelection = true;
            String orderAmount = this.app.getOrderDatabase().getSubtotal(this.orderId);
            // Account and date stay editable only for state 1 with a zero subtotal: state 1 with
            // "0.00" keeps both frames, state 1 with "12.50" hides them, and any other state hides
            // them; Double.valueOf throws on a null or non-numeric subtotal and the catch only
            // logs it.
            if (this.orderState != 1 || Double.valueOf(orderAmount.trim()).doubleValue() != 0.0d) {
                this.accountFrame.setVisibility(8);
                this.dateFrame.setVisibility(8);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The layout is inflated without attaching it to the container, and the theme helper is
        // applied to the whole tree before it is returned.
        View inflate = layoutInflater.inflate(R.layout.frm_fragment_info_pedido, viewGroup, false);
        AppComponents.theme.applyTheme(inflate, this ,true);
        return inflate;
    }

    @Override
    public void onDestroyView() {
        // The discount and payment cursors are opened again in onViewCreated, so they are closed
        // together with the view.
        super.onDestroyView();
        if (this.discountCursor != null) {
            this.discountCursor.close();
        }
        if (this.paymentCursor != null) {
            this.paymentCursor.close();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Views are looked up before the app color is applied to them below.
        this.carteraFrame = (FrameLayout) view.findViewById(R.id.FrameLayoutCartera);
        this.rightFrame = (FrameLayout) view.findViewById(R.id.flright);
        this.dateBackgroundFrame = (FrameLayout) view.findViewById(R.id.btnFecha);
        this.carteraLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutCartera);
        this.carteraUsadaText = (AppCompatTextView) view.findViewById(R.id.tvCarteraUsada);
        this.carteraDisponibleText = (AppCompatTextView) view.findViewById(R.id.tvCarteraDisponible);
        this.carteraButton = (Button) view.findViewById(R.id.btnCartera);
        this.branchLayout = (LinearLayout) view.findViewById(R.id.llSucursales);
        this.branchSpinner = (Spinner) view.findViewById(R.id.spnSucursales);

        // Apply theme colors
        this.carteraButton.setBackgroundColor(AppComponents.dialogs.getAppColor(getContext()));
        this.rightFrame.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor(getContext())));
        this.dateBackgroundFrame.setBackground(AppComponents.theme.createTintedBackground(AppComponents.dialogs.getAppColor(getContext())));

        // Initialize data
        this.app = (appPedidos) getContext().getApplicationContext();
        // The hosting activity must provide idMovil, ide, idu, mnd and est; idMovil is turned into
        // the local order id that every query and update here uses, and an intent without extras
        // fails right here.
        Bundle extras = getActivity().getIntent().getExtras();
        this.orderId = this.app.getOrderDatabase().getLocalOrderId(extras.getString("idMovil"));
        this.companyId = extras.getInt("ide");
        this.userId = extras.getInt("idu");
        this.currencyCode = extras.getString("mnd");
        this.orderState = extras.getInt("est");
        // Both cursors live as long as the view; the spinner handlers move them to the chosen row
        // before reading column 0.
        this.discountCursor = this.app.getOrderDatabase().queryDiscounts(this.companyId);
        this.paymentCursor = this.app.getOrderDatabase().queryPaymentTerms();
        this.currencyButton = (Button) view.findViewById(R.id.btnMoneda);
        this.accountInput = (EditText) view.findViewById(R.id.txtCuenta);
        this.dateText = (AppCompatTextView) view.findViewById(R.id.txtFecha);
        this.observationInput = (EditText) view.findViewById(R.id.txtObservacion);
        this.discountText = (AppCompatTextView) view.findViewById(R.id.txtDescuento);
        this.taxText = (AppCompatTextView) view.findViewById(R.id.txtIva);
        this.totalText = (AppCompatTextView) view.findViewById(R.id.txtTotal);
        // accountFrame and rightFrame are the same view (flright), as are dateFrame and
        // dateBackgroundFrame (btnFecha), so hiding one hides the other.
        this.accountFrame = (FrameLayout) view.findViewById(R.id.flright);
        this.dateFrame = (FrameLayout) view.findViewById(R.id.btnFecha);
        AppCompatTextView tvPayCondition = (AppCompatTextView) view.findViewById(R.id.tvTexto_004);
        this.discountLabel = (AppCompatTextView) view.findViewById(R.id.tvTexto_005);
        this.discountSpinner = (Spinner) view.findViewById(R.id.spnDescuento);
        this.paymentSpinner = (Spinner) view.findViewById(R.id.spnCondicion);
        this.accountInputLayout = (TextInputLayout) view.findViewById(R.id.txInput_00);
        this.dateInputLayout = (TextInputLayout) view.findViewById(R.id.txInput_01);

        // Apply input styles
        AppComponents.dialogs.tintTextInputLayout(getContext(), this.accountInputLayout);
        AppComponents.dialogs.tintTextInputLayout(getContext(), this.dateInputLayout);

        // The account cannot be typed; tapping accountFrame opens the account list instead.
        this.accountInput.setEnabled(false);
        // Passes a 2000 limit for the observation field to the shared helper.
        AppComponents.dialogs.setTrimmedInputLength("", this.observationInput, 2000);

        // Setup adapters
        ResourceCursorAdapter cursorSpinnerAdapter = new SimpleCursorAdapter(getActivity(), R.layout.spinerlayout, this.discountCursor, this.descColumns, this.viewIds);
        cursorSpinnerAdapter.setDropDownViewResource(R.layout.spinerlayoutdd);
        this.discountSpinner.setAdapter(cursorSpinnerAdapter);
        ResourceCursorAdapter cursorSpinnerAdapter2 = new SimpleCursorAdapter(getActivity(), R.layout.spinerlayout, this.paymentCursor, this.descColumns, this.viewIds);
        cursorSpinnerAdapter2.setDropDownViewResource(R.layout.spinerlayoutdd);
        this.paymentSpinner.setAdapter(cursorSpinnerAdapter2);

        // A conversion rate and a second currency name are loaded only when the route's customer
        // id differs from its priority; otherwise exchangeRate stays "0" and currencyName empty.
        RouteRecord todayRoute = this.app.getCurrentRoute();
        if (todayRoute.getCustomerId() != todayRoute.getPriority()) {
            this.exchangeRate = this.app.getParameterStore().getExchangeRate(todayRoute.getId(), todayRoute.getCustomerId(), todayRoute.getPriority());
            this.currencyName = todayRoute.getName();
        }
        // The discount label joins the route code and status, so code "X" with status 5 gives "X 5
        // %:".
        this.discountLabel.setText(todayRoute.getCode() + " " + String.valueOf(todayRoute.getStatus()) + " %:");

        // Setup click listeners
        this.dateFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current day-first text is passed so the picker opens on the order's date; an
                // empty text leaves the picker at its default.
                showDateDialog(InfoPedidoFragment.this.dateText.getText().toString());
            }
        });
        this.carteraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order row is read again at click time; the column at index 2 is sent as
                // IdCuenta, together with the Pedidos section code and the cartera screen code.
                Cursor queryOrder = InfoPedidoFragment.this.app.getOrderDatabase().queryOrder(InfoPedidoFragment.this.orderId);
                if (queryOrder.moveToFirst()) {
                    int i = queryOrder.getInt(2);
                    Intent intent = new Intent(InfoPedidoFragment.this.getContext(), frmPedidosMaster.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("IdCuenta", i);
                    bundle.putInt("ide", InfoPedidoFragment.this.companyId);
                    bundle.putString("mnd", InfoPedidoFragment.this.currencyCode);
                    bundle.putInt("idu", InfoPedidoFragment.this.userId);
                    bundle.putInt("ID_FRAGMENT", 200);
                    int code = Section.Pedidos.getCode();
                    int code2 = ScreenId.FrmPedidosCartera.getCode();
                    bundle.putString("nombreModulo", "Cartera");
                    bundle.putInt("idModulo", code);
                    bundle.putInt("subModulo", code2);
                    intent.putExtras(bundle);
                    InfoPedidoFragment.this.startActivity(intent);
                } else {
                    // With no order row the user is asked to choose an account first; the cursor
                    // is closed after either branch.
                    AppComponents.dialogs.showMsgboxInflater("Debe seleccionar una cuenta para ver la cartera del cliente.", InfoPedidoFragment.this.getActivity(), InfoPedidoFragment.this.getActivity().getLayoutInflater());
                }
                queryOrder.close();
            }
        });
        this.accountFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the account list with the current order, company, user, payment term,
                // price list, category and customer; onResume re-reads the order when this
                // fragment comes back.
                Intent intent = new Intent(InfoPedidoFragment.this.getActivity(),frmListaCuentasActivity.class);
                intent.putExtra("idp", InfoPedidoFragment.this.orderId);
                intent.putExtra("ide", InfoPedidoFragment.this.companyId);
                intent.putExtra("idu", InfoPedidoFragment.this.userId);
                intent.putExtra("tipo", "ped");
                // Reads column 0 at whatever row the payment cursor sits on, which is the row the
                // payment handler last moved to.
                intent.putExtra("condP", InfoPedidoFragment.this.paymentCursor.getInt(0));
                intent.putExtra("IdListaActual",InfoPedidoFragment.this.priceListId);
                intent.putExtra("IdCategoriaActual",InfoPedidoFragment.this.categoryId);
                intent.putExtra("IdClienteActual", InfoPedidoFragment.this.customerId);
                intent.putExtra("idModuloPadre", Section.Pedidos.getCode());
                intent.putExtra("nombreModulo", "Lista de " + AppComponents.dialogs.getModuleName(InfoPedidoFragment.this.getContext(), Section.Cuentas));
                InfoPedidoFragment.this.startActivity(intent);
            }
        });
        this.discountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                try {
                    // The cursor is moved to the chosen row before column 0 is stored as the
                    // order's discount; loadData(false) then refreshes the discount, tax and total
                    // texts without touching spinner selections.
                    InfoPedidoFragment.this.discountCursor.moveToPosition(i);
                    InfoPedidoFragment.this.app.getOrderDatabase().updateDiscount(InfoPedidoFragment.this.orderId, InfoPedidoFragment.this.discountCursor.getInt(0));
                    InfoPedidoFragment.this.loadData(false);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        });
        this.paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                try {
                    // Same pattern: move to the row, then store column 0 as the payment term; the
                    // amounts are not refreshed here.
                    InfoPedidoFragment.this.paymentCursor.moveToPosition(i);
                    InfoPedidoFragment.this.app.getOrderDatabase().updatePaymentTerms(InfoPedidoFragment.this.orderId, InfoPedidoFragment.this.paymentCursor.getInt(0));
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        });
        this.branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                try {
                    // Stores column 0 and column 1 of the chosen branch row for the order.
                    InfoPedidoFragment.this.branchCursor.moveToPosition(i);
                    InfoPedidoFragment.this.app.getOrderDatabase().updateBranch(InfoPedidoFragment.this.orderId, InfoPedidoFragment.this.branchCursor.getInt(0), InfoPedidoFragment.this.branchCursor.getString(1));
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        });
        this.currencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds three HTML rows, discount, tax and total, each multiplied by
                // exchangeRate: with a rate of "3.5" and a total of 100 the total row shows
                // formatDecimalFloor of 350.0, and with the default "0" every row shows zero.
                String concat = "<div>" + new StringBuilder("<b>Descuento ").append(InfoPedidoFragment.this.currencyName).append(": </b>\t").toString() + AppComponents.dialogs.formatDecimalFloor(new BigDecimal(InfoPedidoFragment.this.exchangeRate).multiply(InfoPedidoFragment.this.discountAmount)) + "</div>";
                // The tax row label is the route code followed by the currency name, matching the
                // discount label built above.
                concat = new StringBuilder(String.valueOf(concat)).append("<div><b>").append(InfoPedidoFragment.this.app.getCurrentRoute().getCode()).append(" ").append(InfoPedidoFragment.this.currencyName).append(": </b>\t\t\t\t").toString() + AppComponents.dialogs.formatDecimalFloor(new BigDecimal(InfoPedidoFragment.this.exchangeRate).multiply(InfoPedidoFragment.this.taxAmount)) + "</div>";
                concat = new StringBuilder(String.valueOf(concat)).append("<div><b>").append("Total").append(" ").append(InfoPedidoFragment.this.currencyName).append(": </b>\t\t\t").toString() + AppComponents.dialogs.formatDecimalFloor(new BigDecimal(InfoPedidoFragment.this.exchangeRate).multiply(InfoPedidoFragment.this.totalAmount)) + "</div>";
                AppComponents.dialogs.showInfoBox("Total de Pedido", concat, InfoPedidoFragment.this.getActivity(), InfoPedidoFragment.this.getActivity().getLayoutInflater());
            }
        });
        this.observationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    InfoPedidoFragment.this.app.getOrderDatabase().updateObservation(InfoPedidoFragment.this.orderId, editable.toString());
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        });

        // Check visibility
        if (this.orderState != 1) {
            this.accountFrame.setVisibility(8);
            this.dateFrame.setVisibility(8);
        }
        // Read here, before onResume, so loadData knows whether to build the category section.
        this.orderType = this.app.getParameterStore().getListaPrecio(this.companyId);
        if (this.orderType == 3) {
            this.categoryLayout = (LinearLayout) view.findViewById(R.id.llCategoriaPedido);
            this.categorySpinner = (Spinner) view.findViewById(R.id.spnCategoria);
            this.categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                    try {
                        // The cursor is moved first so every branch below can read the chosen
                        // category id from column 0.
                        InfoPedidoFragment.this.categoryCursor.moveToPosition(i);
                        // First event after a resume: the restored selection is accepted, and only
                        // an order with no category (0) takes the current row and stores it.
                        if (InfoPedidoFragment.this.skipCategorySelection) {
                            if (InfoPedidoFragment.this.categoryId == 0) {
                                InfoPedidoFragment.this.categoryId = InfoPedidoFragment.this.categoryCursor.getInt(0);
                                InfoPedidoFragment.this.app.getOrderDatabase().updateOrderCategory(InfoPedidoFragment.this.orderId, InfoPedidoFragment.this.categoryCursor.getInt(0));
                            }
                        } else if (InfoPedidoFragment.this.categoryRestorePending) {
                            // The reselection made by the cancel button: categoryId is set from
                            // the row without any database write, and the flag is cleared.
                            InfoPedidoFragment.this.categoryId = InfoPedidoFragment.this.categoryCursor.getInt(0);
                            InfoPedidoFragment.this.categoryRestorePending = false;
                        } else if (InfoPedidoFragment.this.hasTempDetail()) {
                            // The change deletes the detail rows, so it waits for the user's answer;
                            // cancelling puts the stored category back on the spinner.
                            View.OnClickListener confirm = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // The confirm action reads the cursor at click time, so it
                                        // relies on the cursor still being at the chosen row; the
                                        // temporary detail is deleted before the new category is
                                        // stored and the amounts reloaded.
                                        InfoPedidoFragment.this.app.getOrderDatabase().deleteTempDetail(0);
                                        InfoPedidoFragment.this.categoryId = InfoPedidoFragment.this.categoryCursor.getInt(0);
                                        InfoPedidoFragment.this.app.getOrderDatabase().updateOrderCategory(InfoPedidoFragment.this.orderId, InfoPedidoFragment.this.categoryCursor.getInt(0));
                                        InfoPedidoFragment.this.loadData(false);
                                    } catch (Exception e) {
                                        Timber.e(e);
                                    }
                                }
                            };
                            View.OnClickListener cancel = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    InfoPedidoFragment.this.categoryRestorePending = true;
                                    // Setting the flag first makes the listener accept this
                                    // programmatic selection of the stored category instead of
                                    // prompting again.
                                    InfoPedidoFragment.this.categorySpinner.setSelection(AppComponents.dialogs.getCursorPositionById(InfoPedidoFragment.this.categoryId, InfoPedidoFragment.this.categoryCursor), true);
                                }
                            };
                            // Until the user answers, categoryId and the database keep the old
                            // category while the spinner already shows the new one.
                            AppComponents.dialogs.showConfirmDialogButtons(getString(R.string.app_name), "Al cambiar de categoría se perderá el detalle del pedido. ¿Desea realizar esta acción?", getContext(), getActivity().getLayoutInflater(), confirm, cancel, R.string.aceptar_string, R.string.cancelar_string);
                        } else {
                            // Without temporary detail rows the change is stored at once.
                            InfoPedidoFragment.this.categoryId = InfoPedidoFragment.this.categoryCursor.getInt(0);
                            InfoPedidoFragment.this.app.getOrderDatabase().updateOrderCategory(InfoPedidoFragment.this.orderId, InfoPedidoFragment.this.categoryCursor.getInt(0));
                        }
                        // Cleared after every handled event, so the skip rule covers only the
                        // first event after a resume; an exception above jumps past this line and
                        // leaves the flag set.
                        InfoPedidoFragment.this.skipCategorySelection = false;
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            });
        }
        try {
            // The account label text comes from the stored labels; when they are null or cannot be
            // read the layout's own text stays.
            Etiquetas loadEtiquetas = MscUtils.parseEtiquetas(app.getOrderDatabase());
            if (loadEtiquetas != null) {
                ((TextView) view.findViewById(R.id.tvTexto_000)).setText(loadEtiquetas.getLblCuenta() + ":");
            }
        } catch (Exception e2) {
            Timber.e(e2);
        }
    }


    private void showDateDialog(String str) {
        appPedidos.currentMethod = "frmPedidoInfo.fechaDialog(String fecha)";
        appPedidos.hideKeyboard(getActivity());

        // Create dialog
        AlertDialog dialogDate = AppComponents.dialogs.showDatePickerDialog(getActivity(), "Seleccione la Fecha");

        final DatePicker datePicker = (DatePicker) dialogDate.findViewById(R.id.dpFecha);
        // The text is read by fixed positions, and the month is lowered by one because DatePicker
        // months start at 0.
        if (!str.equals("")) {
            datePicker.updateDate(Integer.parseInt(str.substring(6, 10)), Integer.parseInt(str.substring(3, 5)) - 1, Integer.parseInt(str.substring(0, 2)));
        }
        // Days before today cannot be picked; subtracting a second keeps the current moment inside
        // the allowed range so today stays selectable.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);

        // Apply theme color to OK button
        Button btnOk = (Button) dialogDate.findViewById(R.id.btnOk);
        btnOk.setBackgroundColor(AppComponents.dialogs.getAppColor(getContext()));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    datePicker.requestFocus();
                    Calendar instance = Calendar.getInstance();

                    // The display text is dd/MM/yyyy with the month raised back by one, the layout
                    // this dialog parses when it opens.
                    String newDateStr = String.valueOf(padTwoDigits(datePicker.getDayOfMonth()) + "/" + padTwoDigits(datePicker.getMonth() + 1) + "/" + datePicker.getYear());

                    // The day comes from the picker but the time comes from the clock. Calendar
                    // fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, and they are
                    // zero-padded.
                    String newDateTimeStr = String.valueOf(datePicker.getYear() + "-" + padTwoDigits(datePicker.getMonth() + 1) + "-" + padTwoDigits(datePicker.getDayOfMonth()) + " " + padTwoDigits(instance.get(11)) + ":" + padTwoDigits(instance.get(12)) + ":" + padTwoDigits(instance.get(13)));

                    dateText.setText(newDateStr);
                    discountText.requestFocus();
                    // Two fields are written: updateOrderDate gets the current time through
                    // formatDateTime, while updateOrderDateTime gets the picked day with the clock
                    // time built above.
                    app.getOrderDatabase().updateOrderDate(orderId, AppComponents.dialogs.formatDateTime(new Date()));
                    app.getOrderDatabase().updateOrderDateTime(orderId, newDateTimeStr);
                    // The dialog closes only when every step succeeds; on an exception it stays
                    // open and the error is logged.
                    dialogDate.dismiss();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        });
    }
}
