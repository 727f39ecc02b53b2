package app.db;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.records.SyncRecord;

import com.quavebex.corp.orders.AppComponents;

import java.util.Date;

public class EventStore {
    EventDbHelper helper;
    SQLiteDatabase db;
    Context context;

    public EventStore(Context context) {
        helper = new EventDbHelper(context);
        // The writable database is opened once and kept by the store.
        db = helper.getWritableDatabase();
        this.context = context;
    }

    public Cursor rawQuery(String query) {
        return AppComponents.sqlQuery.query(query, "execdbEventos", db);
    }

    /**
     * Insert the event into the table
     * @param action Tipo Proceso
     * @param process Proceso
     * @param latitude
     * @param longitude
     * @param comment
     * @param iduser id of the user that performed the action
     * @return Id of the registered event
     */
    public int  insertEvent(String action, String process, String latitude, String longitude,
                                   String comment, int iduser) {
        ContentValues dbValues = new ContentValues();
        dbValues.put("path", action);
        dbValues.put("fpath", process);
        dbValues.put("lat", latitude);
        dbValues.put("lng", longitude);
        dbValues.put("obs", comment);
        dbValues.put("idusr", Integer.valueOf(iduser));
        dbValues.put("fechahora", AppComponents.dialogs.formatDateTime(new Date()));
        db.insert("EVE", null, dbValues);
        int id = 0;
        Cursor cursor = null;

        // Get the last Id
        try {
            // The returned id is the largest id in EVE, read by a separate query after the insert;
            // it is 0 when no row is read.
            cursor = rawQuery("Select Max(id) from EVE");

            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return id;
    }

    //Delete an event
    public void deleteEvent(int id){
        final String pQuery = "DELETE FROM EVE Where id = ";
        // This matches on the column id, not _id.
        db.execSQL(pQuery + id);
    }

    /**
     *  Process the events pending to send to server
     */
    public void processPendingEvents() {
        Cursor c = null;

        // All processing runs inside one transaction. On any exception it is never marked
        // successful, so endTransaction rolls back the writes made through this handle.
        try {
            // Start a Transaction because if something fails, everything can be recovered.
            db.beginTransaction();


            c = AppComponents.sqlQuery.query("Select * from EVE", "execdbEventos",
                    db);
            SyncRecord event;

            if (c != null && c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    // Columns are read by position, so they follow EVE's column order as returned
                    // by Select *.
                    event = new SyncRecord(c.getInt(0), c.getString(5), c.getString(3),
                            c.getString(4), c.getInt(6), c.getString(7));

                    //Process the stored event
                    AppComponents.dialogs.uploadFile(c.getString(1), c.getString(2),
                            event, context);

                    c.moveToNext();
                }
            }

            // Cursor successful, therefore we set the transaction as successful
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            AppComponents.sqlQuery.closeCursor(c);
            // endTransaction always runs here, committing only when the transaction was marked
            // successful.
            db.endTransaction();
        }
    }
}
