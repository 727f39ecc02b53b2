/*
 * Runs one device-to-server synchronization pass over the app's modules, mostly sending pending
 * local data and then downloading updates. runAll refreshes the session and, if sync is enabled
 * for the package, calls the module steps in a fixed order; it then calls app.onSyncFinished. Most
 * steps are skipped unless their Section is in enabledSections. Most steps also set a static
 * appPedidos flag for their duration, so a second call while one is running returns at once. Steps
 * that share a flag (ordersRunning, accountsRunning, activitiesRunning) depend on each clearing it
 * before the next one starts.
 */
package com.quavebex.corp.orders;

import timber.log.Timber;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.quavebex.corp.msc15.checkInOut.CheckInOutManager;
import com.quavebex.corp.msc15.checkInOut.sync.CheckInOutSender;
import com.quavebex.corp.msc15.location.GeoPreferences;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.entidades.CommandItem;
import com.quavebex.entidades.pojo.estadoConsumoWS;
import com.quavebex.util.LogWriter;
import com.quavebex.util.MscUtils;
import com.quavebex.vas.corp.update.apk.VersionChecker;

import app.db.SyncEntity;
import app.sync.remote.SupervisorSync;
import app.sync.remote.SurveySyncService;
import app.records.ContactRecord;

import corp.msc.pro.R;

import java.util.List;

/**
 * Sincronización de los módulos de la aplicación.
 */
public class SyncRunner {
    /**
     * Used for string resources, preferences and every remote call; most methods pass
     * context.getApplicationContext() rather than this value.
     */
    Context context;
    /**
     * The application object cast to appPedidos, which supplies every DAO, repository and sync
     * service used here; the constructor throws ClassCastException if the application class is
     * anything else.
     */
    appPedidos app;
    /**
     * Modules enabled for this package. The constructor reads them once and only reloadSections
     * refreshes them, so a module enabled later is not synced by an existing runner until
     * reloadSections is called.
     */
    public List<Section> enabledSections;
    /**
     * Trace label set by some steps; those steps also copy it into the shared
     * appPedidos.currentMethod.
     */
    String lastTrace = "";

    /**
     * The order database must already be readable here, because the enabled modules are queried at
     * construction.
     */
    public SyncRunner(Context context) {
        this.context = context;
        app = (appPedidos) this.context.getApplicationContext();
        enabledSections = app.getOrderDatabase().getMenuModules(app.getPackageId());
    }

    /**
     * Re-entry is blocked by the static sendingAppLogs flag. The flag is cleared after the catch,
     * so a failure caught here does not keep later calls from running.
     */
    public void sendAppLogs(){
        if(appPedidos.sendingAppLogs)
            return;
        appPedidos.sendingAppLogs=true;
        try{
            AppComponents.sync.sendErrors(context);
        }catch(Exception ex){
            // Caught failures are not rethrown: the error reporter is reset and the step ends
            // quietly. The same pattern recurs in most steps below.
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.sendingAppLogs=false;
    }

    /**
     * Sends the current user's name and phone with the labels request. Like the other guarded
     * steps, it runs whatever enabledSections holds.
     */
    public void syncLabels(){
        appPedidos.currentMethod = "clsInfoSincroniza.Etiquetas()";
        if(appPedidos.labelsRunning)
            return;

        appPedidos.labelsRunning=true;
        try{
            ContactRecord c = app.getCurrentUser();
            app.getWebService().syncLabels(c.getName(), c.getPhone(), context);
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.labelsRunning=false;
    }

    /**
     * runAll does not call this method. It runs without a running flag, so overlapping calls can
     * both send requests.
     */
    public void generateMonitoringQuestions(){
        lastTrace = "clsInfoSincroniza.generateQuestionMonitoreo()";
        try{
            SupervisorSync supervisorService = ((appPedidos)context.getApplicationContext()).getSupervisor();
            Context ctx = context.getApplicationContext();
            // One request is sent per supervised user, all from the session user as supervisor. A
            // null or empty array sends nothing.
            int[] periodicidades = supervisorService.activity.getUserRepository().getAssignedUserIdArray();
            int idperiodicidad;
            // The sender id is read once, before the loop. Every request in one call therefore
            // uses the same current-user id.
            int idgrupo = supervisorService.activity.getCurrentUser().getId();
            if(periodicidades != null) {
                for (int i = 0; i < periodicidades.length; i++) {
                    idperiodicidad = periodicidades[i];
                    supervisorService.sendPregunta(ctx, idgrupo, idperiodicidad);
                }
            }
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
    }

    /**
     * Sends the GCM commands through the web service, guarded by installLogRunning.
     */
    public void sendDeviceLogs(){
        if(appPedidos.installLogRunning)
            return;

        appPedidos.installLogRunning = true;
        try{
            app.getWebService().sendGcmCommands(context.getApplicationContext());
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.installLogRunning = false;
    }

    /**
     * Does nothing unless the KPIDashBoard section is enabled. The section check sits inside the
     * try, so the catch also covers that check.
     */
    public void syncKpiTargets() {
        String query = "";
        lastTrace = "clsInfoSincroniza.getCumplimientoMetasModulo()";
        appPedidos.currentMethod = lastTrace;
        try {
            if(!enabledSections.contains(Section.KPIDashBoard))
                return;
            Cursor c;
            // The inner join returns one row per goal/group pair among active goals (idestado=1).
            // A goal linked to two groups produces two rows, and so two syncCumplimientoMetas
            // calls with the same id_meta and different idgrupo values.
            query = "SELECT met._id, gr.idgrupo, met.idmodulo, met.idperiodicidad, met.idtipometa";
            query = query + " FROM MetasGeneral AS met";
            query = query + " INNER JOIN MetasGrupo AS gr ON gr.idmetamodulo=met._id";
            query = query + " WHERE met.idestado=1";

            c = app.getOrderDatabase().query(query);
            if(c != null) {
                if (c.moveToFirst()) {
                    do {
                        // Columns are looked up by name, so the order of the SELECT list does not
                        // matter to this loop.
                        int id_meta = c.getInt(c.getColumnIndex("_id"));
                        int idmodulo = c.getInt(c.getColumnIndex("idmodulo"));
                        int idtipometa = c.getInt(c.getColumnIndex("idtipometa"));
                        int idperiodicidad = c.getInt(c.getColumnIndex("idperiodicidad"));
                        int idgrupo = c.getInt(c.getColumnIndex("idgrupo"));

                        // The supervisor service and application context are fetched again on each
                        // row. Each row makes its own remote call.
                        SupervisorSync ws = ((appPedidos) context.getApplicationContext()).getSupervisor();
                        Context ctx = context.getApplicationContext();
                        ws.syncCumplimientoMetas(ctx, id_meta, idmodulo, idtipometa, idperiodicidad, idgrupo);
                    } while (c.moveToNext());
                }
            }
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
    }

    /**
     * Downloads goal definitions through the supervisor service when KPIDashBoard is enabled. In
     * runAll it runs just before syncKpiTargets.
     */
    public void syncMetas(){
        lastTrace = "clsInfoSincroniza.getMetas()";
        appPedidos.currentMethod = lastTrace;
        try {
            if(!enabledSections.contains(Section.KPIDashBoard))
                return;
            SupervisorSync ws = ((appPedidos) context.getApplicationContext()).getSupervisor();
            Context ctx = context.getApplicationContext();
            ws.syncMetas(ctx);
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
    }

    /**
     * A single condition returns early if geofenceRunning is already set or the Geofence section
     * is off.
     */
    public void syncGeofenceModule(){
        appPedidos.currentMethod = "clsInfoSincroniza.getModuloGeocercas()";
        if(appPedidos.geofenceRunning || !enabledSections.contains(Section.Geofence))
            return;

        appPedidos.geofenceRunning =true;
        try{
            Context ctx = context.getApplicationContext();
            ((appPedidos)context.getApplicationContext()).getGeofenceService().syncGeofences(ctx);
        } catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.geofenceRunning =false;
    }

    /**
     * Despite the method name, the call made here is loadModuleActions, guarded by
     * clientFilesRunning. No section check applies.
     */
    public void syncClientFiles() {
        if(appPedidos.clientFilesRunning)
            return;

        appPedidos.clientFilesRunning = true;
        try{
            app.getWebService().loadModuleActions(context.getApplicationContext());
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.clientFilesRunning = false;
    }

    /**
     * Downloads monitoring data when Monitoreo is enabled. sendSupervisorMonitoring uploads
     * pending locations for the same module.
     */
    public void syncSupervisorMonitoring(){
        lastTrace = "clsInfoSincroniza.getSupervisorMonitoreo()";
        appPedidos.currentMethod = lastTrace;
        try {
            if(!enabledSections.contains(Section.Monitoreo))
                return;
            SupervisorSync ws = ((appPedidos) context.getApplicationContext()).getSupervisor();
            Context ctx = context.getApplicationContext();
            ws.syncMonitoreo(ctx);
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
    }

    /**
     * Has no catch, so a failure in the version check goes to the caller. The dialog appears only
     * when isNewVersion returns true.
     */
    public void updateVersionCheck(){
        VersionChecker checker = new VersionChecker(app.getApplicationContext());
        if(checker.isNewVersion(app.getWebService()))
            AppComponents.dialogs.showNewVersion(app);
    }

    /**
     * Builds a CheckInOutSender over the application object and loads schedules, guarded by
     * checkInRunning and the CheckIn section.
     */
    public void syncCheckInOut(){
        appPedidos.currentMethod = "clsInfoSincroniza.prmCheckInOut()";
        if(appPedidos.checkInRunning || !enabledSections.contains(Section.CheckIn))
            return;

        appPedidos.checkInRunning = true;
        try {
            CheckInOutSender sender = new CheckInOutSender(
                    (appPedidos) context.getApplicationContext());
            sender.loadSchedules();
        } catch(Exception ex) {
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.checkInRunning = false;
    }

    /**
     * Re-reads the enabled modules for the package. Call it after module configuration changes so
     * that later steps see the new list.
     */
    public void reloadSections(){
        enabledSections = app.getOrderDatabase().getMenuModules(app.getPackageId());
    }

    /**
     * Works out the distance covered on one day from stored coordinates and sends it through the
     * location service. It runs only when the user preference is exactly the string "true". The
     * day is the date of the first qualifying coordinate after the id stored under
     * IdUltimaCoordenada in the "Kilometraje" preferences. That id defaults to 0, so every row
     * qualifies until the preference has a value.
     */
    public void syncMileage(){
        String activoKM = AppComponents.dialogs.getStringPref(context, context.getString(R.string.KEY_REGISTRAR_KILOMETRAJE_USUARIO));
        String fechainicio = null;
        if (!TextUtils.isEmpty(activoKM) && activoKM.equals("true")) {
            SharedPreferences prefs = context.getSharedPreferences("Kilometraje", Context.MODE_PRIVATE);
            int idultimacoordenada = prefs.getInt("IdUltimaCoordenada", 0);

            String query = "";
            // The limit 1 together with ascending fechahora picks the earliest matching row. The
            // filters on ideve are repeated in the day query below.
            query = "Select fechahora FROM DAT Where _id >" + idultimacoordenada + " AND ideve NOT IN (17, 18, 19, 20, 22) AND ideve < 27";
            query = query + " and fechahora>'2021-01-15 00:00:00'";
            query = query + " order by fechahora asc limit 1";

            Cursor c = ((appPedidos) context.getApplicationContext()).getCoordinateStore().query(query);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Keeps only the first ten characters, the date part of a "date time" value.
                    // The day query then appends " 00:00:00" and " 23:59:59" to it to cover the
                    // whole day.
                    fechainicio = c.getString(0).substring(0, 10);
                }
            }

            //Kilometraje
            appPedidos.currentMethod = "frmRecorridoFragment.trazaRecorrido.doInBackground(String... params)";
            CommandItem kilometraje = null;
            try {
                String fecha = fechainicio;
                // Selects every row of that day. Its columns are read by position: 0 the id, 2
                // latitude, 3 longitude, 7 the event code, 8 the timestamp.
                String querycoordenada = "Select * FROM DAT Where fechahora BETWEEN '" + fecha + " 00:00:00' AND '" + fecha + " 23:59:59' ";
                querycoordenada = querycoordenada + " AND ideve NOT IN (17, 18, 19, 20, 22) AND ideve < 27";
                querycoordenada = querycoordenada + " and fechahora>'2021-01-15 00:00:00'";
                c = ((appPedidos)context.getApplicationContext()).getCoordinateStore().query(querycoordenada);
                if (c != null && c.moveToFirst()) {
                    Location loc = null;
                    Location inicio = null;

                    String fechainicial = c.getString(8);
                    // The start position comes from the first row of the day, before any event
                    // filtering.
                    org.osmdroid.util.GeoPoint posicion_inicial = new org.osmdroid.util.GeoPoint(Double.parseDouble(c.getString(2)), Double.parseDouble(c.getString(3)));
                    double distancia = 0.0;

                    String fechafinal = null;
                    org.osmdroid.util.GeoPoint posicion_final = null;
                    int idultima = 0;
                    int idultimarecorrido = 0;

                    // idcount counts every row, skipped or not, so it matches the cursor position
                    // that moveToPosition needs later.
                    int idcount = 0;

                    do{
                        // Se omiten los eventos que no son desplazamientos
                        if (!(c.getInt(7) == 23 || c.getInt(7) == 6 || c.getInt(7) == 10 || c.getInt(7) == 7 || c.getInt(7) == 11 || c.getInt(7) == 17 || c.getInt(7) == 18 || c.getInt(7) == 19 || c.getInt(7) == 20 || c.getInt(7) == 22)) {
                            // Rows whose event code is in this list add no distance and never
                            // become the previous point.
                            new org.osmdroid.util.GeoPoint(Double.parseDouble(c.getString(2)), Double.parseDouble(c.getString(3)));

                            Location location = new Location(LocationManager.GPS_PROVIDER);
                            location.setLatitude(Double.parseDouble(c.getString(2)));
                            location.setLongitude(Double.parseDouble(c.getString(3)));

                            // Records the cursor position of the most recent row with event code
                            // 2, 15 or 16. If no such row exists, idultima stays 0 and the end
                            // position is read from the first row.
                            if(c.getInt(7) == 2 || c.getInt(7) == 15 || c.getInt(7) == 16){
                                idultima = idcount;
                            }

                            if(inicio == null){
                                inicio = location;
                            }

                            // Distance is the sum of straight-line meters between consecutive kept
                            // points. For example, kept points A, B and C that are 100 m and 250 m
                            // apart give distancia = 350.
                            if(loc != null){
                                distancia += location.distanceTo(loc);
                            }

                            loc = location;
                        }
                        idcount += 1;
                    }while (c.moveToNext());

                    // The end time and last id come from the day's final row, whatever its event
                    // code. The end position comes from the row saved in idultima.
                    if(c.moveToLast()){
                        fechafinal = c.getString(8);
                        idultimarecorrido = c.getInt(0);
                        c.moveToPosition(idultima);
                        posicion_final = new org.osmdroid.util.GeoPoint(Double.parseDouble(c.getString(2)), Double.parseDouble(c.getString(3)));
                    }

                    // The result is packed into the generic CommandItem fields. count holds the
                    // last row id and text holds the formatted distance. code and label hold the
                    // start latitude and longitude, description and unit hold the end latitude and
                    // longitude, and type and value hold the start and end times.
                    kilometraje = new CommandItem();
                    kilometraje.setCount(idultimarecorrido);
                    kilometraje.setText(MscUtils.formatDistance(distancia));
                    kilometraje.code = String.valueOf(posicion_inicial.getLatitude());
                    kilometraje.label = String.valueOf(posicion_inicial.getLongitude());
                    kilometraje.description = String.valueOf(posicion_final.getLatitude());
                    kilometraje.unit = String.valueOf(posicion_final.getLongitude());
                    kilometraje.type = fechainicial;
                    kilometraje.value = fechafinal;
                } else {
                    Log.v("kilometraje", "No se encontraron recorridos");
                }
            } catch (Exception ex) {
                // Any failure while building the result is only logged, and kilometraje stays
                // null, so nothing is sent.
                Log.v("kilometraje", String.valueOf(ex.getMessage()));
            }
            if (kilometraje != null) {
                // The item is sent only if the formatted distance text is non-empty.
                if(!TextUtils.isEmpty(kilometraje.getText())){
                    try{
                        app.getLocationService().sendMileage(kilometraje, context);
                    }catch (Exception e){
                        Timber.e(e);
                    }
                }
            }
        }else{
            Log.v("Kilometraje", "No enviar Kilometraje: " + activoKM);
        }
    }

    /**
     * Uploads geofence transitions. It has no running flag and no section check, unlike
     * syncGeofenceModule.
     */
    public void sendGeofence(){
        appPedidos.currentMethod = "clsInfoSincroniza.sendGeofence()";
        try {
            Context ctx = context.getApplicationContext();
            ((appPedidos)context.getApplicationContext()).getGeofenceService().sendTransitions(ctx);
        } catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
    }

    /**
     * Sends pending locations through the supervisor service when Monitoreo is enabled. runAll
     * calls it right after syncSupervisorMonitoring.
     */
    public void sendSupervisorMonitoring(){
        lastTrace = "clsInfoSincroniza.sendSupervisorMonitoreo()";
        appPedidos.currentMethod = lastTrace;
        try {
            if(!enabledSections.contains(Section.Monitoreo))
                return;
            SupervisorSync ws = ((appPedidos) context.getApplicationContext()).getSupervisor();
            Context ctx = context.getApplicationContext();
            ws.sendPendingUbicaciones(ctx);
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
    }

    /**
     * Most steps catch their own errors, but an exception that escapes one lands in the catch
     * below. That catch ends the run, skips the remaining steps and skips onSyncFinished. A run
     * where sync is disabled still calls onSyncFinished. Within most modules, pending local data
     * is sent before the download: orders before totals, payments before receivables.
     */
    public void runAll(){
        try{
            app.getWebService().refreshSession(app);
            if(app.getOrderDatabase().isSyncEnabled(app.getPackageId())){
                sendAppLogs();
                syncConsumption();
                sendInstallHistory();
                syncClientFiles();
                sendDeviceLogs();
                syncLabels();
                syncRouteCheck();
                syncAccounts();
                // Must run after syncAccounts, because both use accountsRunning and syncAccounts
                // clears it when it finishes.
                syncAccountRecords(1);
                syncActivities();
                syncTasks();
                syncForms();
                // The value 120 is passed through as the vv argument of every sendAlerts call.
                syncAlerts(120);
                syncPhotos();
                syncCheckInOut();
                syncCheckInRoutes();
                syncChats();
                syncWarehouses();

                // Product sync is delegated to the dialogs helper, which receives this runner as
                // well as the application.
                AppComponents.dialogs.syncProducts(app, this);

                syncDiscountCatalog();
                syncOrders();
                // Shares ordersRunning with syncOrders, so it runs only because syncOrders has
                // already cleared the flag.
                syncOrderTotals();
                syncPriceList();
                syncReceivables();
                syncBranches();
                syncProductDiscounts();
                syncLocationService();
                sendCoordinates();
                syncGeolocation();
                syncGeofenceModule();
                sendGeofence();
                syncMetas();
                syncKpiTargets();
                syncSupervisorMonitoring();
                sendSupervisorMonitoring();
                syncUsage();
                closeUsage();
                syncMileage();
                syncStoreCode();
            }
            // Reached only when nothing above threw out of the try.
            app.onSyncFinished();
        }catch(Exception ex){
            Timber.e(ex);
        }
    }

    /**
     * Runs activitiesCheck first, which sets and clears activitiesRunning itself. The flag must
     * already be clear again when it is tested below; otherwise this method would return without
     * syncing. activitiesCheck's return value is ignored here.
     */
    public void syncActivities(){
        if(!enabledSections.contains(Section.Actividades))
            return;

        activitiesCheck();

        appPedidos.currentMethod = "clsInfoSincroniza.Actividades()";
        if(appPedidos.activitiesRunning)
            return;

        // Version markers default to 0 when the VER table has no EMAIL or CALL row.
        long lastVersionE=0, lastVersionC=0;

        appPedidos.activitiesRunning = true;
        try{
            ContactRecord c = app.getCurrentUser();
            String[] tokens = app.getUserRepository().getTempUserFields();
            Cursor cur = null;
            try{
                // Each VER row holds a key in column 0 and a version number in column 1. Only the
                // EMAIL and CALL keys are used.
                cur = app.getAgendaDao().rawQuery2("Select * from VER");
                if(cur.moveToFirst()){
                    do{
                        if(cur.getString(0).equals("EMAIL"))
                            lastVersionE = cur.getLong(1);

                        if(cur.getString(0).equals("CALL"))
                            lastVersionC = cur.getLong(1);
                    }while(cur.moveToNext());
                }
            }catch(Exception be){
                Timber.e(be);
            }finally{
                if(cur != null)
                    cur.close();
            }

            // Activities are downloaded only when sending local activities returns true. Both the
            // VER table versions and the agenda DAO's own versions for EMAIL and CALL are passed,
            // along with the first two temporary user fields.
            if(AppComponents.sync.sendActivities(c.getId(), context))
                app.getActivitiesSync().syncActivities(tokens[0], tokens[1], lastVersionE, app.getAgendaDao().getVersion("EMAIL", c.getId()), lastVersionC, app.getAgendaDao().getVersion("CALL", c.getId()), app.getAgendaDao());
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }

        appPedidos.activitiesRunning = false;
    }

    /**
     * Calls syncWarehouses with no try/catch, so a failure propagates to the caller. The step
     * needs the Productos section.
     */
    public void syncWarehouses(){
        appPedidos.currentMethod = "clsInfoSincroniza.Almacenes()";
        if(appPedidos.warehousesRunning || !enabledSections.contains(Section.Productos))
            return;

        appPedidos.warehousesRunning = true;
        app.getOrdersSync().syncWarehouses(context);
        appPedidos.warehousesRunning = false;
    }

    /**
     * Payments are sent before the receivables download. The latest dates in tblMstCartera and
     * tblMstPagos are then passed as the starting versions.
     */
    public void syncReceivables(){
        appPedidos.currentMethod = "clsInfoSincroniza.Cartera()";
        if(appPedidos.receivablesRunning || !enabledSections.contains(Section.Pedidos))
            return;

        appPedidos.receivablesRunning = true;
        try{
            app.getOrdersSync().sendPayments(context);
            app.getOrderDatabase().prepareReceivables();
            Long vc = app.getOrderDatabase().getMaxDate("tblMstCartera");
            Long vp = app.getOrderDatabase().getMaxDate("tblMstPagos");
            app.getAccountsSync().syncCartera(vc, vp, context);
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.receivablesRunning = false;
    }

    /**
     * Shares accountsRunning with syncAccountRecords, so the two cannot overlap.
     */
    public void syncAccounts(){
        appPedidos.currentMethod = "clsInfoSincroniza.Cuentas()";
        if(appPedidos.accountsRunning || !enabledSections.contains(Section.Cuentas))
            return;

        appPedidos.accountsRunning = true;
        try{

            ContactRecord c = app.getCurrentUser();

            // Each insertObject call returns the version value used for its entity. The region
            // value is passed twice to syncCatCuentas.
            long lastVersionR = AppComponents.dialogs.insertObject(context, SyncEntity.Region);
            long lastVersionCDD = AppComponents.dialogs.insertObject(context, SyncEntity.Ciudad);
            long lastVersionT = AppComponents.dialogs.insertObject(context, SyncEntity.TipoCuenta);
            long lastVersionRU = AppComponents.dialogs.insertObject(context, SyncEntity.Rutero);
            // Economic sectors are synced before the catalogs and the route list, using the user's
            // type.
            app.getAccountsSync().syncSectoresEconomicos(c.getType(), context);
            // Version and max-id pairs are passed for each catalog. The region max id and the city
            // max id are read with the user's type.
            app.getAccountsSync().syncCatCuentas(lastVersionR, app.getDataDao().getMaxId("REG", c.getType()), lastVersionR, app.getDataDao().getSregMaxId(), lastVersionCDD, app.getDataDao().getMaxId("CDD", c.getType()), lastVersionT, app.getDataDao(), context);
            app.getAccountsSync().syncRutero(lastVersionRU, app.getDataDao().getDetruteroMaxId(c.getId()), app.getDataDao(), context);
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.accountsRunning = false;
    }

    /**
     * Because && binds tighter than ||, the step is skipped if activitiesRunning is set, or if
     * Visitas is not enabled and the Visitas action under Actividades is not allowed. It returns
     * true unless a guard blocks it or downloadCitas reports failure. A caught exception leaves
     * the result at true.
     */
    public boolean activitiesCheck(){
        appPedidos.currentMethod = "clsInfoSincroniza.Actividades()";
        if(appPedidos.activitiesRunning || !enabledSections.contains(Section.Visitas) && !AppComponents.dialogs.isModuleActionAllowed(app, Section.Actividades.getCode(), Section.Visitas.getCode()))
            return false;

        boolean update = true;
        appPedidos.activitiesRunning = true;
        try{
            // The three visit-type levels are synced in order before pending appointments are
            // sent.
            app.getAppointmentsSync().syncTiposVisitas(app.getCurrentUser().getId(), context);
            app.getAppointmentsSync().syncTiposVisitasNivel2(app.getCurrentUser().getId(), context);
            app.getAppointmentsSync().syncTiposVisitasNivel3(app.getCurrentUser().getId(), context);
            boolean flat = AppComponents.sync.sendAppointments(app.getCurrentUser().getId(), context);
            long lastVersionV = app.getAgendaDao().getVisitVersion(app.getCurrentUser().getId());
            // Appointments are downloaded only when sending them succeeded. If the send returns
            // false, nothing is downloaded and the method still returns true.
            if(flat) {
                update = app.getAppointmentsSync().downloadCitas(app.getCurrentUser().getName(), app.getCurrentUser().getPhone(), lastVersionV, app.getAgendaDao());
                if (!update) {
                    // Clears the shared flag before the early return, since the final reset below
                    // is skipped on this path.
                    appPedidos.activitiesRunning = false;
                    return false;
                }
            }
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.activitiesRunning = false;
        return update;
    }

    /**
     * Needs the Pedidos section and is guarded by discountCatRunning.
     */
    public void syncDiscountCatalog(){
        appPedidos.currentMethod = "clsInfoSincroniza.CatDescuentos()";
        if(appPedidos.discountCatRunning || !enabledSections.contains(Section.Pedidos))
            return;

        appPedidos.discountCatRunning = true;
        try{
            app.getOrdersSync().syncDiscounts(context);
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.discountCatRunning = false;
    }

    /**
     * Downloads product discounts starting from the latest date already stored in
     * tblDescuentosProd. The server's record count decides between one call and several.
     */
    public void syncProductDiscounts(){
        appPedidos.currentMethod = "clsInfoSincroniza.DescuentosProductos()";
        if(appPedidos.productDiscountsRunning || !enabledSections.contains(Section.Pedidos))
            return;

        appPedidos.productDiscountsRunning = true;
        try{
            Long vkd = app.getOrderDatabase().getMaxDate("tblDescuentosProd");
            int esperados = app.getWebService().countRecords(vkd, "DESCPROD", context);
            if(esperados<=400)
                app.getProductDetails().syncDescuentos(vkd, context);
            else{
                // Se descarga en bloques de 400 registros
                int iterations = (int)Math.ceil(esperados/400f);
                for(int i = 0; i<iterations; i++){
                    app.getProductDetails().syncDescuentos(vkd, context);
                    // The start date is re-read after each block, so the next call continues after
                    // the records just stored.
                    vkd = app.getOrderDatabase().getMaxDate("tblDescuentosProd");
                }
            }
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.productDiscountsRunning = false;
    }

    /**
     * Returns false if the step is already running, if Pedidos is disabled, or if the sync threw.
     * Otherwise it returns true.
     */
    public boolean syncPriceList(){
        appPedidos.currentMethod = "clsInfoSincroniza.ListaPrecio()";
        if(appPedidos.priceListRunning || !enabledSections.contains(Section.Pedidos))
            return false;

        boolean update = true;
        appPedidos.priceListRunning = true;
        try{
            app.getOrdersSync().syncPriceLists(context);
        } catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
            update = false;
        }
        appPedidos.priceListRunning = false;
        return update;
    }

    /**
     * The server date becomes the cutoff for purging old local data. A null or blank converted
     * date deletes nothing.
     */
    public void syncStoreCode(){
        try{
            String code = app.getWebService().getServerDate(context);
            code = AppComponents.dialogs.convertUsDateTime(code);

            if(code==null)
                return;
            if(code.trim().length() > 0) {
                // Agenda, tasks, orders, chats and coordinates are all purged against the same
                // cutoff. Alarms are purged without it.
                app.getAgendaDao().deleteOlderThan(code);
                app.getTaskRepository().deleteOlderThan(code);
                // Whether receivables are in use for the user's type is passed to the order purge.
                boolean facturas_pendientes = app.getParameterStore().isInCartera(app.getCurrentUser().getType());
                app.getOrderDatabase().deleteOldOrdersBefore(code, facturas_pendientes);
                app.getChatDao().deleteOld(code);
                app.getCoordinateStore().deleteOldCoordinates(code);
                app.getAlarmDao().deleteOldAlarms();
            }
        } catch(Exception ex){
            Timber.e(ex);
        }

    }

    /**
     * Only a consumed response changes rememberSession. The return value is cast to int and
     * compared with 1, so only a value that converts to 1 sets it true; any other value sets it
     * false.
     */
    public void syncConsumption(){
        try{
            ContactRecord c = app.getCurrentUser();
            estadoConsumoWS result = app.getWebService().syncParameters(c.getName(), c.getPhone(), app);
            if(result.esConsumido()) {
                int cn = (int) (result.getValorRetornoMetodo());
                appPedidos.rememberSession.set(cn == 1);
            }
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
    }

    /**
     * Pending surveys are sent before the download. The download passes the five last-update
     * markers for surveys, questions, answers, attachments and assignments.
     */
    public void syncForms(){
        if(appPedidos.formsRunning || !enabledSections.contains(Section.FormulariosDinamicos))
            return;

        appPedidos.formsRunning = true;
        try{
            SurveySyncService surveySync = app.getSurveySyncService();
            Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            surveySync.sendPendingSurveys(context, false, 0);
            app.getSurveySyncService().downloadSurveys(app.getSurveyDao().lastSurveyUpdate(),
                    app.getSurveyDao().lastQuestionUpdate(),
                    app.getSurveyDao().lastAnswerUpdate(),
                    app.getSurveyDao().lastAttachmentUpdate(),
                    app.getSurveyDao().lastAssignmentUpdate(),
                    app.getSurveyDao(), context);
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.formsRunning = false;
    }

    /**
     * Sends pending check-in/out records through CheckInOutManager. It has no running flag and no
     * catch.
     */
    public void syncCheckInRoutes(){
        if(!enabledSections.contains(Section.CheckIn))
            return;

        new CheckInOutManager(context).sendPending();
    }

    /**
     * Each tblHistInstalacion row with enviado=0 is sent with its own logInstallation call. The
     * order database is passed to each call, and the cursor is closed after the loop.
     */
    public void sendInstallHistory(){
        appPedidos.currentMethod = "envios.EnviarLogInstal(Context con)";
        try{
            // Reassigns the app field from the same application context that the constructor used.
            app = (appPedidos)context.getApplicationContext();
            String query = "SELECT * FROM tblHistInstalacion WHERE enviado=0";
            Cursor instal = app.getOrderDatabase().query(query);
            if(instal != null) {
                if (instal.moveToFirst()) {
                    do {
                        int iddevice = instal.getInt(instal.getColumnIndex("id_"));
                        String package_name = instal.getString(instal.getColumnIndex("paquete"));
                        String oldversion = instal.getString(instal.getColumnIndex("version_anterior"));
                        String nversion = instal.getString(instal.getColumnIndex("version_actual"));
                        String aversion = instal.getString(instal.getColumnIndex("version_android"));
                        String brand = instal.getString(instal.getColumnIndex("marca_telefono"));
                        String model = instal.getString(instal.getColumnIndex("modelo_telefono"));
                        String fecha = instal.getString(instal.getColumnIndex("fecha_instalacion"));
                        int ninstal = instal.getInt(instal.getColumnIndex("nueva"));

                        app.getWebService().logInstallation(iddevice, package_name, oldversion, nversion, aversion, brand, model, fecha, ninstal, app.getOrderDatabase(), context);
                    } while (instal.moveToNext());
                }
                instal.close();
            }
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
    }

    /**
     * runAll does not call this method. It shares the Cuentas section check with the account steps
     * but uses its own flag, sendAccountsRunning.
     */
    public void sendAccounts(){
        appPedidos.currentMethod = "clsInfoSincroniza.EnvioCuentas()";
        if(appPedidos.sendAccountsRunning || !this.enabledSections.contains(Section.Cuentas))
            return;

        appPedidos.sendAccountsRunning = true;
        try{
            AppComponents.sync.sendAccounts(app.getCurrentUser().getId(), context);
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.sendAccountsRunning = false;
    }

    /**
     * Downloads geo routes only when the device is online. The highest assignment id stored for
     * the user is passed as the version.
     */
    public void syncGeolocation(){
        if(appPedidos.geolocationRunning || !enabledSections.contains(Section.Geolocalizacion))
            return;

        appPedidos.geolocationRunning = true;
        try{
            if(AppComponents.dialogs.isOnline(context)){
                app.getLocationService().syncGeoRoutes(app.getCurrentUser().getName(), app.getCurrentUser().getPhone(), app.getGeoRouteDao().getMaxAssignmentId(app.getCurrentUser().getId()), app.getGeoRouteDao(), context);
            }
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.geolocationRunning = false;
    }

    /**
     * Order matters: schedules are synced first, the active-schedule state computed from them is
     * stored in GeoPreferences, and then the location service is started.
     */
    public void syncLocationService() {
        if(appPedidos.locationRunning || !enabledSections.contains(Section.Geolocalizacion))
            return;

        appPedidos.locationRunning = true;
        try{
            app.getLocationService().syncSchedules(context);
            new GeoPreferences(context.getApplicationContext()).setScheduleActive(AppComponents.dialogs.checkSchedule(context.getApplicationContext(), true));
            AppComponents.location.startLocationService(context.getApplicationContext());
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.locationRunning = false;
    }

    /**
     * Fetches route interrogations using the user's highest assignment id as the version. It has
     * no running flag and no catch, so a failure here propagates to runAll.
     */
    public boolean syncRouteCheck() {
        if(!enabledSections.contains(Section.Geolocalizacion))
            return false;
        int routeVersion = app.getGeoRouteDao().getMaxAssignmentId(app.getCurrentUser().getId());
        return app.getLocationService().fetchInterrogations(routeVersion, app.getCurrentUser().getId(), context.getApplicationContext());
    }

    /**
     * Processes pending events only when online. Offline calls just set and clear photosRunning.
     */
    public void syncPhotos(){
        if(appPedidos.photosRunning || !enabledSections.contains(Section.Geofotos))
            return;

        appPedidos.photosRunning = true;
        try{
            if(AppComponents.dialogs.isOnline(context))
                app.getEventStore().processPendingEvents();
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.photosRunning = false;
    }

    /**
     * Pending chat messages are sent before new ones are downloaded for the current user.
     */
    public void syncChats(){
        if(appPedidos.chatsRunning || !enabledSections.contains(Section.Chats))
            return;

        appPedidos.chatsRunning = true;
        try {
            Bundle bundle = new Bundle();
            app.getChatDao().sendPending();
            app.getChatSync().downloadMessages(app.getCurrentUser().getId(), context);
        } catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.chatsRunning = false;
    }

    /**
     * Orders are downloaded per store only when sending pending orders returned true. The result
     * is that of the last store processed: with stores 5 and 7, if 5 fails and 7 succeeds, the
     * method returns true. It returns false when there are no stores.
     */
    public boolean syncOrders(){
        appPedidos.currentMethod = "clsInfoSincroniza.Pedidos()";
        if(appPedidos.ordersRunning || !this.enabledSections.contains(Section.Pedidos))
            return false;

        boolean success = false;
        appPedidos.ordersRunning = true;
        try{

            if(AppComponents.sync.sendOrders(app.getCurrentUser().getId(), context)){
                Cursor c = app.getOrderDatabase().getStoresCursor(app.getCurrentUser().getId());
                if(c.moveToFirst()){
                    do{
                        int id = c.getInt(c.getColumnIndex("_id"));
                        // Each store's own version date is the starting point for its download.
                        long version = app.getOrderDatabase().getStoreVersionDate(id);
                        success = app.getOrdersSync().syncOrders(version, id, context);
                    }while(c.moveToNext());
                }
                c.close();
            }

        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.ordersRunning = false;

        return success;
    }

    /**
     * Sends pending orders again and then syncs totals for each store. It returns false if the
     * send fails or anything throws.
     */
    public boolean syncOrderTotals(){
        appPedidos.currentMethod = "clsInfoSincroniza.PedidosTotales()";
        if(appPedidos.ordersRunning || !enabledSections.contains(Section.Pedidos))
            return false;

        boolean ok = true;
        appPedidos.ordersRunning = true;
        try{

            // A local app variable is used here in place of the field; both come from the same
            // application context.
            appPedidos app = (appPedidos) context.getApplicationContext();
            ContactRecord c = app.getCurrentUser();
            if(AppComponents.sync.sendOrders(c.getId(), context)){
                Cursor cord = app.getOrderDatabase().getStoresCursor(c.getId());
                if(cord.moveToFirst()){
                    do{
                        int id = cord.getInt(cord.getColumnIndex("_id"));
                        app.getOrdersSync().syncOrderTotals(context, id);
                    }while(cord.moveToNext());
                }
                cord.close();
            } else
                ok = false;
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
            ok = false;
        }
        appPedidos.ordersRunning = false;
        return ok;
    }

    /**
     * Uploads pending coordinates when Geolocalizacion is enabled, with no running flag.
     */
    public void sendCoordinates(){
        if(!enabledSections.contains(Section.Geolocalizacion))
            return;

        appPedidos.currentMethod = "clsInfoSincroniza.SendCoordenadas()";
        try{
            app.getCoordinateStore().sendPendingCoordinates(context);
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
    }

    /**
     * Sends analytics with no section check. The data-usage upload in syncUsage is the one that
     * requires ConsumoDatos.
     */
    public void closeUsage(){
        app.getUsageRepository().sendAnalytics();
    }

    public void syncUsage(){
        if(!enabledSections.contains(Section.ConsumoDatos))
            return;
        app.getUsageRepository().sendDataUsage();
    }

    /**
     * Same block scheme as syncProductDiscounts, with tblCuentaSucursal as the source of the date.
     * For example, 401 expected branches gives ceil(1.0025) = 2 calls.
     */
    public void syncBranches(){
        appPedidos.currentMethod = "clsInfoSincroniza.Sucursales()";
        if(appPedidos.branchesRunning || !enabledSections.contains(Section.Pedidos))
            return;

        appPedidos.branchesRunning = true;
        try{
            Long vs = app.getDataDao().getMaxFechaNum("tblCuentaSucursal");
            int esperados = app.getWebService().countRecords(vs, "SUC", context);
            if(esperados<=400)
                app.getAccountsSync().syncClientesSucursales(vs, context);
            else{
                // Se descarga en bloques de 400 registros
                int iterations = (int)Math.ceil(esperados/400f);
                for(int i = 0; i<iterations; i++){
                    app.getAccountsSync().syncClientesSucursales(vs, context);
                    // The date is read again after each block so that the next request starts
                    // after the stored rows.
                    vs = app.getDataDao().getMaxFechaNum("tblCuentaSucursal");
                }
            }
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.branchesRunning = false;
    }

    /**
     * Uses the same precedence as activitiesCheck: it is skipped if running, or if Tareas is off
     * and the Tareas action under Actividades is not allowed. The third temporary user field is
     * parsed as an int to look up the last-modified marker. If sending tasks fails, nothing is
     * downloaded and the method returns true.
     */
    public boolean syncTasks(){
        if(appPedidos.tasksRunning || !enabledSections.contains(Section.Tareas) && !AppComponents.dialogs.isModuleActionAllowed(app, Section.Actividades.getCode(), Section.Tareas.getCode()))
            return false;

        appPedidos.currentMethod = "clsInfoSincroniza.Tareas()";
        boolean update = true;
        appPedidos.tasksRunning = true;
        try{
            String[] tokens = app.getUserRepository().getTempUserFields();
            if(AppComponents.sync.sendTasks(app.getCurrentUser().getId(), context))
                update = app.getTasksSync().syncTasks(tokens[0], tokens[1], app.getTaskRepository().getLastModified(Integer.parseInt(tokens[2])), app.getTaskRepository());
            if(!update) {
                appPedidos.tasksRunning = false;
                return false;
            }
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
        }
        appPedidos.tasksRunning = false;
        return update;
    }

    /**
     * mode is passed unchanged to syncCuentas; runAll passes 1. The two values from getVerFechas
     * are the download range. It returns false unless the send succeeded and syncCuentas returned
     * true.
     */
    public boolean syncAccountRecords(int mode){
        appPedidos.currentMethod = "clsInfoSincroniza.Cuentas()";
        if(appPedidos.accountsRunning || !enabledSections.contains(Section.Cuentas))
            return false;

        appPedidos.accountsRunning = true;
        boolean update = false;
        try{
            ContactRecord c = app.getCurrentUser();
            long[] ranges = app.getDataDao().getVerFechas(c.getId());
            if(AppComponents.sync.sendAccounts(c.getId(), app))
                update = app.getAccountsSync().syncCuentas(ranges[0], ranges[1], mode, c.getId(), app.getDataDao(), context);
        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
            update = false;
        }

        appPedidos.accountsRunning = false;
        return update;
    }

    /**
     * pl and plv must be numeric strings. A parse failure is caught, and the method then returns
     * false.
     */
    public boolean syncProducts(int mode, String pl, String plv, Integer user_beat_id){

        appPedidos.currentMethod = "clsInfoSincroniza.Productos()";
        if(appPedidos.productsRunning)
            return false;

        boolean update = true;
        appPedidos.productsRunning = true;
        try{

            update = ((appPedidos)context.getApplicationContext()).getProductDetails().syncProductos(Long.parseLong(pl), Long.parseLong(plv), mode, context, user_beat_id);

        }catch(Exception ex){
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
            update = false;
        }

        appPedidos.productsRunning = false;
        return update;
    }

    /**
     * Sends every stored coordinate row as an alert and stops at the first failed send. The method
     * therefore returns true only if all rows were sent, and false when there are no rows.
     */
    public boolean syncAlerts(long vv){
        if(appPedidos.alertsRunning || !enabledSections.contains(Section.Alertas))
            return false;

        appPedidos.alertsRunning = true;
        boolean success = false;
        Cursor cur = null;
        try {
            cur = app.getLocationDao().queryLocations("SELECT _id, idusr, lng, lat, fechahora FROM DAT");
            if(cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        success = app.getLocationService().sendAlerts(
                                cur.getInt(cur.getColumnIndex("_id")),
                                cur.getInt(cur.getColumnIndex("idusr")),
                                cur.getString(cur.getColumnIndex("lng")),
                                cur.getString(cur.getColumnIndex("lat")),
                                4,
                                cur.getString(cur.getColumnIndex("fechahora")),
                                "0",
                                "0",
                                context,
                                vv
                        );
                    } while (success && cur.moveToNext());
                }
            }
        } catch(Exception ex) {
            LogWriter reporter = AppComponents.errorReporter;
            reporter.reset();
            success = false;
        } finally {
            // The cursor is closed in finally, so it is also closed when a send throws.
            AppComponents.sqlQuery.closeCursor(cur);
        }
        appPedidos.alertsRunning = false;
        return success;
    }

}
