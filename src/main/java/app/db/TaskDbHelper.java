/*
 * Creates the task database at version 1, with a TSK table keyed on _id and a TMPTSK table that
 * has no key; onUpgrade has no steps yet.
 */
package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TaskDbHelper extends SQLiteOpenHelper {
    String createTaskTableSql = "CREATE TABLE TSK(_id INTEGER PRIMARY KEY, asn TEXT, idpri INTEGER, pri TEXT, fecini TEXT, fecfin TEXT, _desc TEXT, fecavi TEXT, per INTEGER, idu INTEGER, est INTEGER, fecnum INTEGER, idmovil TEXT, env INTEGER)";
    String createTmpTaskTableSql = "CREATE TABLE TMPTSK(_id INTEGER, asn TEXT, fecini TEXT, fecfin TEXT, _desc TEXT)";

    public TaskDbHelper(Context context) {
        super(context, "MSC_Tarea", (SQLiteDatabase.CursorFactory) null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(this.createTaskTableSql);
            db.execSQL(this.createTmpTaskTableSql);
        } catch (Exception ex) {
            Timber.e(ex);
            // Rethrowing after logging lets SQLiteOpenHelper roll back its creation transaction,
            // so the file is not left half-built and creation runs again on the next open.
            throw ex;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
