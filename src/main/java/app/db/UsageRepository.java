/*
 * Records per-module network data usage and per-screen app usage in SQLite, reports on it, and
 * exports the unsent rows. saveUsage turns cumulative traffic counters into per-call amounts
 * against a DataConsumo baseline, then adds them to one DataUsage row per module, connection type,
 * app version and day. saveAppUse keeps a similar daily row in MST_USE_APP. sendPending gathers
 * unsent rows from earlier days, one date at a time, into the shared buffer fields, writes each
 * date's text through MscUtils.writeFileToObb, and marks those rows sent only when that write
 * succeeds. The report queries read DataUsage rows with tipoConexion 1, joined to the CatModulo
 * catalogue that saveModule and clearModules maintain.
 */
package app.db;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.location.ObbFileFilter;
import com.quavebex.corp.msc15.services.srvSendAnalitics;
import com.quavebex.corp.msc15.services.srvSendDataUsage;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.util.MscUtils;
import com.quavebex.util.NetworkUsageTracker;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsageRepository {

    /**
     * Kept for device lookups, writing export files and starting the export services.
     */
    private Context context;
    /**
     * The writable database is opened once in the constructor and shared by every method here.
     */
    private SQLiteDatabase database;
    // Buffers y listas para el almacenamiento temporal
    StringBuilder payloadBuffer;
    /**
     * Set up by sendPending for each date and cleared in its finally block. addPendingRecord adds
     * to it, so calling that method outside sendPending fails on a null list.
     */
    List<PendingUsage> pendingUsages;
    /**
     * Holds the DataUsage _id values added by appendUsageRow for the current date. The same rules
     * apply as for pendingUsages.
     */
    ArrayList<Integer> pendingIds;

    /**
     * The five columns that together identify one MST_USE_APP row. markPendingSent uses them to
     * match the row being marked as sent.
     */
    public class PendingUsage {
        String version;
        int moduleId;
        int screenId;
        int actionId;
        String date;
    }

    public UsageRepository(Context data) {
        try {
            // If the database can't be opened, the failure is logged locally and to Crashlytics
            // along with the process name, then rethrown. The object is never built without a
            // database.
            database = DataUsageDbHelper.getInstance(data).getWritableDatabase();
        } catch (Exception ex) {
            Timber.e(ex);
            FirebaseCrashlytics.getInstance().log("execdbCoordenadasError al ejecutar el método getWritableDatabase() por el proceso: " + AppComponents.device.getProcessName(data));
            throw ex;
        }
        context = data;
    }

    public MatrixCursor rawQuery(String query) {
        // All read queries go through the shared query helper with this tag. Callers close the
        // returned cursor with closeCursor.
        return AppComponents.sqlQuery.query(query,"execdbDataUsage",database);
    }

    public List<String> getUsageDays(String startDate, String endDate) {
        // The range runs from midnight of startDate to 23:59:00 of endDate. DISTINCT over the
        // formatted date gives one entry per calendar day.
        final String SQL =
                "SELECT DISTINCT(strftime('%Y-%m-%d',requestDateTime)) AS Dias FROM DataUsage WHERE " +
                        "tipoConexion=1 AND requestDateTime BETWEEN '" + startDate + " 00:00:00' AND '" + endDate + " 23:59:00' ORDER BY requestDateTime ASC;";
        MatrixCursor cursor = null;
        List<String> result = null;
        try {
            cursor = rawQuery(SQL);
            // When there are no rows, result stays null rather than an empty list, so callers must
            // check for null.
            if (cursor != null && cursor.moveToFirst()) {
                result = new ArrayList<String>();
                while (!cursor.isAfterLast()) {
                    String fecha = cursor.getString(cursor.getColumnIndex("Dias"));
                    result.add(fecha.trim());
                    cursor.moveToNext();
                }
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        return result;
    }

    public List<String> getModuleNames(String startDate, String endDate) {
        // DISTINCT applies to the id and name pair, so two modules with the same name each appear
        // in the list.
        final String SQL =
                "SELECT DISTINCT dt.idmodulo, cat.nombreModulo " +
                        "FROM DataUsage AS dt " +
                        "INNER JOIN CatModulo AS cat ON cat.idmodulo = dt.idmodulo " +
                        "WHERE dt.tipoConexion=1 AND dt.requestDateTime " +
                        "BETWEEN '" + startDate + " 00:00:00' AND '" + endDate + " 23:59:00';";
        MatrixCursor cursor = null;
        List<String> result = null;
        try {
            cursor = rawQuery(SQL);
            if (cursor != null && cursor.moveToFirst()) {
                result = new ArrayList<String>();
                while (!cursor.isAfterLast()) {
                    String modulo = cursor.getString(cursor.getColumnIndex("nombreModulo"));
                    result.add(modulo.trim());
                    cursor.moveToNext();
                }
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        return result;
    }

    /**
     * LIKE '%date%' matches any timestamp that contains the date text. The caller owns the
     * returned cursor and must close it.
     */
    public MatrixCursor queryPending(String date, boolean useApp) {
        String SQL;
        if (useApp) {
            SQL = "SELECT * FROM MST_USE_APP WHERE fechaUltimaConsulta LIKE'%" + date + "%' AND enviado=0;";
        } else {
            SQL = "SELECT * FROM DataUsage WHERE tipoConexion=1 AND requestDateTime LIKE'%" + date + "%' AND state=0;";
        }
        MatrixCursor cursor = rawQuery(SQL);
        return cursor;
    }

    /**
     * Only received, sent, totalAccumulated, previousAccumulated, url, moduleId and connType feed
     * the stored values. The totals are treated as cumulative counters, and the difference from
     * the stored baseline is taken as this call's usage.
     */
    public void saveUsage(String tag, String url, int moduleId, double received, double sent,
                                 double totalAccumulated, double previousAccumulated, double downloadValue, double uploadValue,
                                 int connType) {
        MatrixCursor cursor = null;
        double lastTotalConsumo = 0;
        try {
            // ORDER BY 1 sorts on consumoPrevio itself, so this reads the largest stored baseline.
            cursor = rawQuery("SELECT consumoPrevio FROM DataConsumo ORDER BY 1 DESC LIMIT 1;");
            if (cursor != null && cursor.moveToFirst()) {
                String prev = cursor.getString(cursor.getColumnIndex("consumoPrevio"));
                NumberFormat fmt = NumberFormat.getInstance(Locale.ENGLISH);
                try {
                    // The value is parsed with English number format. If parsing fails, the
                    // baseline stays 0 and is handled like a first run.
                    lastTotalConsumo = fmt.parse(prev).doubleValue();
                } catch (Exception ignored) {
                }
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        // Si el acumulado actual es menor que el guardado, se toma el consumo recibido + enviado
        double consumoActual;
        // First run: the whole current total counts as usage and a baseline row is created. For
        // example, total 700 plus previous 500 gives 1200, and 1200 is stored.
        if (lastTotalConsumo == 0) {
            consumoActual = totalAccumulated + previousAccumulated;
            ContentValues item = new ContentValues();
            item.put("consumoPrevio", consumoActual);
            item.put("requestDateTime", AppComponents.dates.getLocalDateTime());
            try {
                database.beginTransaction();
                database.insert("DataConsumo", null, item);
                database.setTransactionSuccessful();
            } finally {
                item.clear();
                database.endTransaction();
            }
        } else {
            // If the counters have dropped below the baseline, the baseline no longer applies and
            // the raw received plus sent is used. For example, with a baseline of 1000, totals of
            // 300 plus 200 give 500, which is less than 1000, so received plus sent is counted.
            if (totalAccumulated + previousAccumulated < lastTotalConsumo) {
                consumoActual = received + sent;
            } else {
                // For example, a baseline of 1000 and totals of 700 plus 500 give 1200 - 1000 =
                // 200 for this call.
                consumoActual = totalAccumulated + previousAccumulated - lastTotalConsumo;
            }
        }
        double total = totalAccumulated + previousAccumulated;
        ContentValues valuesConsumo = new ContentValues();
        valuesConsumo.put("consumoPrevio", total);
        try {
            database.beginTransaction();
            // There is no WHERE clause, so every DataConsumo row is set to the new total. That
            // total becomes the baseline for the next call.
            database.update("DataConsumo", valuesConsumo, null, null);
            database.setTransactionSuccessful();
        } finally {
            valuesConsumo.clear();
            database.endTransaction();
        }
        String versionName = AppComponents.device.getAppVersion(context);
        // Each module, connection type, app version and day has one accumulating row. The day is
        // matched by the current date text inside requestDateTime.
        MatrixCursor usageCursor = rawQuery("SELECT peticiones, consumo FROM DataUsage WHERE idmodulo=" + moduleId + " AND tipoConexion=" + connType + " AND requestDateTime LIKE'%"
                + AppComponents.dates.getCurrentDate() + "%' AND versionapp='" + versionName + "';");
        if (usageCursor != null && usageCursor.moveToFirst()) {
            int count = usageCursor.getInt(usageCursor.getColumnIndex("peticiones"));
            String strConsumo = usageCursor.getString(usageCursor.getColumnIndex("consumo"));
            NumberFormat fmt = NumberFormat.getInstance(Locale.ENGLISH);
            double consumoExistente = 0;
            try {
                consumoExistente = fmt.parse(strConsumo).doubleValue();
            } catch (Exception ignored) {}
            count++;
            // The existing consumption is read back in English number format. If that parse fails,
            // the sum restarts from this call's amount.
            double consumoTotal = consumoExistente + consumoActual;
            String currentDate = AppComponents.dates.getCurrentDate();
            ContentValues updateValues = new ContentValues();
            updateValues.put("peticiones", count);
            updateValues.put("consumo", String.valueOf(consumoTotal));
            try {
                database.beginTransaction();
                database.update("DataUsage", updateValues, "idmodulo=" + moduleId + " AND tipoConexion=" + connType + " AND requestDateTime LIKE'%"
                        + currentDate + "%' AND versionapp='" + versionName + "'", null);
                database.setTransactionSuccessful();
            } finally {
                updateValues.clear();
                database.endTransaction();
            }
        } else {
            // This is the first call of the day for this key. It creates the row with one request
            // and state 0, which marks it unsent for queryPending.
            ContentValues insertValues = new ContentValues();
            insertValues.put("idmodulo", moduleId);
            insertValues.put("versionapp", AppComponents.device.getAppVersion(context));
            insertValues.put("versionos", AppComponents.device.getAndroidVersion());
            insertValues.put("marca", AppComponents.device.getBrand());
            insertValues.put("modelo", AppComponents.device.getModel());
            insertValues.put("peticiones", 1);
            insertValues.put("consumo", consumoActual);
            insertValues.put("method", url);
            insertValues.put("state", 0);
            insertValues.put("requestDateTime", AppComponents.dates.getLocalDateTime());
            insertValues.put("tipoConexion", connType);
            try {
                database.beginTransaction();
                database.insert("DataUsage", null, insertValues);
                database.setTransactionSuccessful();
            } finally {
                insertValues.clear();
                database.endTransaction();
            }
        }
        AppComponents.sqlQuery.closeCursor(usageCursor);
    }

    public void sendAnalytics() {
        // Exports MST_USE_APP rows under the ".useApp" tag and then starts srvSendAnalitics.
        sendPending(true, ".useApp", srvSendAnalitics.class);
    }

    public void sendDataUsage() {
        // Exports DataUsage rows under the ".datausage" tag and then starts srvSendDataUsage.
        sendPending(false, ".datausage", srvSendDataUsage.class);
    }

    /**
     * Call this only while sendPending has pendingIds and payloadBuffer set. The row's id is kept
     * so it can be marked sent after the write succeeds.
     */
    public void appendUsageRow(MatrixCursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        pendingIds.add(id);
        int moduleId = cursor.getInt(cursor.getColumnIndex("idmodulo"));
        String count = cursor.getString(cursor.getColumnIndex("peticiones"));
        String consumo = cursor.getString(cursor.getColumnIndex("consumo"));
        String versionApp = cursor.getString(cursor.getColumnIndex("versionapp"));
        String versionOs = cursor.getString(cursor.getColumnIndex("versionos"));
        String marca = cursor.getString(cursor.getColumnIndex("marca"));
        String modelo = cursor.getString(cursor.getColumnIndex("modelo"));

        // Each row becomes seven fields separated by "|" and ending in "|+". For example:
        // 3|12|2048.0|v|os|b|m|+.
        payloadBuffer.append(moduleId + "|" + count + "|" + consumo + "|"
                + versionApp + "|" + versionOs + "|" + marca + "|" + modelo + "|+");
    }

    /**
     * Setting state to 1 removes the row from queryPending and getPendingDates, so it is not
     * exported again.
     */
    public void markDataUsageSent(int id) {
        ContentValues dataEnviado = new ContentValues();
        dataEnviado.put("state", 1);
        try {
            database.beginTransaction();
            database.update("DataUsage", dataEnviado, "_id=" + id, null);
            database.setTransactionSuccessful();
        } finally {
            dataEnviado.clear();
            database.endTransaction();
        }
    }

    public List<NetworkUsageTracker> getUsageReport(String fecha_desde, String fecha_hasta) {
        // Columns are read by position, so the SELECT order must match the getters below. ORDER BY
        // 1 sorts by method.
        final String SQL =
                "SELECT dat.method, dat.idmodulo, cat.nombreModulo, cat.imagenModulo, dat.peticiones, dat.consumo, dat.requestDateTime "
                        + "FROM DataUsage AS dat "
                        + "INNER JOIN CatModulo AS cat ON cat.idmodulo=dat.idmodulo "
                        + "WHERE dat.tipoConexion=1 AND dat.requestDateTime BETWEEN '" + fecha_desde + " 00:00:00' "
                        + "AND '" + fecha_hasta + " 23:59:00' ORDER BY 1 ASC;";
        MatrixCursor cursor = null;
        List<NetworkUsageTracker> result = null;
        try {
            cursor = rawQuery(SQL);
            if (cursor != null && cursor.moveToFirst()) {
                result = new ArrayList<NetworkUsageTracker>();
                while (!cursor.isAfterLast()) {
                    NetworkUsageTracker item = new NetworkUsageTracker();
                    String tag = cursor.getString(0);
                    int idModulo = cursor.getInt(1);
                    String nombre = cursor.getString(2);
                    String imagen = cursor.getString(3);
                    int count = cursor.getInt(4);
                    double consumo = cursor.getDouble(5);
                    String fecha = cursor.getString(6);
                    // The tracker fields are reused: tag holds the module name, description the
                    // module image, total the consumption, and state the request timestamp.
                    item.tag = nombre;
                    item.description = imagen;
                    item.count = count;
                    item.total = consumo;
                    item.state = fecha;
                    result.add(item);
                    cursor.moveToNext();
                }
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        return result;
    }

    public List<String> getPendingDates(boolean useApp) {
        // The rows are compared in epoch seconds against the current date, so only rows stamped
        // before that date are returned. Today's rows stay out of the export.
        String SQL =
                "SELECT DISTINCT(strftime('%Y-%m-%d', requestDateTime)) AS Dias FROM DataUsage WHERE " +
                        "CAST(strftime('%s', requestDateTime)  AS  integer) < CAST(strftime('%s', '" + AppComponents.dates.getCurrentDate() + "')  AS  integer) " +
                        "AND tipoConexion=1 AND state=0;";
        if (useApp) {
            SQL =
                    "SELECT DISTINCT(strftime('%Y-%m-%d',fechaUltimaConsulta)) AS Dias FROM MST_USE_APP WHERE " +
                            "CAST(strftime('%s', fechaUltimaConsulta)  AS  integer) < CAST(strftime('%s', '" + AppComponents.dates.getCurrentDate() + "')  AS  integer) AND enviado=0;";
        }
        MatrixCursor cursor = null;
        List<String> result = null;
        try {
            cursor = rawQuery(SQL);
            if (cursor != null && cursor.moveToFirst()) {
                result = new ArrayList<String>();
                while (!cursor.isAfterLast()) {
                    String fecha = cursor.getString(cursor.getColumnIndex("Dias"));
                    result.add(fecha.trim());
                    cursor.moveToNext();
                }
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        return result;
    }

    public void saveModule(int moduleId, String nombre, String imagen, int activo) {
        ContentValues values = new ContentValues();
        values.put("idmodulo", moduleId);
        values.put("nombreModulo", nombre);
        values.put("imagenModulo", imagen);
        values.put("activo", activo);
        try {
            database.beginTransaction();
            // replace inserts the row, or first deletes any row it conflicts with on a unique key
            // and then inserts it.
            database.replace("CatModulo", null, values);
            database.setTransactionSuccessful();
        } finally {
            values.clear();
            database.endTransaction();
        }
    }

    public void clearModules() {
        // Empties the module catalogue outright, without a transaction. Until it is filled again,
        // the report joins return nothing.
        database.delete("CatModulo", null, null);
    }

    public void markPendingSent(PendingUsage pendingData) {
        ContentValues state = new ContentValues();
        state.put("enviado", 1);
        // Binding the arguments matches exactly the row that addPendingRecord read. The date is
        // the fecha day key, not the last-use timestamp.
        String where = "version=? AND idModulo=? AND idPantalla=? AND idAction=? AND fecha=?";
        String[] whereArgs = new String[] {
                pendingData.version, String.valueOf(pendingData.moduleId), String.valueOf(pendingData.screenId),
                String.valueOf(pendingData.actionId), String.valueOf(pendingData.date)
        };
        try {
            database.beginTransaction();
            database.update("MST_USE_APP", state, where, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            state.clear();
            database.endTransaction();
        }
    }

    public void sendPending(boolean useApp, String tag, Class clazz) {
        MatrixCursor cursor = null;
        Intent intent = null;

        // The cast happens outside the try, so an application of another type throws to the caller
        // instead of being logged.
        appPedidos app = (appPedidos)context.getApplicationContext();

        try {
            List<String> dates = getPendingDates(useApp);
            // This return still runs the finally block, so the service starts even when nothing is
            // pending.
            if (dates == null) return;
            int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;

            for (String date : dates) {
                // Closes the previous date's cursor before it is replaced. The finally block
                // closes the last one.
                AppComponents.sqlQuery.closeCursor(cursor);
                cursor = queryPending(date, useApp);
                if (cursor == null || !cursor.moveToFirst()) continue;
                // The buffers are reset for each date, so each date is written as its own payload.
                // Only the list that matches useApp gets filled, and the other marking loop does
                // nothing.
                pendingUsages = new ArrayList<PendingUsage>();
                pendingIds = new ArrayList<Integer>();
                payloadBuffer = new StringBuilder();
                while (!cursor.isAfterLast()) {
                    if (useApp) {
                        addPendingRecord(cursor);
                    } else {
                        appendUsageRow(cursor);
                    }
                    cursor.moveToNext();
                }
                if (payloadBuffer.toString().trim().equals("")) continue;

                // The output name is built from the app's version code and the date.
                String name = ObbFileFilter.getObbName(versionCode, date);

                // Rows are marked sent only when the write succeeds. On failure they keep their
                // unsent flag and are picked up again on the next run.
                if (MscUtils.writeFileToObb(context, payloadBuffer.toString(), name,tag)) {
                    for (Integer id : pendingIds) {
                        markDataUsageSent(id);
                    }

                    for (PendingUsage row : pendingUsages) {
                        markPendingSent(row);
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are logged and not rethrown. Dates already written stay marked, and the
            // remaining dates wait for the next run.
            Timber.e(ex);
        } finally {
            pendingIds = null;
            payloadBuffer = null;
            pendingUsages = null;
            // The service is started whether the export succeeded, failed or had nothing to send.
            intent = new Intent(context, clazz);
            context.startService(intent);
            AppComponents.sqlQuery.closeCursor(cursor);
        }
    }

    /**
     * Call this only while sendPending has pendingUsages and payloadBuffer set. The key fields are
     * kept so markPendingSent can match the row.
     */
    public void addPendingRecord(MatrixCursor cursor) {
        PendingUsage data = new PendingUsage();
        data.version = cursor.getString(cursor.getColumnIndex("version"));
        data.moduleId = cursor.getInt(cursor.getColumnIndex("idModulo"));
        data.screenId = cursor.getInt(cursor.getColumnIndex("idPantalla"));
        data.actionId = cursor.getInt(cursor.getColumnIndex("idAction"));
        data.date = cursor.getString(cursor.getColumnIndex("fecha"));
        pendingUsages.add(data);
        // Each row becomes version|module|screen|action|last use|count|time of use and ends in
        // "+", with no pipe before it.
        payloadBuffer.append(data.version + "|" + data.moduleId + "|" + data.screenId + "|"
                + data.actionId + "|" + cursor.getString(cursor.getColumnIndex("fechaUltimaConsulta")) + "|"
                + cursor.getInt(cursor.getColumnIndex("cantConsulta")) + "|"
                + cursor.getString(cursor.getColumnIndex("tiempoDeConsulta")) + "+");
    }

    /**
     * Keeps one MST_USE_APP row per version, module, screen, action and day: onResume counts a use
     * and marks it as the last use, onPause adds the time since the last use to the time of use
     * (hh:mm:ss); the row's state is the last event, and it stays pending (enviado 0).
     */
    public void saveAppUse(int moduleId, int screenId, int actionId, LifecycleEvent event) {
        String now = AppComponents.dates.getLocalDateTime();
        String[] keys = {"version", "idModulo", "idPantalla", "idAction", "fecha"};
        String[] keyValues = {AppComponents.device.getAppVersion(context), String.valueOf(moduleId),
                String.valueOf(screenId), String.valueOf(actionId), AppComponents.dates.getCurrentDate()};
        int count = 0;
        String lastUse = now;
        long seconds = 0;
        // When no row exists yet, count 0, zero seconds and a last use of now are the defaults.
        Cursor cursor = database.query("MST_USE_APP", new String[]{"cantConsulta", "fechaUltimaConsulta", "tiempoDeConsulta"},
                "version=? AND idModulo=? AND idPantalla=? AND idAction=? AND fecha=?", keyValues, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
                lastUse = cursor.getString(1);
                // Turns hh:mm:ss into seconds by shifting left in base 60. For example, 01:02:03
                // becomes ((0*60+1)*60+2)*60+3 = 3723.
                for (String part : cursor.getString(2).split(":")) seconds = seconds * 60 + Long.parseLong(part);
            }
        } finally {
            cursor.close();
        }
        if (event == LifecycleEvent.onResume) {
            count++;
            lastUse = now;
        } else if (event == LifecycleEvent.onPause) {
            // With no earlier row, lastUse is now, so a pause adds 0 seconds. Any other event
            // changes neither the count nor the time, and only updates the stored state.
            seconds += (AppComponents.dates.parseDateTimeMillis(now) - AppComponents.dates.parseDateTimeMillis(lastUse)) / 1000;
        }
        ContentValues values = new ContentValues();
        for (int i = 0; i < keys.length; i++) values.put(keys[i], keyValues[i]);
        values.put("fechaUltimaConsulta", lastUse);
        values.put("cantConsulta", count);
        // Formats the seconds back into hh:mm:ss. For example, 3723 gives 01:02:03, and 100 or
        // more hours print more than two hour digits.
        values.put("tiempoDeConsulta", String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        values.put("idEstadoDeConsulta", event.getCode());
        // Every write resets enviado to 0, so a row already sent is exported again once it
        // changes.
        values.put("enviado", 0);
        // The key columns are the primary key, so replace writes the day's row over itself.
        database.replace("MST_USE_APP", null, values);
    }

}
