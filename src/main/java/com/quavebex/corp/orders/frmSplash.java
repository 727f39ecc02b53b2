/*
 * Runs the app's launch screen: it checks launcher state, permissions and Google Play services,
 * stores the device's location state, and notes whether EMPPARAM and TMPUSR already hold rows,
 * then starts SplashLoadTask while the logo animates. On a worker thread the task probes candidate
 * servers, then checks the app version, web-service status, user data sync, login, schedules and
 * menu, and Firebase, then runs a full sync, reporting progress and ending with a numeric code.
 * onPostExecute maps that code to the retry button, an account or multi-server message, a
 * connection-error dialog, or finalizarCarga, which opens frmLogin, frmSincroniza or frmPrincipal.
 * The step flags live on the activity rather than on the task, so a retry started from the retry
 * button reuses them and skips steps that already succeeded.
 */
package com.quavebex.corp.orders;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavebex.corp.msc15.actions.StartupChecks;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.actions.ServerEnvironment;
import com.quavebex.corp.msc15.androidqflow.AndroidQFlowActivity;
import com.quavebex.corp.msc15.developer.serversconfig.ServerPreferences;
import com.quavebex.corp.msc15.helpers.AppHelper;
import com.quavebex.corp.msc15.location.GeoPreferences;
import com.quavebex.common.exceptions.BusinessSystemException;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.permission.PermissionManager;
import com.quavebex.entidades.pojo.estadoConsumoWS;
import com.quavebex.util.MscUtils;
import com.quavebex.vas.corp.update.apk.VersionChecker;

import app.records.ContactRecord;
import app.records.RouteRecord;
import app.db.SyncEntity;

import corp.msc.pro.R;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla Splash Screen.
 * <p>
 * Presenta el logo de la aplicación con animación mientras ejecuta
 * la secuencia de arranque: búsqueda de servidor → parámetros EMPPARAM/TMPUSR →
 * WS consumido → versión nueva → sincronización de datos → login →
 * horarios y menú → Firebase → sincronización.
 * </p>
 */
public class frmSplash extends Activity {

    //WakeLock is initialized and released inside SplashLoadTask.runStartupSteps().

    List<Integer> servidoresEncontrados;
    /**
     * Set in onCreate and used as the context for the Play services check and its dialogs, which
     * may run before other fields are assigned.
     */
    Activity activity;
    /**
     * Each flag marks a startup step that has succeeded in this activity instance; a new
     * SplashLoadTask started by the retry button reads them and skips those steps.
     */
    boolean wsConsumido = false;
    boolean consumoDatos = false;
    boolean loginConsumido = false;
    /**
     * Both flags are filled once in onCreate from a SELECT 1 query: true when the table has at
     * least one row. Several later steps use them to decide whether a failed online step may be
     * skipped.
     */
    boolean existenParametrosEmp = false;
    boolean existenDatosTmp = false;
    boolean firebaseConsumido = false;
    boolean accesoDeMenuLista = false;
    LinearLayout llMain;
    ProgressBar pBar;
    TextView tvTexto;
    FrameLayout flReIntentar;
    appPedidos oPedidos;

    /**
     * Only on API 29 or higher: an empty device code from getImei starts AndroidQFlowActivity,
     * finishes this screen and returns true so the caller stops its own setup.
     */
    private boolean redirigirAndroidQ() {

        if (Build.VERSION.SDK_INT >= 29) {

            String codigoAndroidQ = AppComponents.device.getImei(this);
            if (TextUtils.isEmpty(codigoAndroidQ)) {

                Intent intentParaAndroidQFlow = new Intent(this, AndroidQFlowActivity.class);
                startActivity(intentParaAndroidQFlow);
                finish();
                return true;
            }
        }

        return false;
    }

    /**
     * Limpia los flags temporales de bases de datos de todos los servidores.
     */
    private void liberarFlagsDeBasesTemporales() {
        // Writes false to the key "MSC_SERVER_TEMP_" plus the enum constant's name for every
        // ServerEnvironment value, so no server stays marked after a probe.
        for (int i = 0; i < ServerEnvironment.values().length; i++) {
            AppComponents.dialogs.setBooleanPref(getApplicationContext(), "MSC_SERVER_TEMP_" + ServerEnvironment.values()[i], false);
        }
    }

    /**
     * Verifica si el servicio de consumo de servicio rest se ha realizado.
     * <p>
     * Marca bandera wsConsumido en true si el servicio fue consumido exitosamente.
     * </p>
     *
     * @return <code>true</code> si el servicio fue consumido o ya fue consumido previamente;
     * <code>false</code> si la conexión a internet no está activa o no es posible verificar
     * si ya se consumió debido al error.
     */
    private boolean verificarConsumoWS() {
        // Once a call has succeeded the flag short-circuits to true with no network call; the
        // server probe resets it to false after each candidate so every server gets its own query.
        if (!wsConsumido) {
            // Offline returns false without touching the flag, so the next call tries again.
            if (AppComponents.dialogs.isOnline(this)) {
                final estadoConsumoWS an = oPedidos.getWebService().fetchDeviceStatus(frmSplash.this);
                if (an.esConsumido()) {
                    wsConsumido = true;
                }
                boolean consumido = an.esConsumido();
                // The result is read into a local before dispose, because it is needed after the
                // status object is released.
                an.dispose();
                return consumido;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Valida si la aplicación inicia en una nueva version y, de ser así, abre la actualización.
     *
     * @return <code>true</code> si es una versión nueva;
     * <code>false</code> si usa la misma version.
     */
    private boolean validaNuevaVersion() {
        // The check runs only when the start-up version preference is set; when a newer version is
        // found, the update screen opens and this activity finishes.
        if (AppComponents.dialogs.getBooleanPref(getApplicationContext(), getResources().getString(R.string.KEY_VALIDAR_NUEVA_VERSION_DE_INICIO))) {
            VersionChecker versionChecker = new VersionChecker(getApplicationContext());
            if (versionChecker.isNewVersion(oPedidos.getWebService())) {
                AppComponents.dialogs.showNewVersion(oPedidos);
                finish();
                return true;
            }
        }

        return false;
    }

    /**
     * Compara la version de la aplicación con la almacenada en SharedPreferences.
     * Si la version en SharedPreferences no existe, se crea con la version de la aplicación.
     *
     * @return <code>true</code> si no hay versión almacenada o la almacenada es inferior a 31;
     * <code>false</code> en otro caso.
     */
    private boolean versionInferior() {

        String sharedPrefName = getString(R.string.KEY_LAST_VERSION_CODE);
        String versionApp = AppComponents.dialogs.getStringPref(this, sharedPrefName);
        // An empty or missing preference becomes null; a non-numeric stored value would throw
        // NumberFormatException here.
        Integer versionSP = TextUtils.isEmpty(versionApp) ? null : Integer.valueOf(versionApp);

        // Threshold compared with the stored value: for example, a stored "29" returns true and a
        // stored "31" returns false.
        int versionCode = 31;

        // With no stored value, "31" is written and true is returned, so a later call in the same
        // run reads 31 and returns false; the stored value is written only in this branch.
        if (versionSP == null) {
            AppComponents.dialogs.setPreference(this, getString(R.string.KEY_LAST_VERSION_CODE), String.valueOf(versionCode));
            return true;
        } else if (versionSP < versionCode) {
            return true;
        }

        return false;
    }

    /**
     * Método principal de inicialización del Splash.
     * <p>
     * Prepara la vista, verifica Google Play Services, lee EMPPARAM/TMPUSR,
     * lanza la tarea de arranque y la animación del logo.
     * </p>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The no-title feature is requested before the content view is set, which the platform
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // When closeIfLauncher returns false, onCreate stops before any view is set.
        if (!MscUtils.closeIfLauncher(this))
            return;

        setContentView(R.layout.frmsplash);
        activity = this;

        // Disk persistence can only be enabled before the database instance is first used; if the
        // library rejects the call, the exception is logged and startup continues.
        if (com.google.firebase.database.FirebaseDatabase.getInstance() != null) {
            try {
                com.google.firebase.database.FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        Section section = Section.Sincronizar;
        ScreenId screenId = ScreenId.FrmSplash;
        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent event = LifecycleEvent.onCreate;
        section.getCode();
        screenId.getCode();
        // Records that the splash screen was entered; onPause and onResume record the same codes
        // with their own lifecycle event.
        MscUtils.recordAppUse(getApplicationContext(), section.getCode(), screenId.getCode(), action, event);

        final String className = frmSplash.class.getName();
        // A true result means another screen is being opened for permissions, so this one finishes
        // before any view lookups.
        if (AppComponents.dialogs.checkPermissionsAndOpen(getApplicationContext(), className)) {
            finish();
            return;
        }
        oPedidos = (appPedidos) getApplicationContext();
        llMain = (LinearLayout) findViewById(R.id.llMain);
        pBar = (ProgressBar) findViewById(R.id.pBar);
        tvTexto = (TextView) findViewById(R.id.tvTexto_001);
        flReIntentar = (FrameLayout) findViewById(R.id.flReIntentar);
        ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        // If Play services are missing, a dialog is shown instead, and neither the location state,
        // the table checks nor the load task run.
        if (checkPlayServices()) {
            GeoPreferences geoPreferences = new GeoPreferences(getApplicationContext());
            boolean ubicacionActiva;
            try {
                ubicacionActiva = AppComponents.location.isLocationEnabled(getApplicationContext());
            } catch (BusinessSystemException e) {
                ubicacionActiva = false;
            }
            // State written to GeoPreferences: 2 when location is on and fine location is granted,
            // 1 when location is on but the permission is missing, 0 when location is off or the
            // check throws.
            if (ubicacionActiva) {
                if (PermissionManager.getInstance(getApplicationContext()).isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    geoPreferences.setConnectionState((1 << 1));
                } else {
                    geoPreferences.setConnectionState((1));
                }
            } else {
                geoPreferences.setConnectionState(0);
            }

            // Each cursor is closed right after moveToFirst, since only the presence of a row
            // matters.
            final Cursor emp = oPedidos.getParameterStore().rawQuery("SELECT 1 FROM EMPPARAM");
            existenParametrosEmp = emp.moveToFirst();
            emp.close();

            final Cursor tmp = oPedidos.getUserRepository().query("SELECT 1 FROM TMPUSR");
            existenDatosTmp = tmp.moveToFirst();
            tmp.close();

            // The retry button restores the progress views and starts a fresh SplashLoadTask; the
            // flags kept on the activity let that task skip steps already done.
            flReIntentar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    flReIntentar.setVisibility(View.GONE);
                    pBar.setVisibility(View.VISIBLE);
                    tvTexto.setVisibility(View.VISIBLE);
                    new SplashLoadTask().execute();
                }
            });

            // Checked before the task starts, so a redirected device never begins the startup
            // sequence.
            if (redirigirAndroidQ())
                return;

            new SplashLoadTask().execute();
        }

        //En Android 10 o superior sin código registrado se redirige al flujo de Android Q y no se ejecuta más código.
        if (redirigirAndroidQ())
            return;

        // The logo grows from zero to 120 percent and settles at full size while fading in, over
        // one second; SplashAnimationListener receives the animation events.
        flReIntentar.setVisibility(View.GONE);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(llMain, "scaleX", 0.0f, 1.2f, 1.0f),
                ObjectAnimator.ofFloat(llMain, "scaleY", 0.0f, 1.2f, 1.0f),
                ObjectAnimator.ofFloat(llMain, "alpha", 0.0f, 1.0f)
        );
        set.setDuration(1000).start();
        set.addListener(new SplashAnimationListener(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Section section = Section.Sincronizar;
        ScreenId screenId = ScreenId.FrmSplash;
        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent event = LifecycleEvent.onPause;
        section.getCode();
        screenId.getCode();
        MscUtils.recordAppUse(getApplicationContext(), section.getCode(), screenId.getCode(), action, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Section section = Section.Sincronizar;
        ScreenId screenId = ScreenId.FrmSplash;
        ActivityAction action = ActivityAction.Entrar_mostrar;
        LifecycleEvent event = LifecycleEvent.onResume;
        section.getCode();
        screenId.getCode();
        MscUtils.recordAppUse(getApplicationContext(), section.getCode(), screenId.getCode(), action, event);
    }

    /**
     * Called on the UI thread, from onPostExecute or executarAccionObligatoria. It hides progress,
     * shows the retry button and releases the application's resources before the user retries.
     */
    private void mostrarBotonReIntentar() {
        pBar.setVisibility(View.GONE);
        tvTexto.setVisibility(View.GONE);
        flReIntentar.setVisibility(View.VISIBLE);
        oPedidos.releaseResources();
    }

    /**
     * Abre la pantalla siguiente según la sesión recordada; si falla, muestra el botón de reintento.
     */
    private void executarAccionObligatoria() {
        // The remembered-session flag is read first; in the remember branch the next screen
        // depends on whether TMPUSR had rows when onCreate ran.
        boolean bRemember = appPedidos.rememberSession.get();
        try {
            Bundle b = getIntentExtras();
            Class<?> destino;
            if (bRemember) {
                appPedidos.rememberSession.set(true);
                if (!existenDatosTmp) {
                    destino = frmSincroniza.class;
                } else {
                    destino = frmPrincipal.class;
                }
                AppComponents.dialogs.startActivityWithExtras(this, b, destino);
            } else {
                // Without a remembered session, a logged-in user goes to frmPrincipal and anyone
                // else to frmLogin.
                if (oPedidos.isLoggedIn()) {
                    destino = frmPrincipal.class;
                } else {
                    destino = frmLogin.class;
                }
                AppComponents.dialogs.startActivityWithExtras(this, b, destino);
                finish();
            }
        } catch (Exception ex) {
            // Any Exception, for example from getIntentExtras when the temp user or route is
            // missing, leaves the activity open with the retry button instead of navigating.
            mostrarBotonReIntentar();
            return;
        } catch (Throwable t) {
            // Errors that are not Exceptions close the screen and are rethrown.
            finish();
            throw t;
        }
        finish();
    }

    /**
     * Builds the extras for the next screen from the TMPUSR contact and its route parameters, and
     * stores both as the current user and route on the application.
     */
    private Bundle getIntentExtras() {
        final Bundle b = new Bundle();
        ContactRecord contact = oPedidos.getUserRepository().getTempUser();
        oPedidos.getParameterStore().getParams(contact.getType());
        oPedidos.getUserRepository().getUserById(contact.getId());
        appPedidos oPedidos = (appPedidos) getApplicationContext();
        oPedidos.setCurrentUser(contact);
        // The route is looked up by the contact's type, and its notes travel as the "mnd" extra.
        RouteRecord tmpUser = oPedidos.getParameterStore().getParams(contact.getType());
        oPedidos.setCurrentRoute(tmpUser);
        String mnd = tmpUser.getNotes();
        b.putInt("idu", contact.getId());
        b.putInt("ide", contact.getType());
        b.putString("user", contact.getName());
        b.putString("pass", contact.getPhone());
        b.putString("nomc", contact.getEmail());
        b.putString("mnd", mnd);
        b.putInt("ida", contact.getState());
        b.putInt("idp", contact.getPriority());
        // The launching intent is passed along with the bundle, so its module extras can reach the
        // next screen.
        AppComponents.dialogs.moveModuleExtras(getIntent(), b);
        return b;
    }

    /**
     * The dialog offers two choices: the cancel button ends the process, and the update button
     * opens the Play services error dialog for the same availability status.
     */
    public void showPlayServicesDialog() {

        final int status = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity, 12451000);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_googleplay);
        dialog.show();

        FrameLayout flBackground = (FrameLayout) dialog.findViewById(R.id.flBackground_000);
        TextView lblText = (TextView) dialog.findViewById(R.id.dialog_info);
        Button btnEnd = (Button) dialog.findViewById(R.id.dialog_cancel);
        Button btnUpdate = (Button) dialog.findViewById(R.id.dialog_ok);

        int appColor = AppComponents.dialogs.getAppColor(activity);
        flBackground.setBackgroundColor(appColor);
        btnEnd.setBackgroundColor(appColor);
        btnUpdate.setBackgroundColor(appColor);

        // Ending the process, rather than finishing, stops the whole app when the user declines.
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // getErrorDialog may return null, for example when the status has no user-fixable
                // resolution; then nothing further is shown.
                Dialog dialog = com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(status, activity, 0);
                if (dialog != null) {
                    dialog.show();

                    // Back ends the process, and every key returns true, so the error dialog
                    // cannot be dismissed by key.
                    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                android.os.Process.killProcess(android.os.Process.myPid());
                                return true;
                            }

                            return true;
                        }
                    });
                }
            }
        });

        // Same key handling as the error dialog: back ends the process and every other key is
        // consumed.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return true;
                }

                return true;
            }
        });
    }

    /**
     * Returns true when the application says to skip the check, or when the availability result is
     * 0, the success code; any other result shows the dialog and returns false.
     */
    public boolean checkPlayServices() {

        if (appPedidos.skipPlayServicesCheck(getApplicationContext())) {
            return true;
        }

        int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity, 12451000);

        if (resultCode != 0) {
            showPlayServicesDialog();
            return false;
        }

        return true;
    }

    /**
     * doInBackground and runStartupSteps run on a worker thread; onProgressUpdate and
     * onPostExecute run on the UI thread, where the views are touched.
     */
    class SplashLoadTask extends AsyncTask<String, Integer, Integer> {

        final frmSplash outer = frmSplash.this;

        /**
         * Continúa con la pantalla siguiente si hay servidor configurado;
         * si no, muestra el estado de la cuenta y cierra.
         */
        final void finalizarCarga() {
            // Reached for result 0, or any code the switch does not list. An inactive line
            // releases resources, shows the account status message and closes.
            if (oPedidos.isLineActive()) {
                executarAccionObligatoria();
            } else {
                oPedidos.releaseResources();
                AppComponents.dialogs.showImeiDialog(getApplicationContext(), AppComponents.dialogs.getAccountStatusMessage(getApplicationContext()));
                finish();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return runStartupSteps();
        }

        /**
         * Result codes: 0 continue, 100 show retry, 101 line active on several servers, 200 no
         * active line, 201 version check failed with no EMPPARAM rows. Each early return skips the
         * remaining steps.
         */
        protected Integer runStartupSteps() {

            AppHelper dialogs = AppComponents.dialogs;
            Context context = getApplicationContext();
            // The broadcasts go out before the wake lock is taken; the lock is held until the
            // finally block releases it.
            dialogs.sendAppCloseBroadcast(context, false);

            AppComponents.dialogs.sendScheduleBroadcast(getApplicationContext());
            AppComponents.dialogs.sendPackageMonitorBroadcast(getApplicationContext());

            PowerManager.WakeLock wl = MscUtils.acquireWakeLock(getApplicationContext());
            try {
                // The progress bar moves from 10 to 30 in the first 200 ms, then grows as each
                // step succeeds.
                publishProgress(10);
                Thread.sleep(200);
                publishProgress(30);

                // Servers are probed only when the line is inactive or the dynamic server is
                // selected; otherwise the current server is kept.
                if (!oPedidos.isLineActive() || oPedidos.getServerEnvironment().equals(ServerEnvironment.dinamicServer)) {

                    boolean wasConectionFound = false;
                    servidoresEncontrados = new ArrayList<>();

                    ServerEnvironment[] arrayConnections = StartupChecks.serversToProbe(frmSplash.this);
                    for (ServerEnvironment connection : arrayConnections) {

                        // Each candidate is tried alone: every temp flag is cleared, then only
                        // this server's flag is set before the status call.
                        liberarFlagsDeBasesTemporales();
                        AppComponents.dialogs.setBooleanPref(getApplicationContext(), "MSC_SERVER_TEMP_" + connection, true);

                        // The return value is not used here; the result is read through
                        // isLineActive on the next line.
                        verificarConsumoWS();

                        // wsConsumido is reset in both branches so the next candidate, and the
                        // later status check, query the service again.
                        boolean lineActive = oPedidos.isLineActive();
                        if (lineActive) {
                            wsConsumido = false;
                            wasConectionFound = true;
                        } else {
                            wsConsumido = false;
                            AppComponents.dialogs.setBooleanPref(getApplicationContext(), "MSC_SERVER_TEMP_" + connection, false);
                        }

                        // A found server's code is saved and the active-line setting is cleared;
                        // if ServerPreferences asks to stop at the first server, the loop ends
                        // here.
                        if (lineActive) {
                            servidoresEncontrados.add(connection.getCode());
                            AppComponents.dialogs.setActiveLine(getApplicationContext(), false);

                            if (new ServerPreferences(frmSplash.this).isFirstServerFound()) {
                                break;
                            }
                        }
                    }

                    // With codes A and B found, 101 is returned after the selection is cleared and
                    // MSC_SERVER_ID is set to 0; with only A found, A is flagged, stored and
                    // applied.
                    if (!wasConectionFound) {
                        return 200;
                    } else if (servidoresEncontrados.size() > 1) {
                        AppComponents.dialogs.setActiveLine(getApplicationContext(), false);
                        liberarFlagsDeBasesTemporales();
                        AppComponents.dialogs.updateDbValue(getApplicationContext(), "MSC_SERVER_ID", 0L);
                        return 101;
                    } else if (servidoresEncontrados.size() == 1) {
                        AppComponents.dialogs.setBooleanPref(getApplicationContext(), "MSC_SERVER_TEMP_" + ServerEnvironment.fromCode(servidoresEncontrados.get(0)), true);
                        AppComponents.dialogs.updateDbValue(getApplicationContext(), "MSC_SERVER_ID", (long) servidoresEncontrados.get(0));
                        oPedidos.applyServerSelection();
                    }
                }

                // A null version check gives 201 when EMPPARAM is empty (connection error dialog)
                // but 0 when parameters exist, which skips the remaining steps and goes straight
                // to finalizarCarga.
                if (!existenParametrosEmp) {
                    if (oPedidos.getWebService().checkAppVersion(getApplicationContext()) == null) {
                        return 201;
                    }
                } else {
                    if (oPedidos.getWebService().checkAppVersion(getApplicationContext()) == null) {
                        return 0;
                    }
                }

                // A failed status call stops the run only when no EMPPARAM rows exist; with stored
                // parameters the run goes on.
                if (!verificarConsumoWS() && !existenParametrosEmp) {
                    return 100;
                } else if (oPedidos.isLineActive()) {
                    publishProgress(40);

                    // validaNuevaVersion has already finished the activity and shown the update
                    // screen when it returns true.
                    if (validaNuevaVersion()) {
                        return 100;
                    }

                    publishProgress(50);

                    // Cuenta como consumido lo sincronizado en esta ejecución o en una anterior
                    boolean datosConsumidos = consumoDatos;
                    // User data syncs from the stored version date, or from 0 when versionInferior
                    // reports no stored version or one below 31, for example a stored 29.
                    if (!consumoDatos) {
                        long fecha = oPedidos.getUserRepository().getVersionDate();
                        if (versionInferior()) {
                            fecha = 0;
                        }

                        // The sync result is kept in consumoDatos only on success, so a retry
                        // repeats a failed sync.
                        final estadoConsumoWS an = oPedidos.getWebService().syncUsersWithState(fecha, oPedidos.getUserRepository().getMaxUserId(), frmSplash.this);
                        if (an.esConsumido()) {
                            consumoDatos = true;
                        }

                        datosConsumidos = an.esConsumido();
                        an.dispose();
                    }

                    // Missing data stops the run only when TMPUSR had no rows at startup.
                    if (!datosConsumidos && !existenDatosTmp) {
                        return 100;
                    } else {

                        publishProgress(60);

                        // Cuenta como consumido el login de esta ejecución o de una anterior
                        boolean loginExitoso = loginConsumido;
                        if (!loginConsumido) {

                            // Logs in with the first USR row whose log is not empty; without such
                            // a row no login happens and loginExitoso stays false.
                            Cursor usrM = oPedidos.getUserRepository().query("Select log, con, ide from USR where log <> ''");
                            if (usrM.moveToFirst()) {

                                final Cursor usuarioRem = oPedidos.getUserRepository().query("Select rem from TMPUSR");
                                int rem = 0;
                                // rem defaults to 0 when TMPUSR has no row.
                                if (usuarioRem.moveToFirst()) {
                                    rem = usuarioRem.getInt(0);
                                }

                                usuarioRem.close();
                                oPedidos.getUserRepository().loginUser(usrM.getString(usrM.getColumnIndex("log")), usrM.getString(usrM.getColumnIndex("con")), rem);
                                usrM.getInt(usrM.getColumnIndex("ide"));

                                // Parameters are fetched with the same log and con values; only a
                                // consumed result marks the login as done.
                                final estadoConsumoWS an = oPedidos.getWebService().syncParameters(usrM.getString(usrM.getColumnIndex("log")), usrM.getString(usrM.getColumnIndex("con")), frmSplash.this);
                                if (an.esConsumido()) {

                                    loginConsumido = true;
                                    boolean activoBoolean = false;
                                    // A method result of 1 turns the remembered session on; any
                                    // other value turns it off.
                                    if (((Integer) an.getValorRetornoMetodo()) == 1)
                                        activoBoolean = true;

                                    appPedidos.rememberSession.set(activoBoolean);

                                    // Firebase keep-synced is enabled only when the stored
                                    // preference is exactly "1"; a NullPointerException from the
                                    // five references is logged and the login still counts.
                                    boolean keepSync = AppComponents.dialogs.getStringPref(frmSplash.this, getString(R.string.KEY_FIREBASE_KEEP_SYNC)).equals("1");
                                    try {
                                        oPedidos.firstSyncedRef.keepSynced(keepSync);
                                        oPedidos.secondSyncedRef.keepSynced(keepSync);
                                        oPedidos.thirdSyncedRef.keepSynced(keepSync);
                                        oPedidos.fourthSyncedRef.keepSynced(keepSync);
                                        oPedidos.fifthSyncedRef.keepSynced(keepSync);
                                    } catch (NullPointerException e) {
                                        Logger.log(e);
                                    }
                                }

                                loginExitoso = an.esConsumido();
                                an.dispose();
                            }

                            usrM.close();
                        }

                        // A failed login stops the run only when no EMPPARAM rows exist.
                        if (!loginExitoso && !existenParametrosEmp) {
                            return 100;
                        } else {
                            publishProgress(75);

                            // resetSchedules returns false on every path and sets
                            // accesoDeMenuLista before it returns, so the check below reads true.
                            if (!resetSchedules()) {
                                if (!accesoDeMenuLista) {
                                    return 100;
                                }
                            }

                            publishProgress(80);


                            // The flag is set before the try, so a Firebase restart that throws is
                            // logged and not retried on a later run.
                            if (!firebaseConsumido) {
                                firebaseConsumido = true;
                                try {
                                    ContactRecord t_usuario_sincro = oPedidos.getUserRepository().getTempUser();
                                    oPedidos.restartFirebaseReferences(t_usuario_sincro.getId());
                                } catch (Exception ex) {
                                    Logger.log(ex);

                                }
                            }

                            if (!firebaseConsumido) {
                                return 100;
                            } else {
                                // Sections are reloaded before the full sync; 0 then sends
                                // onPostExecute to finalizarCarga.
                                SyncRunner syncRunner = new SyncRunner(oPedidos);
                                syncRunner.reloadSections();

                                syncRunner.runAll();

                                return 0;
                            }
                        }
                    }
                } else {
                    return 200;
                }
            } catch (InterruptedException ex) {
                // Only the sleep throws this; the run then returns 0 and goes to finalizarCarga.
                Logger.log(ex);
                return 0;
            } finally {
                // Released in finally so every return path frees the lock; a null lock is skipped.
                if (wl != null)
                    wl.release();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the single percentage passed to publishProgress.
            pBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The bar is filled before the result is handled, whatever the outcome.
            pBar.setProgress(100);
            switch (result) {
                case 100: {
                    mostrarBotonReIntentar();
                    break;
                }
                case 200: {
                    // Without EMPPARAM rows the user can retry; with stored parameters the account
                    // status is shown and the screen closes.
                    if (!existenParametrosEmp) {
                        mostrarBotonReIntentar();
                    } else {
                        oPedidos.releaseResources();
                        AppComponents.dialogs.showImeiDialog(getApplicationContext(), AppComponents.dialogs.getAccountStatusMessage(getApplicationContext()));
                        finish();
                    }
                    break;
                }
                case 201: {
                    // The connection error dialog offers retry and offline-continue buttons and a
                    // cancel handler, wired through SplashRetryClickListener, SplashClickListener
                    // and SplashCancelListener.
                    SplashRetryClickListener buttonListenerReintentar = new SplashRetryClickListener(this);
                    SplashClickListener buttonListenerCancelar = new SplashClickListener(this);
                    getLayoutInflater();
                    Dialog dialog = AppComponents.dialogs.buildAlertDialog(
                            getResources().getString(R.string.ErrorConexionTitulo),
                            getResources().getString(R.string.ErrorConexionMsg),
                            activity,
                            buttonListenerReintentar,
                            buttonListenerCancelar,
                            false,
                            null,
                            true,
                            false,
                            R.string.label_reintentar,
                            R.string.label_continuar_offline);
                    DialogInterface.OnCancelListener onCancelListener = new SplashCancelListener(this);
                    dialog.setOnCancelListener(onCancelListener);
                    break;
                }
                case 101: {
                    oPedidos.releaseResources();
                    // The message lists the environment name of each found server code, one per
                    // line, and the screen then closes.
                    String msg = "Estimado cliente su línea se encuentra activada en los siguientes ambientes de Nimbus Ventas:\n";
                    for (Integer sId : servidoresEncontrados) {
                        msg = msg + "\n " + AppComponents.dialogs.getEnvironmentName(ServerEnvironment.fromCode(sId));
                    }

                    msg = msg + "\n\nPor favor contacte a servicio al cliente";
                    AppComponents.dialogs.showImeiDialog(getApplicationContext(), msg);
                    finish();
                    break;
                }
                default: {
                    finalizarCarga();
                }
            }
        }
    }

    /**
     * Clears schedules, geo routes, menu data, menu config and modules only when versionInferior
     * returns true, saves the Horario and MenuMovil sync entities, and loads the menu from the web
     * service once per activity.
     */
    public boolean resetSchedules() {

        if (versionInferior()) {
            oPedidos.getScheduleDao().query("DELETE FROM HORARIOS");
            oPedidos.getGeoRouteDao().clearAll();
            oPedidos.getOrderDatabase().clearMenu();
            oPedidos.getOrderDatabase().clearModules();
            oPedidos.getOrderDatabase().clearMenuConfig();
            oPedidos.getUsageRepository().clearModules();
            AppComponents.dialogs.saveObject(this, SyncEntity.Horario);
            AppComponents.dialogs.saveObject(this, SyncEntity.MenuMovil);
        }


        // The flag is set before the request, so the menu is requested at most once even if the
        // request fails.
        if (!accesoDeMenuLista) {
            accesoDeMenuLista = true;
            oPedidos.getWebService().loadMenu(getApplicationContext());
        }

        // The caller treats false as a failed reset and then relies on accesoDeMenuLista.
        return false;
    }

}
