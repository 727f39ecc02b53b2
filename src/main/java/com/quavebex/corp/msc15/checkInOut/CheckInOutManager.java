/*
 * Tracks check records in MSTCHECK and their check-in and check-out events in DETCHECK for check
 * types 0 and 1, where type 1 can be tied to an account. saveCheckIn builds a record through
 * addRoute and sets its alert time from the PRMCHECK maximum minutes. It then inserts the record
 * with a type 0 event, schedules an alarm and starts a sync. finishRoute marks the newest open
 * record finished and writes a type 1 event. Loading an open record through getCurrentCheck or
 * getPendingCheck recomputes and saves its distance (from DAT coordinate rows) and its elapsed
 * duration, and stores it in currentCheck, which saveCheckIn returns and finishRoute modifies.
 * sendPending uploads records with env=0 together with their events.
 */
package com.quavebex.corp.msc15.checkInOut;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.db.AlarmDao;
import app.records.LocationSnapshot;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.msc15.checkInOut.dao.CheckInOutRepository;
import com.quavebex.corp.msc15.checkInOut.model.CheckInEvent;
import com.quavebex.corp.msc15.checkInOut.model.CheckInOut;
import com.quavebex.corp.msc15.checkInOut.sync.CheckInOutSender;
import com.quavebex.corp.msc15.helpers.AppHelper;
import com.quavebex.corp.msc15.items.model.AccountModel;

import corp.msc.pro.R;

import timber.log.Timber;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Per-instance state: currentCheck, distanceQuery and the two Location fields are rewritten by
 * several methods, so their values reflect only the most recent call that set them.
 */
public class CheckInOutManager {

    // Feature flags
    public static final Boolean SEND_ENABLED = true;
    /**
     * With false, getHistory limits history to a date window instead of every record of the type.
     */
    public static final Boolean USE_TYPE_FILTER = false;

    Context context;
    appPedidos app;
    CheckInOutRepository db;
    public AppHelper dateUtils;
    int userId;
    CheckInOutPreferences stateStore;
    /**
     * Set by getCurrentCheck and getPendingCheck whenever they load a row. finishRoute mutates and
     * saves this object, so it loads it first through getCurrentCheck.
     */
    public CheckInOut currentCheck;

    /**
     * Holds the last DAT query built by calculateDistance.
     */
    String distanceQuery;

    /**
     * Scratch points shared by calculateDistance and checkProximity; each method assigns them
     * before reading, so neither relies on values left by the other.
     */
    Location startPoint = null;
    Location endPoint;

    /**
     * Requires the application context to be an appPedidos with a current user. The user id is
     * read once and then used to filter DAT rows and to tag alarms.
     */
    public CheckInOutManager(Context context) {
        this.context = context;
        this.app = ((appPedidos) this.context.getApplicationContext());
        this.db = new CheckInOutRepository(this.context);
        this.dateUtils = AppComponents.dialogs;
        this.userId = this.app.getCurrentUser().getId();
        this.stateStore = new CheckInOutPreferences(this.context);
    }

    /**
     * Joins the first reverse-geocoding result's feature name, locality and country with ", ",
     * skipping empty parts; feature "12", locality null and country "Z" give "12, Z". Being
     * offline, getting no result or hitting any exception returns defaultAddress. A result whose
     * three parts are all empty yields an empty string instead.
     */
    private String resolveAddress(String defaultAddress, LocationSnapshot location) {
        // Each method first writes a label to the static appPedidos.currentMethod; nested calls
        // overwrite it and nothing restores the caller's label.
        appPedidos.currentMethod = "clsCheckInOut.getDireccion()";

        try {
            if (dateUtils.isOnline(context.getApplicationContext())) {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());

                try {
                    // The snapshot keeps coordinates as strings, so they are parsed here; an
                    // unparsable value throws and falls back to defaultAddress.
                    List<android.location.Address> addresses = geocoder.getFromLocation(
                            Double.valueOf(location.getLatitude()),
                            Double.valueOf(location.getLongitude()),
                            1);

                    if (addresses.isEmpty()) {
                        return defaultAddress;
                    }

                    String featureName = addresses.get(0).getFeatureName();
                    if (featureName == null || featureName.length() <= 0) {
                        featureName = "";
                    }

                    // Append locality
                    String locality = addresses.get(0).getLocality();
                    if (locality != null && locality.length() > 0) {
                        if (featureName.length() > 0) featureName += ", ";
                        featureName += locality;
                    }

                    // Append country
                    String country = addresses.get(0).getCountryName();
                    if (country != null && country.length() > 0) {
                        if (featureName.length() > 0) featureName += ", ";
                        featureName += country;
                    }

                    return featureName;
                } catch (Exception geocodeEx) {
                    AppComponents.errorReporter.reset();
                    return defaultAddress;
                }
            }
            return defaultAddress;
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        }
        return defaultAddress;
    }

    /**
     * Reads the t_max minutes configured for the type in PRMCHECK; with no row or an error, the
     * fallback of 480 stays. The result sets how far fechaAviso lies after check-in and what
     * formatDuration shows.
     */
    private int getMaxMinutes(int checkType) {
        int minutes = 480;
        Cursor cursor = null;
        try {
            cursor = db.queryCursor("SELECT t_max FROM PRMCHECK Where tipo = " + String.valueOf(checkType));
            if (cursor != null && cursor.moveToFirst())
                minutes = cursor.getInt(0);
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            System.gc();
        }
        return minutes;
    }

    /**
     * Loads the oldest open record (estado=0) whose fechaAviso is earlier than the current local
     * date string, sets atiempo to 1, then refreshes and saves its distance and duration. The SQL
     * comparison is textual, so it holds only while fechaAviso and getLocalDate share one sortable
     * format. Returns null when nothing matches, when loadFirst fails, or on error.
     */
    public CheckInOut getPendingCheck() {
        appPedidos.currentMethod = "clsCheckInOut.consultarActualizarPendiente()";

        Cursor cursor = null;
        CheckInOut result = null;
        try {
            String query = "SELECT * FROM MSTCHECK WHERE estado=0 AND fechaAviso < '" + dateUtils.getLocalDate() + "' ORDER BY _id ASC LIMIT 1";
            cursor = db.queryCursor(query);

            if (cursor != null && cursor.getCount() > 0) {
                CheckInOut check = new CheckInOut();
                if (check.loadFirst(cursor)) {
                    check.setAtiempo(1);
                    // False turns off the geofence test inside calculateDistance.
                    updateCheckData(check, Boolean.valueOf(false));
                    currentCheck = check;
                    result = check;
                }
                if (!cursor.isClosed()) cursor.close();
                System.gc();
                return result;
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
            System.gc();
            return null;

        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();
        System.gc();
        return null;
    }

    /**
     * Unlike getPendingCheck, this takes the newest overdue open record (ORDER BY _id DESC) and
     * returns only its tipoCheck; -1 means none was found or an error occurred.
     */
    public int getPendingType() {
        appPedidos.currentMethod = "clsCheckInOut.consultarPendientes()";

        Cursor cursor = null;
        int type = -1;
        try {
            String query = "SELECT tipoCheck FROM MSTCHECK WHERE estado=0 AND fechaAviso < '" + dateUtils.getLocalDate() + "' ORDER BY _id DESC LIMIT 1";
            cursor = db.queryCursor(query);
            if ((cursor != null && cursor.getCount() > 0) && cursor.moveToFirst()) {
                type = cursor.getInt(0);
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
            System.gc();
            return type;
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();
        System.gc();
        return -1;
    }

    /**
     * Works in two phases. It first resolves the extend-schedule flag: from the app cache when
     * scheduleLoaded is set, otherwise from the first PRMCHECK row, which also sets
     * app.autoFinish. It then scans every open record by fechaAviso and, when autoFinish is on,
     * finishes those already due. The result is the flag, forced to false when no open record
     * exists or the scan fails.
     */
    public Boolean extendCheckInSchedule() {

        String errorsModule;

        Boolean allowed = true;

        Cursor schedCursor = null;

        try {
            errorsModule = "clsCheckInOut.extenderHorarioCheckIn()";

            appPedidos.currentMethod = errorsModule;
            try {

                // A cached value skips the table read, so autoFinish keeps whatever value it
                // already had.
                if (app.scheduleLoaded) {
                    allowed = app.getExtendSchedule();
                    Timber.i("Extender horario consultado a APP: " + String.valueOf(allowed));
                } else {

                    schedCursor = db.queryCursor("SELECT ext, autoFin FROM PRMCHECK LIMIT 1");
                    if (schedCursor != null && schedCursor.moveToFirst()) {
                        // ext and autoFin are integers where only 1 counts as true. With no row,
                        // the flag stays true and autoFinish is untouched, yet that default is
                        // still cached in the app.
                        allowed = schedCursor.getInt(0) == 1;
                        app.autoFinish = schedCursor.getInt(1) == 1;
                    }
                    app.setExtendSchedule(allowed);
                    Timber.i("Extender horario consultado a BD: %s", String.valueOf(allowed));
                }
            } catch (Exception setupEx) {
                AppComponents.errorReporter.reset();
            }
            // The first cursor is closed before the variable is reused, since the finally block
            // only sees the last cursor assigned.
            if (schedCursor != null && !schedCursor.isClosed()) schedCursor.close();
            System.gc();
            schedCursor = null;
            try {
                String query = "SELECT * FROM MSTCHECK WHERE estado=0 ORDER BY fechaAviso ASC";
                schedCursor = db.queryCursor(query);
                boolean hasPending = false;

                while (schedCursor != null && schedCursor.moveToNext()) {

                    Date now = new Date();

                    hasPending = true;

                    Date expiryDate = dateUtils.parseDateTime(schedCursor.getString(schedCursor.getColumnIndex("fechaAviso")));
                    // Date.compareTo returns 1 only when expiryDate is later than now, so a record
                    // due now or earlier qualifies. finishRoute closes the newest open record of
                    // that tipoCheck, found through getCurrentCheck, which need not be the row
                    // being read here.
                    if (expiryDate.compareTo(now) != 1 && app.autoFinish) {
                        int checkTipo = schedCursor.getInt(schedCursor.getColumnIndex("tipoCheck"));
                        finishRoute(checkTipo);
                        Timber.i("CheckIn Finalizado: %s", schedCursor.getString(schedCursor.getColumnIndex("_desc")));
                    }
                }

                // Having no open record at all disables the extension whatever the configured flag
                // says.
                if (!hasPending) allowed = false;
            } catch (Exception scanEx) {
                AppComponents.errorReporter.reset();
                allowed = false;
            }

            if (schedCursor == null || schedCursor.isClosed()) return allowed;
            schedCursor.close();
            return allowed;
        } finally {
            if (schedCursor != null && !schedCursor.isClosed()) schedCursor.close();
            System.gc();
        }
    }

    /**
     * Refreshes the open record of this type through getCurrentCheck first, so its stored distance
     * and duration are current, then lists records of the type newest first. Returns an empty list
     * when none match, and null on any error, including a null cursor.
     */
    public ArrayList<CheckInOut> getHistory(int routes) {
        Cursor cursor = null;
        appPedidos.currentMethod = "clsCheckInOut.listadoHistorial()";

        try {
            getCurrentCheck(routes, Boolean.valueOf(false));
                ArrayList<CheckInOut> checkList = new ArrayList<>();
                String query;
                if (USE_TYPE_FILTER) {
                    query = "SELECT * FROM MSTCHECK WHERE tipoCheck=" + String.valueOf(routes) + " ORDER BY _id DESC";
                } else {

                    // The window starts at midnight of the day given by an offset of -40320
                    // minutes: it keeps the first 10 characters of that timestamp, appends "
                    // 00:00:00", and ends at the current local date string.
                    String startDate = AppComponents.dates.formatDateTimeOffsetMinutes(-40320);
                    String endDate = dateUtils.getLocalDate();
                    String rangeStart = startDate.substring(0, 10) + " 00:00:00";
                    query = "SELECT * FROM MSTCHECK WHERE tipoCheck=" + String.valueOf(routes) + " AND fecha BETWEEN '" + rangeStart + "' AND '" + endDate + "' ORDER BY _id DESC";
                }

                cursor = db.queryCursor(query);
                while (cursor.moveToNext()) {

                    CheckInOut check = new CheckInOut();
                    if (check.loadFromCursor(cursor)) {

                        // Only records marked finished get start and end times from loadTimes;
                        // open ones keep what loadFromCursor read.
                        if (check.getEstado()) {

                            loadTimes(check);
                        }
                        checkList.add(check);
                    }
                }

                if (cursor.isClosed()) return checkList;
                cursor.close();
                return checkList;
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            System.gc();
        }
        return null;
    }

    /**
     * Numbers type 0 records within a day. It reads ordenDia of the latest type 0 record whose
     * fecha shares its first 10 characters with date and adds one, so an existing 3 gives 4 and no
     * record gives 1. Any other type gets 0. Query errors are not caught here and reach the
     * caller.
     */
    private int nextOrderDay(int checkType, String date) {
        Cursor cursor = null;

        int nextOrder = 0;
        if (checkType == 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT ordenDia FROM MSTCHECK WHERE substr(fecha, 0, 11) LIKE '").append(date.substring(0, 10)).append("' AND tipoCheck=");
            query.append(String.valueOf(checkType));
            query.append(" ORDER BY _id DESC LIMIT 1");
            cursor = db.queryCursor(query.toString());
            if (cursor != null && cursor.moveToFirst()) {
                nextOrder = cursor.getInt(0);
                cursor.close();
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
            nextOrder++;
        }
        return nextOrder;
    }

    /**
     * Splits the configured maximum into hours and leftover minutes: 480 gives "08:00 horas", and
     * 95 gives 1 hour plus 95 - 60 = 35 minutes, "01:35 horas".
     */
    public String formatDuration(int checkType) {

        int totalMinutes = getMaxMinutes(checkType);

        long hours = TimeUnit.MINUTES.toHours(totalMinutes);

        long remainingMinutes = TimeUnit.MINUTES.toMinutes(totalMinutes) - TimeUnit.HOURS.toMinutes(TimeUnit.MINUTES.toHours(totalMinutes));
        return String.format("%02d:%02d horas", Long.valueOf(hours), Long.valueOf(remainingMinutes));
    }

    /**
     * Builds an unsaved record with zeroed duration and distance; saveCheckIn inserts it. For type
     * 1 with an account, the reference coordinates come from the account; otherwise they come from
     * the device's current location. calculateDistance later uses them for the geofence test.
     * Returns null if anything here throws.
     */
    public CheckInOut addRoute(int checkType, AccountModel account) {
        String currentTime;
        appPedidos.currentMethod = "clsCheckInOut.AgregarRecorrido()";

        CheckInOut check;
        try {
            LocationSnapshot location = AppComponents.location.getLocationInfo(context);
            String address = resolveAddress(
                    context.getResources().getString(R.string.ubicaciondesconocida), location);

            check = new CheckInOut();
            currentTime = dateUtils.getLocalDate();
            check.setDesc(address);
            check.setDuracion("00:00:00");
            check.setDistancia("0.00 KM");
            check.setAtiempo(0);
            // Uses currentTime, the same value later stored as fecha, so the day number and the
            // record's date agree.
            check.setOrdenDia(nextOrderDay(checkType, currentTime));
            if (checkType == 1 && account != null) {
                check.setIdCuenta(String.valueOf(account.getAccountId()));
                check.setCuenta(String.valueOf(account.getNombre()));
                check.setNit(String.valueOf(account.getNit()));
                check.setLatitudC(account.getLatitud());
                // getDataJson supplies the value stored as longitudC, the same value
                // checkProximity reads for the account.
                check.setLongitudC(account.getDataJson());
            } else {

                check.setIdCuenta("0");
                check.setCuenta("");
                check.setNit("");
                check.setLatitudC(location.getLatitude());
                check.setLongitudC(location.getLongitude());
            }
            check.setGeoCerca(0);
            check.setFecha(currentTime);
            check.setEstado(Boolean.valueOf(false));
            check.setEnv(0);
            // idMovil is the tag saveCheckIn later uses to find the inserted row's _id.
            check.setIdMovil(AppComponents.dialogs.buildDeviceTag(context));
            check.setTipoCheck(checkType);
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
            return null;
        } finally {
            System.gc();
        }
        return check;
    }

    /**
     * Returns checkSchedule's answer at once. When that answer is false, it also shows a
     * non-blocking dialog whose message ends with " la Actividad" for type 1 and " el Recorrido"
     * otherwise. The return does not wait for the user.
     */
    public boolean isStartAllowed(int checkType) {
        String tipoRecorrido;
        Dialog dialog;

        boolean allowed = AppComponents.dialogs.checkSchedule(context, Boolean.valueOf(false));
        if (!allowed) {
            if (checkType == 1) {
                tipoRecorrido = " la Actividad";
            } else {
                tipoRecorrido = " el Recorrido";
            }
            String mensaje = "No es posible iniciar";
            StringBuilder sb = new StringBuilder();
            sb.append(mensaje).append(tipoRecorrido);
            dialog = new Dialog(context);
            // 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
            dialog.requestWindowFeature(1);
            dialog.setContentView(R.layout.dialog_principal);
            dialog.show();
            final TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
            final TextView txtMensaje = (TextView) dialog.findViewById(R.id.dialog_info);

            Button btnCancelar = (Button) dialog.findViewById(R.id.dialog_cancel);
            Button btnAceptar = (Button) dialog.findViewById(R.id.dialog_ok);

            btnAceptar.setText("OK");
            // 4 is View.INVISIBLE, so the cancel button still takes its space; 0 is View.VISIBLE.
            btnCancelar.setVisibility(4);
            btnAceptar.setVisibility(0);
            txtTitulo.setTextColor(Color.parseColor("#ED1717"));
            txtTitulo.setText("Fuera de horario laboral");
            txtMensaje.setText(sb.toString());
            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });
        }
        return allowed;
    }

    /**
     * Loads the newest open record of the type, refreshes and saves its distance and duration, and
     * stores it in currentCheck. silent is passed on to calculateDistance, where true enables the
     * 100 m geofence test against the record's reference point. When nothing matches, currentCheck
     * keeps its earlier value and null is returned.
     */
    public CheckInOut getCurrentCheck(int checkType, Boolean silent) {
        appPedidos.currentMethod = "clsCheckInOut.consultarActual()";
        Cursor cursor = null;
        CheckInOut result = null;
        try {
            String query = "SELECT * FROM MSTCHECK WHERE estado=0 AND tipoCheck=" + String.valueOf(checkType) + " ORDER BY _id DESC LIMIT 1";
            cursor = db.queryCursor(query);
            if (cursor != null && cursor.getCount() > 0) {

                CheckInOut check = new CheckInOut();
                if (check.loadFirst(cursor)) {
                    updateCheckData(check, silent);
                    currentCheck = check;
                    result = check;
                }
                if (!cursor.isClosed()) cursor.close();
                System.gc();
                return result;
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
            System.gc();
            return null;

        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();
        System.gc();
        return null;
    }

    /**
     * Creates a check-in unless one of this type is already open; in that case the open record is
     * returned and check and account are ignored. fechaAviso is the current time plus
     * getMaxMinutes, and the same value becomes the alarm time. A null from addRoute makes the
     * following setter throw, which, like any error, returns null. Null is also returned when the
     * inserted row cannot be found again.
     */
    public CheckInOut saveCheckIn(int checkType, AccountModel account, CheckInOut check) {
        appPedidos.currentMethod = "clsCheckInOut.AgregarRecorrido()";

        Cursor cursor = null;
        try {
            CheckInOut existing = getCurrentCheck(checkType, Boolean.valueOf(false));
            if (existing != null) {

                System.gc();
                return currentCheck;
            }
            if (check == null) {
                check = addRoute(checkType, account);
            }
            check.setEstado(Boolean.valueOf(false));
            check.setFecha(dateUtils.getLocalDate());
            String alertDate = AppComponents.dates.formatDateTimeOffsetMinutes(getMaxMinutes(checkType));
            check.setFechaAviso(alertDate);
            LocationSnapshot location = AppComponents.location.getLocationInfo(context);
            if (checkType == 1 && account != null) {
                // The geofence flag is reset first; checkProximity then gives 1 when the device is
                // within 100 m of the account, else 0.
                stateStore.setGeofenceFound(false);
                check.setGeoCerca(checkProximity(location, account));
            }

            db.insertRecord(check);
                // The new row's _id is looked up by idMovil and tipoCheck after the insert, and
                // both the event and the alarm need it.
                String query = "SELECT _id FROM MSTCHECK WHERE idMovil = '" + check.getIdMovil() + "' AND tipoCheck=" + String.valueOf(checkType) + " LIMIT 1";
                cursor = db.queryCursor(query);
                if (cursor != null && cursor.moveToFirst()) {
                    check.setId(cursor.getInt(0));
                    CheckInEvent checkInEvent = new CheckInEvent();
                    checkInEvent.idCheck = check.getId();
                    checkInEvent.fecha = check.getFecha();
                    checkInEvent.tipoEvento = 0;
                    checkInEvent.latitud = location.getLatitude();
                    checkInEvent.longitud = location.getLongitude();
                    // When the location snapshot has no timestamp, the check's own fecha is used
                    // instead.
                    checkInEvent.fechaCoordenada = location.getTimestamp().isEmpty()
                            ? check.getFecha() : location.getTimestamp();
                    checkInEvent.origen = location.getOrigin();
                    db.insertDetail(checkInEvent);
                    // The alarm label depends on the type, and its start and end are both
                    // alertDate.
                    new AlarmDao(context).scheduleAlarms(
                            checkType == 0 ? "CheckInRecorrido" : "CheckInActividad",
                            check.getId(), alertDate, alertDate, 0, this.userId);
                    if (SEND_ENABLED) {
                        AppComponents.dialogs.startServiceSync(context,
                                SyncType.SendCheckInOut, null);
                    }

                    if (!cursor.isClosed()) cursor.close();
                    System.gc();
                    return check;
                }
                if (cursor != null && !cursor.isClosed()) cursor.close();
                System.gc();
                return null;
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();
        System.gc();
        return null;
    }

    /**
     * Recomputes distance and duration from the check's fecha to now, writes both to the record
     * and saves it. Returns null on error, which the calling methods ignore.
     */
    private CheckInOut updateCheckData(CheckInOut check, Boolean silent) {
        appPedidos.currentMethod = "clsCheckInOut.actualizarDatos()";

        try {
            String currentDate = dateUtils.getLocalDate();
            Double distance = calculateDistance(check.getFecha(), silent, check);
            if (distance.doubleValue() > 0.0d) {
                distance = Double.valueOf(distance.doubleValue() / 1000.0d);
            }

            // calculateDistance returns metres, so 2500 m becomes 2.5 and is stored as "2.50 KM".
            // The comma replacement keeps a dot in locales whose decimal separator is a comma. A
            // zero distance is not divided and gives "0.00 KM".
            check.setDistancia(new DecimalFormat("0.00").format(distance).replace(",", ".") + " KM");
            check.setDuracion(AppComponents.dates.elapsedTimeBetween(check.getFecha(), currentDate));
            db.updateRecord(check);
            return check;
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        }
        return null;
    }

    /**
     * Closes the newest open record of the type. getCurrentCheck refreshes it with the geofence
     * test on and loads currentCheck; the record is then marked finished with env reset to 0, so
     * sendPending uploads it again. A type 1 event with the current position is then stored.
     * Returns null when nothing is open or on error.
     */
    public CheckInOut finishRoute(int checkType) {
        appPedidos.currentMethod = "clsCheckInOut.finalizarRecorrido()";

        try {
            CheckInOut result = getCurrentCheck(checkType, Boolean.valueOf(true));
            if (result == null) return null;
            String currentDate = dateUtils.getLocalDate();
            currentCheck.setEstado(Boolean.valueOf(true));
            currentCheck.setEnv(0);
            // Geofence tracking is switched off in the preferences for either type.
            stateStore.setGeofence(false);
            db.updateRecord(currentCheck);
            LocationSnapshot location = AppComponents.location.getLocationInfo(context);
            CheckInEvent checkOutEvent = new CheckInEvent();
            checkOutEvent.idCheck = currentCheck.getId();
            checkOutEvent.fecha = currentDate;
            checkOutEvent.tipoEvento = 1;
            checkOutEvent.latitud = location.getLatitude();
            checkOutEvent.longitud = location.getLongitude();
            checkOutEvent.fechaCoordenada = !location.getTimestamp().isEmpty()
                    ? location.getTimestamp() : currentDate;
            checkOutEvent.origen = location.getOrigin();

            db.insertDetail(checkOutEvent);
            try {
                // Alarm failures are caught here so the notification and preference clean-up below
                // still runs.
                new AlarmDao(context).scheduleAlarms(
                        "CheckInOut", currentCheck.getId(), currentCheck.getFecha(),
                        currentCheck.getFecha(), 0, this.userId);
            } catch (Exception alarmEx) {
                AppComponents.errorReporter.reset();
            }
            if (checkType == 0) {
                dateUtils.clearNotification(context, 1543);
                stateStore.setTour(Boolean.valueOf(false));
            } else {
                dateUtils.clearNotification(context, 1542);
                stateStore.setActivity(Boolean.valueOf(false));
            }
            if (SEND_ENABLED) {
                AppComponents.dialogs.startServiceSync(context,
                        SyncType.SendCheckInOut, null);
            }

            return currentCheck;
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
            return null;
        } finally {
            System.gc();
        }
    }

    /**
     * startPoint is a field shared with checkProximity. It is cleared before the rows are read,
     * so only distances between the sampled rows are added. Rows are summed in cursor order,
     * and Location.distanceTo gives metres.
     */
    private double calculateDistance(String startDate, Boolean allowed, CheckInOut check) {
        String currentDate;

        appPedidos.currentMethod = "clsCheckInOut.calcularDistancia()";
        currentDate = dateUtils.getLocalDate();
        Cursor cursor = null;
        double total = 0.0d;
        try {
            try {
                // Selects this user's coordinate rows between the record's start and now, leaving
                // out the listed ideve codes. Rows are read by position: column 2 as latitude and
                // column 3 as longitude.
                distanceQuery = "Select * FROM DAT Where fechahora BETWEEN '" + startDate + "' AND '" + currentDate + "' AND idusr=" + userId + " AND ideve NOT IN (6,10,17,18,19,20,22,23)";

                cursor = app.getCoordinateStore().query(distanceQuery);
                startPoint = null;
                if (cursor.moveToFirst()) {

                    do {
                        endPoint = new Location("gps");
                        endPoint.setLatitude(Double.parseDouble(cursor.getString(2)));
                        endPoint.setLongitude(Double.parseDouble(cursor.getString(3)));
                        if (startPoint != null) {

                            // Only consecutive samples are measured, so points A, B, C give |AB| +
                            // |BC|, and a single row gives 0.
                            total += endPoint.distanceTo(startPoint);
                        }
                        startPoint = endPoint;
                        // While allowed is true and geoCerca is still 0, each sample is tested
                        // against the record's reference point; the first one within 100 m sets
                        // geoCerca to 1 and later rows skip the test. endPoint is replaced here,
                        // but startPoint still holds the sample, so the next distance is still
                        // between samples.
                        if (allowed && check != null && check.getGeoCerca() == 0) {
                            endPoint = new Location("gps");
                            endPoint.setLatitude(Double.parseDouble(check.getLatitudC()));
                            endPoint.setLongitude(Double.parseDouble(check.getLongitudC()));
                            if (startPoint.distanceTo(endPoint) < 100.0d) check.setGeoCerca(1);
                        }
                    } while (cursor.moveToNext());
                    if (cursor.isClosed()) return total;
                    cursor.close();
                    return total;
                }
                // No rows gives 0, which updateCheckData stores as "0.00 KM".
                if (cursor == null || cursor.isClosed()) return 0.0d;
                cursor.close();
                return 0.0d;
            } catch (Exception e) {
                AppComponents.errorReporter.reset();
                return 0.0d;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();

            System.gc();
        }
    }

    /**
     * Returns 1 when the device is under 100 m from the account's coordinates and 0 otherwise. It
     * also records in the preferences whether geofence tracking stays on and which point it
     * watches. An account coordinate equal to the text "0,0" counts as unset and gives 0 with
     * tracking off. Any error returns 0.
     */
    private int checkProximity(LocationSnapshot clLocation, AccountModel account) {
        Double distanceInMeters = 0.0d;
        int result = 0;
        try {
            if (account.getLatitud().equals("0,0") || account.getDataJson().equals("0,0")) {
                stateStore.setGeofence(false);
                result = 0;
            } else {

                endPoint = new Location("gps");
                endPoint.setLatitude(Double.parseDouble(clLocation.getLatitude()));
                endPoint.setLongitude(Double.parseDouble(clLocation.getLongitude()));
                startPoint = new Location("gps");
                startPoint.setLatitude(Double.parseDouble(account.getLatitud()));
                startPoint.setLongitude(Double.parseDouble(account.getDataJson()));
                if (startPoint != null) {

                    distanceInMeters = Double.valueOf(distanceInMeters.doubleValue() + endPoint.distanceTo(startPoint));
                }
                if (distanceInMeters.doubleValue() < 100.0d) {
                    stateStore.setGeofence(false);
                    result = 1;
                } else {

                    // Outside the radius, tracking is switched on and the account point is saved
                    // with it.
                    stateStore.setGeofence(true);
                    stateStore.setLatitude(account.getLatitud());
                    stateStore.setLongitude(account.getDataJson());
                    result = 0;
                }
            }
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        }
        return result;
    }

    /**
     * Walks the records with env=0, gathers each one's DETCHECK events and hands both to
     * CheckInOutSender. The loop stops after the first send that returns false, and records
     * without events are skipped without changing the result. Returns true when nothing needed
     * sending, and false on a failed send or any error.
     */
    public Boolean sendPending() {
        appPedidos.currentMethod = "clsCheckInOut.EnviarCheckInOut()";
        Cursor checkCursor = null;
        Cursor cursor = null;
        Boolean sent = true;
        try {
            checkCursor = db.queryCursor("SELECT * FROM MSTCHECK WHERE env=0");
            while (checkCursor.moveToNext() && sent) {
                CheckInOut check = new CheckInOut();
                if (check.loadFromCursor(checkCursor)) {

                    ArrayList<CheckInEvent> events = new ArrayList<>();
                    String detailQuery = "SELECT * FROM DETCHECK WHERE _idCheck=" + String.valueOf(check.getId());
                    // The previous record's detail cursor is closed before the next one opens,
                    // leaving only the last for the finally block.
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                    cursor = db.queryCursor(detailQuery);
                    while (cursor.moveToNext()) {
                        CheckInEvent event = new CheckInEvent();
                        if (event.loadFromCursor(cursor)) {

                            events.add(event);
                        }
                    }
                    if (!events.isEmpty()) {
                        CheckInOutSender sender = new CheckInOutSender(app);
                        sent = Boolean.valueOf(sender.sendCheckIn(check, events));
                    }
                }
            }
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
            sent = false;
        } finally {
            if (checkCursor != null && !checkCursor.isClosed()) checkCursor.close();
            if (cursor != null && !cursor.isClosed()) cursor.close();
            System.gc();
        }
        return sent;
    }

    /**
     * Pairs the record's type 0 and type 1 events through a self-join on _idCheck and stores their
     * times, formatted as hours and minutes, as start and end. Without both events there is no row
     * and the fields stay as loaded. Errors are reported and not rethrown.
     */
    public void loadTimes(CheckInOut check) {
        Cursor cursor = null;
        try {
            String query = "SELECT substr(cin.fecha, 0, 17), substr(cout.fecha, 0, 17) " +
                    "FROM DETCHECK AS cin " +
                    "INNER JOIN DETCHECK AS cout " +
                    "ON cout._idCheck = cin._idCheck AND cin.TipoEvento = 0  AND cout.TipoEvento = 1 " +
                    "WHERE cin._idCheck=" + String.valueOf(check.getId());

            CheckInOutRepository repo = new CheckInOutRepository(context);
            cursor = repo.queryCursor(query);
            if (cursor.moveToFirst()) {
                check.setFechaInicio(AppComponents.dialogs.formatHourMin(AppComponents.dates.parseDateMinutes(cursor.getString(0))));
                check.setFechaFin(AppComponents.dialogs.formatHourMin(AppComponents.dates.parseDateMinutes(cursor.getString(1))));
            }
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        System.gc();
    }
}
