package app.db;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.corp.orders.AppComponents;

/**
 * Providers access to the information registered to the log table
 */
public class ErrorStore {
    ErrorDbHelper helper;
    SQLiteDatabase db;
    Context context;

    public ErrorStore(Context context) {
        helper = new ErrorDbHelper(context);
        this.context = context;
        // The writable database is opened once in the constructor and kept for the store's
        // lifetime.
        db = helper.getWritableDatabase();
    }

    public Cursor rawQuery(String query) {
        return AppComponents.sqlQuery.query(query, "execdbErrores", db);
    }

    /**
     * Register a new Error in the database
     *
     * @param location class and method name where the error occurred
     * @param msg      message of the error
     */
    public void logError(String location, String msg, int idusr) {
        // Prepare the information that will be inserted
        ContentValues dbValues = new ContentValues();
        // Each row carries the package name, OS and app versions and the device brand and model
        // alongside the message.
        dbValues.put("paquete", context.getApplicationContext().getPackageName());
        dbValues.put("archivo_metodo", location);
        dbValues.put("mensaje", msg);
        dbValues.put("fechora", AppComponents.dates.getLocalDateTime());
        dbValues.put("version_android", AppComponents.device.getAndroidVersion());
        dbValues.put("version_app", AppComponents.device.getAppVersion(context));
        dbValues.put("modelo", AppComponents.device.getBrand() + " " + AppComponents.device.getModel());
        dbValues.put("idusr", Integer.valueOf(idusr));
        // Insert it on the database
        db.insert("ERROR", null, dbValues);
        Timber.d(dbValues.toString(), new Object[0]);
    }

    /**
     * Delete an Error from the database
     * @param idError Id to delete from the database
     */
    public void deleteError(int idError){
        String pQuery = "DELETE FROM ERROR where _id = ";

        // Deleting an id that is not present changes nothing.
        db.execSQL(pQuery + idError);
    }

}
