package helpers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Small builders for ContentValues rows and id-suffixed statements, shared by the local stores.
 */
public final class SqlBuilder {
    private SqlBuilder() {
    }

    /** A new row holding one text column. */
    public static ContentValues contentValuesOf(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    public static StringBuilder stringBuilderOf(String text) {
        return new StringBuilder(text);
    }

    /** Puts an int column, then a text column. */
    public static void putIntAndString(int intValue, ContentValues values, String intKey, String textKey, String text) {
        values.put(intKey, intValue);
        values.put(textKey, text);
    }

    /** Puts a text column, then an int column. */
    public static void putStringAndInt(ContentValues values, String textKey, String text, int intValue, String intKey) {
        values.put(textKey, text);
        values.put(intKey, intValue);
    }

    /** Runs a statement that ends with an integer, e.g. "DELETE FROM DAT Where _id = " and 5. */
    public static void execWithInt(String sqlPrefix, int value, SQLiteDatabase db) {
        db.execSQL(sqlPrefix + value);
    }
}
