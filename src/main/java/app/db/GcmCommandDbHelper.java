/*
 * Creates the one-table SQLite database behind GcmCommandDao, with four integer columns, one text
 * column and no key. On a creation failure onCreate logs and rethrows the original exception
 * instead of wrapping it in a RuntimeException.
 */
package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GcmCommandDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "MSC_ComandoGcm";
    private static final int DATABASE_VERSION = 1;

    /**
     * GcmCommandDao uses these columns as follows: _00 type id, _01 and _02 the two status flags,
     * _03 command id, _04 date string. It reads them by position, so their order in createSql must
     * stay as is.
     */
    private static String colCommandId = "str_comando_00";
    private static String colSent = "str_comando_01";
    private static String colDone = "str_comando_02";
    private static String colUserId = "str_comando_03";
    private static String colMessage = "str_comando_04";

    private static String tableName = "str_COMANDOSGCM";


    private static String createSql = "CREATE TABLE "
            + tableName
            + "("
            + colCommandId + " INTEGER, "
            + colSent + " INTEGER, "
            + colDone + " INTEGER, "
            + colUserId + " INTEGER, "
            + colMessage + " TEXT)";

    public GcmCommandDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(createSql);
        } catch (Exception e) {
            Timber.e(e);
            // Rethrowing e needs no throws clause because the try block can throw only unchecked
            // exceptions.
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "str_COMANDOSGCM");
        onCreate(db);
    }
}
