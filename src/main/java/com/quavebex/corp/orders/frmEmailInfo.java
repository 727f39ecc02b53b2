/*
 * Edits an e-mail draft kept in the TMPEMAIL table through AgendaDao. Each text field writes its
 * value back on every change. onResume reads the row back into the fields and, when no date is
 * stored, fills in a default date. The "est" and "_id" extras set the mode. The send button shows
 * only when est is 1 and _id is nonzero, and est 2 or 3 makes the form read-only. Tapping the
 * contact opens the account list with this screen's extras, and the date frame opens a picker that
 * stores the chosen date. Send looks up the contact's address in CNTAS through DataDao and passes
 * it to an ACTION_SEND chooser. Most draft accesses here call touch() first and flush() or
 * refresh() afterwards.
 */
package com.quavebex.corp.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quavebex.corp.msc15.cuentas.frmListaCuentasActivity;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.entidades.ContactInfo;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;

import app.db.AgendaDao;
import app.db.DataDao;
import app.db.OrderDatabase;

import java.util.Date;

import timber.log.Timber;

public class frmEmailInfo extends Activity
{
	EditText txtContacto;
	EditText txtAsunto;
	EditText txtCopia;
	EditText txtFecIni;
	EditText txtDescripcion;
	Button btnEnviar;
	AgendaDao aDao;
	DataDao cDao;
	/**
	 * These are the launching intent's extras. They are read for the mode flags and forwarded
	 * whole to the account list.
	 */
	Bundle b;
	OrderDatabase orderDao;
	FrameLayout flContacto;
	FrameLayout flFecIni;
	appPedidos app;

	// Makes the form read-only
	private void inicia() {
		// Hiding these two frames also removes the only way to reach their click listeners, so
		// neither the contact nor the date can be changed.
		flContacto.setVisibility(View.GONE);
		flFecIni.setVisibility(View.GONE);
		txtAsunto.setEnabled(false);
		txtAsunto.setFocusable(false);
		txtCopia.setEnabled(false);
		txtCopia.setFocusable(false);
		txtDescripcion.setEnabled(false);
		txtDescripcion.setFocusable(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appPedidos.currentMethod = "frmEmailInfo.onCreate(Bundle savedInstanceState)";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmemailinfo);
		app = (appPedidos)getApplicationContext();
		aDao = app.getAgendaDao();
		cDao = app.getDataDao();
		orderDao = app.getOrderDatabase();
		aDao.flush();
		b = this.getIntent().getExtras();
		txtContacto = (EditText)findViewById(R.id.txtContacto);
		txtAsunto = (EditText)findViewById(R.id.txtAsunto);
		txtCopia = (EditText)findViewById(R.id.txtCopia);
		txtFecIni = (EditText)findViewById(R.id.txtFecIni);
		txtDescripcion = (EditText)findViewById(R.id.txtDescripcion);
		btnEnviar = (Button)findViewById(R.id.btnEnviar);
		// Sets the length limits: subject 100, copy 100 and description 1000 characters.
		AppComponents.dialogs.setInputLength("", txtAsunto, 100);
		AppComponents.dialogs.setInputLength("@", txtCopia, 100);
		AppComponents.dialogs.setInputLength("", txtDescripcion, 1000);
		AppComponents.dialogs.applyTheme(this);
		btnEnviar.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		flContacto =(FrameLayout)findViewById(R.id.flContacto);
		flFecIni =(FrameLayout)findViewById(R.id.flFecIni);

		// Bundle.getInt returns 0 for a missing key, so the button stays visible only when est is
		// 1 and _id is present and nonzero. For example, est=1 with _id=0 still hides it.
		if(b.getInt("est")!=1){
			btnEnviar.setVisibility(View.GONE);
		}
		if(b.getInt("_id")==0){
			btnEnviar.setVisibility(View.GONE);
		}

		flContacto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent iCuentas = new Intent(frmEmailInfo.this, frmListaCuentasActivity.class);
				// All of this screen's extras are forwarded. idModuloPadre is added so the account
				// list receives the Correo section code as its parent.
				iCuentas.putExtras(b);
				iCuentas.putExtra("idModuloPadre", Section.Correo.getCode());
				iCuentas.putExtra("nombreModulo", "Lista de "+ AppComponents.dialogs.getModuleName(getApplicationContext(), Section.Cuentas));
				startActivity(iCuentas);
			}
		});

		flFecIni.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDatePicker(txtFecIni.getText().toString());
			}
		});

		// Each watcher saves every change straight away. This matters because onResume reloads the
		// fields from TMPEMAIL when the user returns from the account list, and text that had not
		// been saved would be overwritten.
		txtAsunto.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				appPedidos.currentMethod = "frmEmailInfo.txtAsunto.addTextChangedListener.afterTextChanged(Editable s)";
				try	{
					aDao.touch();
					aDao.setTmpEmailAsn(s.toString());
					aDao.flush();
				}
				catch (Exception ex) {
					// A failed save is only logged. The text stays in the field but not in the
					// draft.
					Timber.e(ex);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		txtCopia.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				appPedidos.currentMethod = "frmEmailInfo.txtCopia.addTextChangedListener.afterTextChanged(Editable s)";
				try	{
					aDao.touch();
					aDao.setTmpEmailCc(s.toString());
					aDao.flush();
				}
				catch (Exception ex) {
					Timber.e(ex);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		txtDescripcion.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				appPedidos.currentMethod = "frmEmailInfo.txtDescripcion.addTextChangedListener.afterTextChanged(Editable s)";
				try	{
					aDao.touch();
					aDao.setTmpEmailDesc(s.toString());
					aDao.flush();
				}
				catch (Exception ex) {
					Timber.e(ex);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		btnEnviar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				appPedidos.currentMethod = "frmEmailInfo.btnEnviar.setOnClickListener.onClick(View v)";
				aDao.touch();
				Cursor c = null;
				String e = "";
				// Looks up the e-mail address of the selected contact
				try
				{
					// Only the first TMPEMAIL row is read. Its idcont selects the account whose
					// email column becomes the recipient. If there is no draft row or no matching
					// account, the recipient stays "" and the chooser still opens.
					c = aDao.rawQuery2("Select idcont from TMPEMAIL");
					if (c.moveToFirst()) {
						int idcont = c.getInt(0);
						// The first cursor is closed before c is reused for the account query. The
						// finally block then closes only the second one.
						c.close();
						c = cDao.runQuery("Select email from CNTAS where _id="+idcont);
						if (c.moveToFirst()) {
							e = c.getString(0);
						}
						else {
							e = "";
						}
						cDao.releaseDatabase();
					}
					else {
						e = "";
					}
				}
				catch (Exception ex) {
					Timber.e(ex);
				}
				finally {
					if (c != null) {
						c.close();
					}
					// Refresh runs in finally so it happens even when a query throws.
					aDao.refresh();
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { e });
				// A blank copy field adds no CC. Otherwise the whole trimmed text is passed as a
				// single CC entry and is not split.
				if (!txtCopia.getText().toString().trim().equals(""))
				{
					i.putExtra(Intent.EXTRA_CC, new String[] { txtCopia.getText().toString().trim() });
				}
				startActivity(Intent.createChooser(i, "Enviar E-Mail..."));
			}
		});

		// Read-only mode is applied after the listeners are attached. The watchers stay
		// registered, but the disabled fields give them nothing to react to.
		if(b.getInt("est")==3){
			inicia();
		}
		if(b.getInt("est")==2){
			inicia();
		}

		updateAccountLabel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, not a key repeat, is intercepted. It returns true so the
		// activity does not finish here, and what follows a confirm is left to
		// EmailInfoCloseListener.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)	{
			EmailInfoCloseListener d = new EmailInfoCloseListener(this);
			AppComponents.dialogs.showConfirmDialog(this.getResources().getString(R.string.app_name),
					"Desea salir de la edición?", this, this.getLayoutInflater(), d);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on every resume, including the return from the account list, so a contact chosen there
	 * is shown. If idcont cannot be parsed, the exception is caught below and the remaining fields
	 * stay unfilled.
	 */
	protected void onResume() {
		super.onResume();
		appPedidos.currentMethod = "frmEmailInfo.setData()";
		aDao.touch();
		Cursor c = null;
		try {
		    c = aDao.rawQuery2("SELECT * FROM TMPEMAIL");
		    if (c.moveToFirst()) {
		    	txtContacto.setText(AppComponents.dialogs.getAccountName(
		    			c.getString(c.getColumnIndex("cont")),
		    			getApplicationContext(),
		    			Integer.parseInt(c.getString(c.getColumnIndex("idcont")))));
		    	txtAsunto.setText(c.getString(c.getColumnIndex("asn")));
		    	txtCopia.setText(c.getString(c.getColumnIndex("cc")));
		    	txtFecIni.setText(AppComponents.dialogs.formatDateTimeDisplay(
		    			c.getString(c.getColumnIndex("fec"))));
		    	txtDescripcion.setText(c.getString(c.getColumnIndex("_desc")));
			}
			// No date stored yet: use the default one
			if (txtFecIni.getText().length() == 0) {
				aDao.touch();
				ContactInfo mp = MscUtils.buildDateStrings(MscUtils.getNextHourDate(), true);
				aDao.setTmpEmailDate(mp.getMobile());
				aDao.setTmpNoticeDate(mp.getPhone());
				aDao.setTmpNoticePri(1, "ALTA");
				aDao.setTmpNoticePer(2);
				txtFecIni.setText(mp.getName());
			}
		}
		catch (Exception ex)
		{
			Timber.e(ex);
		}
		finally
		{
			if (c!=null)
			{
				c.close();
			}
			aDao.refresh();
		}
	}

	/**
	 * Opens a date/time dialog preset from s. On OK it stores the picked moment in the draft and
	 * shows it in txtFecIni.
	 */
	private void showDatePicker(String s) {
		appPedidos.setCurrentActivity(this);
		appPedidos.currentMethod = "frmEmailInfo.fechaDialog(String fecha)";
		String p  = "";
		LayoutInflater inflater = this.getLayoutInflater();
        View v = inflater.inflate(R.layout.dcdatetime, null);
        final View t = inflater.inflate(R.layout.dtitle, null);
        FrameLayout fl = (FrameLayout)t.findViewById(R.id.flTitulo);
        final AlertDialog dialog = new AlertDialog.Builder(this)
        	.setCustomTitle(t)
            .setView(v)
            .create();
		dialog.setInverseBackgroundForced(true); 
		dialog.show();
		// These child views are looked up after show(), because the dialog builds its content
		// then.
		final DatePicker rfecha = (DatePicker)dialog.findViewById(R.id.dpFecha);
		final TimePicker rhora = (TimePicker)dialog.findViewById(R.id.tpHora);
		// Expected format: dd/MM/yyyy hh:mm AM|PM
        if(!s.equals("")){
			try {
				// substring never returns null. A string shorter than 19 characters throws
				// instead, and the suffix then falls back to AM.
				if(s.substring(17, 19)!=null){
					p = s.substring(17, 19);
				}
			}
			catch (Exception ex) {
				Timber.e(ex);
				p = "AM";
			}
        	int ani = Integer.parseInt(s.substring(6, 10));
        	int mes = Integer.parseInt(s.substring(3, 5));
        	int dia = Integer.parseInt(s.substring(0, 2));
        	int hora = Integer.parseInt(s.substring(11, 13));
        	hora = AppComponents.dialogs.convertTo24Hour(hora, false, p);
        	int min = Integer.parseInt(s.substring(14, 16));
			// DatePicker months are zero-based, so the month read from the text is shifted down by
			// one.
			rfecha.updateDate(ani, mes-1, dia);
			rhora.setCurrentHour(hora);
			rhora.setCurrentMinute(min);
		}
		TextView tvFecha = (TextView)dialog.findViewById(R.id.tvTitulo);
		tvFecha.setText("Seleccione la Fecha");
		Button btnOk = (Button)dialog.findViewById(R.id.btnOk);
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		fl.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		btnOk.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		btnCancel.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try {
					rfecha.requestFocus();
		        	rhora.requestFocus();
		    		// java.util.Date counts years from 1900 and months from zero, which matches
		    		// DatePicker.getMonth. For example, a picker year of 2000 becomes 100, and
		    		// seconds are fixed at 0.
		    		ContactInfo mp  = MscUtils.buildDateStrings(
							new Date(rfecha.getYear()-1900, rfecha.getMonth(),
									 rfecha.getDayOfMonth(), rhora.getCurrentHour(),
									 rhora.getCurrentMinute(), 0), true);
		    		// Only the two date strings are written here. Priority and period keep
		    		// whatever onResume set.
		    		aDao.setTmpEmailDate(mp.getMobile());
		    		aDao.setTmpNoticeDate(mp.getPhone());
					txtFecIni.setText(mp.getName());
					dialog.dismiss();
				}
				catch (Exception ex) {
					Timber.e(ex);
				}
			}
		});
	}

	/**
	 * Replaces the contact label with the configured account label plus a colon. If parsing
	 * returns null or throws, the layout's own text stays.
	 */
	public void updateAccountLabel() {
		try {
			Etiquetas etq = MscUtils.parseEtiquetas(orderDao);
			if(etq != null) {
				TextView tv = (TextView)findViewById(R.id.tvTexto_000);
				tv.setText(etq.getLblCuenta()+":");
			}
		}
		catch(Exception ex) {
			Timber.e(ex);
		}
	}
}
