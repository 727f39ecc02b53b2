/*
 * Product detail screen inside the frmMasterPage shell. onCreate inflates frm_detalle_producto
 * into contenidoLayout and fills its views from the launching intent's extras, which
 * frmListaProductos.onAction builds. It shows the price with and without a rate taken from the
 * current route, loads the product image with a blurred copy, and lists extra fields for the
 * product from the PRDTSCA table through CampoAdapter. That adapter owns the query cursor, and
 * onDestroy releases it.
 */
package com.quavebex.corp.msc15.productos.Activity;

import timber.log.Timber;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.cursoradapter.widget.CursorAdapter;

import app.records.RouteRecord;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.CustomListView;

import corp.msc.pro.R;

@SuppressWarnings({"ALL", "MalformedFormatString"})
public class frmDetalleProducto extends frmMasterPage {

    private ImageView productImage;
    private ImageView blurredImage;
    private CampoAdapter campoAdapter;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(frmDetalleProducto.this);
        final View content = inflater.inflate(R.layout.frm_detalle_producto, null);
        contenidoLayout.addView(content);
        nombreActividadCard.setVisibility(View.GONE);
        // The page's "+" has no action on the product detail.
        findViewById(R.id.llAgregar).setVisibility(View.GONE);

        // Se llena la informacion con el Bundle recibido
        Bundle extras = getIntent().getExtras();
        TextView txtNombre = (TextView) findViewById(R.id.txtNombre);
        TextView txtCodigo = (TextView) findViewById(R.id.txtCodigo);
        TextView txtTipo = (TextView) findViewById(R.id.txtTipo);
        TextView txtPrecio = (TextView) findViewById(R.id.txtPrecio);
        TextView txtPrecioSinIva = (TextView) findViewById(R.id.txtPrecioSinIva);
        TextView txtExistencias = (TextView) findViewById(R.id.txtExistencias);
        TextView txtDispo = (TextView) findViewById(R.id.txtDisponibilidad);
        TextView txtCodBarra = (TextView) findViewById(R.id.txtCodBarra);
        TextView txtUnidadMedida = (TextView) findViewById(R.id.txtUnidadMedida);
        TextView txtAlmacen = (TextView) findViewById(R.id.txtAlmacen);
        productImage = (ImageView) findViewById(R.id.imgProducto);
        // blurImage is looked up in the inflated content, and the other views through the
        // activity, after contenidoLayout has received that content.
        blurredImage = (ImageView) content.findViewById(R.id.blurImage);
        CustomListView gvCampos = (CustomListView) findViewById(R.id.gvCampos);

        appPedidos app = (appPedidos) getApplication();
        RouteRecord r = app.getCurrentRoute();
        // Each extras read falls back to "" or 0 when the intent carries no extras bundle at all.
        txtNombre.setText(extras != null ? extras.getString("nom") : "");
        txtCodigo.setText(extras != null ? extras.getString("cod") : "");
        txtTipo.setText(extras != null ? extras.getString("tipprdts") : "");

        // The route's getStatus value is parsed and divided by 100, so 16 gives 0.16.
        Double iva = Double.parseDouble(String.valueOf(r.getStatus())) / 100;
        double price = Double.parseDouble(extras != null ? extras.getString("prc") : "0");
        // Gross price: a "prc" of 100 with iva 0.16 gives 116.0. The String.valueOf and parse
        // round trip returns the same double.
        Double priceIva = price * (1 + Double.parseDouble(String.valueOf(iva)));

        // Both prices get half-even formatting from AppComponents.dialogs and a prefix of the
        // "mnd" extra. The net price parses "prc" again, so it matches price.
        txtPrecio.setText(String.format("%s %s",
                extras != null ? extras.getString("mnd") : "",
                AppComponents.dialogs.formatDecimalHalfEven(priceIva)));
        txtPrecioSinIva.setText(String.format("%s %s", extras != null ? extras.getString("mnd") : "", AppComponents.dialogs.formatDecimalHalfEven(Double.parseDouble(extras != null ? extras.getString("prc") : "0"))));
        AppComponents.dialogs.loadImage(frmDetalleProducto.this, productImage, extras != null ? extras.getString("img") : "", R.drawable.gridproductos, Section.Productos);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;

        // The blur reads whatever productImage holds right after loadImage returns. If that is not
        // a BitmapDrawable, the cast throws, the exception is logged, and blurImage keeps its
        // layout content.
        try {
            Bitmap bitmap = AppComponents.theme.blurBitmap(frmDetalleProducto.this, ((BitmapDrawable) productImage.getDrawable()).getBitmap(), 25);
            blurredImage.setImageBitmap(bitmap);
        } catch (Exception ex) {
            Timber.e(ex);
        }
        // Tapping opens the same "img" extra in a dialog, with the same drawable and section
        // passed to loadImage.
        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppComponents.dialogs.showDrawableDialog(extras != null ? extras.getString("img") : "", frmDetalleProducto.this, getLayoutInflater(), R.drawable.gridproductos, Section.Productos);
            }
        });
        // Missing int extras read as 0, so stock and availability then show a formatted 0.
        txtExistencias.setText(AppComponents.dialogs.formatInteger(extras != null ? extras.getInt("exist") : 0));
        txtDispo.setText(AppComponents.dialogs.formatInteger(extras != null ? extras.getInt("disp") : 0));
        txtCodBarra.setText(extras != null ? extras.getString("codbrr") : "");
        txtUnidadMedida.setText(extras != null ? extras.getString("unimed") : "");
        txtAlmacen.setText(extras != null ? extras.getString("alm") : "");
        gvCampos.setVerticalScrollBarEnabled(false);

        // Reads label/value pairs for the product id in idc order. idp is aliased to _id because
        // CursorAdapter needs an _id column. With no extras, the query uses id 0.
        Cursor ca = ((appPedidos) getApplicationContext()).getOrderDatabase().query("SELECT DISTINCT idp _id, _desc, val FROM PRDTSCA Where idp=" + (extras != null ? extras.getInt("id") : 0) + " order by idc");
        CardView card = (CardView) findViewById(R.id.cv_gvCampos);

        // The card is switched visible only when the query returned at least one row; otherwise it
        // keeps its layout visibility.
        if ((ca != null) && (ca.moveToFirst()))
            card.setVisibility(View.VISIBLE);

        CampoAdapter ad = new CampoAdapter(frmDetalleProducto.this, ca);
        // Kept in a field so that onDestroy can close the cursor through the adapter.
        campoAdapter = ad;
        gvCampos.setDividerHeight(0);
        gvCampos.setAdapter(ad);
        gvCampos.setExpanded(true);
        AppComponents.dialogs.applyTheme(frmDetalleProducto.this);
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the PRDTSCA cursor. The null check covers an onCreate that
        // ended before the adapter existed.
        if (campoAdapter != null) {
            campoAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    // Binds each PRDTSCA row into an itemproducto_gv view, with _desc as the label in the app
    // color and val as the description text.
    private class CampoAdapter extends CursorAdapter {
        int count;
        LayoutInflater inflater;
        int selectedPosition = -1;

        @Override
        public int getItemViewType(int position) {
            // Rows other than selectedPosition return -1, which is
            // AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not recycle those row views.
            if (selectedPosition == position) {
                return position;
            }
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            // ListView needs at least one view type, so an empty cursor still reports 1. Otherwise
            // the row count is used, which keeps a position returned as a type below it.
            return (count <= 0 ? 1 : count);
        }

        CampoAdapter(Context context, Cursor c) {
            // Flag 1 is CursorAdapter.FLAG_AUTO_REQUERY.
            super(context, c, 1);
            appPedidos.currentMethod = "frmProducto.adCampos(Context context, Cursor c)";
            inflater = LayoutInflater.from(context);
            // Counted once here, so a later cursor swap does not change getViewTypeCount.
            count = c.getCount();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            appPedidos.currentMethod = "frmProducto.bindView(View view, Context context, Cursor cursor)";
            TextView tvEtiqueta = (TextView) view.findViewById(R.id.tvEtiqueta);
            // Indexes follow the SELECT order: 0 is _id, 1 is _desc and 2 is val.
            tvEtiqueta.setText(cursor.getString(1));
            String data = cursor.getString(2);
            ((TextView) view.findViewById(R.id.tvDescripcion)).setText(data);
            tvEtiqueta.setTextColor(AppComponents.dialogs.getAppColor(context));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            appPedidos.currentMethod = "frmProducto.newView(Context context, Cursor cursor, ViewGroup parent)";
            // attachToRoot is false so that the ListView attaches the row.
            final View view = inflater.inflate(R.layout.itemproducto_gv, parent, false);
            return view;
        }

    }


}
