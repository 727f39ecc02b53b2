/*
 * Startup screen that downloads the server's data into the local stores in a background AsyncTask,
 * then opens the main screen or asks for validation again. onCreate skips synchronization only
 * when it was opened from login and a session is already active; in that case it forwards its
 * extras to frmPrincipal. Otherwise it starts SyncTask if the device reports a non-empty IMEI, and
 * shows an error dialog that closes the screen if not. SyncTask calls SyncRunner step by step,
 * choosing the steps from the configured menu modules. Each step publishes a percentage, and
 * onProgressUpdate turns that percentage into a status label by range. The accounts, products and
 * price-list helpers share counters that resetValues clears, and onPostExecute turns the integer
 * result code into success, a configuration message or a retry/offline dialog.
 */
package com.quavebex.corp.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.MscJobService;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;

import app.records.RecordCounter;


import java.util.List;

import logging.core.Logger;

public class frmSincroniza extends Activity {
    ProgressBar pb;
    TextView tvStatus;
    ImageView imgLogo;
    /**
     * Taken from the launching intent in onCreate. SyncTask later reads "ide", "idu" and "ida"
     * from it, so the intent must carry extras.
     */
    Bundle extras;
    /**
     * The application object cast in onCreate. Every SyncTask step reaches the databases, web
     * service and session flags through it.
     */
    appPedidos app;
    /**
     * Holds the connection-error dialog built in onPostExecute for result code 201. It stays null
     * until that path runs.
     */
    Dialog pd = null;
    boolean isStarted = false;


    /**
     * Marks the line inactive through setActiveLine(..., false) before showing the dialog. Only
     * the accept button gets a listener, and it closes this activity.
     */
    public void showImeiErrorDialog() {
        AppComponents.dialogs.setActiveLine(app.getApplicationContext(), false);
        android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        AppComponents.dialogs.showYesNoDialog(getString(R.string.app_name),
                getString(R.string.mensaje_problema_imei),
                this, true, false, getString(R.string.aceptar_string),
                "", listener, null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stores this method's name in the static appPedidos.currentMethod before any other work.
        appPedidos.currentMethod = "frmSincroniza.onCreate(Bundle savedInstanceState)";
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.frmsincroniza);

        app = (appPedidos) getApplicationContext();

        extras = getIntent().getExtras();

        pb = (ProgressBar) findViewById(R.id.pBar);
        tvStatus = (TextView) findViewById(R.id.tvTexto_000);
        imgLogo = (ImageView) findViewById(R.id.imageView2);
        final Drawable logoImage = getResources().getDrawable(R.drawable.compania);
        imgLogo.setImageDrawable(logoImage);
        AppComponents.dialogs.applyTheme(this);

        // Read once here. A null or empty value makes TextUtils.isEmpty true in both branches
        // below, so no synchronization starts.
        String imei = AppComponents.device.getImei(this);

        // Both branches end in the same IMEI check. Only the fromLogin case with an active session
        // skips synchronization and goes straight to frmPrincipal.
        if (extras.getBoolean("fromLogin")) { // Si viene desde el dialogo de login
            if (app.isSessionActive()) {
                AppComponents.dialogs.startActivityWithExtras(this, extras, frmPrincipal.class); // Enviar a principal con los extras recibidos
                // Closes this screen so Back from frmPrincipal does not land on a synchronization
                // screen that never started.
                finish();
            } else { // si no hay session activa
                if (!TextUtils.isEmpty(imei)) {
                    new SyncTask().execute();
                } else {
                    showImeiErrorDialog();
                }
            }
        } else {
            if (!TextUtils.isEmpty(imei)) {
                new SyncTask().execute();
            } else {
                showImeiErrorDialog();
            }
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent keyEvent) {
        // A first Back press (repeat count 0) is consumed by returning true, so the user cannot
        // leave during synchronization. Repeated key events from a held key fall through to the
        // default handling.
        if ((key == KeyEvent.KEYCODE_BACK) && (keyEvent.getRepeatCount() == 0)) {
            return true;
        } else {
            return super.onKeyDown(key, keyEvent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records use of the Sincronizar section on every pause. onResume records the same section
        // and screen with the onResume event.
        MscUtils.recordAppUse(getApplicationContext(), Section.Sincronizar.getCode(), ScreenId.ModuloPadre.getCode(), ActivityAction.Entrar_mostrar, LifecycleEvent.onPause);
        Section.Sincronizar.getCode();
        ScreenId.ModuloPadre.getCode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MscUtils.recordAppUse(getApplicationContext(), Section.Sincronizar.getCode(), ScreenId.ModuloPadre.getCode(), ActivityAction.Entrar_mostrar, LifecycleEvent.onResume);
        Section.Sincronizar.getCode();
        ScreenId.ModuloPadre.getCode();
    }

    /**
     * AsyncTask with unused String parameters and Integer progress values from 0 to 100. Its
     * result is a code: 0 for success, 3 for incomplete company data, 201 for credential or
     * connection failure.
     */
    class SyncTask extends AsyncTask<String, Integer, Integer> {
        final frmSincroniza outer = frmSincroniza.this;
        List<Long> tsReplicacion;
        /**
         * This field initializer runs when the task is built in onCreate, on the UI thread, before
         * doInBackground. recargarListaModulos replaces the list later in the run.
         */
        List<Section> modulosConfigurados = app.getOrderDatabase().getMenuModules(app.getPackageId());
        /**
         * Expected record count for the table in tabla, computed by calcularTotales. When it is 0,
         * the status labels show no "X de N" counts.
         */
        long totalRegistros = 0;
        /**
         * Local record count for the current table. Zero makes calcularTotales choose the
         * initial-download mode.
         */
        int numRegistros = 0;
        int opcion = 0; // 0 modo normal 1 descarga inicial
        /**
         * Replication table name passed to getReplicationInfo. Each helper sets it right after
         * resetValues.
         */
        String tabla = "";

        SyncTask() {
        }

        /**
         * Abre la pantalla principal o vuelve a pedir la validacion, y cierra esta pantalla.
         */
        final void finalizar() {
            try {
                // The main screen opens only when the line is active and the app is configured.
                // Otherwise validation is reset and the IMEI dialog shows the account status
                // message.
                if (app.isLineActive() && app.isConfigured()) {
                    Intent intent = new Intent(frmSincroniza.this, frmPrincipal.class);
                    startActivity(intent);
                } else {
                    app.resetValidation();
                    AppComponents.dialogs.showImeiDialog(getApplicationContext(),
                            AppComponents.dialogs.getAccountStatusMessage(getApplicationContext()));
                }
            } catch (Exception e) {
                Logger.log(e);
            } finally {
                // Runs even if starting the activity or showing the dialog throws, so this screen
                // always closes once finalizar is called.
                finish();
            }
        }

        private void recargarListaModulos() {
            // Re-reads the modules from the order database, so the module checks from here on use
            // the list as stored at this point, not the one read when the task was built.
            modulosConfigurados = app.getOrderDatabase().getMenuModules(app.getPackageId());
        }

        /**
         * Calcula el total de registros a descargar y el modo de descarga
         */
        private void calcularTotales() {
            // With no replication info, totalRegistros and opcion keep the zeros set by
            // resetValues.
            if (tsReplicacion == null || tsReplicacion.size() == 0)
                return;

            // Example: info [1200, 300, ...] with a local count of 0 gives opcion 1 and a total of
            // 1200. With a local count of 50, the same info gives opcion 0 and a total of 1500.
            // The second case reads index 1, so it needs at least two elements.
            if (numRegistros == 0) {
                opcion = 1;
                totalRegistros = tsReplicacion.get(0);
            } else {
                long tiempoAnterior = tsReplicacion.get(0);
                long tiempoActual = tsReplicacion.get(1);
                opcion = 0;
                totalRegistros = tiempoAnterior + tiempoActual;
            }
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            // These values must match the case labels in onPostExecute (3 and 201). Any other
            // value falls into the default branch there.
            int SINCRONIZACION_EXITOSA = 0;
            int ERROR_VALIDACION_CARGA_INICIAL = 3;
            int ERROR_CREDENCIALES_CARGA_INICIAL = 201;

            // A null module list skips all work but still returns success, so onPostExecute calls
            // finalizar.
            if (modulosConfigurados == null)
                return SINCRONIZACION_EXITOSA;

            // Para prevenir que se apague el cpu
            PowerManager.WakeLock wakeLock = MscUtils.acquireWakeLock(getApplicationContext());

            SyncRunner sync = new SyncRunner(app);
            try {
                // Returning from inside the try still runs the finally block, so the wake lock is
                // released on every exit path.
                if (app.getUserRepository().getTempUserFields() == null) {
                    return ERROR_CREDENCIALES_CARGA_INICIAL;
                }
                // The session is refreshed before the line check. If the line is inactive
                // afterwards, every step is skipped and the task still reports success.
                app.getWebService().refreshSession(app);
                if (app.isLineActive()) {
                    app.getWebService().syncUsers(app.getUserRepository().getVersionDate(), app.getUserRepository().getMaxUserId(), app);
                    sync.sendAppLogs();

                    // The version check runs either here or at the end of the run, depending on
                    // this preference, never both.
                    if (AppComponents.dialogs.getBooleanPref(getApplicationContext(), getResources().getString(R.string.KEY_VALIDAR_NUEVA_VERSION_DE_INICIO))) {
                        sync.updateVersionCheck();
                    }
                    sync.syncConsumption();
                    sync.sendInstallHistory();
                    recargarListaModulos();
                    sync.syncClientFiles();
                    sync.sendDeviceLogs();
                    sync.syncLabels();
                    sync.syncRouteCheck();

                    // The runner's syncAccounts runs first. The task's own syncAccounts then
                    // downloads records in blocks and publishes 1 to 19.
                    if (modulosConfigurados.contains(Section.Cuentas)) {// Sincronizar Clientes
                        sync.syncAccounts();
                        syncAccounts(sync);
                    }

                    if (modulosConfigurados.contains(Section.Actividades)) {
                        sync.syncActivities();
                        publishProgress(25);
                    }

                    // Tasks are also synchronized when the Tareas action is allowed inside
                    // Actividades, even if Tareas is not a configured module.
                    if (modulosConfigurados.contains(Section.Tareas) || AppComponents.dialogs.isModuleActionAllowed(app, Section.Actividades.getCode(), Section.Tareas.getCode())) {
                        sync.syncTasks();
                        publishProgress(34);
                    }

                    if (modulosConfigurados.contains(Section.Alertas))
                        sync.syncAlerts(120L);


                    // Users are synchronized a second time here. The 44 published next falls in
                    // the Usuarios band, which onProgressUpdate shows for every module list.
                    app.getWebService().syncUsers(app.getUserRepository().getVersionDate(), app.getUserRepository().getMaxUserId(), app);
                    publishProgress(44);

                    if (modulosConfigurados.contains(Section.Geofotos))
                        sync.syncPhotos();

                    if (modulosConfigurados.contains(Section.FormulariosDinamicos)) {
                        sync.syncForms();
                        publishProgress(53);
                    }

                    if(modulosConfigurados.contains(Section.CheckIn)) {
                        sync.syncCheckInOut();
                        sync.syncCheckInRoutes();
                        publishProgress(53);
                    }

                    if (modulosConfigurados.contains(Section.Chats)) {
                        sync.syncChats();
                        publishProgress(57);
                    }

                    // Warehouses come first, then the block-wise product download, which publishes
                    // 64 to 74.
                    if (modulosConfigurados.contains(Section.Productos)) {
                        sync.syncWarehouses();
                        syncProducts(sync);
                    }

                    if (modulosConfigurados.contains(Section.Pedidos)) {
                        sync.syncOrders();
                        sync.syncDiscountCatalog();
                        sync.syncOrderTotals();

                        // Receivables are synchronized only when the "ide" extra is in cartera
                        // according to the parameter store.
                        int ide = extras.getInt("ide");
                        int cat_components = app.getParameterStore().isInCartera(ide) ? 1 : 0;
                        if (cat_components == 1) {
                            publishProgress(84);
                            sync.syncReceivables();
                        }

                        publishProgress(89);
                        sync.syncBranches();
                        publishProgress(94);
                        sync.syncProductDiscounts();
                        // Price lists are downloaded in blocks of 400 and publish 95 to 97.
                        syncPriceLists(sync);
                    }

                    if(modulosConfigurados.contains(Section.Geolocalizacion)){
                        publishProgress(98);
                        sync.syncLocationService();
                        sync.syncGeolocation();
                        sync.sendCoordinates();
                    }
                    if(modulosConfigurados.contains(Section.Geofence)) {
                        sync.syncGeofenceModule();
                        sync.sendGeofence();
                    }

                    // These steps run for every module list whenever the line is active.
                    sync.syncMetas();
                    sync.syncKpiTargets();
                    sync.syncSupervisorMonitoring();
                    sync.sendSupervisorMonitoring();
                    sync.syncUsage();
                    sync.closeUsage();
                    sync.syncMileage();
                    app.onSyncFinished();

                    // When the SQLite download flag is 0 and the company data cannot be
                    // synchronized, code 3 is returned. This return also skips the end-of-run
                    // version check and the onSyncFinished call below.
                    if (MscUtils.getSqliteDownloaded(app) == 0 && !app.getLocationService().syncCompanyData(app)) {
                        return ERROR_VALIDACION_CARGA_INICIAL;
                    }

                    // Si no se valido la version al inicio se valida al final
                    if (!AppComponents.dialogs.getBooleanPref(getApplicationContext(), getResources().getString(R.string.KEY_VALIDAR_NUEVA_VERSION_DE_INICIO))) {
                        sync.updateVersionCheck();
                    }
                }

                // Reached on both the active and the inactive-line paths.
                app.onSyncFinished();
            } catch (Exception e) {
                // los errores se reportan como fallo de conexion para reintentar
                Logger.log(e);
                return ERROR_CREDENCIALES_CARGA_INICIAL;
            } finally {
                if (wakeLock != null)
                    wakeLock.release();
            }
            return SINCRONIZACION_EXITOSA;
        }


        @Override
        protected void onPostExecute(Integer idTexto) {
            final int ERROR_GENERAL = 3;
            final int ERROR_CREDENCIALES = 201;
            // Runs on the UI thread. The default branch handles 0 and any other code not listed.
            switch (idTexto) {
                default: // sincronizacion exitosa
                    tvStatus.setText("Sincronización Lista... 100%");
                    pb.setProgress(100);

                    // Clearing the list makes any progress update still queued return early in
                    // onProgressUpdate.
                    if (modulosConfigurados != null) {
                        modulosConfigurados = null;
                    }

                    // Success is recorded only when doInBackground finished without a caught exception.
                    app.setSynchronized(true);
                    // the keep-alive job runs while the session is active
                    MscJobService.startScheduleJob(app);
                    finalizar();
                    break;
                // Code 3: shows the configuration message, marks the app as not synchronized and
                // closes the screen without calling finalizar.
                case ERROR_GENERAL: // La empresa no esta configurada
                    AppComponents.dialogs.showMsgboxInflater("Estimado cliente, la empresa no esta configurada en su totalidad, comuniquese con su Administrador.", frmSincroniza.this, getLayoutInflater());
                    app.setSynchronized(false);
                    finish();
                    break;
                case ERROR_CREDENCIALES: // No se pudo obtener la conexion
                    // Both listeners get this task. They back the buttons labelled by
                    // label_reintentar and label_continuar_offline.
                    SyncStartClickListener startListener = new SyncStartClickListener(this);
                    SyncForceClickListener forceListener = new SyncForceClickListener(this);

                    pd = AppComponents.dialogs.buildAlertDialog(
                            frmSincroniza.this.getResources().getString(R.string.ErrorConexionTitulo),
                            frmSincroniza.this.getResources().getString(R.string.ErrorConexionMsg),
                            frmSincroniza.this,
                            startListener,
                            forceListener,
                            false,
                            null,
                            true,
                            false,
                            R.string.label_reintentar,
                            R.string.label_continuar_offline);

                    // The activity stays open behind this dialog. Cancelling it is handled by
                    // SincronizaCancelListener.
                    pd.setOnCancelListener(new SincronizaCancelListener(this));
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Maps each published value to a label by range. The ranges do not overlap, so at most
            // one label applies per value. A value whose module is not configured changes only the
            // progress bar.
            super.onProgressUpdate(progress);
            if (modulosConfigurados == null)
                return;

            // Example: a value of 19 with totalRegistros 1500 shows "Cuentas X de 1500", where X
            // is the static downloadedRecords counter.
            if (progress[0] < 20 && modulosConfigurados.contains(Section.Cuentas)) {
                if (totalRegistros > 0) {
                    tvStatus.setText("Sincronizando [ Cuentas "
                            + appPedidos.downloadedRecords + " de " + String.valueOf(totalRegistros) + " ]... "
                            + progress[0] + "%");
                } else {
                    tvStatus.setText("Sincronizando [ Cuentas ]... " + progress[0] + "%");
                }
            }

            if (progress[0] >= 20 && progress[0] < 28 && modulosConfigurados.contains(Section.Actividades))
                tvStatus.setText("Sincronizando [ Actividades ]... 27%");

            if (progress[0] >= 28 && progress[0] < 35 && modulosConfigurados.contains(Section.Tareas))
                tvStatus.setText("Sincronizando [ Tareas ]... 34%");

            if (progress[0] >= 35 && progress[0] < 40 && modulosConfigurados.contains(Section.Alertas))
                tvStatus.setText("Sincronizando [ Alertas ]... 39%");

            if (progress[0] >= 40 && progress[0] < 45)
                tvStatus.setText("Sincronizando [ Usuarios ]... 44%");

            if (progress[0] >= 45 && progress[0] < 50 && modulosConfigurados.contains(Section.Geofotos))
                tvStatus.setText("Sincronizando [ Geofotos ]... 49%");

            if (progress[0] >= 50 && progress[0] < 53 && modulosConfigurados.contains(Section.FormulariosDinamicos))
                tvStatus.setText("Sincronizando [ Formularios ]... 52%");

            if (progress[0] >= 53 && progress[0] < 55 && modulosConfigurados.contains(Section.CheckIn))
                tvStatus.setText("Sincronizando [ CheckInOut ]... 54%");

            if (progress[0] >= 55 && progress[0] < 60 && modulosConfigurados.contains(Section.Chats))
                tvStatus.setText("Sincronizando [ Mensajes ]... 57%");

            if (modulosConfigurados.contains(Section.Productos)) {

                if (progress[0] >= 60 && progress[0] < 65)
                    tvStatus.setText("Sincronizando [ Almacenes ]... 64%");

                if (progress[0] >= 65 && progress[0] < 75) {
                    if (totalRegistros > 0) {
                        tvStatus.setText("Sincronizando [ Productos "
                                + appPedidos.downloadedRecords + " de " + String.valueOf(totalRegistros) + " ]... "
                                + progress[0] + "%");
                    } else {
                        tvStatus.setText("Sincronizando [ Productos ]... " + progress[0] + "%");
                    }
                }
            }

            if (modulosConfigurados.contains(Section.Pedidos)) {

                if (progress[0] >= 75 && progress[0] < 80)
                    tvStatus.setText("Sincronizando [ Pedidos ]... 79%");

                if (progress[0] >= 80 && progress[0] < 85)
                    tvStatus.setText("Sincronizando [ Cartera y Pagos ]... 84%");

                if (progress[0] >= 85 && progress[0] < 90)
                    tvStatus.setText("Sincronizando [ Sucursales ]... 89%");

                if (progress[0] >= 90 && progress[0] < 95)
                    tvStatus.setText("Sincronizando [ Descuentos ]... 94%");

                if (progress[0] >= 95 && progress[0] < 98) {
                    if (totalRegistros > 0) {
                        tvStatus.setText("Sincronizando [ Listas "
                                + appPedidos.downloadedRecords + " de " + String.valueOf(totalRegistros) + " ]... "
                                + progress[0] + "%");
                    } else {
                        tvStatus.setText("Sincronizando [ Listas ]... " + progress[0] + "%");
                    }
                }
            }

            if(modulosConfigurados.contains(Section.Geolocalizacion)){
                if( (progress[0] >= 98 && progress[0] < 99))
                    tvStatus.setText("Sincronizando [ Horarios ]... 98%");
                if( (progress[0] >= 99 && progress[0] < 100))
                    tvStatus.setText("Sincronizando [ Geolocalizacion ]... 99%");
            }

            pb.setProgress(progress[0]);

        }

        /**
         * Counts local price-list rows by reading one row per record. An empty table leaves
         * moveToFirst false and numRegistros 0, which selects the initial-download mode.
         */
        private void syncPriceLists(SyncRunner sync) {
            resetValues();
            tabla = "LISTA_PRECIO";
            numRegistros = 0;
            Cursor c = app.getOrderDatabase().query("Select 1 from tblDetListaPrecio");
            if (c != null) {
                if (c.moveToFirst()) {
                    numRegistros = c.getCount();
                }
                c.close();
            }

            tsReplicacion = app.getReplicationInfo(getApplicationContext(), tabla);
            calcularTotales();
            if (totalRegistros > 0) {
                int limite = 400; // registros por bloque
                // Example: 1000 records gives ceil(1000/400) = 3 blocks and a step of 3/3 = 1, so
                // 95, 96 and 97 are published. 100 records gives 1 block with a step of 3, and
                // 3+95 > 97 caps it at 97.
                int rango = (int) Math.ceil(totalRegistros / (float) limite);
                int sum = 3 / rango;
                // With more than 3 blocks, the integer division gives 0, so a step of 1 is used.
                // Example: 4000 records publish 95, 96, then 97 for the rest of the 10 blocks.
                if (sum == 0) {
                    sum = 1;
                }

                for (int i = 1; i <= rango; i++) {
                    int progreso = i * sum;
                    if (progreso + 95 > 97) {
                        progreso = 97;
                    } else {
                        progreso += 94;
                    }
                    publishProgress(progreso);

                    // One syncPriceList call per block, so the number of calls follows the
                    // expected record count.
                    sync.syncPriceList();
                }
            } else {
                publishProgress(95);
                sync.syncPriceList();
            }

            try {
                // Ends the step at 97 and pauses for 3 seconds before the next step.
                publishProgress(97);
                Thread.sleep(3000);
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        private void syncAccounts(SyncRunner sync) {
            resetValues();
            tabla = "CUENTAS_ASIG";
            // The "idu" and "ida" extras select whose counts the RecordCounter reads.
            RecordCounter rc = new RecordCounter(app, extras.getInt("idu"), extras.getInt("ida"));
            numRegistros = rc.getOrderCount();
            tsReplicacion = app.getReplicationInfo(getApplicationContext(), tabla);

            // Pending accounts are sent before the totals are computed from the replication info
            // read just above.
            sync.sendAccounts();
            calcularTotales();
            if (totalRegistros > 0) {
                int limite = 500; // registros por bloque
                // Example: 2600 records gives ceil(2600/500) = 6 blocks and a step of 20/6 = 3, so
                // 3, 6, 9, 12, 15 and 18 are published. 12000 records gives 24 blocks with a step
                // of 1, and blocks 20 to 24 publish 19.
                int rango = (int) Math.ceil(totalRegistros / (float) limite);
                int sum = 20 / rango;
                if (sum == 0) {
                    sum = 1;
                }

                for (int i = 1; i <= rango; i++) {
                    int progreso = (i * sum);
                    if (progreso >= 20) {
                        publishProgress(19);
                    } else {
                        publishProgress(progreso);
                    }
                    // Every block passes the mode chosen by calcularTotales: 1 for initial, 0 for
                    // normal.
                    sync.syncAccountRecords(opcion);
                }
            } else {
                publishProgress(15);
                sync.syncAccountRecords(opcion);
            }

            try {
                publishProgress(19);
                Thread.sleep(3000);
            } catch (Exception e) {
                Logger.log(e);
            }

            // r is a copy of tabla, which is "CUENTAS_ASIG" at this point.
            String r = tabla;

            try {

                // In initial mode, elements 2 and 3 of the replication info replace the static
                // assignment and accounts dates. This happens only when the stored date is
                // positive and older, and each new date is saved with setVerFecha under
                // "CNTAS_ASIG" or "CNTAS".
                if (opcion == 1) {
                    long numRegistros = 0;
                    numRegistros = tsReplicacion.get(2);
                    if (appPedidos.lastAccountAssignmentDate > 0 && appPedidos.lastAccountAssignmentDate < numRegistros) {
                        appPedidos.lastAccountAssignmentDate = numRegistros;
                        if (r.equals("CUENTAS_ASIG"))
                            app.getDataDao().setVerFecha(extras.getInt("idu"), tsReplicacion.get(2), "CNTAS_ASIG");
                    }

                    numRegistros = 0;
                    numRegistros = tsReplicacion.get(3);
                    if (appPedidos.lastAccountsDate > 0 && appPedidos.lastAccountsDate < numRegistros) {
                        appPedidos.lastAccountsDate = numRegistros;
                        if (r.equals("CUENTAS_ASIG"))
                            app.getDataDao().setVerFecha(extras.getInt("idu"), tsReplicacion.get(3), "CNTAS");
                    }
                    if (r.equals("PRODUCTOS"))
                        app.getOrderDatabase().updateProductMarks(appPedidos.lastAccountsDate, appPedidos.lastAccountAssignmentDate);
                }

            } catch (Exception e) {
                // Any exception here, such as the info list having fewer than four elements, is
                // caught and only resets the error reporter.
                AppComponents.errorReporter.reset();
            }

        }

        private void syncProducts(SyncRunner sync) {
            if (android.os.Debug.isDebuggerConnected()) {
                android.os.Debug.waitForDebugger();
            }
            // Returns before any counter reset when the order database reports no products to
            // download for the "idu" user.
            if (!app.getOrderDatabase().mustDownloadProducts(extras.getInt("idu"))) {
                return;
            }

            resetValues();
            tabla = "PRODUCTOS";

            RecordCounter rc = new RecordCounter(app, extras.getInt("idu"), extras.getInt("ida"));
            numRegistros = rc.getSessionId();
            tsReplicacion = app.getReplicationInfo(getApplicationContext(), tabla);
            calcularTotales();
            if (totalRegistros > 0) {
                // After the totals are computed, the first four info elements are dropped. Each
                // remaining element is a position that is downloaded in its own loop.
                for (int i = 0; i < 4; i++) { // se descartan los 4 primeros elementos
                    tsReplicacion.remove(0);
                }

                // Example: 3 positions give a step of 10/3 = 3, so 67, 70 and 73 are published.
                // With 12 positions the step is 1, and positions from the 10th on are capped at
                // 74.
                int sum = 10 / tsReplicacion.size();
                if (sum == 0) {
                    sum = 1;
                }

                for (Long posicion : tsReplicacion) {
                    // indexOf returns the first match, so equal position values repeat the same
                    // progress value.
                    int arrayPos = (tsReplicacion.indexOf(posicion) + 1) * sum;
                    if (arrayPos + 65 > 74) {
                        arrayPos = 74;
                    } else {
                        arrayPos += 64;
                    }

                    publishProgress(arrayPos);

                    boolean moreData;
                    do {
                        String[] arrayDatos = app.getOrderDatabase().getProductRange(extras.getInt("idu"), posicion.intValue());
                        // getProductRange supplies the two range bounds. The loop repeats for the
                        // same position while syncProducts returns true.
                        moreData = sync.syncProducts(opcion, arrayDatos[0], arrayDatos[1], posicion.intValue());
                        try {
                            publishProgress(arrayPos);
                            // Republishes the same value and waits 2 seconds between repeated
                            // downloads of one position.
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                    } while (moreData); //Mientras mas datos necesite
                }
            } else {
                try {
                    // With no expected records, no download happens here; the step ends at 74
                    // after a 3-second pause.
                    publishProgress(74);
                    Thread.sleep(3000);
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        }

        private void resetValues() {
            // Zeroes the static counters read by the status labels and the account dates compared
            // in syncAccounts. numRegistros and tsReplicacion are left as they are; each caller
            // sets them next.
            appPedidos.downloadedRecords = 0;
            appPedidos.lastAccountAssignmentDate = 0;
            appPedidos.lastAccountsDate = 0;
            totalRegistros = 0;
            opcion = 0;
        }

    }

}
