/*
 * Stores GPS coordinates, location events and geofence entry and exit records in one SQLite
 * database opened through CoordinatesDbHelper, and reads them back for sending and for geofence
 * checks. Coordinates go into DAT with act=1. sendPendingCoordinates writes up to 200 of those
 * rows to an OBB file and sets act=0 through markCoordinateSent, and deleteOldCoordinates only
 * ever removes act=0 rows. Events that arrive before the day's first coordinate are queued in
 * DATEVE, then copied into DAT with a later location by registerPendingEvents or
 * registerPreviousDayEvents, which delete what they selected. Geofence transitions write
 * HIST_GEOCERCA and keep the day's open entries in DET_ENTRADA_GEOFENCE and
 * DET_ENTRADA_GEOFENCE_POLIGON, which todayFilter narrows and deleteOldEntries prunes. All methods
 * share the single writable db opened in the constructor.
 */
package app.db;

import com.quavebex.corp.orders.DataRetentionPrefs;

import com.quavebex.corp.orders.AppComponents;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.items.model.ValueHolder;
import com.quavebex.corp.msc15.location.LocationEventType;
import com.quavebex.corp.msc15.location.ObbFileFilter;
import com.quavebex.corp.msc15.location.srvSendCoordenadas;
import com.quavebex.corp.msc15.location.geofence.GeoFence;
import com.quavebex.util.MscUtils;
import app.records.LocationSnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.quavebex.corp.orders.AppComponents.dates;
import static com.quavebex.corp.orders.AppComponents.device;
import static com.quavebex.corp.orders.AppComponents.dialogs;
import static com.quavebex.corp.orders.AppComponents.errorReporter;
import static com.quavebex.corp.orders.AppComponents.sqlQuery;

/**
 * Encapsulates coordinate, event and geofence (entry/exit) persistence for
 * the {@link CoordinatesDbHelper} database.
 */
public class CoordinateStore {

    /** Filter for records whose entry time is today at 00:00:00 or later. */
    private static String todayFilter() {
        // SQLite compares this as text, so the filter only works when horaentrada is stored in the
        // same date-time layout as getLocalDate followed by a time. An entry stamped exactly at
        // midnight counts as today because the test is >=.
        return "horaentrada >='" + dates.getLocalDate() + " 00:00:00'";
    }

    /**
     * Opened once in the constructor and used by every method, directly or through query(). It is
     * never reassigned afterwards.
     */
    public SQLiteDatabase db;
    /**
     * Used for app-version lookups, for the cast to appPedidos in sendPendingCoordinates and
     * recordTransition, and for writing the OBB file.
     */
    public Context context;

    public CoordinateStore(Context context) {
        try {
            // If getWritableDatabase throws, the catch records the process name and rethrows. No
            // CoordinateStore is built without an open db.
            db = CoordinatesDbHelper.getInstance3(context).getWritableDatabase();
        } catch (Exception e) {
            Timber.e(e);
            // Forzamos a la app para que lance la excepcion.
            FirebaseCrashlytics.getInstance().log("execdbCoordenadasError al ejecutar el método getWritableDatabase() por el proceso: "+device.getProcessName(context));

            // Because the try block throws only unchecked exceptions, the rethrow needs no throws
            // clause on the constructor.
            throw e;
        }
        // This runs only after the database opened, so a failed construction never leaves a
        // half-initialised object.
        this.context = context;
    }

    /**
     * Validates and inserts one DAT row, and returns "OK" only when the row was inserted. It
     * returns "0,0" and stores nothing when lat is blank, "0.0" or "0". It returns "-GLctTm" when
     * the event code is between 1 and 23 and the newest stored coordinate is under 1000 ms old.
     * Example: code 5 with the last row 400 ms ago returns "-GLctTm"; the same code with the last
     * row 2 s ago is stored. lat must not be null, because trim would throw.
     */
    public String saveCoordinate(
            int idu
            , String lat
            , String lng
            , String alt
            , String bea
            , String acc
            , LocationEventType ideve
            , String spd
            , String btr
            , int intensidad
            , int idact
            , int prob
            , String fechaHora
            , String observacion
    ) {
        // This starts as the rejection value, so a lat that fails the check below falls through to
        // the return without an insert.
        String result = "0,0";
        // Only lat is checked, so a row with lng "0" is still stored.
        if (!lat.trim().equals("") && !lat.trim().equals("0.0") && !lat.trim().equals("0")) {
            result = "OK";

            // Device on/off, GPS on/off and GoogleApiLoc codes skip the one-second throttle and
            // are always stored once lat is valid.
            if(ideve.getCode() == LocationEventType.DeviceOn.getCode()
                || ideve.getCode() == LocationEventType.DeviceOff.getCode()
                || ideve.getCode() == LocationEventType.GPSOn.getCode()
                || ideve.getCode() == LocationEventType.GPSOff.getCode()
                || ideve.getCode() == LocationEventType.GoogleApiLoc.getCode()) {
                result = "OK";
            } else {
                Calendar cal = Calendar.getInstance();
                // Only codes 1 to 23 are throttled; code 0 and codes of 24 and above never are.
                boolean esEvento = (ideve.getCode()>0 && ideve.getCode() < 24);

                // getLastCoordinateTime returns 0 when the user has no rows, so the difference is
                // huge and the first coordinate always passes.
                if( esEvento && cal.getTimeInMillis()-this.getLastCoordinateTime( idu ) < 1000){
                    result = "-GLctTm";
                } else {
                    result = "OK";
                }
            }
        }
        if (result.equals("OK")) {
            ContentValues values = new ContentValues();

            values.put("idusr", idu);
            values.put("lat", lat);
            values.put("lng", lng);
            values.put("alt", alt);
            values.put("bea", bea);
            values.put("acc", acc);
            values.put("ideve", ideve.getCode());
            // The timestamp comes from the caller here, unlike saveEventWithLocation, which stamps
            // the current local time.
            values.put("fechahora", fechaHora);
            // act=1 marks the row as not yet sent; sendPendingCoordinates selects on it and
            // markCoordinateSent clears it.
            values.put("act", 1);
            values.put("spd", spd);
            values.put("btr", btr);
            values.put("intensidad", intensidad);
            values.put("idact", idact);
            values.put("prob", prob);
            values.put("observacion", observacion);

            // Device and app metadata are read now and stored on every row, so each row records
            // the versions in place when it was written.
            values.put("versionapp", device.getAppVersion(context));
            values.put("versionos", device.getAndroidVersion());
            values.put("marca", device.getBrand());
            values.put("modelo", device.getModel());

            this.db.insert("DAT", null, values);
        }
        return result;
    }
    /**
     * Runs raw SQL through sqlQuery, tagged "execdbCoordenadas", against this store's db. The
     * caller owns the returned cursor and must close it with sqlQuery.closeCursor, as the methods
     * here do.
     */
    public Cursor query(String SQL) {
        return sqlQuery.query(SQL, "execdbCoordenadas", this.db);
    }
    /**
     * Returns one ValueHolder per distinct calendar day that has DAT rows for the user, newest day
     * first. The list is empty, never null, when the user has no rows.
     */
    public ArrayList<ValueHolder> getDaysByUser(int IDUSR) {
        ArrayList<ValueHolder> dias = new ArrayList<ValueHolder>();
        Cursor rsHijo = null;
        try {
            // date(fechahora) only groups rows whose fechahora SQLite can read as a date; other
            // values fall into a single NULL group.
            String s = "Select 0 as _id, date(fechahora) from DAT where idusr = " + IDUSR + " group by date(fechahora)  order by fechahora desc";
            rsHijo = query(s);
            if (rsHijo != null && rsHijo.moveToFirst()) {
                do {
                    ValueHolder et = new ValueHolder();
                    rsHijo.getInt(0);
                    et.setValue(rsHijo.getString(1));
                    dias.add(et);

                } while (rsHijo.moveToNext());
            }
        } finally {
            sqlQuery.closeCursor(rsHijo);
        }

        return dias;
    }
    /**
     * Reports whether any polygon entry is stamped today. LIMIT 1 means the cursor holds at most
     * one row.
     */
    public boolean hasTodayPolygonEntries() {
        boolean found = false;
        Cursor cursor = null;
        try {
            // todayFilter reads the date on each call, so the filter follows the day change.
            String SQL = "SELECT idgeocerca FROM DET_ENTRADA_GEOFENCE_POLIGON" +
                    "  WHERE " + todayFilter() + " LIMIT 1";
            cursor = query(SQL);
            if( cursor!=null && cursor.moveToFirst() ) {
                found = true;
                String count = "Cantidad:" + String.valueOf(cursor.getCount());
                errorReporter.flush();
            }
        } finally {
            sqlQuery.closeCursor(cursor);
        }
        return found;
    }
    /**
     * Returns the newest DAT fechahora for the user as epoch milliseconds, or 0 when there is
     * none. The fechahora <= now bound keeps a future-stamped row from producing a negative age,
     * which would make the saveCoordinate throttle reject every event.
     */
    public long getLastCoordinateTime(int IDUSR) {
        long regitem = 0;
        Cursor rsHijo = null;
        try {
            String sSQL = "Select fechahora from DAT where idusr = " + IDUSR + " AND fechahora <= '"+dates.getLocalDateTime()+"' order by fechahora desc LIMIT 1";
            rsHijo = query(sSQL);
            if (rsHijo != null && rsHijo.moveToFirst()) {
                Timber.i("getTiempoUltimaCoordenada|%s",rsHijo.getString( rsHijo.getColumnIndex("fechahora")));
                regitem = dialogs.parseDateTime(rsHijo.getString( rsHijo.getColumnIndex("fechahora"))).getTime();
            }
        } finally {
            sqlQuery.closeCursor(rsHijo);
        }

        return regitem;
    }
    /**
     * Rebuilds the user's latest non-excluded DAT row of today as a Location, or returns null when
     * there is none. A stored lat, lng, alt, bea or acc that is not numeric throws
     * NumberFormatException out of this method.
     */
    public Location getLastLocationToday(int IDUSR) {
        appPedidos.currentMethod = "funciones.obtLastLocation_dia(int idu)";
        Location lastLocation = null;

        Cursor rsHijo = null;
        try {

            String SQL = "Select * FROM DAT" +
                    " Where fechahora" +
                    " > '" + dates.getLocalDate() + " 00:00:00'" +
                    " AND idusr=" + IDUSR +
                    " AND ideve NOT IN (6,10,17,18,19,20,22,23,25,26,27,28,29,30,31,32,33,34,35,36,37)"+
                    " Order by _id DESC Limit 1";

            rsHijo = query(SQL);
            if (rsHijo != null && rsHijo.moveToFirst()) {

                lastLocation = new Location("gps");
                // The provider given to the constructor is replaced at once, so the result always
                // reports "fused".
                lastLocation.setProvider("fused");
                // Columns are read by position (2 lat, 3 lng, 4 alt, 5 bea, 6 acc, 8 fechahora),
                // so this depends on the DAT column order staying the same.
                lastLocation.setLatitude(Double.parseDouble(rsHijo.getString(2)));
                lastLocation.setLongitude(Double.parseDouble(rsHijo.getString(3)));
                lastLocation.setAltitude(Double.parseDouble(rsHijo.getString(4)));
                lastLocation.setBearing(Float.parseFloat(rsHijo.getString(5)));
                lastLocation.setAccuracy(Float.parseFloat(rsHijo.getString(6)));

                lastLocation.setTime(dialogs.parseDateTime(rsHijo.getString(8)).getTime());
            }
        } finally {
            sqlQuery.closeCursor(rsHijo);
        }
        return lastLocation;
    }
    /**
     * Clears the pending flag on one row; only rows with act=0 are eligible for
     * deleteOldCoordinates.
     */
    public void markCoordinateSent(int ID) {
        String sql;
        sql = "UPDATE DAT SET act=0"
                + " Where _id = "+ID;
        this.db.execSQL(sql);
    }
    /**
     * Returns today's open entry for the geofence from DET_ENTRADA_GEOFENCE, built by
     * readGeofence, or null. Only the first matching row is used if there are several.
     */
    public GeoFence findEntryGeofence(int IDGeocerca) {
        GeoFence fence = null;
        Cursor cursor = null;
        try {
            String s = "SELECT * FROM DET_ENTRADA_GEOFENCE" +
                    " WHERE idgeocerca=" + IDGeocerca +
                    " AND " + todayFilter();
            cursor = query(s);
            if (cursor != null && cursor.moveToFirst()) {
                fence = readGeofence(cursor);
            }
        } finally {
            sqlQuery.closeCursor(cursor);
        }
        return fence;
    }
    /**
     * Builds a GeoFence from its MST_GEOCERCA row, or returns null when the id is not found. In
     * some cases it also attaches the vertex list from DET_GEOCERCA_POLIGON as sub-fences.
     */
    public GeoFence loadGeofence(int id) {
        GeoFence fence = null;
        List<GeoFence> subFences = null;
        Cursor cursor = null;
        Cursor subFenceCursor = null;
        try {
            String s = "SELECT name, lat, lon, radio, ispoligon" +
                    " FROM MST_GEOCERCA" +
                    " WHERE _id=" + id;
            cursor = query(s);
            if (cursor != null && cursor.moveToFirst()) {
                fence = new GeoFence(
                        String.valueOf(id)
                        , cursor.getString(cursor.getColumnIndex("name"))
                        , Double.parseDouble(cursor.getString(cursor.getColumnIndex("lat")))
                        , Double.parseDouble(cursor.getString(cursor.getColumnIndex("lon")))
                        , Float.parseFloat(cursor.getString(cursor.getColumnIndex("radio")))
                );
                fence.setId(String.valueOf(id));
                // isActive on the result carries the ispoligon flag, not the active column;
                // readGeofence and insertEntry use the same mapping.
                fence.setActive(cursor.getInt(cursor.getColumnIndex("ispoligon")) == 1);
                if (!fence.isActive()) {
                    String s2 = "SELECT lat, lon" +
                            " FROM DET_GEOCERCA_POLIGON" +
                            " WHERE idgeocerca=" + id +
                            " ORDER BY _id ASC";
                    subFenceCursor = query(s2);
                    if (subFenceCursor != null && subFenceCursor.moveToFirst()) {
                        // When no vertex rows exist, setSubFences is never called and the fence
                        // keeps whatever default it has.
                        subFences = new ArrayList<GeoFence>();
                        do {
                            GeoFence pt = new GeoFence(
                                    Double.parseDouble(subFenceCursor.getString(subFenceCursor.getColumnIndex("lat")))
                                    , Double.parseDouble(subFenceCursor.getString(subFenceCursor.getColumnIndex("lon")))
                            );
                            subFences.add(pt);
                        } while (subFenceCursor.moveToNext());
                        fence.setSubFences(subFences);
                    }
                }
            }
        } finally {
            sqlQuery.closeCursor(cursor);
            sqlQuery.closeCursor(subFenceCursor);
        }
        return fence;
    }
    /**
     * Returns true when any of today's DET_ENTRADA_GEOFENCE rows has the requested ispoligon
     * value. There is no LIMIT, so every match is fetched just to test for one.
     */
    public boolean hasActiveEntries(boolean polygon)
    {
        boolean enter = false;
        Cursor cursor = null;
        try {
            String SQL = "SELECT idmovil FROM DET_ENTRADA_GEOFENCE" +
                    " WHERE ispoligon=" + (polygon ? 1 : 0) +
                    " AND " + todayFilter();
            cursor = query(SQL);
            if( cursor!=null && cursor.moveToFirst() ) {
                enter = true;
                String count = "Cantidad:" + String.valueOf(cursor.getCount());
                errorReporter.flush();
            }
        } finally {
            sqlQuery.closeCursor(cursor);
        }
        return enter;
    }
    /**
     * Tests the active column that saveGeofence writes as the enabled flag, separate from
     * ispoligon.
     */
    public boolean hasActiveGeofences()
    {
        Cursor cursor = null;
        try {
            cursor = query("SELECT _id FROM MST_GEOCERCA WHERE active=1 LIMIT 1");
            if( cursor!=null && cursor.moveToFirst() ) {
                return true;
            }
        } finally {
            sqlQuery.closeCursor(cursor);
        }
        return false;
    }
    /**
     * Returns all polygon entries stamped today, or null rather than an empty list when there are
     * none, so callers must check for null. Rows here carry idmovil "0" from
     * insertPolygonEntryIfAbsent.
     */
    public List<GeoFence> getEntryPolygons()
    {
        List<GeoFence> fenceList = null;
        Cursor cursor = null;

        try {
            cursor = query("SELECT * FROM DET_ENTRADA_GEOFENCE_POLIGON" +
                    " WHERE " + todayFilter());
            if (cursor != null && cursor.moveToFirst()) {
                fenceList = new ArrayList<GeoFence>();
                do {
                    fenceList.add(readGeofence(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            sqlQuery.closeCursor(cursor);
        }

        return fenceList;
    }
    /**
     * The bound argument and the strict < keep an entry stamped exactly at midnight, matching the
     * >= in todayFilter. Both tables are pruned with the same cutoff.
     */
    public void deleteOldEntries()
    {
        // Delete entries that are older than today at 00:00:00
        String whereClause = "horaentrada<?";
        String[] whereArgs = new String[]{dates.getLocalDate() + " 00:00:00"};
        db.delete("DET_ENTRADA_GEOFENCE", whereClause, whereArgs);
        db.delete("DET_ENTRADA_GEOFENCE_POLIGON", whereClause, whereArgs);
    }
    /**
     * Returns "Dentro de la geocerca:" followed by the names, or an empty string when there are no
     * matches. horaentrada in todayFilter resolves to ENT, because MST_GEOCERCA has no such
     * column.
     */
    public String getGeofenceNamesInside()
    {
        String names = "";
        Cursor cursor = null;
        try {
            // Get the geofence names the user is known to be inside
            String sql = "SELECT GEO.name" +
                    " FROM DET_ENTRADA_GEOFENCE AS ENT" +
                    " INNER JOIN MST_GEOCERCA AS GEO" +
                    " ON GEO._id = ENT.idgeocerca" +
                    " WHERE GEO.active=1" +
                    " AND " + todayFilter();
            cursor = query(sql);
            if (cursor != null && cursor.moveToFirst()) {
                names = "Dentro de la geocerca:";
                do {
                    names += " " + cursor.getString(cursor.getColumnIndex("name")) + ",";
                } while (cursor.moveToNext());
                // This drops the trailing comma. Example: names A and B build "Dentro de la
                // geocerca: A, B," and return "Dentro de la geocerca: A, B".
                names = names.substring(0, names.length() - 1);
            }
        } finally {
            sqlQuery.closeCursor(cursor);
        }
        return names;
    }
    /**
     * recordTransition sets enviado back to 0 on every entry or exit, so a row marked here becomes
     * pending again after its next change.
     */
    public void markGeofenceSent(String id)
    {
        ContentValues vals = new ContentValues();
        vals.put("enviado", 1);
        db.update(
                "HIST_GEOCERCA", vals,
                "_id=?", new String[] {String.valueOf(id)});
    }
    /**
     * Stores the current location with an event, stamped with the local time now, and returns "OK"
     * when the row was inserted. It returns "0,0" for a zero latitude and "-NAcoR" when an event
     * other than Location or ScheduleEnd arrives with esPrimerCoordenada set; that event is queued
     * in DATEVE instead. Unlike saveCoordinate, GoogleApiLoc is not exempt from the time check
     * here, but that check only logs.
     */
    public String saveEventWithLocation(int usuario, LocationEventType evento, String btr
            , int intensidad, int idact, int prob, Location pLastLocation, boolean esPrimerCoordenada )
    {
        final String program = "prcDat_Ins_V2: ";
        // The cast to int truncates toward zero to six decimals. Example: 19.4326077 gives
        // 19432607.7, then 19432607, then "19.432607"; -99.1332081 gives "-99.133208". The largest
        // value, 180e6, fits in an int.
        String lat = String.valueOf((int) (pLastLocation.getLatitude() * 1E6) / (1E6));
        String lng = String.valueOf((int) (pLastLocation.getLongitude() * 1E6) / (1E6));
        String alt = pLastLocation.hasAltitude() ? String.valueOf(pLastLocation.getAltitude()) : "0";
        String bea = pLastLocation.hasBearing() ? String.valueOf(pLastLocation.getBearing()) : "0";
        String acc = pLastLocation.hasAccuracy() ? String.valueOf(pLastLocation.getAccuracy()) : "0";
        String spd = pLastLocation.hasSpeed() ? String.valueOf(pLastLocation.getSpeed()) : "0";

        String result ;

        result = "OK";
        // String.valueOf of a double is never blank. It gives "0.0" for any latitude within
        // 0.000001 of zero, such as 0.0000005, whose 0.5 truncates to 0.
        if(lat.trim().equals("") || lat.trim().equals("0.0") || lat.trim().equals("0")){
            result = "0,0";
        } else {
            if(evento.getCode() == LocationEventType.DeviceOn.getCode()
                    || evento.getCode() == LocationEventType.DeviceOff.getCode()
                    || evento.getCode() == LocationEventType.GPSOn.getCode()
                    || evento.getCode() == LocationEventType.GPSOff.getCode()) {
                result = "OK";
            } else {
                Calendar cal = Calendar.getInstance();
                boolean esEvento = (evento.getCode()>0 && evento.getCode() < 24);

                    // Only logged; the coordinate is still stored
                    if (esEvento && (cal.getTimeInMillis() - this.getLastCoordinateTime(usuario)) < 1000 ) {
                        String message = evento.getDescription() + ": No cumple tiempo; " + pLastLocation.toString();
                        dialogs.logMessage("CoordinateStore", message);
                    }
            }
        }
        // Only a location that passed the zero check reaches the event routing below.
        if( result.equals("OK") ){

            Timber.i(program +
                    "verificando evento: " +
                    evento.getDescription() +
                    " 1er coo:"+esPrimerCoordenada);
            // Other events on the first coordinate of the day are kept as pending events
            if (evento != LocationEventType.Location && evento != LocationEventType.ScheduleEnd) {
                // VALIDACIÓN
                if (esPrimerCoordenada) {
                    String message = "No hay coordenadas: Registrar Evento: " + evento;
                    dialogs.logMessage("CoordinateStore", message);
                    // The event is queued with the current time and no observation, and
                    // registerPendingEvents later copies it into DAT.
                    this.insertEvent(usuario, evento, btr, intensidad, idact, prob
                            , dates.getLocalDateTime(), "");
                    // This value skips the DAT insert below, so no coordinate row is written for
                    // this call.
                    result = "-NAcoR";
                }
            } else {
                // REGISTRAR EVENTOS PENDIENTES
                String message = "Registrar Eventos Pendientes: " + evento;
                dialogs.logMessage("CoordinateStore", message);
                // This runs for every Location or ScheduleEnd call, not just the first of the day.
                // Queued events are copied into DAT before this location's own row, so they get
                // lower _ids.
                this.registerPendingEvents(usuario, lat, lng, alt, bea, acc, spd);
            }
        }
        if( result.equals("OK") ) {
            ContentValues values = new ContentValues();
            values.put("idusr", usuario);
            values.put("lat", lat);
            values.put("lng", lng);
            values.put("alt", alt);
            values.put("bea", bea);
            values.put("acc", acc);
            values.put("ideve", evento.getCode());
            // Each call stamps the current local time rather than the location's own fix time.
            values.put("fechahora", dates.getLocalDateTime());
            values.put("act", 1);
            values.put("spd", spd);
            values.put("btr", btr);
            values.put("intensidad", intensidad);
            values.put("idact", idact);
            values.put("prob", prob);
            values.put("observacion", "");
            values.put("versionapp", device.getAppVersion(context));
            values.put("versionos", device.getAndroidVersion());
            values.put("marca", device.getBrand());
            values.put("modelo", device.getModel());

            this.db.insert("DAT", null, values);
        }
        return result;
    }

    /**
     * Inserts a DAT row with no validation or throttle, marked act=1 so it is sent with the next
     * batch. The metadata columns come from the caller, so replayed events keep the values
     * captured when they were queued.
     */
    public void insertCoordinateDirect(int idusr, String lat, String lng, String alt, String bea, String acc
            , int ideve, String fechaHora, String spd, String btr, int intensidad, int idact, int prob, String observacion
            , String versionapp, String versionos, String marca, String modelo) {
        final String program = "prcDat_Ins_Direct: ";
        ContentValues values = new ContentValues();

        values.put("idusr", idusr);
        values.put("lat", lat);
        values.put("lng", lng);
        values.put("alt", alt);
        values.put("bea", bea);
        values.put("acc", acc);
        values.put("ideve", ideve);
        values.put("fechahora", fechaHora);
        values.put("act", 1);
        values.put("spd", spd);
        values.put("btr", btr);
        values.put("intensidad", intensidad);
        values.put("idact", idact);
        values.put("prob", prob);
        values.put("observacion", observacion);

        values.put("versionapp", versionapp);
        values.put("versionos", versionos);
        values.put("marca", marca);
        values.put("modelo", modelo);

        db.insert("DAT", null, values);
        String message = program + values.toString();
        dialogs.logMessage("CoordinateStore", message);
    }
    /**
     * Queues an event without coordinates in DATEVE. Any exception, such as a null IDEVE making
     * getCode throw, is logged and swallowed, so the caller cannot tell whether the row was
     * stored.
     */
    public void insertEvent(int IDUSR, LocationEventType IDEVE, String BTR
            , int INTENSIDAD, int IDACT, int PROB, String fechaHora, String observacion)
    {
        try
        {
            Timber.i("prcEve_Ins: "
                    +" IDUSR: " + IDUSR
                    +"; IDEVE: " + IDEVE
                    +"; Bateria: " + BTR
                    +"; intensidad: " + INTENSIDAD
                    +"; idact: " + IDACT
                    +"; prob: " + PROB
            );

            ContentValues values = new ContentValues();
            values.put("idusr", IDUSR);
            values.put("ideve", IDEVE.getCode());
            values.put("fechahora" , fechaHora);
            values.put("btr", BTR);
            values.put("intensidad", INTENSIDAD);
            values.put("idact", IDACT);
            values.put("prob", PROB);
            values.put("observacion", observacion);
            values.put("versionapp", device.getAppVersion(context));
            values.put("versionos", device.getAndroidVersion());
            values.put("marca", device.getBrand());
            values.put("modelo", device.getModel());

            db.insert("DATEVE", null, values);
            String message = "prcEve_Ins: " + values.toString();
            dialogs.logMessage("CoordinateStore", message);

        }catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Every DATEVE row of today is copied into DAT under the IDUSR passed in, with the given
     * coordinates, oldest first, and the day's DATEVE rows are then deleted. A row whose copy
     * throws is only logged, and the delete below still removes it.
     */
    public void registerPendingEvents(int IDUSR, String lat, String lng, String alt, String bea, String acc, String spd) {
        appPedidos.currentMethod = "execdbCoordenadas.registrarEventosPendientes(int idu)";

        Cursor cursor = null;
        try {
            String fecha = dates.getLocalDate();
            // Both bounds are inclusive text comparisons, so rows stamped exactly 00:00:00 and
            // 23:59:59 are included.
            String SQL = "Select * FROM DATEVE" +
                    " WHERE (fechahora >= '"+fecha+" 00:00:00'"+
                            " AND fechahora <= '"+fecha+" 23:59:59')  "+
                    "Order by fechahora ASC";

            cursor = query(SQL);
            if( cursor!=null && cursor.moveToFirst() ) {
                do {
                    try {
                        // Columns are read by position from 2 to 12, as the inline notes show, so
                        // the DATEVE column order must match the insertEvent layout.
                        this.insertCoordinateDirect(
                                IDUSR, lat, lng, alt
                                , bea, acc
                                , cursor.getInt(2) //IDEVE
                                , cursor.getString(3) //FECHAHORA
                                , spd
                                , cursor.getString(4) //BTR
                                , cursor.getInt(5) //INTENSIDAD
                                , cursor.getInt(6) //IDACT
                                , cursor.getInt(7) //PROB
                                , cursor.getString(8) //OBSERV
                                , cursor.getString(9) //VERSIONAPP
                                , cursor.getString(10) //VERSIONOS
                                , cursor.getString(11) //MARCA
                                , cursor.getString(12) //MODELO
                        );
                    } catch (Exception e) {
                        Timber.e(e);
                        String errorMessage = "registrarEventosPendientes:Error: " + e.toString();
                        dialogs.logMessage("CoordinateStore", errorMessage);
                    }
                } while (cursor.moveToNext());
            }

            // The delete uses the same bounds as the select, so it clears exactly the day that was
            // just copied.
            db.execSQL("DELETE FROM DATEVE WHERE ("
                    +"fechahora >= '"+fecha+" 00:00:00'" +
                    " AND fechahora <= '"+fecha+" 23:59:59')");

        } catch (Exception e) {
            Timber.e(e);
            String errorMessage = "registrarEventosPendientes:Error: " + e.toString();
            dialogs.logMessage("CoordinateStore", errorMessage);
        } finally {
            sqlQuery.closeCursor(cursor);
        }
    }

    /**
     * Copies DATEVE rows stamped up to today's midnight into DAT, using the last non-excluded
     * location at or before midnight, and then deletes them. The lookup of that location is
     * outside the catch, so a parse error there reaches the caller, while errors in the copy step
     * are only logged.
     */
    public void registerPreviousDayEvents(Context context, int IDUSR)
    {
        final String program = "registrarEventsPendientes_DiaAnterior: ";
        String today = dates.getLocalDate();

        String SQL;
        Location lastLocation = null;

        appPedidos.currentMethod = "funciones.obtLastLocation_diaAnterior(int idu)";

            Cursor rsHijo = null;
            try
            {
                // Both this bound and the DATEVE bound below use <=, so a row stamped exactly at
                // today's midnight also matches the today window of registerPendingEvents.
                // Whichever method runs first copies it.
                SQL = "Select * FROM DAT"
                        + " Where fechahora"
                        + " <= '" + today + " 00:00:00'"
                        + " AND idusr"
                        + "=" + IDUSR
                        +" AND ideve NOT IN (6,10,17,18,19,20,22,23,25,26,27,28,29,30,31,32,33,34,35,36,37)"
                        +" Order by _id DESC Limit 1";
                rsHijo = query(SQL);
                if( rsHijo!=null && rsHijo.moveToFirst() ) {
                    lastLocation = new Location("gps");
                    lastLocation.setProvider("fused");
                    lastLocation.setLatitude(Double.parseDouble(rsHijo.getString(2))); // lat
                    lastLocation.setLongitude(Double.parseDouble(rsHijo.getString(3))); // lng
                    lastLocation.setAltitude(Double.parseDouble(rsHijo.getString(4))); // alt
                    lastLocation.setBearing(Float.parseFloat(rsHijo.getString(5))); // bea
                    lastLocation.setAccuracy(Float.parseFloat(rsHijo.getString(6))); // acc
                    lastLocation.setTime(dialogs.parseDateTime(rsHijo.getString(8)).getTime()); // fechahora
                }
            }
            finally {
                sqlQuery.closeCursor(rsHijo);
            }

            // Built even when no earlier location exists, in which case lastLocation is null.
            LocationSnapshot coordenadasPendientes = new LocationSnapshot(lastLocation);

        String message = program + today;
        dialogs.logMessage("CoordinateStore", message);

        String lat = coordenadasPendientes.getLatitude();
        String lng = coordenadasPendientes.getLongitude();
        String alt = coordenadasPendientes.getAltitude();
        String bea = coordenadasPendientes.getBearing();
        String acc = coordenadasPendientes.getAccuracy();
        String spd = coordenadasPendientes.getSpeed();

        appPedidos.currentMethod = "execdbCoordenadas.registrarEventosPendientes_diasAnteriores";

        Cursor cursor = null;

        try {
            String fecha = dates.getLocalDate();
            SQL = "Select * FROM DATEVE"

                    +" WHERE fechahora <= '"+fecha+" 00:00:00' "

                    +    " Order by fechahora ASC";

            cursor = query(SQL);
            if( cursor!=null && cursor.moveToFirst() ) {
                do {
                    try {

                        this.insertCoordinateDirect(
                                    IDUSR, lat,lng, alt, bea, acc
                                    ,cursor.getInt(2) //IDEVE
                                    ,cursor.getString(3) //FECHAHORA
                                    ,spd
                                    ,cursor.getString(4) //BTR
                                    ,cursor.getInt(5) //INTENSIDAD
                                    ,cursor.getInt(6) //IDACT
                                    ,cursor.getInt(7) //PROB
                                    ,cursor.getString(8) //OBSERV
                                    ,cursor.getString(9) //VERSIONAPP
                                    ,cursor.getString(10) //VERSIONOS
                                    ,cursor.getString(11) //MARCA
                                    ,cursor.getString(12) //MODELO
                            );

                    } catch (Exception e) {
                        Timber.e(e);
                        String errorMessage = "registrarEventosPendientes_diasAnteriores:Error: " + e.toString();
                        dialogs.logMessage("CoordinateStore", errorMessage);
                    }
                } while (cursor.moveToNext());
            }

            // The delete shares the select's bound, so only the rows just read are removed,
            // including any whose copy failed.
            db.execSQL("DELETE FROM DATEVE WHERE fechahora <= '"+fecha+" 00:00:00'");

        } catch (Exception e) {
            Timber.e(e);
            String errorMessage = "registrarEventosPendientes_diasAnteriores:Error: " + e.toString();
            dialogs.logMessage("CoordinateStore", errorMessage);
        } finally {
            sqlQuery.closeCursor(cursor);
        }


    }
    /**
     * Writes up to 200 of the oldest unsent DAT rows as one text block to the user's main OBB file
     * and marks them sent only if the write succeeds. Rows beyond 200 stay act=1 for the next
     * call. Each record is
     * identifier|idusr|lat|lng|ideve|fechahora|spd|btr|intensidad|alt|bea|acc|idact|prob followed
     * by "+".
     */
    public void sendPendingCoordinates(Context context)
    {
        appPedidos applicationContext = (appPedidos) this.context.getApplicationContext();
        String downloadIdentifier = AppComponents.device.getImei(applicationContext);
        // With no device identifier the method returns before reading rows or starting
        // srvSendCoordenadas.
        if (TextUtils.isEmpty(downloadIdentifier)) {
            return; // do not send anything if downloadIdentifier is empty
        }

        int USER = applicationContext.getCurrentUser().getId();
        ArrayList<Integer> rowIds = new ArrayList<Integer>();
        Cursor rsHijo = null;
        try {

            // _id order sends rows in insertion order, so replayed events leave in the order they
            // were added, not by their fechahora.
            String SQLQry = "SELECT * FROM DAT WHERE act=1 ORDER BY _id ASC  Limit 200;";
            rsHijo = query(SQLQry);
            StringBuilder coordinates = new StringBuilder();
            if (rsHijo != null && rsHijo.moveToFirst()) {
            	do {
                            // Column 0 is taken as the row _id that markCoordinateSent later
                            // updates.
                            rowIds.add(rsHijo.getInt(0));
                            coordinates.append(downloadIdentifier
                                                    + "|" + rsHijo.getInt(rsHijo.getColumnIndex("idusr"))
                                                    + "|" + rsHijo.getString(rsHijo.getColumnIndex("lat"))
                                                    + "|" + rsHijo.getString(rsHijo.getColumnIndex("lng"))
                                                    + "|" + rsHijo.getInt(rsHijo.getColumnIndex("ideve"))
                                                    + "|" + rsHijo.getString(rsHijo.getColumnIndex("fechahora"))
                                                    + "|" + rsHijo.getString(rsHijo.getColumnIndex("spd"))
                                                    + "|" + rsHijo.getString(rsHijo.getColumnIndex("btr"))
                                                    + "|" + rsHijo.getString(rsHijo.getColumnIndex("intensidad"))
                                                    + "|" + rsHijo.getString(rsHijo.getColumnIndex("alt"))
                                                    + "|" + rsHijo.getString(rsHijo.getColumnIndex("bea"))
                                                    + "|" + rsHijo.getString(rsHijo.getColumnIndex("acc"))
                                                    + "|" + rsHijo.getString(rsHijo.getColumnIndex("idact"))
                                                    + "|" + rsHijo.getString(rsHijo.getColumnIndex("prob"))
                                                    + "+");
            	} while (rsHijo.moveToNext());
            }
            Timber.i(coordinates.toString());
            // The block is empty only when no rows were read; then no file is written and no row
            // changes.
            if( !coordinates.toString().trim().equals("") ) {
            	String obbFileName = ObbFileFilter.getMainObbName(USER);
            	boolean writeFileResult = MscUtils.writeFileToObb(this.context, coordinates.toString(), obbFileName, "");
                // Rows are marked one UPDATE at a time. An exception part way through leaves the
                // rest at act=1, so they are written again next time.
                if (writeFileResult) { // Mark coordinates as sent to OBB file (if applicable)
                    for (Integer rowId : rowIds) {
                        markCoordinateSent(rowId);
                    }
                }
            }
            // The service is started on every call that reaches this line, whether or not anything
            // was written.
            context.startService(new Intent(context, srvSendCoordenadas.class));
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            sqlQuery.closeCursor(rsHijo);
        }
    }
    /**
     * Returns a Location whose extras hold "idevento". When the user has a non-excluded DAT row
     * today, that is a new Location carrying only the row's lat and lng plus its ideve. Otherwise
     * the passed loc gets extraIDEVE and is returned with its extras replaced in place. On any
     * exception loc is returned as it stands.
     */
    public Location withEventExtras(int IDUSR, Location loc, int extraIDEVE)
    {
        Location rr = new Location("gps");
        Cursor rsHijo = null;
        try {
            String today = dates.getLocalDate();
            String SQL = "Select * FROM DAT"
                    + " Where fechahora BETWEEN '" + today + " 00:00:00' AND '" + today + " 23:59:59'"
                    + " AND idusr"
                    + "=" + IDUSR
                    +" AND ideve NOT IN (6,10,17,18,19,20,22,23,25,26,27,28,29,30,31,32,33,34,35,36,37)";
            rsHijo = query(SQL);

            Bundle bundle = new Bundle();
            // There is no ORDER BY, so the last row is whichever SQLite returns last; column 7 is
            // ideve in the DAT layout.
            if( rsHijo!= null && rsHijo.moveToLast()) {
                bundle.putInt("idevento", rsHijo.getInt(7));

                rr.setLatitude(Double.parseDouble(rsHijo.getString(2)));
                rr.setLongitude(Double.parseDouble(rsHijo.getString(3)));
            } else {
                bundle.putInt("idevento", extraIDEVE);
                // This aliases the caller's object, so the setExtras below changes the caller's
                // Location.
                rr = loc;
            }

            rr.setExtras(bundle);
        } catch (Exception e) {
            Timber.e(e);
            // A null loc with no matching row lands here, because setExtras on null throws, so
            // null is returned.
            return loc;
        } finally {
            sqlQuery.closeCursor(rsHijo);
        }

        return rr;
    }
    /**
     * Deletes sent rows (act=0) older than the retention day count. JulianDay gives fractional
     * days: with a retention of 7, a row 7.5 days before today is deleted and a row exactly 7 days
     * before is kept. A fechahora that JulianDay cannot read yields NULL and is never deleted.
     */
    public void deleteOldCoordinates(String today)
    {
        String SQL = "";
        try
        {
            // today is placed straight into the SQL, so it must be a date string that JulianDay
            // accepts.
            SQL = "DELETE FROM DAT WHERE (JulianDay('"+today+"') - JulianDay(fechahora)) >  "+ DataRetentionPrefs.getInstance(appPedidos.instance).getRecorridoDays()+" And act = 0 ";
            db.execSQL(SQL);
        } catch (Exception e) {
            Timber.e(e);
        }
    }
    /**
     * Returns true when the user has no non-excluded DAT row today. When such a row exists, it
     * also returns true if the user's newest DAT row of any code is ScheduleEnd, so the next
     * coordinate after a schedule end counts as the first again.
     */
    public Boolean isFirstCoordinateToday(int IDUSR)
    {
        appPedidos.currentMethod = "funciones.esPrimerCoordenada()";
        Boolean result = true;

        Cursor rsHijo = null;
        try
        {
            rsHijo = query("Select 1 FROM DAT"
                    + " Where fechahora"
                    + " > '" + dates.getLocalDate() + " 00:00:00'"
                    + " AND idusr"
                    + "=" + IDUSR
                    +" AND ideve NOT IN (6,10,17,18,19,20,22,23,25,26,27,28,29,30,31,32,33,34,35,36,37)"
                    +" Order by _id DESC Limit 1");
            if( rsHijo!=null && rsHijo.moveToFirst() ) {

                result = false;
                // This second query ignores the date and the excluded codes and looks only at the
                // very last row inserted for the user.
                Cursor lastEventCursor = query("Select ideve FROM "
                        + "DAT"
                        + " Where idusr=" + IDUSR
                        + " Order by _id DESC Limit 1");
                // The result stays false if this cursor is empty, which cannot happen once the
                // first query found a row for the same user.
                if(lastEventCursor!=null &&  lastEventCursor.moveToFirst() ) {
                    if(lastEventCursor.getInt(0) == LocationEventType.ScheduleEnd.getCode()){
                        result = true;
                    } else {
                        result = false;
                    }
                }
                sqlQuery.closeCursor(lastEventCursor);

            }
        }finally {
            sqlQuery.closeCursor(rsHijo);
        }
        return result;
    }


    /**
     * Looks in DAT for an event of that day. A null observation is matched as the text "null", and any exception
     * yields false.
     */
    public boolean hasEventWithObservation(String today, String observacion, LocationEventType evento) {
        boolean result = false;

        Cursor rsHijo = null;
        try {
            // Quotes in the observation are doubled so they stay inside the SQL literal
            String SQL = "Select * FROM DAT"
                    + " Where fechahora BETWEEN '" + today + " 00:00:00' AND '" + today + " 23:59:59'"
                    + " AND ideve"
                    + "=" + evento.getCode()
                    + " AND observacion"
                    + "='" + String.valueOf(observacion).replace("'", "''") + "'";
            // BETWEEN on text is inclusive at both ends, and today must use the date layout of the
            // stored fechahora for any row to match.
            rsHijo = query(SQL);
            if (rsHijo != null && rsHijo.moveToFirst()) {
                result = true;
            }
        }catch (Exception e) {
            Timber.e(e);
        } finally {
            sqlQuery.closeCursor(rsHijo);
        }
        return result;
    }
    /**
     * replace on _id inserts or overwrites the geofence.
     */
    public void saveGeofence(int ID, String nombre, String latitud, String longitud, int radio, int ispoligon, int activo)
    {
        ContentValues values = new ContentValues();
        values.put("_id", ID);
        values.put("name", nombre);
        values.put("lat", latitud);
        values.put("lon", longitud);
        values.put("radio", radio);
        values.put("ispoligon", ispoligon); // polygon
        values.put("active", activo); // enabled
        db.replace("MST_GEOCERCA", null, values);

        // For a polygon, the old vertices are removed so the following savePolygonPoint calls
        // rebuild them. A polygon's points must therefore be saved after its geofence, or this
        // delete wipes them. Non-polygon geofences keep any stored vertices.
        if( ispoligon == 1 ) {
            db.delete("DET_GEOCERCA_POLIGON", "idgeocerca=?", new String[] {String.valueOf(ID)});
        }
    }
    /**
     * replace on the point's _id lets a resend overwrite a vertex instead of duplicating it.
     */
    public void savePolygonPoint(int ID, int IDGEOCERCA, String latitud, String longitud)
    {
        ContentValues values = new ContentValues();
        values.put("_id", ID);
        values.put("idgeocerca", IDGEOCERCA);
        values.put("lat", latitud);
        values.put("lon", longitud);
        db.replace("DET_GEOCERCA_POLIGON", null, values);
    }
    /**
     * Returns every enabled geofence with an empty name and the ispoligon flag unset, or null when
     * there are none.
     */
    public List<GeoFence> getActiveGeofences()
    {
        List<GeoFence> list = null;
        Cursor cursor = null;
        try {
            cursor = query("SELECT * FROM MST_GEOCERCA WHERE active=1");
            if (cursor != null && cursor.moveToFirst()) {
                list = new ArrayList<GeoFence>();
                do {
                    GeoFence fence = new GeoFence(
                            cursor.getString(cursor.getColumnIndex("_id")), ""  // "" == name
                            , Double.parseDouble(cursor.getString(cursor.getColumnIndex("lat")))
                            , Double.parseDouble(cursor.getString(cursor.getColumnIndex("lon")))
                            , Float.parseFloat(cursor.getString(cursor.getColumnIndex("radio")))
                    );
                    list.add(fence);
                } while (cursor.moveToNext());
            }
        } finally {
            sqlQuery.closeCursor(cursor);
        }
        return list;
    }
    /**
     * Returns today's open entries with the requested ispoligon value, or null when there are
     * none.
     */
    public List<GeoFence> getEntryGeofences(boolean polygon)
    {
        ArrayList<GeoFence> fenceList = null;
        Cursor cursor = null;
        try {
            String SQL = "SELECT * FROM " +
                    "DET_ENTRADA_GEOFENCE" +
                    " WHERE ispoligon=" + (polygon ? 1 : 0) +
                    " AND " + todayFilter();
            cursor = query(SQL);
            if (cursor != null && cursor.moveToFirst()) {
                fenceList = new ArrayList<GeoFence>();
                do {
                    fenceList.add(readGeofence(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            sqlQuery.closeCursor(cursor);
        }
        return fenceList;
    }
    /**
     * Maps a row with the columns insertEntry writes; idmovil becomes the second constructor
     * argument.
     */
    private GeoFence readGeofence(Cursor cursor)
    {
        GeoFence fence = new GeoFence(
                cursor.getString(cursor.getColumnIndex("idgeocerca"))
                , cursor.getString(cursor.getColumnIndex("idmovil"))
                , Double.parseDouble(cursor.getString(cursor.getColumnIndex("lat")))
                , Double.parseDouble(cursor.getString(cursor.getColumnIndex("lon")))
                , Float.parseFloat(cursor.getString(cursor.getColumnIndex("radio")))
        );
        // This restores the ispoligon value that insertEntry saved from isActive, so the flag
        // round-trips unchanged.
        fence.setActive(cursor.getInt(cursor.getColumnIndex("ispoligon")) == 1);
        cursor.getString(cursor.getColumnIndex("horaentrada"));
        return fence;
    }
    /**
     * TRANSITION 1 records an entry and any other value records an exit. An entry ignores the
     * MOVILID passed in, generates a new id, writes HIST_GEOCERCA and opens a DET_ENTRADA_GEOFENCE
     * row. An exit updates the HIST_GEOCERCA row for MOVILID with exit data and duration and
     * closes its open entry. Both paths set enviado=0 and clear the geofence's polygon entries, so
     * fence must not be null.
     */
    public boolean recordTransition(String MOVILID, GeoFence fence, String fechahora,
                                    int TRANSITION, LocationEventType IDORIGEN, double latitud, double longitud, float accuracy) {
        ContentValues values = new ContentValues();
        int updatedCount = 0;
        values.put("enviado", 0);
        Cursor cursor = null;
        // Example: TRANSITION 2 and any other non-1 value both take the exit branch.
        if (TRANSITION != 1) {
            // Exit event
            values.put("horasalida", fechahora);
            values.put("ltsalida", latitud);
            values.put("lnsalida", longitud);
            values.put("accsalida", accuracy);
            values.put("idorigensalida", IDORIGEN.getCode());
            String duration = "00:00:00";
            try {
                String query = "SELECT horaentrada FROM HIST_GEOCERCA WHERE _id='" + MOVILID + "'";
                cursor = query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    // Get the duration
                    duration = dates.elapsedTimeBetween(cursor.getString(0), fechahora);
                }
            } finally {
                sqlQuery.closeCursor(cursor);
            }
            // Stays "00:00:00" when no HIST_GEOCERCA row has this MOVILID.
            values.put("duracion", duration);
            // On an exit the result is true only if a HIST_GEOCERCA row with this _id existed and
            // was updated.
            updatedCount = db.update("HIST_GEOCERCA", values, "_id=?", new String[]{MOVILID});
            // Remove from list of entries
            db.delete("DET_ENTRADA_GEOFENCE", "idmovil=?", new String[] {MOVILID});
        } else {
            // Entry event
            MOVILID = dialogs.createMobileId(
                    ((appPedidos) context.getApplicationContext()).getCurrentUser()
                            .getId(),
                    context.getApplicationContext()
            );
            // The generated id keys both the HIST_GEOCERCA row and the idmovil of the open entry,
            // so a later exit can find both.
            values.put("_id", MOVILID);
            values.put("idgeocerca", fence.getId());
            values.put("horaentrada", fechahora);
            values.put("ltentrada", latitud);
            values.put("lnentrada", longitud);
            values.put("accentrada", accuracy);
            values.put("idorigenentrada", IDORIGEN.getCode());
            db.replace("HIST_GEOCERCA", null, values);
            // replace does not report a count, so an entry always returns true.
            updatedCount = 1; // simulate record was updated
            // Insert into list of known geofence entries to be able to track exit
            insertEntry(MOVILID, fence, latitud, longitud, fechahora, "DET_ENTRADA_GEOFENCE");
        }
        // Remove from list of known polygon entries
        db.delete("DET_ENTRADA_GEOFENCE_POLIGON", "idgeocerca=?", new String[]{fence.getId()});
        // This runs for both entries and exits, so the geofence's polygon entry of any day is
        // removed.
        return updatedCount != 0;
    }
    /**
     * Keeps at most one polygon entry per geofence per day, stored with idmovil "0". Rows from
     * earlier days do not block a new one, because the check uses todayFilter.
     */
    public void insertPolygonEntryIfAbsent(GeoFence fence, double latitud, double longitud, String fechahora)
    {
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM " +
                        "DET_ENTRADA_GEOFENCE_POLIGON" +
                        " WHERE idgeocerca=" + fence.getId() +
                        " AND " + todayFilter() + " LIMIT 1";
            cursor = query(query); // check if exists
            // A null cursor is treated as "not found", so a row is inserted.
            if( cursor == null || !cursor.moveToFirst() ) { // not found
                insertEntry("0", fence, latitud, longitud, fechahora, "DET_ENTRADA_GEOFENCE_POLIGON");
            }
        } finally {
            sqlQuery.closeCursor(cursor);
        }
    }
    /**
     * Writes one open-entry row to the named table, in the column layout readGeofence expects.
     */
    private void insertEntry(String MOVILID, GeoFence fence, double latitud, double longitud, String fechahora, String table)
    {
        ContentValues values = new ContentValues();
        values.put("idmovil", MOVILID);
        values.put("idgeocerca", fence.getId());
        values.put("horaentrada", fechahora);
        values.put("lat", latitud);
        values.put("lon", longitud);
        values.put("radio", fence.getRadius());
        // ispoligon is taken from isActive, which readGeofence and loadGeofence fill from the same
        // column.
        values.put("ispoligon", fence.isActive() ? 1 : 0);
        db.insert(table, null, values);
    }
}
