/*
 * Stores device location rows in the DAT table of the database opened through AlertaDbHelper, and
 * reads them back through the shared query helper. The writable database is opened once in the
 * constructor and reused by every method. sendLocationUpdate ties the pieces together: it reads
 * the current location, inserts it as a new row for the current user, and then, only when the
 * device is online, asks SyncRunner to send pending data.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;
import app.records.LocationSnapshot;
import helpers.SqlBuilder;

public class LocationDao {

    AlertaDbHelper dbHelper;
    SQLiteDatabase database;

    public LocationDao(Context context) {
        dbHelper = new AlertaDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /*****************************************************
     * Métodos que sirven para realizar operaciones con  *
     * los datos de las tablas específicas del programa. *
     *****************************************************/
    public Cursor queryLocations(String query) {
        // The query runs through the shared helper under the "execdbAlertas" name and returns its
        // cursor as is; closing it is up to the caller.
        Cursor cursor = AppComponents.sqlQuery.query(query, "execdbAlertas", database);
        return cursor;
    }

    public void insertLocation(int idusr, String latitud, String longitud, String altitud, String bearing, String accuracy, int ideve) {
        // A blank or whitespace-only latitude means there is no fix, so nothing is inserted.
        if (latitud.trim().equals("")) {
            return;
        }

        ContentValues values = new ContentValues();
        SqlBuilder.putIntAndString(idusr, values, "idusr", "lat", latitud);
        values.put("lng", longitud);
        values.put("alt", altitud);
        values.put("bea", bearing);
        SqlBuilder.putStringAndInt(values, "acc", accuracy, ideve, "ideve");
        // Each row is stamped with the local date and time at insert, and act is set to 1 for
        // every new row.
        values.put("fechahora", AppComponents.dates.getLocalDateTime());
        values.put("act", 1);

        database.insert("DAT", null, values);
    }

    public void deleteLocation(int id) {
        SqlBuilder.execWithInt("DELETE FROM DAT Where _id = ", id, database);
    }

    public boolean sendLocationUpdate(Context context) {
        try {
            // crea las instancias para el manejo de los datos
            appPedidos app = (appPedidos) context.getApplicationContext();
            LocationSnapshot snapshot = AppComponents.location.getLocationInfo(context);
            int userId = app.getCurrentUser().getId();

            // captura la ubicación del dispositivo
            insertLocation(userId, snapshot.getLatitude(), snapshot.getLongitude(), "0", "0", "0", 4);

            // verifica si hay conexión a la red
            if (AppComponents.dialogs.isOnline(context)) {
                SyncRunner syncRunner = new SyncRunner(context);
                // The result of the sync is returned only on this path; offline calls, or any
                // exception above, fall through to false.
                return syncRunner.syncAlerts(15L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
