/*
 * Drives the edit screen for one agenda activity (an email, a call or a task) in a two-tab
 * container whose INFO and NOTIFICACION tabs are child activities started with this screen's
 * intent extras. onCreate loads the record into a field and copies it into a temp table. The
 * action buttons run AsyncTasks that call GuardarEmail, GuardarCall or GuardarTask with mode 1
 * (save), 2 (realize) or 3 (cancel). Each of these validates the temp row, then ValidaNotificacion
 * validates TMPNOT, and only when both pass is the temp data committed and a sync service started.
 * The extras, recordId, tipoLabel, the loaded records and the data access objects are shared by
 * all these steps.
 */
package com.quavebex.corp.orders;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import corp.msc.pro.R;

import app.db.AgendaDao;
import app.db.OrderDatabase;
import app.db.TaskRepository;

import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.entidades.CallRecord;
import com.quavebex.entidades.EmailRecord;
import com.quavebex.entidades.NotificationInfo;
import com.quavebex.entidades.TaskRecord;
import com.quavebex.util.MscUtils;

import logging.core.Logger;

import java.util.Date;

/**
 * Tab activity for the edit screen. The extras it is started with (_id, tipo, est, idu) choose the
 * title, the visible actions and the tables used, and are passed unchanged to both tabs.
 */
public class frmActividad extends TabActivity {
    /**
     * Variables solo para esta ventana
     */
    appPedidos app;
    /**
     * Data access objects taken from the application object in onCreate. agendaDao serves the
     * email, call, cit and notification tables, and taskRepo serves the task tables.
     */
    AgendaDao agendaDao;
    TabHost tabHost;
    TaskRepository taskRepo;
    /**
     * Intent extras of this screen, kept so the click handlers, setupTab and the AsyncTasks can
     * read tipo, est and idu after onCreate returns.
     */
    Bundle extras;
    /**
     * Label of the account field, used to build msgSelectField. loadCuentaLabel replaces it, and
     * it keeps this default if that load fails.
     */
    String cuentaLabel = "Cuenta"; 
    TextView tvTitulo;
    /**
     * Action texts inside backgroundFrame. Which of them show depends on the est extra, set at the
     * end of onCreate.
     */
    TextView tvAplicar;
    TextView tvCancelar;
    TextView tvProgramar;
    TextView tvIniciar;
    TextView tvFinalizar;
    OrderDatabase orderDb;
    

    /**
     * Asks before leaving the screen. The activity finishes only from the dialog's confirm
     * listener, so closing the dialog any other way keeps the screen open.
     */
    private void confirmExit() {
        OnClickListener onClickListener  =  new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();  // finish actividad
			}
        };
        
        AppComponents.dialogs.showConfirmDialog(getResources().getString(R.string.app_name), "Desea salir de la edición?", this, getLayoutInflater(),onClickListener);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// currentMethod is a static marker set at the start of most methods here, naming the step
		// being run.
		appPedidos.currentMethod = "frmActividad.onCreate(Bundle savedInstanceState)";
		// The window feature must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.frmactividad);

		// Obteniendo parametros enviados
		extras = getIntent().getExtras();
		// An _id of 0 marks a new record. That selects the NUEVO titles, the visible Guardar
		// button and an insert instead of an update when committing.
		recordId = extras.getInt("_id");
		
		// Declaracion de vistas Layout
		FrameLayout btnSalir;
		FrameLayout btnEdicion;
		TextView tvEditar;
		TextView tvGuardar;
		TextView tvCancelarEdicion;
		TextView tvNotas;
		
		tvTitulo = (TextView) findViewById(R.id.tvTitulo);
		LinearLayout llEstados = (LinearLayout) findViewById(R.id.llEstados);
		LinearLayout llVisita = (LinearLayout) findViewById(R.id.llVisita);
		
		// Se marca el tema a la ventana
		AppComponents.dialogs.applyTheme(this);
		
		tabHost = getTabHost();
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(R.drawable.dividertab);
      
		app = (appPedidos)getApplicationContext();

		// Se obtiene los objetos de base de datos a partir de la app
		agendaDao = app.getAgendaDao();
		taskRepo = app.getTaskRepository();
		orderDb = app.getOrderDatabase();
		
    	// Intencion para la pestaña INFO
		Intent inte = null;
        // For the given tipo, the record is loaded into its field and copied into the temp table
        // that the Guardar methods read back. The loaded record is the baseline for their
        // update-mode checks. An exception is passed to the error reporter's reset, and the screen
        // still goes on to build its tabs and buttons.
        try {
        	// Se obtiene el tipo de evento a trabajar pudiendo ser mail, call o task
        	String tipo = extras.getString("tipo");
        	int estado;
        	
        	switch (tipo) {
        	
        	// --- Tab para el registros tipo EMAIL
        	case "mail":
        		tipoLabel = "Correo";
        		// Cargando el registro y copiandolo a la tabla temporal
        		email = agendaDao.loadEmail(recordId);
        		agendaDao.copyEmailToTmp(recordId); 
      			inte = new Intent(this, frmEmailInfo.class);
     			if (recordId!=0) {
     				// Se obtiene el estado del correo y se setea el titulo
         			estado = extras.getInt("est");
         				// The title comes from est: 1 gives PROGRAMADO, 2 gives REALIZADO, and 0
         				// and 3 both give CANCELADO. Any other value leaves the title from the
         				// layout unchanged.
         				switch (estado) {
         				case 0:
         					tvTitulo.setText("CORREO CANCELADO");
         					break;
         				case 1: 
         					tvTitulo.setText("CORREO PROGRAMADO");
         					break;
         				case 2: 
         					tvTitulo.setText("CORREO REALIZADO");
         					break;
         				case 3: 
         					tvTitulo.setText("CORREO CANCELADO");
         					break;
         				}
         		// Si el _id es 0 se muestra NUEVO CORREO
     			} else {
     				tvTitulo.setText("NUEVO CORREO");
     			}
        		break;
        	// --- TAB para el REGISTRO TIPO CALL llamada.
        	case "call":
        		tipoLabel= "Llamada";
        		// Cargando el registro y copiandolo a la tabla temporal
        		call = agendaDao.loadCall(recordId);
        		agendaDao.copyCallToTmp(recordId); 
      			inte = new Intent(this, frmLlamarInfo.class);
     			if (recordId!=0){
        			estado = extras.getInt("est");
            		// Se obtiene el estado de la llamada y se setea el titulo
        				switch (estado) {
        				case 0:
        					tvTitulo.setText("LLAMADA CANCELADA");
        				break;
        				case 1:
        					tvTitulo.setText("LLAMADA PROGRAMADA");
        				break;
        				case 2: 
        					tvTitulo.setText("LLAMADA REALIZADA");
        				break;
        				case 3: 
        					tvTitulo.setText("LLAMADA CANCELADA");
        				break;
        				}
     			} else {
     			tvTitulo.setText("NUEVA LLAMADA");
     			}
        		break;
        	// --- TAB para el REGISTRO TIPO TASK Tareas.
        	case "task":
        		tipoLabel = "Tarea";
        		// Cargando el registro y copiandolo a la tabla temporal
        		task = taskRepo.getTask(recordId);      		
        		taskRepo.copyTaskToTemp(recordId);
        		
      			inte = new Intent(this, frmTareaInfo.class);
     			if (recordId!=0){
     				// Se obtiene el estado de la tarea y se setea el titulo
     				estado = extras.getInt("est");
         				switch (estado) {
         				case 0:
         					tvTitulo.setText("TAREA CANCELADA");
         					break;
         				case 1: 
         					tvTitulo.setText("TAREA PROGRAMADA");
         					break;
         				case 2: 
         					tvTitulo.setText("TAREA REALIZADA");
         					break;
         				case 3: 
         					tvTitulo.setText("TAREA CANCELADA");
         					break;
         				}
     			} else {
     			tvTitulo.setText("NUEVA TAREA");
     			}
        		break;
        	}
        } 	catch (Exception ex) {
        	AppComponents.errorReporter.reset();
    	}
        // Flushes after the load and copy, before the tab activities are created.
        agendaDao.flush();
// *****************************
// 		DATOS PAGINA 1 INFO
// *****************************
        setupTab("INFO", inte); 
// *****************************
// 		DATOS PAGINA 2 NOTIFICACION
// *****************************
		Intent ints = new Intent(this, frmActividadNot.class);
        // Tabs are indexed in the order they are added: INFO is 0 and NOTIFICACION is 1, so
        // setCurrentTab(0) opens INFO.
        setupTab("NOTIFICACION", ints); 
        tabHost.setCurrentTab(0);
        // The tab-change listener does nothing, so switching tabs needs no work from this screen.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabname) {
            }});
        
		btnSalir = (FrameLayout) findViewById(R.id.btnVolver);
		btnEdicion = (FrameLayout) findViewById(R.id.btnActividad);

		tvEditar = (TextView) findViewById(R.id.txtEditar);
		tvGuardar = (TextView) findViewById(R.id.txtGuardar);
		tvCancelarEdicion = (TextView) findViewById(R.id.txtCancelar);
		tvNotas = (TextView) findViewById(R.id.txtNotas);
		tvAplicar = (TextView) findViewById(R.id.txtAplicar);
		tvCancelar = (TextView) findViewById(R.id.txtAnular);
		tvProgramar = (TextView) findViewById(R.id.txtProgramar);
		tvIniciar = (TextView) findViewById(R.id.txtIniciar);
		tvFinalizar = (TextView) findViewById(R.id.txtFinalizar);
		
		// Panel holding the action texts. btnEdicion toggles it, and each action hides it before
		// running.
		backgroundFrame = (FrameLayout) findViewById(R.id.flBackground_001);
		
        tvAplicar.setText("   Realizar");
		tvFinalizar.setText("   Realizar");
		tvCancelar.setText("   Cancelar");
		
        tvEditar.setVisibility(View.GONE);
        tvNotas.setVisibility(View.GONE);
        tvCancelarEdicion.setVisibility(View.GONE);
		// Guardar shows for a new record (recordId 0) or for a programmed one (est 1). For
		// example, est 2 or 3 hides it.
		if (recordId == 0) {
			tvGuardar.setVisibility(View.VISIBLE);
		} else {
			if (extras.getInt("est")!=1) {
				tvGuardar.setVisibility(View.GONE);
			} else {
				tvGuardar.setVisibility(View.VISIBLE);
			}
		}
        
        btnSalir.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmExit();
			}
        });

        tvGuardar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 new guardar().execute();
			}
        });

        
        // Toggles the action panel. backgroundVisible tracks its state, so one tap shows the panel
        // and the next hides it.
        btnEdicion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appPedidos.currentMethod = "frmActividad.btnActividad.setOnClickListener.onClick(View v)"; 
				if (backgroundVisible == false) {
					backgroundFrame.setVisibility(View.VISIBLE);
					backgroundVisible = true;
				} else {
					backgroundFrame.setVisibility(View.GONE);
					backgroundVisible = false;
				}
			}
        });

        // Sets status 1 on the record in the table matching tipo, flushes, and then lets
        // cambiaEstado start the sync and close the screen.
        tvProgramar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				appPedidos.currentMethod = "frmActividad.tvProgramar.setOnClickListener.onClick(View v)";
				agendaDao.touch();
				
				// Se obtiene el tipo de evento a trabajar pudiendo ser mail, call, task o cit
				String tipo = extras.getString("tipo");
				// tipo is first mapped to a case number, with "cit" mapping to 0. Any unlisted
				// tipo keeps -1, which matches no case below, so no table is updated, yet
				// cambiaEstado still runs.
				int casoSelec = -1;
				
				switch (tipo) {
				// --- Tab para el reristros tipo EMAIL
				case "mail":
				    casoSelec = 1;
					break;
				// --- TAB para el REGISTRO TIPO CALL llamada.
				case "call":
				    casoSelec = 2;
					break;

				// --- TAB para el REGISTRO TIPO TASK Tareas.
				case "task":
				    casoSelec = 3;
					break;
				case "cit":
				    casoSelec = 0;
					break;

				}
	        	switch (casoSelec) {
	        	// --- Tab para el reristros tipo EMAIL
	        	case 1:
					agendaDao.updateTableStatus("EMAIL", recordId, 1);
	        		break;
	        	// --- TAB para el REGISTRO TIPO CALL llamada.
	        	case 2:
					agendaDao.updateTableStatus("CALL", recordId, 1);
	        		break;
	        	// --- TAB para el REGISTRO TIPO TASK Tareas.
	        	case 3:
	        		taskRepo.setState(recordId, 1);	
	        		break;
	        	// --- TAB para el REGISTRO TIPO CIT Citas.
	        	case 0:
					agendaDao.updateTableStatus("CIT", recordId, 1);
	        		break;
	        	}

	        	// Flushes the status change before cambiaEstado starts the sync service that sends
	        	// it.
	        	agendaDao.flush();
	        	
				cambiaEstado();
			}
        });

        tvAplicar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new aplicar().execute();
			}
        });
        
        tvCancelar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new anular().execute();
			}
        });

		// All action texts start hidden. Only est 1 reveals Cancelar and Aplicar below, and no
		// code in this class shows tvProgramar, tvIniciar, tvFinalizar or tvNotas again.
		tvNotas.setVisibility(View.GONE);    
		tvProgramar.setVisibility(View.GONE);
		tvIniciar.setVisibility(View.GONE);
		tvFinalizar.setVisibility(View.GONE);
		tvCancelar.setVisibility(View.GONE);
		tvAplicar.setVisibility(View.GONE);

		// Se programa el estado de las acciones posibles dependiendo del estado 
		switch (extras.getInt("est")) {
		// est 2 and 3 hide the panel button, so a realized or cancelled record offers no action.
		// est 0 keeps the button, but its panel has no visible text.
		case 1:
			tvCancelar.setVisibility(View.VISIBLE);
			tvAplicar.setVisibility(View.VISIBLE);
			break;
		case 2:
			btnEdicion.setVisibility(View.GONE);
			break;
		case 3:
			btnEdicion.setVisibility(View.GONE);
			break;
		}

// Carga el nombre de la etiqueta Cuenta
        loadCuentaLabel();
// mensajes de error
        initMessages();
	}

	/**
	 * Called after a status change. It hides the action panel, starts the sync for the record's
	 * kind, shows a confirmation and closes the screen.
	 */
	private void cambiaEstado() {
		appPedidos.currentMethod = "frmActividad.CambiaEstado()";
		// DEVUELVE LOS CONTROLES A SU ESTADO ORIGINAL
		int width = getResources().getDisplayMetrics().widthPixels; 
		// The slide animation moves the panel one screen width to the right over 500 ms. However,
		// the panel is set GONE right after start, so the slide is not seen.
		ObjectAnimator objA = ObjectAnimator.ofFloat(backgroundFrame, "translationX", 0f, width);
		objA.setDuration(500);
		objA.start();
		backgroundVisible = false;
		backgroundFrame.setVisibility(View.GONE);

		// Tasks are sent with SendTareas, and every other tipo with SendActividades.
		if (extras.getString("tipo").equals("task")) {
			// Se lanza el servicio de envio de tareas 
			AppComponents.dialogs.startServiceSync (getApplicationContext(), SyncType.SendTareas, null);
		} else {
			// Se lanza el servicio de envio actividades 
			AppComponents.dialogs.startServiceSync (getApplicationContext(), SyncType.SendActividades, null);
		}
		// Correo takes "del" and the other labels take "de la". For example, a call shows "Estado
		// de la Llamada cambiado".
		switch (tipoLabel) {
		case "Correo":
			AppComponents.dialogs.showMsgboxInflater("Estado del " + tipoLabel + " cambiado", this, this.getLayoutInflater());
			break;
		default:
			AppComponents.dialogs.showMsgboxInflater("Estado de la " + tipoLabel + " cambiado", this, this.getLayoutInflater());
		}
		// finish runs right after the message is requested, with no wait for the user.
		this.finish();
	}

	/**
	 * Builds one tab: a tabs_bg indicator showing tabText and the given intent as content, with
	 * tabText also as the tab's tag. The intent must not be null, because all of this screen's
	 * extras are copied into it so the child activity sees the same _id, tipo, est and idu.
	 */
	private void setupTab(final String tabText, Intent inte) {
		appPedidos.currentMethod = "frmActividad.setupTab(final String tag, Intent inte)";
        Context context = tabHost.getContext();
		appPedidos.currentMethod = "frmActividad.createTabView(final Context context, final String text)";
        View vw = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) vw.findViewById(R.id.tabsText);
        tv.setText(tabText);
		// Copying the extras is how each tab's activity learns which record and kind it is
		// editing.
		inte.putExtras(extras);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabText);
	    tabSpec.setIndicator(vw);
        tabSpec.setContent(inte);
        tabHost.addTab(tabSpec);
    	}
	
		/**
		 * Funcion para validar y almacenar el email
		 * 
		 * @param modo
		 *            1: guardar, 2: realizar, 3: cancelar.
		 * @return string: "": vacio = en caso se almaceno correctamente
		 */
		
		private String GuardarEmail(int modo) {
			// Marcando seguimiento de errores
			appPedidos.currentMethod = "frmActividad.GuardarEMAIL()";
			// Reads the single TMPEMAIL row and validates it by modo, then validates the
			// notification. Only when both return an empty message is the temp data committed and
			// the email sync started. The returned text is empty on success, or else the first
			// error.
			if (Debug.isDebuggerConnected())
				Debug.waitForDebugger();
			
			// Se obtiene el id de la clave foranea: _idu
			int _idu = (extras.getInt("idu"));
			// Se obtiene el primer id de la tabla
			int _appHandId = agendaDao.getFirstId("EMAIL", _idu);
			// Se decrementa el id.
			_appHandId = _appHandId - 1;
			// _appHandId is one less than what getFirstId returns for this user's EMAIL rows (for
			// example, 5 gives 4). It is used only when a new record is inserted.
			agendaDao.touch();
			
			// Retorno de error, vacio no hay error
			String msgRet = "";
		
			appPedidos.currentMethod = "frmActividad.ValidaEMAIL()";
			// Realizando validaciones
			Cursor cur = null;
			try {
				if (Debug.isDebuggerConnected())
					Debug.waitForDebugger();
				// Obteniendo los datos del registro de tablas TMP
				cur = agendaDao.rawQuery2("SELECT * FROM TMPEMAIL");
			 	// Only the first temp row is read. With no row no check runs, msgRet stays empty,
			 	// and the flow goes on to the notification check.
			 	if(cur.moveToFirst()){
			 		// Datos para la Validacion
	 				String email = cur.getString(cur.getColumnIndex("cont")).trim();
	 				String asunto = cur.getString(cur.getColumnIndex("asn")).trim();		 				
	 				String para = cur.getString(cur.getColumnIndex("cc")).trim();
	 				String descripion = cur.getString(cur.getColumnIndex("_desc")).trim();
	 				String email_fecha = cur.getString(cur.getColumnIndex("fec")).trim();
	 				Date pefecha = AppComponents.dialogs.parseDateTime(cur.getString(cur.getColumnIndex("fec"))); 	
	 				// Email dates are checked against the current time minus 24 hours, not the
	 				// current time. A date one hour in the past passes here, while GuardarCall
	 				// rejects it.
	 				Date FechaAyer = new Date (new Date().getTime()-(24*60*60*1000));
					Date pefechaActual = FechaAyer; 
	 				
	 				// Mode 1 requires every field, in a fixed order, and reports only the first
	 				// missing one. Modes 2 and 3 reject a field only if it differs from the loaded
	 				// record and is now empty, so a field that was already empty when loaded
	 				// passes.
	 				switch (modo) {
				 		case 1:
			        		if (modo == 1) {
			            		if (email.equals("")) {
			                	msgRet = msgSelectField;
			            		} else if (asunto.equals("")) {
				                	msgRet = msgSubject;
		                		} else if (para.length()>0 && !AppComponents.dialogs.isValidEmail(para)) {
			                	    msgRet = msgInvalidCc;
		                		} else if (descripion.equals("")) {
				                	msgRet = msgDescription;
		                		} else if (email_fecha.equals("")) {
				                	msgRet = msgDate;
		                		} else if (!email_fecha.equals("")) {
		                			// Date.compareTo returns -1 exactly when pefecha is earlier
		                			// than the limit, so equal times pass.
		                			if (pefecha.compareTo(pefechaActual) == -1)
		                				msgRet = msgDateAfterNow;
		                		}
			        		}
			        		break;
			        	default:  
			        		// no existe guardar solo actualizar
			        		if (!this.email.getContact().trim().equals(email) && email.equals("")) {
			        			msgRet = msgSelectField;
			        		} else if (!this.email.getAssignee().trim().equals(asunto) && asunto.equals("")) {
			        			msgRet = msgSubject;
			        		} else if (para.length()>0 && !this.email.getCc().trim().equals(para) && !AppComponents.dialogs.isValidEmail(para)) {
			                	msgRet = msgInvalidCc;
		                	} else if (!this.email.getDescription().trim().equals(descripion) && descripion.equals("")) {
			        			msgRet = msgDescription;
			        		} else if (!this.email.getDate().trim().equals(email_fecha) && email_fecha.equals("")) {
			        			msgRet = msgDate;
			        		} else if (!this.email.getDate().trim().equals(email_fecha) && !email_fecha.equals("")) {
		                			if (pefecha.compareTo(pefechaActual) == -1)
			        				msgRet = msgDateAfterNow;
			        		}
			        		break;
		        	}
			 	}
			}  	catch (Exception e) {
				// An exception while reading is only logged. msgRet keeps what it held, so the
				// method still goes on to the notification check and the commit.
				Logger.log(e);
			} finally {
			    // The cursor is closed in finally, so it is released on both the normal path and
			    // the exception path.
			    if (cur != null) {
			        cur.close();
			    }
			    agendaDao.refresh();

			}
			 // The notification is checked only after the record passes, so only one error message
			 // is ever returned.
			 if (msgRet.length()== 0) msgRet = ValidaNotificacion(modo, 1);
			 if (msgRet.length()==0) {
				try {
					// A new record is inserted under _appHandId. An existing one is updated with
					// modo, which passes the save, realize or cancel choice to the DAO.
					if (recordId==0) {
						agendaDao.commitTmpEmailInsert(extras.getInt("idu"), _appHandId);
					} else {
						agendaDao.commitTmpEmail(extras.getInt("idu"), recordId, modo);
					}
					// Se lanza el servicio de envio de correos 
					startSync(SyncType.SendCorreo);
				} catch (Exception e) {
					// A failing commit returns the exception text. The callers treat any non-empty
					// text as an error and show it.
					msgRet = e.toString();
				}
			}
			// Flushes on every path, whether validation failed, the commit failed or it succeeded.
			agendaDao.flush();
		return msgRet;
		}
		
		/**
		 * Funcion para validar y almacenar la llamada
		 * 
		 * @param modo
		 *            1: guardar, 2: realizar, 3: cancelar.
		 * @return string: "": vacio = en caso se almaceno correctamente
		 */
		private String GuardarCall(int modo) {
			// Same flow as GuardarEmail, but on TMPCALL with no copy field, and it commits through
			// the call methods and the call sync.
			appPedidos.currentMethod = "frmActividad.GuardarCALL()";
			
			// Se obtiene el id de la clave foranea: _idu
			int _idu = (extras.getInt("idu"));
			// Se obtiene el primer id de la tabla
			int _appHandId = agendaDao.getFirstId("CALL", _idu);
			// Se decrementa el id.
			_appHandId = _appHandId - 1;
			// As for email, a new call is inserted under one less than the first id returned for
			// this user's CALL rows.
			agendaDao.touch();

			// Debug
			if (Debug.isDebuggerConnected())
				Debug.waitForDebugger();

			// Retorno de error, vacio no hay error
			String msgRet = "";
					
			appPedidos.currentMethod = "frmActividad.ValidaCALL()";
			// Realizando validaciones
			Cursor cur = null;
			try {
				if (Debug.isDebuggerConnected())
					Debug.waitForDebugger();
				// Obteniendo los datos del registro de tablas TMP
				cur = agendaDao.rawQuery2("SELECT * FROM TMPCALL");
			 	if(cur.moveToFirst()){
			 		// Datos para la Validacion
	 				String llamada = cur.getString(cur.getColumnIndex("cont")).trim();
	 				String asunto = cur.getString(cur.getColumnIndex("asn")).trim();		 				
	 				String descripion = cur.getString(cur.getColumnIndex("_desc")).trim();
	 				String email_fecha = cur.getString(cur.getColumnIndex("fec")).trim();
	 				Date pefecha = AppComponents.dialogs.parseDateTime(cur.getString(cur.getColumnIndex("fec"))); 	
					// Calls are compared with the current time, with no 24-hour margin. A call
					// dated one minute ago fails in mode 1.
					Date pefechaActual = new Date(); 
	 				
	 				// Mode 1 requires contact, subject, description and date, and the date must
	 				// not be in the past. Modes 2 and 3 check only fields that changed from the
	 				// loaded call.
	 				switch (modo) {
				 		case 1:
			        		if (modo == 1) {
			            		if (llamada.equals("")) {
			                	msgRet = msgSelectField;
			            		} else if (asunto.equals("")) {
				                	msgRet = msgSubject;
		                		} else if (descripion.equals("")) {
				                	msgRet = msgDescription;
		                		} else if (email_fecha.equals("")) {
				                	msgRet = msgDate;
		                		} else if (pefecha.compareTo(pefechaActual) < 0) {
				                	msgRet = msgDateAfterNow;
			        			}
			        		}
			        		break;
			        	default:  
			        		// no existe guardar solo actualizar
			        		if (!call.getContact().trim().equals(llamada) && llamada.equals("")) {
			        			msgRet = msgSelectField;
			        		} else if (!call.getAssignee().trim().equals(asunto) && asunto.equals("")) {
			        			msgRet = msgSubject;
		                	} else if (!call.getDescription().trim().equals(descripion) && descripion.equals("")) {
			        			msgRet = msgDescription;
			        		} else if (!call.getDate().trim().equals(email_fecha) && email_fecha.equals("")) {
			        			msgRet = msgDate;
		                	} else if (!call.getDate().trim().equals(email_fecha) && pefecha.compareTo(pefechaActual) < 0) {
				                msgRet = msgDateAfterNow;
			        		}
			        		break;
		        	}
			 	}
			}  	catch (Exception e) {
				Logger.log(e);
			} finally {
			    if (cur != null) {
			        cur.close();
			    }
				agendaDao.refresh();
			}
			 // The notification is checked with caso 2, so the loaded call's notification is the
			 // baseline.
			 if (msgRet.length()== 0) msgRet = ValidaNotificacion(modo, 2);
			 if (msgRet.length()==0) {
				try {
					// An _id of 0 inserts under _appHandId. Otherwise the call is updated with
					// modo.
					if (recordId==0) {
						agendaDao.commitTmpCallInsert(extras.getInt("idu"), _appHandId);
					} else {
						agendaDao.commitTmpCallUpdate(extras.getInt("idu"), recordId, modo);
					}
					// Se lanza el servicio de envio de llamadas 
					startSync(SyncType.SendLlamadas);
				} catch (Exception e) {
					msgRet = e.toString();
				}
			}
			agendaDao.flush();
		return msgRet;
		}
		/**
		 * Funcion para validar y almacenar la tarea
		 * 
		 * @param modo
		 *            1: guardar, 2: realizar, 3: cancelar.
		 * @return string: "": vacio = en caso se almaceno correctamente
		 */
		private String GuardarTask(int modo) {
			// Same flow as the other Guardar methods, for TMPTSK read through taskRepo. The error
			// texts are written inline, and the check is on the order of start and end dates, not
			// on the current time.
			appPedidos.currentMethod = "frmActividad.GuardarTASK()";

        	// Se obtiene el id de la clave foranea: _idu
			int _idu = (extras.getInt("idu"));
			
			// Se obtiene el primer id de la tabla
			int _appHandId = agendaDao.getFirstId("TSK", _idu);
			
			// Se decrementa el id.
			_appHandId = _appHandId - 1;
			
			// A new task is inserted under one less than the first id returned for this user's TSK
			// rows.
			agendaDao.touch();

			// Debug
			if (Debug.isDebuggerConnected())
				Debug.waitForDebugger();
			
			// Retorno de error, vacio no hay error
			String error = "";

			appPedidos.currentMethod = "frmActividad.ValidaTASK()";

			// Realizando validaciones
			Cursor c = null;
			try {
		        // The task temp row comes from taskRepo, while refresh in finally goes to
		        // agendaDao.
		        c = taskRepo.queryCursor("SELECT * FROM TMPTSK");
		        if (c.moveToFirst()){
		        	// Datos para la validacion
	 				String tarea_asunto = c.getString(c.getColumnIndex("asn")).trim();
	 				String descripcion = c.getString(c.getColumnIndex("_desc")).trim();		 				
	 				String fecini = c.getString(c.getColumnIndex("fecini")).trim();
	 				String fecfin = c.getString(c.getColumnIndex("fecfin")).trim();
	 				
	 				// Mode 1 requires subject, description, start and end, reporting the first
	 				// missing one. The date order is compared only when all four are present.
	 				switch (modo) {
				 		case 1:
			        		if (modo == 1) {
			            		if (tarea_asunto.equals("")) {
			                	error = "Introduzca el Asunto de la Tarea";
			            		} else if (descripcion.equals("")) {
				                	error = "Introduzca la Descripcion de la Tarea";
	                            } else if (fecini.equals("")) {
				                	error = "Introduzca la Fecha y Hora de Inicio de la Tarea";	
	                            } else if (fecfin.equals("")) {
				                	error = "Introduzca la Fecha y Hora de Fin de la Tarea";	
		                		}
			        			if (error.equals("")) {
					                Date dHora1 = AppComponents.dialogs.parseDateTime(c.getString(c.getColumnIndex("fecini")));
					                Date dHora2 = AppComponents.dialogs.parseDateTime(c.getString(c.getColumnIndex("fecfin")));
									// The end may not be earlier than the start, but equal times
									// pass. For example, start 10:00 with end 09:30 fails, while
									// 10:00 with 10:00 passes.
									if (dHora2.compareTo(dHora1) == -1) {
										error = "La Fecha de Fin tiene que ser mayor que la Fecha de Inicio";
			                		} 
				                }
			        		}
			        		break;
			        	default:  
			        		// no existe guardar solo actualizar
			        		if (!task.getSubject().trim().equals(tarea_asunto) && tarea_asunto.equals("")) {
			    				error = "Introduzca el Asunto de la Tarea";
			        		} else if (!task.getDescription().trim().equals(descripcion) && descripcion.equals("") ) {
				    			error = "Introduzca la Descripcion de la Tarea";
			        		} else if (!task.getStartDate().trim().equals(fecini) && fecini.equals("") ) {
				    			error = "Introduzca la Fecha y Hora de Inicio de la Tarea";
			        		} else if (!task.getEndDate().trim().equals(fecfin) && fecfin.equals("") ) {
				    			error = "Introduzca la Fecha y Hora de Fin de la Tarea";
			        		}
		                    // In modes 2 and 3, the date order is checked whenever no earlier
		                    // error was found, even if neither date changed from the loaded task.
		                    if (error.equals("")) {
			                	Date dHora1 = AppComponents.dialogs.parseDateTime(c.getString(c.getColumnIndex("fecini")));
			                    Date dHora2 = AppComponents.dialogs.parseDateTime(c.getString(c.getColumnIndex("fecfin")));
			    				if (dHora2.compareTo(dHora1) == -1) {
			    					error = "La Fecha de Fin tiene que ser mayor que la Fecha de Inicio";
		                		} 
		                    }
			        		break;
		        	}
		        }
			}  	catch (Exception e) {
				Logger.log(e);
	        } finally {
			    if (c != null) {
			        c.close();
			    }
				agendaDao.refresh();
	        }
	        
			 // The notification is checked with caso 3, using the loaded task's notification as
			 // baseline.
			 if (error.length()==0 ) error = ValidaNotificacion(modo, 3);
			 if (error.length()==0) {
				try {
					// Commits go through taskRepo: insert for a new task, update with modo
					// otherwise. The task sync starts only if the commit does not throw.
					if (recordId==0) {
						taskRepo.insertFromTemp(extras.getInt("idu"), _appHandId);
					} else {
						taskRepo.updateFromTemp(extras.getInt("idu"), recordId, modo);
					}
					// Se lanza el servicio de envio tareas 
					startSync(SyncType.SendTareas);

				} catch (Exception e) {
					error = e.toString();
				}
			}
			agendaDao.flush();
	        return error;
		}

		/**
		 * Tarea asincrona del boton guardar
		 */
		private class guardar extends AsyncTask<Void, Void, Integer> {

			/**
			 * Holds the Guardar result for onPostExecute. Its start value is not empty, so a tipo
			 * other than mail, call or task makes the task report failure and show that value.
			 */
			String msg = "easy";
			private ProgressDialog progress;

			/**
			 * Runs off the UI thread and calls the matching Guardar method with mode 1. The result
			 * is 0 when the returned message is blank and 1 otherwise.
			 */
			@Override
			protected Integer doInBackground(Void... params) {
				appPedidos.currentMethod = "frmActividad.guardar.doInBackground(Void... params)";

				String tipo = extras.getString("tipo");
				
				switch (tipo) {
				// --- Tab para el reristros tipo EMAIL
				case "mail":
					// * Validando y guardando los valores del formulario
					msg = GuardarEmail(1); 
					break;
				// --- TAB para el REGISTRO TIPO CALL llamada.
				case "call":
					// * Validando y guardando los valores del formulario
					msg = GuardarCall(1); 
					break;

				// --- TAB para el REGISTRO TIPO TASK Tareas.
				case "task":
					// * Validando y guardando los valores del formulario
					msg = GuardarTask(1);
					break;
				}

				if (msg.trim().length() != 0)
					return 1;

				return 0;
			}

			@Override
			protected void onPostExecute(Integer i) {
				appPedidos.currentMethod = "frmActividad.guardar.onPostExecute(Integer i)";
				// Runs on the UI thread after doInBackground and closes the dialog opened in
				// onPreExecute.
				if (progress.isShowing()) {
					progress.dismiss();
				}

				// On success, shows the stored message and closes the screen, using "Almacenado"
				// for Correo and "Almacenada" for the others. On failure, the screen stays open
				// with the validation text so the user can correct the fields.
				if (i == 0) {

					switch (tipoLabel) {
					case "Correo":
						AppComponents.dialogs.showMsgboxInflater(tipoLabel + " Almacenado", frmActividad.this, frmActividad.this.getLayoutInflater());
						break;
					default:
						AppComponents.dialogs.showMsgboxInflater(tipoLabel + " Almacenada", frmActividad.this, frmActividad.this.getLayoutInflater());
					}
					finish();
				} else {
					AppComponents.dialogs.showMsgboxInflater(msg, frmActividad.this, frmActividad.this.getLayoutInflater());
				}
			}

			@Override
			protected void onPreExecute() {
				appPedidos.currentMethod = "frmActividad.guardar.onPreExecute()";
				backgroundFrame.setVisibility(View.GONE);
				try {
					// The dialog is modal, indeterminate and not cancelable, so the user cannot
					// act while the save runs.
					progress = ProgressDialog.show(frmActividad.this, "", "Guardando " + tipoLabel + "...", true, false);
				} catch (Exception e) {
					Logger.log(e);
				}
			}
		}		/**
		 * Tarea asincrona del boton cancelar actividad
		 */
		private class anular extends AsyncTask<Void, Void, Integer> {

			/**
			 * Same role as in guardar: a blank result from GuardarEmail, GuardarCall or
			 * GuardarTask means success, and anything else is shown as an error.
			 */
			String msg = "easy";
			private ProgressDialog progress;

			/**
			 * Cancels the record by calling the matching Guardar method with mode 3, so
			 * update-mode validation applies before the commit.
			 */
			@Override
			protected Integer doInBackground(Void... params) {
				appPedidos.currentMethod = "frmActividad.anular.doInBackground(Void... params)";

				String tipo = extras.getString("tipo");
				
				switch (tipo) {
				// --- Tab para el reristros tipo EMAIL
				case "mail":
					// * Validando y guardando los valores del formulario
					msg = GuardarEmail(3); 
					break;
				// --- TAB para el REGISTRO TIPO CALL llamada.
				case "call":
					// * Validando y guardando los valores del formulario
					msg = GuardarCall(3); 
					break;

				// --- TAB para el REGISTRO TIPO TASK Tareas.
				case "task":
					// * Validando y guardando los valores del formulario
					msg = GuardarTask(3);
					break;
				}

				if (msg.trim().length() != 0)
					return 1;

				return 0;
			}

			@Override
			protected void onPostExecute(Integer i) {
				appPedidos.currentMethod = "frmActividad.anular.onPostExecute(Integer i)";
				if (progress.isShowing()) {
					progress.dismiss();
				}

				if (i == 0) {

					// On success, clears the notification id this code uses for the type (1538 for
					// email, 1539 for a call, 1540 for a task) and then shows the cancelled
					// message with the right gender ending.
					switch (tipoLabel) {
					case "Correo":
						AppComponents.dialogs.clearNotification(getApplicationContext(), 1538);
						AppComponents.dialogs.showMsgboxInflater(tipoLabel + " Cancelado", frmActividad.this, frmActividad.this.getLayoutInflater());
						break;
					default:
						if (tipoLabel.equals("Llamada")) {
							AppComponents.dialogs.clearNotification(getApplicationContext(), 1539);
						} else if (tipoLabel.equals("Tarea")) {
							AppComponents.dialogs.clearNotification(getApplicationContext(), 1540);							
						}
						AppComponents.dialogs.showMsgboxInflater(tipoLabel + " Cancelada", frmActividad.this, frmActividad.this.getLayoutInflater());
					}
					finish();
				} else {
					AppComponents.dialogs.showMsgboxInflater(msg, frmActividad.this, frmActividad.this.getLayoutInflater());
				}
			}

			@Override
			protected void onPreExecute() {
				appPedidos.currentMethod = "frmActividad.anular.onPreExecute()";
				backgroundFrame.setVisibility(View.GONE);
				try {
					progress = ProgressDialog.show(frmActividad.this, "", "Cancelando " + tipoLabel + "...", true, false);
				} catch (Exception e) {
					Logger.log(e);
				}
			}
		}
		/**
		 * Tarea asincrona del boton realizar actividad
		 */
		private class aplicar extends AsyncTask<Void, Void, Integer> {

			/**
			 * Same role as in guardar: a blank result means success.
			 */
			String msg = "easy";
			private ProgressDialog progress;

			/**
			 * Realizes the record by calling the matching Guardar method with mode 2. The work is
			 * bracketed by touch and flush on agendaDao, and the flush runs even when validation
			 * fails.
			 */
			@Override
			protected Integer doInBackground(Void... params) {
				appPedidos.currentMethod = "frmActividad.aplicar.doInBackground(Void... params)";

				agendaDao.touch();

				String tipo = extras.getString("tipo");
				
				switch (tipo) {
				// --- Tab para el reristros tipo EMAIL
				case "mail":
					// * Validando y guardando los valores del formulario
					msg = GuardarEmail(2); 
					break;
				// --- TAB para el REGISTRO TIPO CALL llamada.
				case "call":
					// * Validando y guardando los valores del formulario
					msg = GuardarCall(2); 
					break;

				// --- TAB para el REGISTRO TIPO TASK Tareas.
				case "task":
					// * Validando y guardando los valores del formulario
					msg = GuardarTask(2);
					break;
				}

				int result = msg.trim().length() != 0 ? 1 : 0;
				agendaDao.flush();
				return result;
			}

			@Override
			protected void onPostExecute(Integer i) {
				appPedidos.currentMethod = "frmActividad.aplicar.onPostExecute(Integer i)";
				if (progress.isShowing()) {
					progress.dismiss();
				}

				if (i == 0) {

				// On success, clears the same per-type notification ids as anular, shows the
				// realized message and closes the screen. On failure, only the error is shown.
				switch (tipoLabel) {
				case "Correo":
						AppComponents.dialogs.clearNotification(getApplicationContext(), 1538);
					AppComponents.dialogs.showMsgboxInflater(tipoLabel + " Realizado", frmActividad.this, frmActividad.this.getLayoutInflater());
					break;
				default:
						if (tipoLabel.equals("Llamada")) {
							AppComponents.dialogs.clearNotification(getApplicationContext(), 1539);
						} else if (tipoLabel.equals("Tarea")) {
							AppComponents.dialogs.clearNotification(getApplicationContext(), 1540);							
						}

					AppComponents.dialogs.showMsgboxInflater(tipoLabel + " Realizada", frmActividad.this, frmActividad.this.getLayoutInflater());
				}
				finish();
			} else {
				AppComponents.dialogs.showMsgboxInflater(msg, frmActividad.this, frmActividad.this.getLayoutInflater());
			}
		}

			@Override
			protected void onPreExecute() {
				appPedidos.currentMethod = "frmActividad.aplicar.onPreExecute()";
				backgroundFrame.setVisibility(View.GONE);
				try {
					progress = ProgressDialog.show(frmActividad.this, "", "Realizando " + tipoLabel + "...", true, false);
				} catch (Exception e) {
					Logger.log(e);
				}
			}
		}
	
		 // =============================================================================================================================================
		 // Variables de la ventana
         // =============================================================================================================================================
		FrameLayout backgroundFrame;
		/**
		 * True while the action panel is shown. btnEdicion toggles it, and cambiaEstado resets it.
		 */
		boolean backgroundVisible = false;
		
		int recordId = 0;			// _id de la actividad, 0 para una nueva
		String tipoLabel = "";		// Texto descriptivo del tipo de la actividad
		/**
		 * Only the record matching tipo is loaded in onCreate; the other two stay null. The update
		 * checks and ValidaNotificacion read only the one matching the type being saved.
		 */
		private CallRecord call;			// Registro tipo call
		private TaskRecord task;			// Registro tipo task
		private EmailRecord email;		// Registro tipo email

		// Estas variables son para los mensajes de error
		private String msgSelectField;
		private String msgSubject;
		private String msgInvalidCc;
		private String msgDescription;
		private String msgDate;
	    private String msgDateAfterNow;
		
		/**
		 * Funcion para inicializar los mensajes de error
		 * 
		 */
		
		public void initMessages() {
			// cuentaLabel is read when this runs, so loadCuentaLabel must run first, as onCreate
			// does. Otherwise the message uses the default label.
			msgSelectField = "Seleccione el campo " + cuentaLabel; 
			msgSubject = "Introduzca el campo Asunto";
			msgInvalidCc = "Email incorrecto en campo de texto \"Copia para\" ";
			msgDescription = "Introduzca el campo Descripcion";
			msgDate = "Introduzca el campo Fecha";
		    msgDateAfterNow = "La Fecha tiene que ser mayor al día y hora actual del sistema";			
		}
		
		/**
		 * Valida los datos de la notificacion (TMPNOT).
		 * 
		 * @param caso 1: email, 2: llamada, 3: tarea.
		 * @return string: "": vacio = sin errores
		 */
		private String ValidaNotificacion(int modo, int caso) {
			// Checks the first TMPNOT row: column 1 is the priority, column 2 the notice date and
			// "per" the periodicity. It returns the first error found, or an empty text when all
			// checks pass, when TMPNOT has no row, or when an exception is caught and logged.
			appPedidos.currentMethod = "frmActividad.ValidaNot()";
			// Realizando validaciones
			Cursor notificationCursor = null;
			try {
				if (Debug.isDebuggerConnected()) Debug.waitForDebugger();
				// caso picks the loaded record's notification as the baseline for the update-mode
				// checks: 1 is email, 2 is call, 3 is task.
				NotificationInfo backupNotification = null;
				switch (caso) {
				case 1:
					backupNotification = email.getNotification();
					break;
				case 2:
					backupNotification = call.getNotification();
					break;
				case 3:
					backupNotification = task.getNotification();
					break;
					
				}

	 			String notificacion = "";
	 			String not_sp = "";
				Cursor cur_t = null;
				
				// Obteniendo los datos del registro de tablas TMP
				notificationCursor = agendaDao.rawQuery2("SELECT * FROM TMPNOT");
			 	if(notificationCursor.moveToFirst()){
	 				// Priority and notice date are read by column position, so they depend on
	 				// TMPNOT's column order.
	 				notificacion = notificationCursor.getString(1).trim();
	 				not_sp =notificationCursor.getString(2).trim();
	 				String fecha = notificationCursor.getString(notificationCursor.getColumnIndex("per")).trim();
	 				Date pefecha = AppComponents.dialogs.parseDateTime(notificationCursor.getString(2).toString());
					Date pefechaActual = new Date(); 
	 				// Chequea si el envento corresponde a Cita
	 				boolean esCita = extras.getString("tipo").equals("cit") ?  true : false;	 				
	 				// Notice dates are compared with the current time minus 24 hours, as for email
	 				// dates.
	 				Date FechaAyer = new Date (new Date().getTime()-(24*60*60*1000));
					Date pefechaAyer = FechaAyer; 

					switch (modo) {
				 		case 1:
			        		if (modo == 1) {
			            		// In mode 1, priority, notice date and periodicity must all be
			            		// filled. Returning early from inside try still runs the finally
			            		// block that closes the cursor and refreshes.
			            		if (notificacion.equals("")) {
			                	return "Seleccione la prioridad";
			            		} else if (not_sp.equals("")) {
			                	return "Introduzca la Fecha y Hora de Aviso";
			            		} else if (fecha.equals("")) {
			                	return "La periodicidad debe de estar del rango 0 a 99";
			        		}
			        			try {
			        				int periodo = Integer.parseInt(fecha);
			        				// The past-date check applies only when the periodicity is not
			        				// zero. A notice two days old passes with per "0" but fails
			        				// with per "5".
			        				if (0 != periodo && !not_sp.equals("") && pefecha.compareTo(pefechaAyer) == -1) {
			                		return "La Fecha y Hora de aviso tiene que ser mayor al día y hora actual del sistema";
			        				}
			        				// The range is inclusive, so 0 and 99 pass while -1 and 100
			        				// fail. A value such as "abc" fails parseInt and returns the
			        				// non-numeric message instead.
			        				if (periodo < 0 || periodo > 99) {
			        					return "La periodicidad debe de estar del rango 0 a 99";
			        				}
			        			} catch (NumberFormatException e) {
			        				return "El valor de periodicidad no es numérico";
			        			}
			        		}
			        		break;
						default:  // Actualizar
							// In update modes, each check fires only when a value differs from the
							// baseline notification. With no baseline notification, no field check
							// runs here, but the event-date checks below still do.
							if (backupNotification != null) {
							if (!backupNotification.getPriority().trim().equals(notificacion) && notificacion.equals("")) {
								return "Seleccione la prioridad";
							} else if (!backupNotification.getNotifiedDate().trim().equals(not_sp) && not_sp.equals("")) {
								return "Introduzca la Fecha y Hora de Aviso";
							} else if (!backupNotification.getNotifiedDate().trim().equals(not_sp) && !not_sp.equals("") && pefecha.compareTo(pefechaAyer) == -1) {
								return "La Fecha y Hora de aviso tiene que ser mayor al día y hora actual del sistema";
							} else if (!String.valueOf(backupNotification.getPeriod()).trim().equals(fecha) && fecha.equals("")) {
			                	return "La periodicidad debe de estar del rango 0 a 99";
							} else if (!String.valueOf(backupNotification.getPeriod()).trim().equals(fecha) && !fecha.equals("")) {
								try {
									int periodo = Integer.parseInt(fecha);
				        			if (periodo < 0 || periodo > 99) {
				                	return "La periodicidad debe de estar del rango 0 a 99";
				            		}
								} catch (Exception e) {
									return "El valor de periodicidad no es numérico";
								}
		                	}
							}
			        		break;
		        	}
	
					// Validaciones especificas para las citas 
						if (esCita) {
							// For every mode, the notice must be strictly earlier than the event's
							// own date. Any temp row whose date is less than or equal to the
							// notice date fails, so an event and a notice both at 10:00 are
							// rejected. SQL compares the stored text values.
							try {
								cur_t = agendaDao.rawQuery2("SELECT * FROM TMPCIT WHERE fecini <= '" + notificationCursor.getString(2) + "'" );
							 	if(cur_t.moveToFirst()){
									return "La Fecha y Hora de Aviso debe ser Menor a la Fecha de Inicio de la Cita";
							} 
							} catch (Exception e) {
								Logger.log(e);
							} finally {
								if (cur_t != null) {
									cur_t.close();
				            	}
								agendaDao.refresh();
							}
						} else if (extras.getString("tipo").equals("mail")) {
							// Validaciones especificas para los emails  
							try {
								// Email rows are compared on fec. A match ends the method with the
								// email message after finally closes the cursor.
								cur_t = agendaDao.rawQuery2("SELECT * FROM TMPEMAIL WHERE fec <= '" + notificationCursor.getString(2) + "'" );
							 	if(cur_t.moveToFirst()){
								return "La Fecha y Hora de Aviso debe ser Menor a la Fecha de Email";
							 	} 
							} catch (Exception e) {
								Logger.log(e);
							} finally {
								if (cur_t != null) {
									cur_t.close();
						}
								agendaDao.refresh();
						}
						} else if (extras.getString("tipo").equals("call")) {
							// Call rows are compared on fec, in the same way as emails.
							try {
							// Validaciones especificas para las llamadas  
								cur_t = agendaDao.rawQuery2("SELECT * FROM TMPCALL WHERE fec <= '" + notificationCursor.getString(2) + "'" );
						 	if(cur_t.moveToFirst()){
								return "La Fecha y Hora de Aviso debe ser Menor a la Fecha de la Llamada";
					}
							} catch (Exception e) {
								Logger.log(e);
							} finally {
								if (cur_t != null) {
									cur_t.close();
					}
								agendaDao.refresh();
				}
						} else if (extras.getString("tipo").equals("task")) {
							// Task rows are compared on fecini through taskRepo, so the notice
							// must come before the task starts.
							try {
							// Validaciones especificas para las tareas 	
								cur_t = taskRepo.queryCursor("SELECT * FROM TMPTSK WHERE fecini <= '" + notificationCursor.getString(2) + "'" );
						 	if(cur_t.moveToFirst()){
								return "La Fecha y Hora de Aviso debe ser Menor a la Fecha de Inicio de la Tarea";
					}
							} catch (Exception e) {
								Logger.log(e);
							} finally {
								if (cur_t != null) {
									cur_t.close();
					}
								agendaDao.refresh();
				}
						}
						 // Fin validaciones 
				 	}
			 	}  	catch (Exception e) {
				// Any exception in the checks is logged, and the method falls through to return an
				// empty text, which callers take as valid.
				Logger.log(e);
				} finally {
		    	if (notificationCursor != null) {
		    		notificationCursor.close();
		    	}
				agendaDao.refresh();
				}
			 	// Reached when no check returned an error, or when the TMPNOT row was missing.
			 	return "";
			}	
		
		//--Cuenta:

		public void loadCuentaLabel() {
			// Reads the account label from the order database's label settings. On failure the
			// exception is logged and cuentaLabel keeps its current value.
			try {
		        cuentaLabel = MscUtils.parseEtiquetas(orderDb).getLblCuenta();
			} catch (Exception ex) {
				Logger.log(ex);
			} 
		}
		
		/**
		 * Starts the sync service for the given type with the application context. The Guardar
		 * methods call this only after a commit that did not throw.
		 */
		private void startSync (SyncType syncType) {
			Context ctx = getApplicationContext();
			AppComponents.dialogs.startServiceSync (ctx, syncType , null);
		}

}
