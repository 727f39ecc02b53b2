/*
 * Shows one product's details from the launching intent's extras, adding tax to the price using
 * the percentage held by the current route record. Rows of extra attributes are read from the
 * PRDTSCA table into a cursor kept in a field. CampoAdapter binds those rows into the list, and
 * onDestroy closes the cursor. onCreate, onPause and onResume each log screen use through
 * MscUtils.recordAppUse with their own lifecycle stage.
 */
package com.quavebex.corp.orders;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.util.CustomListView;
import com.quavebex.util.MscUtils;

import app.records.RouteRecord;

import corp.msc.pro.R;

public class frmProducto extends Activity {
	CustomListView campos;
	appPedidos app;
    RouteRecord flags;
    Cursor mycursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Stores a label for the running method in a static field on the application class; the
		// adapter methods below overwrite it the same way.
		appPedidos.currentMethod = "frmProducto.onCreate(Bundle savedInstanceState)";

		// view setup
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView, or Android throws when the feature
		// is requested after content is added.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmproducto);

		// app setup
        Section currentSection = Section.Productos;
        ScreenId currentId = ScreenId.FrmProducto;
        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent currentStage = LifecycleEvent.onCreate;
        currentSection.getCode();
        currentId.getCode();
        // Logs entry to this screen with the onCreate stage; onPause and onResume log the same
        // section, screen and action with their own stage.
        MscUtils.recordAppUse(getApplicationContext(), currentSection.getCode(), currentId.getCode(), action, currentStage);

		app = (appPedidos) getApplication();
        // The route record's status is read below as the tax percentage.
        flags = app.getCurrentRoute();
		AppComponents.dialogs.applyTheme(this);

		// ui elements
		TextView lblNombre = (TextView) findViewById(R.id.txtNombre);
		TextView lblCodigo = (TextView) findViewById(R.id.txtCodigo);
		TextView lblTipo = (TextView) findViewById(R.id.txtTipo);
		TextView lblDispocion = (TextView) findViewById(R.id.txtDisponibilidad);
		TextView lblPrecio = (TextView) findViewById(R.id.txtPrecio);
		TextView lblExistencias = (TextView) findViewById(R.id.txtExistencias);
		TextView lblCodigoBarra = (TextView) findViewById(R.id.txtCodBarra);
		TextView lblUnidadMedida= (TextView) findViewById(R.id.txtUnidadMedida);
		TextView lblAlmacen = (TextView) findViewById(R.id.txtAlmacen);
		TextView lblPrecioSinIva = (TextView) findViewById(R.id.txtPrecioSinIva);


		ImageView ivImagen = (ImageView) findViewById(R.id.ibFoto);
		campos = (CustomListView) findViewById(R.id.gvCampos);

		// getting variables passed when activity starts
		final Bundle data = getIntent().getExtras();

		// update ui with activity variables
		lblNombre.setText(data.getString("nom"));
		lblCodigo.setText(data.getString("cod"));
		lblTipo.setText(data.getString("tipprdts"));

		// get tax settings from flags
        Double iva = Double.parseDouble(String.valueOf(flags.getStatus())) / 100;

		// calcular precio
		Double precio = Double.parseDouble(data.getString("prc"));
		// The status is divided by 100 to get a rate, so status 16 gives 0.16, and a "prc" of
		// "100" gives 100 * 1.16 = 116.
		Double precio_iva = precio * (1 + Double.parseDouble(String.valueOf(iva)));

		// display formatted prices with currency descriptor
		lblPrecio.setText( data.getString("mnd")+" "+ AppComponents.dialogs.formatDecimalHalfEven(precio_iva));
		// The price without tax is the raw "prc" value parsed again, shown with the same currency
		// prefix "mnd".
		lblPrecioSinIva.setText( data.getString("mnd")+" "+ AppComponents.dialogs.formatDecimalHalfEven(Double.parseDouble(data.getString("prc"))));

		// Bundle.getInt returns 0 when the key is absent, so missing stock or availability shows
		// as a formatted zero.
		lblExistencias.setText(AppComponents.dialogs.formatInteger(data.getInt("exist")));
		lblDispocion.setText(AppComponents.dialogs.formatInteger(data.getInt("disp")));
		lblCodigoBarra.setText(data.getString("codbrr"));
		lblUnidadMedida.setText(data.getString("unimed"));
		lblAlmacen.setText(data.getString("alm"));

		// R.drawable.gridproductos is passed as the fallback image when the "img" value cannot be
		// loaded.
		AppComponents.dialogs.loadImage(getApplicationContext(), ivImagen, data.getString("img"), R.drawable.gridproductos, Section.Productos);

		// asignar clicks a botones
		FrameLayout btnVolver = (FrameLayout) findViewById(R.id.btnVolver);

		// Tapping the photo opens a larger dialog built from the same "img" value and fallback
		// drawable.
		ivImagen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppComponents.dialogs.showDrawableDialog(data.getString("img"), frmProducto.this, getLayoutInflater(), R.drawable.gridproductos, Section.Productos);
			}
		});

		btnVolver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the activity returns to the screen that started it; onDestroy then
				// closes the cursor.
				frmProducto.this.finish();
			}
		});

		// campos dinámicos
		campos.setVerticalScrollBarEnabled(false);

		// idp is aliased to _id because CursorAdapter needs an _id column, so the columns are 0
		// _id, 1 _desc, 2 val, ordered by idc.
		mycursor = ((appPedidos) getApplicationContext()).getOrderDatabase().query("SELECT DISTINCT idp _id, _desc, val FROM PRDTSCA Where idp="+data.getInt("id")+" order by idc");

		CampoAdapter cursorAdapter = new CampoAdapter(this, mycursor);
		campos.setDividerHeight(0);
		campos.setAdapter(cursorAdapter);
		campos.setExpanded(true);

        ((LinearLayout) findViewById(R.id.llDatos)).setBackgroundColor(AppComponents.dialogs.getAppColor(this));

	}


	@Override
	protected void onPause() {
		super.onPause();

        Section currentSection = Section.Productos;
        ScreenId currentId = ScreenId.FrmProducto;
        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent currentStage = LifecycleEvent.onPause;
        currentSection.getCode();
        currentId.getCode();
        // Records the pause stage so time spent on this screen can be bounded.
        MscUtils.recordAppUse(getApplicationContext(), currentSection.getCode(), currentId.getCode(), action, currentStage);
	}

	@Override
	protected void onResume() {
		super.onResume();

        Section currentSection = Section.Productos;
        ScreenId currentId = ScreenId.FrmProducto;
        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent currentStage = LifecycleEvent.onResume;
        currentSection.getCode();
        currentId.getCode();
        // Records the resume stage when the screen returns to the foreground.
        MscUtils.recordAppUse(getApplicationContext(), currentSection.getCode(), currentId.getCode(), action, currentStage);
	}

	@Override
	protected void onDestroy() {
		// The null check covers a destroy that happens before the query assigned the cursor.
		if (mycursor != null) {
			mycursor.close();
		}
		super.onDestroy();
	}

    /**
     * Inflates one label and value row for each attribute record in the cursor.
     */
    public class CampoAdapter extends CursorAdapter {
        LayoutInflater inflater;
        int cnt;
        int lastPosition = -1;

        public CampoAdapter(Context context, Cursor c) {
            // Flag 1 is CursorAdapter.FLAG_AUTO_REQUERY.
            super(context, c, 1);
            appPedidos.currentMethod = "frmProducto.adCampos(Context context, Cursor c)";
            inflater = LayoutInflater.from(context);
            // The row count is taken once here and then drives getViewTypeCount.
            cnt = c.getCount();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            appPedidos.currentMethod = "frmProducto.bindView(View view, Context context, Cursor cursor)";
            TextView titulo = (TextView) view.findViewById(R.id.tvEtiqueta);
            // Column 1 (_desc) becomes the label, tinted with the app colour below.
            titulo.setText(cursor.getString(1));

            // Column 2 (val) becomes the value text.
            String desc = cursor.getString(2);
            TextView description = ((TextView) view.findViewById(R.id.tvDescripcion));
            description.setText(desc);

            titulo.setTextColor(AppComponents.dialogs.getAppColor(context));

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            appPedidos.currentMethod = "frmProducto.newView(Context context, Cursor cursor, ViewGroup parent)";
            View view = inflater.inflate(R.layout.itemproducto_gv, parent, false);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // A list needs at least one view type, so an empty cursor reports 1; five rows report
            // 5.
            return (cnt <= 0) ? 1 : cnt;
        }

        @Override
        public int getItemViewType(int Position) {
            // A type is returned only when the position equals lastPosition. lastPosition starts
            // at -1, which matches no row, so every row gets IGNORE_ITEM_VIEW_TYPE and the list
            // does not recycle its views.
            return (lastPosition == Position) ? Position : Adapter.IGNORE_ITEM_VIEW_TYPE;
        }
    }
}
