/*
 * Screen for viewing and editing one pending call, whose draft lives in a temporary TMPCALL table
 * reached through AgendaDao. Each time the screen resumes it reloads the contact, subject, date
 * and description from that table. Subject edits, description edits and chosen dates are written
 * back at once with touch, set and flush. The user can pick an account from a list, pick a date
 * and time in a dialog, or dial one of the contact account's numbers. Intent extras "_id" and
 * "est" decide whether the dial button shows and whether the form is locked.
 */
package com.quavebex.corp.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import logging.core.Logger;

public class frmLlamarInfo extends Activity {
	
	appPedidos ap;
	OrderDatabase dt;
	DataDao dv;
	AgendaDao dbA;
	Bundle extras;
	Button boton;
	EditText txt, txtAsn, txtFecIni, txtDescripcion;
	FrameLayout frl1, frlFechaInicio;

	/**
	 * Locks the form for viewing only: it hides the contact and date pickers and the dial button,
	 * and makes subject and description uneditable and unfocusable.
	 */
	private void deshabilita(){
		((FrameLayout) findViewById(R.id.flContacto)).setVisibility(android.widget.FrameLayout.GONE);
		((FrameLayout) findViewById(R.id.flFecIni)).setVisibility(android.widget.FrameLayout.GONE);
		((EditText) findViewById(R.id.txtAsunto)).setEnabled(false);
		((EditText) findViewById(R.id.txtAsunto)).setFocusable(false);
		((EditText) findViewById(R.id.txtDescripcion)).setEnabled(false);
		((EditText) findViewById(R.id.txtDescripcion)).setFocusable(false);
		((Button) findViewById(R.id.btnLlamar)).setVisibility(android.widget.Button.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appPedidos.currentMethod="frmLlamarInfo.onCreate(Bundle savedInstanceState)";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmllamarinfo);
		final Context c = getApplicationContext();
		ap = (appPedidos)c;
		dbA = ap.getAgendaDao();
		dv = ap.getDataDao();
		dt = ap.getOrderDatabase();
		dbA.flush();
		extras = getIntent().getExtras();
		txt = (EditText) findViewById(R.id.txtContacto);
		txtAsn = (EditText) findViewById(R.id.txtAsunto);
		txtFecIni = (EditText) findViewById(R.id.txtFecIni);
		txtDescripcion = (EditText) findViewById(R.id.txtDescripcion);
		boton = (Button) findViewById(R.id.btnLlamar);
		AppComponents.dialogs.setTrimmedInputLength("",(EditText) findViewById(R.id.txtAsunto),100);
		AppComponents.dialogs.setTrimmedInputLength("",(EditText) findViewById(R.id.txtDescripcion),1000);
		AppComponents.dialogs.applyTheme(this);
		boton.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		frl1 = (FrameLayout) findViewById(R.id.flContacto);
		frlFechaInicio = (FrameLayout) findViewById(R.id.flFecIni);
		// The launching intent must carry extras, or this getInt throws a NullPointerException. A
		// missing "_id" reads as 0, which hides the dial button.
		int n = extras.getInt("_id");
		if (n==0) {
			((Button) findViewById(R.id.btnLlamar)).setVisibility(android.widget.Button.GONE);
		}
		// Forwards all of this screen's extras to the account list, plus the Llamadas section code
		// as parent module. onResume rereads TMPCALL on return, so the contact text is refreshed.
		frl1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(frmLlamarInfo.this, frmListaCuentasActivity.class);
				i.putExtra("idModuloPadre", Section.Llamadas.getCode());
				i.putExtra("nombreModulo", "Lista de " + AppComponents.dialogs.getModuleName(getApplicationContext(),Section.Cuentas));
				i.putExtras(extras);
				startActivity(i);
			}
		});
		frlFechaInicio.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				fechaDialog(txtFecIni.getText().toString());
			}
		});
		// Each change to the subject is saved to TMPCALL at once, so the draft survives leaving
		// the screen. Failures are only logged.
		txtAsn.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				try {
					dbA.touch();
					dbA.setTmpCallAsn(s.toString());
					dbA.flush();
				}
				catch (Exception e) {
					Logger.log(e);
				}
			}
		    public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
		});
		txtDescripcion.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				try {
					dbA.touch();
					dbA.setTmpCallDesc(s.toString());
					dbA.flush();
				}
				catch (Exception e) {
					Logger.log(e);
				}
			}
		    public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
		});
		boton.setOnClickListener(new OnClickListener() {
			
			// Holds the numbers from the latest tap. Items are indexed by their position in the
			// picker, so nr and lst must be filled in the same order.
			String[] nr = null;
			
			public void onClick(View v) {
				List<String> lst = new ArrayList<>();
				dbA.touch();
				Cursor cr = null;
				try {
					// Takes the contact id from the first TMPCALL row, then reads that account's
					// cel and tel from CNTAS. With no TMPCALL row, lst stays empty, yet the picker
					// is still opened.
					cr = dbA.rawQuery2("Select idcont from TMPCALL");
					if (cr.moveToFirst()) {
						try {
							
							int idcont = cr.getInt(0);
							// The TMPCALL cursor is closed before cr is reused for CNTAS. The
							// inner finally closes the CNTAS cursor and releases the data
							// database, and the outer finally closes cr again.
							cr.close();
							cr = dv.runQuery("Select cel, tel from CNTAS where _id=" + idcont);
							if (cr.moveToFirst()) {
								boolean b1 = false, b2 = false;
								String s1 = "", s2 = "";
								int tot = 0;
								// A null cel or tel is treated as blank and not listed.
								if (cr.getString(0) != null && !cr.getString(0).trim().equals("")) {
									b1 = true;
									s1 = cr.getString(0).trim();
									tot++;
								}
								if (cr.getString(1) != null && !cr.getString(1).trim().equals("")) {
									b2 = true;
									s2 = cr.getString(1).trim();
									tot++;
								}
								// Only non-blank numbers are kept, each trimmed. Example: cel set
								// and tel blank gives tot 1, so nr holds just the cel at index 0,
								// matching lst's single item.
								nr = new String[tot];
								int a = 0;
								if (b1) {
									nr[a] = s1;
									lst.add(s1);
									a++;
								}
								if (b2) {
									nr[a] = s2;
									lst.add(s2);
									a++;
								}
							}
						}
						catch (Exception e) {
							Logger.log(e);
						}
						finally {
							if (cr != null) {
								cr.close();
							}
							dv.releaseDatabase();
						}
					}
				}
				catch (Exception e) {
					Logger.log(e);
				}
				finally {
					if (cr != null) {
						cr.close();
					}
					dbA.refresh();
				}
				OnItemClickListener oclr = new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AppComponents.device.dial(getApplicationContext(), nr[position]);
					}
				};
				AppComponents.dialogs.createIntentFor("Seleccione el Número",lst, frmLlamarInfo.this,oclr);
			}
		});
		// With "est" 2 or 3 the whole form is locked. With 4 only the date picker is hidden. Any
		// other value leaves everything editable.
		int ie = extras.getInt("est");
		switch (ie) {
			case 2:
				deshabilita();
				break;
			case 3:
				deshabilita();
				break;
			case 4:
				((FrameLayout) findViewById(R.id.flFecIni)).setVisibility(android.widget.FrameLayout.GONE);
				break;
			default:
				break;
		}
		applyLabels();
	}
	
	/**
	 * Only the first back press, with repeat count 0, asks for confirmation. The activity finishes
	 * only from the dialog's OK, and the key is consumed either way.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	View.OnClickListener oclrOk = new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			};
			AppComponents.dialogs.showConfirmDialog(getResources().getString(R.string.app_name),"Desea salir de la edición?",this,getLayoutInflater(),oclrOk);
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		appPedidos.currentMethod="frmLlamarInfo.setData()";
		Cursor cr = null;
		dbA.touch();
		try {
			cr = dbA.rawQuery2("SELECT * FROM TMPCALL");
			if (cr.moveToFirst()) {
				// idcont is read as text and parsed. A non-numeric value throws, which is caught
				// and logged, and the remaining fields and the default date below are then
				// skipped.
				txt.setText(AppComponents.dialogs.getAccountName(cr.getString(cr.getColumnIndex("cont")), getApplicationContext(),Integer.parseInt(cr.getString(cr.getColumnIndex("idcont")))));
				txtAsn.setText(cr.getString(cr.getColumnIndex("asn")));
				// An empty stored date leaves the field blank, which triggers the default just
				// below.
				if (!cr.getString(cr.getColumnIndex("fec")).equals("")) {
					txtFecIni.setText(AppComponents.dialogs.formatDateTimeDisplay(cr.getString(cr.getColumnIndex("fec"))));
				}
				txtDescripcion.setText(cr.getString(cr.getColumnIndex("_desc")));
			}
			// With no stored date, the call defaults to the next hour with priority 1 "ALTA" and
			// notice setting 2.
			if (txtFecIni.getText().length()==0) {
				dbA.touch();
				// From the built strings, name is the display text, mobile becomes the call date
				// and phone becomes the notice date.
				ContactInfo ll = MscUtils.buildDateStrings(MscUtils.getNextHourDate(),true);
				txtFecIni.setText(ll.getName());
				dbA.setTmpCallDate(ll.getMobile());
				dbA.setTmpNoticeDate(ll.getPhone());
				dbA.setTmpNoticePri(1, "ALTA");
				dbA.setTmpNoticePer(2);
				dbA.flush();
			}
		}
		catch (Exception e) {
			Logger.log(e);
		}
		finally {
			if (cr != null) {
				cr.close();
			}
			dbA.refresh();
		}
	}
	
	/**
	 * Opens a date and time picker, prefilled from the displayed text when it is not empty. It
	 * expects the day at 0-2, the month at 3-5, the year at 6-10, the hour at 11-13 and the minute
	 * at 14-16. OK stores both dates and updates the field, and Cancel only closes the dialog.
	 */
	private void fechaDialog(String fecha) {
		appPedidos.setCurrentActivity(this);
		appPedidos.currentMethod="frmLlamarInfo.fechaDialog(String fecha)";
	
		View titleView = getLayoutInflater().inflate(R.layout.dtitle, null);
		FrameLayout titleHeader = (FrameLayout)titleView.findViewById(R.id.flTitulo);
		final AlertDialog dialog = new AlertDialog.Builder(this) 
		.setCustomTitle(titleView) 
		.setView(getLayoutInflater().inflate(R.layout.dcdatetime, null)) 
		.create();
		
		dialog.setInverseBackgroundForced(true);

		// The dialog must be shown before its pickers and buttons are looked up, because its
		// content views exist only after it is shown.
		dialog.show();
		final DatePicker dp = (DatePicker) dialog.findViewById(R.id.dpFecha); 
		final TimePicker tp = (TimePicker) dialog.findViewById(R.id.tpHora); 
		if (!fecha.equals("")) {
			// AM/PM marker at positions 17-19; defaults to "AM" when the text is shorter
			String sAM = "";
			try{
				if(fecha.substring(17,19)==null){
					sAM="";
				}else{
					sAM=fecha.substring(17,19);
				}
			}
			catch(Exception e){
				sAM = "AM";
				Logger.log(e);
			}
			int y = Integer.parseInt(fecha.substring(6, 10));
			// The month is decremented because DatePicker months are zero-based.
			int m = Integer.parseInt(fecha.substring(3, 5))-1;
			int d = Integer.parseInt(fecha.substring(0, 2));
			// The shown hour is converted to 24-hour form using the AM/PM marker, since TimePicker
			// takes a 24-hour value.
			int hr = AppComponents.dialogs.convertTo24Hour(Integer.parseInt(fecha.substring(11, 13)), false, sAM);
			int mn = Integer.parseInt(fecha.substring(14, 16));
			dp.updateDate(y, m, d);
			tp.setCurrentHour(hr);
			tp.setCurrentMinute(mn);
		}
		TextView tv1 = (TextView)dialog.findViewById(R.id.tvTitulo);
		tv1.setText("Seleccione la Fecha");
		final Button btk = (Button) dialog.findViewById(R.id.btnOk); 
		final Button btc = (Button) dialog.findViewById(R.id.btnCancel); 
		titleHeader.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		btk.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		btc.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		btc.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					dp.requestFocus();
					tp.requestFocus();
					// The Date constructor takes the year minus 1900 and a zero-based month, so
					// DatePicker's month passes through unchanged. Seconds are set to 0.
					Date dt = new Date(dp.getYear()-1900,dp.getMonth(),dp.getDayOfMonth(),tp.getCurrentHour().intValue(),tp.getCurrentMinute().intValue(),0);
					ContactInfo ll = MscUtils.buildDateStrings(dt,true);
					txtFecIni.setText(ll.getName());
					dbA.setTmpCallDate(ll.getMobile());
					dbA.setTmpNoticeDate(ll.getPhone());
					
					// Unlike the default in onResume, picking a date here leaves the priority and
					// notice setting unchanged and writes only the two dates.
					dbA.flush();
					dialog.dismiss();
				}
				catch (Exception e) {
					Logger.log(e);
				}
			}
		});
	}
	
	/**
	 * Labels the contact field with the account label parsed from the order database, adding a
	 * colon. A failure to set it is logged so the screen still opens.
	 */
	public void applyLabels() {
    	Etiquetas et = MscUtils.parseEtiquetas(dt);
		try{
			((TextView) findViewById(R.id.tvTexto_000)).setText(et.getLblCuenta()+":");
		}
		catch(Exception e){
			Logger.log(e);
		}
    }

}
