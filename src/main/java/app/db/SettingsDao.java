/*
 * Reads and writes app settings in the database opened through AjustesDbHelper: free key/value
 * strings in tblKeyValue and per-function vibrate and sound flags in Ajustes. Reads build a SELECT
 * with the key escaped by DatabaseUtils.sqlEscapeString, run it through the shared query helper,
 * take the first row if any and always close the cursor in a finally block. Writes use
 * SQLiteDatabase.replace, which inserts a row or replaces one that clashes on a unique key.
 * clearAll empties both tables.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.corp.orders.AppComponents;
import helpers.SqlBuilder;

public class SettingsDao {

    private AjustesDbHelper dbHelper;
    private SQLiteDatabase database;

    public SettingsDao(Context context) {
        dbHelper = new AjustesDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /********************************************************
     * Métodos que sirven para realizar operaciones con los *
     * datos de la tabla Ajustes.                           *
     ********************************************************/
    public MatrixCursor query(String query) {
        return AppComponents.sqlQuery.query(query, "execdbAjustes", database);
    }



    public String getValue(String key) {
        // String.valueOf turns a null key into the text "null", so the escaped literal is always a
        // quoted string.
        String select = "SELECT value FROM tblKeyValue WHERE key=" + DatabaseUtils.sqlEscapeString(String.valueOf(key)) + ";";
        MatrixCursor cursor = query(select);
        // An empty string is returned when the cursor is null or has no rows.
        String result = "";
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        return result;
    }

    public void saveKeyValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // A second save for the same key overwrites the earlier value only if key is unique or the
        // primary key in tblKeyValue.
        database.replace("tblKeyValue", null, values);
    }

    public void saveSettings(String funcion, int vibrate, int sound) {
        ContentValues values = SqlBuilder.contentValuesOf("funcion", funcion);
        values.put("vibrate", vibrate);
        values.put("sound", sound);

        // The row is keyed by funcion, and both flags are written together in one replace.
        database.replace("Ajustes", null, values);
    }

    public void saveVibrate(String funcion, int vibrate) {
        ContentValues values = SqlBuilder.contentValuesOf("funcion", funcion);
        values.put("vibrate", vibrate);

        database.replace("Ajustes", null, values);
    }

    public boolean isVibrateEnabled(String funcion) {
        String select = "SELECT vibrate FROM Ajustes WHERE funcion=" + DatabaseUtils.sqlEscapeString(String.valueOf(funcion)) + ";";

        MatrixCursor cursor = query(select);
        // Starts at 0 so a missing row or null cursor reads as disabled.
        int vibrate = 0;

        try
        {
            if (cursor != null && cursor.moveToFirst()) {
                vibrate =  cursor.getInt(cursor.getColumnIndex("vibrate"));
            }
        }
        finally
        {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        // Only a stored 1 is enabled; for example 2 or 0 both return false.
        return vibrate == 1;
    }

    public boolean getVibrateOrDefault(String funcion, boolean defaultValue) {
        String select = "SELECT vibrate FROM Ajustes WHERE funcion=" + DatabaseUtils.sqlEscapeString(String.valueOf(funcion)) + ";";

        MatrixCursor cursor = query(select);
        // The default is encoded as 1 or 0 so that a missing row passes through the same check as
        // a stored value.
        int vibrate = defaultValue ? 1 : 0;

        try
        {
            if (cursor != null && cursor.moveToFirst()) {
                vibrate =  cursor.getInt(cursor.getColumnIndex("vibrate"));
            }
        }
        finally
        {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        int value = vibrate;
        // A missing row gives defaultValue. Otherwise only a stored 1 counts as enabled.
        return value == 1;
    }

    public boolean isSoundEnabled(String funcion) {
        String select = "SELECT sound FROM Ajustes WHERE funcion=" + DatabaseUtils.sqlEscapeString(String.valueOf(funcion)) + ";";

        MatrixCursor cursor = query(select);
        // Same rule as the vibrate flag: no row gives false, and only a stored 1 gives true.
        int sound = 0;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                sound =  cursor.getInt(cursor.getColumnIndex("sound"));
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return sound == 1;
    }

    public void clearAll() {
        // Only the rows are deleted; both tables stay in place for later saves.
        database.execSQL("DELETE FROM Ajustes");
        database.execSQL("DELETE FROM tblKeyValue");
    }
}
