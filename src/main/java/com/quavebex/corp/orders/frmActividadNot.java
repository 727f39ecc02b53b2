/*
 * Edits the reminder attached to an agenda activity: a priority chosen from the PRI table, an
 * alarm date and time picked in a dialog, and a numeric periodicity. Each change is written
 * straight away through the AgendaDao setTmpNotice* calls, and onResume reads the TMPNOT row back
 * to fill the fields. The PRI cursor opened in onCreate is shared by the spinner adapter, its
 * selection listener and onResume, so onCreate must run first, and onDestroy closes it. An "est"
 * extra above 1 makes the form read-only, and the back key asks for confirmation before leaving.
 */
package com.quavebex.corp.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import corp.msc.pro.R;

import app.db.AgendaDao;

import com.quavebex.entidades.ContactInfo;
import com.quavebex.util.MscUtils;

import java.util.Date;

import logging.core.Logger;

public class frmActividadNot extends Activity {

	Spinner prioridadSpinner;
	EditText fechaIniEdit, periodicidadEdit;
	/**
	 * Cursor over the whole PRI table. Column 0 is read as the priority id and column 1 as its
	 * text, and spinner row N is cursor row N because the adapter wraps this same cursor.
	 */
	Cursor prioridadCursor;
	AgendaDao db;
	/**
	 * Set only after the PRI query returns, so onDestroy calls refresh only when onCreate got that
	 * far.
	 */
	boolean dbOpened = false;
	appPedidos app;
	Bundle extras;
	FrameLayout fechaIniLayout;
	TextView fechaAvisoView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Shared static label of the running method; every handler in this class sets it before
		// doing its work.
		appPedidos.currentMethod = "frmActividadNot.onCreate(Bundle savedInstanceState)"; //FORM && METODO
		// Window features must be requested before setContentView, so this call precedes it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmactividadnot);
		AppComponents.dialogs.applyTheme(this);
		
		prioridadSpinner = (Spinner) findViewById(R.id.spnPrioridad);
		fechaIniEdit = (EditText) findViewById(R.id.txtFechaIni);
		periodicidadEdit = (EditText) findViewById(R.id.txtPeriodicidad);
		fechaAvisoView = (TextView) findViewById(R.id.tvTexto_001);
		
		fechaAvisoView.setText("Fecha Aviso:");
		
		//Agregar filtros Numericos a txtPeriodicidad
        String digitos = "0123456789";
        // Digits are the allowed character set and 2 is the length handed to setInputLength, which
        // keeps the text parsed in afterTextChanged numeric.
        AppComponents.dialogs.setInputLength(digitos, periodicidadEdit, 2);

		//Layout de la Fecha Ini
		fechaIniLayout = (FrameLayout) findViewById(R.id.flFecIni);

		//Verificar si la actividad es editable o no
		extras = getIntent().getExtras();
		
		// Bundle.getInt gives 0 when "est" is absent, which leaves the form editable. Hiding the
		// date frame also removes the only way to open the date dialog.
		if(extras.getInt("est") > 1){ //CON ESTATUS MAYOR A 1 NO ES MODIFICABLE
			fechaIniLayout.setVisibility(View.GONE);
	        fechaIniEdit.setEnabled(false);
	        periodicidadEdit.setEnabled(false);
	        prioridadSpinner.setEnabled(false);
		}
		
        app = (appPedidos) getApplicationContext();
        db = app.getAgendaDao();

		//Llenar el Spinner de Prioridad
        prioridadCursor = db.rawQuery2("SELECT * FROM PRI ORDER BY _desc ASC");
        dbOpened = true;
        
        String[] from = new String[] {"_desc"};
		int[] to = new int[] {R.id.text1};
		// A cursor adapter needs an _id column, which the SELECT * on PRI must supply; "_desc" is
		// the text shown in each row.
		ResourceCursorAdapter adaptador = new SimpleCursorAdapter(this, R.layout.spinerlayout, prioridadCursor, from, to);
		adaptador.setDropDownViewResource(R.layout.spinerlayoutdd);
		
		prioridadSpinner.setAdapter(adaptador);
		
		prioridadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				appPedidos.currentMethod = "frmActividadNot.spnPrioridad.onItemSelected(AdapterView<?> parent, View v, int pos, long id)";

				try{
		        	
					// arg2 is the spinner position, which matches the cursor row, so columns 0 and
					// 1 belong to the chosen priority.
					prioridadCursor.moveToPosition(arg2);
				
					// Each write is wrapped in touch and flush, the same pairing used by the
					// periodicity watcher.
					db.touch();
					db.setTmpNoticePri(prioridadCursor.getInt(0), prioridadCursor.getString(1));

					db.flush();
			
				}catch (Exception e) {
					Logger.logException(e);
					AppComponents.errorReporter.reset();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		periodicidadEdit.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void afterTextChanged(Editable s) {
	        	
	        	try{
	        		appPedidos.currentMethod = "frmActividadNot.txtPeriodicidad.afterTextChanged(Editable s)";
	        	
	        		// Empty or blank text stores 0, while text such as "12" stores 12.
	        		int n = s.toString().trim().length() > 0 ? Integer.valueOf(s.toString()) : 0;
	        		
		        	db.touch();
					db.setTmpNoticePer(n);

					db.flush();
			
				}catch (Exception e) {
					Logger.logException(e);
				}
	        }
	        
	        @Override
	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after) {
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start,
	                int before, int count) {
	        }
	    });

		fechaIniLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog receives the displayed date text and parses it by fixed character
				// positions.
				showFechaDialog(fechaIniEdit.getText().toString());
			}
		});

		db.flush();
	}
	
	@Override
    protected void onDestroy()
    {
        // The PRI cursor is closed only after the database refresh.
        if(dbOpened)
        	db.refresh();
        if(prioridadCursor != null)
        	prioridadCursor.close();
        
		super.onDestroy();

    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A repeat count of 0 means a held back key opens just one dialog. Returning true keeps
		// the activity open, and leaving is left to ActivityNotCloseListener.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			String titulo = getResources().getString(R.string.app_name);
	 	    String mensaje = "Desea salir de la edición?"; 
 	
     		ActivityNotCloseListener salir = new ActivityNotCloseListener(this);
     		
     		AppComponents.dialogs.showConfirmDialog(titulo, mensaje, this, this.getLayoutInflater(), salir); 
     		return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		
		appPedidos.currentMethod = "frmActividadNot.onResume()";
		
		super.onResume();
		
        db.touch();
        Cursor dbCursor = null;
		
		try {
			
			// Only the first TMPNOT row is used; column 0 holds the priority id matched against
			// PRI ids below.
			dbCursor = db.rawQuery2("SELECT * FROM TMPNOT");
		
			if (dbCursor.moveToFirst()) {
			
				// The spinner's row of this priority id (PRI is listed by name; none matching: the
				// first row). It also fires onItemSelected, which writes the priority back.
				int position = 0;
				while (prioridadCursor.moveToPosition(position) && prioridadCursor.getInt(0) != dbCursor.getInt(0)) position++;
				prioridadSpinner.setSelection(prioridadCursor.isAfterLast() ? 0 : position, true);

				// The display form of "fecavi" is the string that showFechaDialog later cuts up by
				// position.
				fechaIniEdit.setText(AppComponents.dialogs.formatDateTimeDisplay(dbCursor.getString(dbCursor.getColumnIndex("fecavi"))));
				
				// setText fires afterTextChanged, so the loaded periodicity is written back as
				// well.
				periodicidadEdit.setText(String.valueOf(dbCursor.getInt(dbCursor.getColumnIndex("per"))));
			}
			
		} catch (Exception e) {
			Logger.logException(e);
			
		} finally {
			if (dbCursor != null)
				dbCursor.close();
			
			// Runs in finally so the refresh that pairs with the touch above happens even when the
			// query fails.
			db.refresh();
		}
	}
	
	/**
	 * Reads strDate by fixed positions: characters 0-1 day, 3-4 month, 6-9 year, 11-12 hour, 14-15
	 * minute and 17-18 the AM/PM marker. A month of 03 becomes 2, because DatePicker months count
	 * from zero.
	 */
	private void showFechaDialog(String strDate) {

		appPedidos.setCurrentActivity(this);
		appPedidos.currentMethod = "frmActividadNot.fechaDialog(String fecha)";

		//Recupera Elementos
		LayoutInflater li = getLayoutInflater();
		View titulo = li.inflate(R.layout.dtitle,null);
		FrameLayout fLayout = (FrameLayout) titulo.findViewById(R.id.flTitulo); 

		AlertDialog.Builder calSelector = new AlertDialog.Builder(this).setCustomTitle(titulo);
		calSelector.setView(getLayoutInflater().inflate(R.layout.dcdatetime, null));

		final AlertDialog dialog = calSelector.create();
		dialog.setInverseBackgroundForced(true);
		// The dialog is shown before its views are looked up, because the pickers and buttons from
		// setView exist only once the dialog has been created.
		dialog.show();
		
		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.dpFecha);
		final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.tpHora);
		String senAMP = "";

		// An empty string leaves the pickers at their own defaults.
		if(!strDate.equals("")){ //STRING NO VACIA
			int anio, mes, dia, hora, minuto = 0;
			
			try{
				
				//BUSCAR Y SEPARAR EL AM PM
				if(strDate.substring(17, 19) != null){
					senAMP = strDate.substring(17, 19);
				}
				
			}catch (Exception e) {
				Logger.logException(e);
				// Text shorter than 19 characters makes substring throw, so the marker falls back
				// to "AM" before the hour is converted.
				senAMP = "AM";
			}
			
			//ASIGNAR FECHA 
			anio = Integer.parseInt(strDate.substring(6, 10));
			mes = Integer.parseInt(strDate.substring(3, 5)) - 1;
			dia = Integer.parseInt(strDate.substring(0, 2));
			
			// The 12-hour value plus the marker becomes the 24-hour hour the TimePicker needs.
			hora = AppComponents.dialogs.convertTo24Hour(Integer.parseInt(strDate.substring(11, 13)), false, senAMP);
			minuto = Integer.parseInt(strDate.substring(14, 16));
			
			//Pasar valores
			datePicker.updateDate(anio, mes, dia);
			timePicker.setCurrentHour(hora);
			timePicker.setCurrentMinute(minuto);
		}
		
		((TextView) dialog.findViewById(R.id.tvTitulo)).setText("Seleccione la Fecha"); //definir el texto del titulo
		
    	Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
		Button btnCan = (Button) dialog.findViewById(R.id.btnCancel);
		
		fLayout.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		
		btnOk.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		btnCan.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		
		btnCan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

		        appPedidos.currentMethod = "frmActividadNot.fechaDialog.cancel.setOnClickListener.onClick(View v)";
		        
				dialog.dismiss();
				
				return;
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					     appPedidos.currentMethod = "frmActividadNot.fechaDialog.ok.setOnClickListener.onClick(View v)";
					
					     //Limpiar antes de continuar
					     datePicker.requestFocus();
					     // Moving focus between the pickers lets a value still being typed in a
					     // picker field be committed before the getters are read.
					     timePicker.requestFocus();
			
					     //PASAR VALORES A UN OBJETO DATE
					     Date fecha = new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);

					     //CONVERTIR OBJETO EN TIPO STRING
					     ContactInfo d = MscUtils.buildDateStrings(fecha, false);
					     db.setTmpNoticeDate(d.getMobile());
					     fechaIniEdit.setText(d.getName());
			
					     // Reached only on success; an exception is logged and the dialog stays
					     // open.
					     dialog.dismiss();
			
					}catch (Exception e) {
						Logger.logException(e);
					}
			}
		});
	}
}
