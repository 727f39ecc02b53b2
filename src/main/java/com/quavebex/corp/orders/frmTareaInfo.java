/*
 * An Android screen for viewing and editing one task's subject, start and end date-time, and
 * description. Each edit is mirrored into temporary stores on a task repository and an agenda DAO,
 * which are taken from the application object. On resume the fields are refilled from the first
 * row of TMPTSK, and a next-hour range is seeded when no start is stored. Tapping a date frame
 * opens a date and time dialog prefilled from that field's text, and the dialog's confirm listener
 * receives the choice. The "est" extra can lock the form, and Back asks before closing.
 */
package com.quavebex.corp.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quavebex.entidades.ContactInfo;
import com.quavebex.util.MscUtils;

import app.db.AgendaDao;
import app.db.TaskRepository;

import corp.msc.pro.R;

import logging.core.Logger;

public class frmTareaInfo extends Activity {

	EditText txtAsn;
	EditText txtFecIni;
	EditText txtFecFin;
	EditText txtDescripcion;
	/**
	 * Intent extras for this screen; only the "est" key is read here.
	 */
	Bundle datos;
	TaskRepository taskRepo;
	AgendaDao taskService;
	appPedidos app;	
	FrameLayout flFecIni;
	FrameLayout flFecFin;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		appPedidos.currentMethod="frmTareaInfo.onCreate(Bundle savedInstanceState)";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmtareainfo);
		app = (appPedidos)getApplicationContext();
		taskRepo = app.getTaskRepository();
		taskService = app.getAgendaDao();
		datos = getIntent().getExtras();
		txtAsn = (EditText)findViewById(R.id.txtAsunto);
		txtFecIni = (EditText)findViewById(R.id.txtFecIni);
		txtFecFin = (EditText)findViewById(R.id.txtFecFin);
		txtDescripcion = (EditText)findViewById(R.id.txtDescripcion);
		// Caps the subject at 100 characters and the description at 500.
		AppComponents.dialogs.setInputLength("",txtAsn,100);
		AppComponents.dialogs.setInputLength("", txtDescripcion, 500);
		flFecIni = (FrameLayout)findViewById(R.id.flFecIni);
		flFecFin = (FrameLayout)findViewById(R.id.flFecFin);
		AppComponents.dialogs.applyTheme(this);
		
		// Each frame passes its field's current display text so the dialog can open on that value.
		flFecIni.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDateDialog (true, txtFecIni.getText().toString());
			}
		});
		
		flFecFin.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				showDateDialog (false, txtFecFin.getText().toString());
			}
		});
		
		txtAsn.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The whole text is written after every change, so the temporary subject always
				// matches the field. A failure is logged and never reaches the user.
				try {
					taskRepo.setTempAsn(s.toString());
				} catch (Exception ex) {
                    Logger.log(ex);
                }
			}
		});
		
		txtDescripcion.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Same mirroring for the description, through its own temporary setter.
					taskRepo.setTempDesc(s.toString());
				} catch (Exception ex) {
                    Logger.log(ex);
                }
			}
		});
		
		// States 3 and 2 both lock the form; any other value leaves it editable.
		if(datos.getInt("est")==3){disableEditing();}
		if(datos.getInt("est")==2){disableEditing();}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits the prompt to the first event of a held key. Returning true
		// consumes Back, so the activity closes only through the dialog's listener.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// Only the positive button closes the screen; the negative one just dismisses.
			View.OnClickListener listener = new View.OnClickListener() {

			    @Override
			    public void onClick(View v) {
			        finish();
			    }
			};
			AppComponents.dialogs.showConfirmDialog(this.getResources().getString(R.string.app_name),"Desea salir de la edici\u00f3n?",this, getLayoutInflater(), listener);
			return true;
		}
		// Every other key keeps its default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		appPedidos.currentMethod="frmTareaInfo.setData()";
		 Cursor crsResultado = null;
		try {
			// Only the first row is read. With no rows the fields keep whatever text they already
			// hold.
			crsResultado = taskRepo.queryCursor("SELECT * FROM TMPTSK");
			 if(crsResultado.moveToFirst()) {
		    	 txtAsn.setText(crsResultado.getString(crsResultado.getColumnIndex("asn")));
                 // Stored values are turned into display text here, and showDateDialog later
                 // parses that display text by fixed character positions.
                 txtFecIni.setText(AppComponents.dialogs.formatDateTimeDisplay(crsResultado.getString(crsResultado.getColumnIndex("fecini"))));
                 txtFecFin.setText(AppComponents.dialogs.formatDateTimeDisplay(crsResultado.getString(crsResultado.getColumnIndex("fecfin"))));
                 txtDescripcion.setText(crsResultado.getString(crsResultado.getColumnIndex("_desc")));		    	 
		     }
             
             // An empty start date means no stored row or no stored start. A range is built from
             // the next hour. The display strings fill the fields; the raw values and the
             // notice date, priority 1 "ALTA" and period 2 go to the temporary stores together.
             if(txtFecIni.getText().length() == 0){
                 ContactInfo objcontedor = MscUtils.buildDateStrings(MscUtils.getNextHourDate(), true);
                 txtFecIni.setText(objcontedor.getName());
                 txtFecFin.setText(objcontedor.getEmail());
                 taskRepo.setTempStart(objcontedor.getMobile());
                 taskRepo.setTempEnd(objcontedor.getAddress());
                 taskService.setTmpNoticeDate(objcontedor.getPhone());
                 taskService.setTmpNoticePri(1,"ALTA");
                 taskService.setTmpNoticePer(2);
             }
             
		} catch (Exception ex) {
            Logger.log(ex);
        } finally {
			if (crsResultado != null) {
                // Runs in finally, so the cursor is closed even when reading or seeding throws.
                crsResultado.close();
            }
		}
	}
	
	/**
	 * Reads the field text at fixed offsets: day 0-2, month 3-5, four-digit year 6-10, hour 11-13,
	 * minute 14-16, and a two-letter suffix at 17-19. The month is lowered by one because
	 * DatePicker months start at zero. The hour goes through convertTo24Hour with the suffix; for
	 * example, "02" with "PM" should become 14.
	 */
	private void showDateDialog (final boolean isStart, String txtDate) {
		String dia;	String mes; String ano; String hora; String min; String amPmValue="";
		appPedidos.setCurrentActivity(this);
		appPedidos.currentMethod="frmTareaInfo.fechaDialog(final boolean Inicio, String fecha)";
		final View dialog = getLayoutInflater().inflate(R.layout.dtitle, null);
		final FrameLayout flTitulo = (FrameLayout)dialog.findViewById(R.id.flTitulo);
		// The pickers and buttons are looked up only after show(), once the dialog has built its
		// content view.
		final AlertDialog dcDialog = new AlertDialog.Builder(this).setCustomTitle(dialog).setView( getLayoutInflater().inflate(R.layout.dcdatetime, null)).create();
		dcDialog.setInverseBackgroundForced(true);
		dcDialog.show();
		final DatePicker datePicker = (DatePicker)dcDialog.findViewById(R.id.dpFecha);
		TimePicker timePicker = (TimePicker)dcDialog.findViewById(R.id.tpHora);
		
		// Empty text leaves both pickers at their default values.
		if(!txtDate.equals("")){
			try{
				// If the text is shorter than 19 characters, substring throws, and the catch falls
				// back to "AM".
				if(txtDate.substring(17, 19)!=null){amPmValue = txtDate.substring(17, 19);}
			}catch(Exception ex){Logger.log(ex);amPmValue = "AM";}
			ano = txtDate.substring(6, 10);
			mes = txtDate.substring(3, 5);
			dia = txtDate.substring(0, 2);
			int mes2 = Integer.parseInt(mes)-1;
			hora = txtDate.substring(11, 13);
			int hora2 = AppComponents.dialogs.convertTo24Hour(Integer.parseInt(hora), false, amPmValue);
			min = txtDate.substring(14, 16);
			datePicker.updateDate(Integer.parseInt(ano),mes2,Integer.parseInt(dia));
			timePicker.setCurrentHour(hora2);
			timePicker.setCurrentMinute(Integer.parseInt(min));
		}
		
		TextView tvTitulo = (TextView)dcDialog.findViewById(R.id.tvTitulo);
		tvTitulo.setText("Seleccione la Fecha");
		Button btnOk = (Button)dcDialog.findViewById(R.id.btnOk);
		Button btnCancel = (Button)dcDialog.findViewById(R.id.btnCancel);
		// The title bar and both buttons share the app color.
		flTitulo.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		btnOk.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		btnCancel.setBackgroundColor(AppComponents.dialogs.getAppColor(getApplicationContext()));
		btnCancel.setOnClickListener(new DismissDialogClickListener(this, dcDialog));
		// isStart tells the listener whether the start date or the end date is being picked.
		btnOk.setOnClickListener(new DateTimeConfirmListener(this, isStart, datePicker, timePicker,dcDialog));
	}
	
	/**
	 * Hiding the date frames removes the only way to open the date dialog. The subject and
	 * description are both disabled and made unfocusable, so the form becomes read-only.
	 */
	private void disableEditing(){
		flFecIni.setVisibility(View.GONE);
		flFecFin.setVisibility(View.GONE);
		txtAsn.setEnabled(false);
		txtAsn.setFocusable(false);
		txtDescripcion.setEnabled(false);
		txtDescripcion.setFocusable(false);
	}
	
}
