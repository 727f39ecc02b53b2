/*
 * Creates the one-table SQLite database used by FinishedGcmCommandDao: four integer columns, one
 * text column and no primary key. The DAO reads rows by column position, so the column order in
 * createSql is part of its contract.
 */
package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FinishedGcmCommandDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "MSC_ComandoGcmFinalizados";
    private static final int DATABASE_VERSION = 1;

    /**
     * The DAO writes the type id to str_fin_comando_00, the command id to _01, sent-to-server to
     * _03, sending to _02 and the date to str_comando_04.
     */
    private static String colCommandId = "str_fin_comando_00";
    private static String colSent = "str_fin_comando_01";
    private static String colFinished = "str_fin_comando_03";
    private static String colAcked = "str_fin_comando_02";
    private static String colMessage = "str_comando_04";

    private static String tableName = "str_fin_comando_gcm";


    private static String createSql = "CREATE TABLE "
            + tableName
            + "("
            + colCommandId + " INTEGER, "
            + colSent + " INTEGER, "
            + colFinished + " INTEGER, "
            + colAcked + " INTEGER, "
            + colMessage + " TEXT)";

    public FinishedGcmCommandDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(createSql);
        } catch (Exception e) {
            Timber.e(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "str_fin_comando_gcm");
        onCreate(db);
    }
}
