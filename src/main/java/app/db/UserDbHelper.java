/*
 * Creates and migrates the users database. USR holds user rows, TMPUSR holds the current-user row
 * with an extra rem column, VER stores a version stamp and date per table, and two more tables
 * hold groups and user assignments. A new file is created directly at version 2 with a VER row for
 * USR set to 0, while onUpgrade brings a version 1 file to the same tables and columns.
 */
package app.db;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDbHelper extends SQLiteOpenHelper {
    String createUsrTableSql = "CREATE TABLE USR(_id INTEGER, log TEXT, con TEXT, nomc TEXT, ide INTEGER, ida INTEGER, alm TEXT, idp INTEGER, ba INTEGER, bn INTEGER, admin INTEGER)";
    String createTmpUsrTableSql = "CREATE TABLE TMPUSR(_id INTEGER, log TEXT, con TEXT, nomc TEXT, ide INTEGER, ida INTEGER, alm TEXT, rem INTEGER, idp INTEGER, ba INTEGER, bn INTEGER, admin INTEGER)";
    String createVerTableSql = "CREATE TABLE VER(tb TEXT, vs TEXT, fec INTEGER)";
    /**
     * Covers the _id, log and con columns that UserRepository filters USR on.
     */
    String createUsrIndexSql = "CREATE INDEX [indUSR] ON [USR]([_id] DESC, [log] DESC, [con] DESC)";

    public UserDbHelper(Context context) {
        super(context, "MSC_Usuarios", (SQLiteDatabase.CursorFactory) null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(this.createUsrTableSql);
            db.execSQL(this.createTmpUsrTableSql);
            db.execSQL(this.createVerTableSql);
            db.execSQL(this.createUsrIndexSql);
            db.execSQL("CREATE TABLE tblCatGrupos(idgrupo INTEGER PRIMARY KEY, descripcion TEXT, activo INTEGER,UNIQUE(idgrupo))");
            db.execSQL("CREATE TABLE tblUsuariosAsignados(idusuario INTEGER PRIMARY KEY,activo INTEGER)");

            // Seeds the USR version row with 0 for both stamp and date, so getVersionDate reads 0
            // until updateVersion stores a value.
            ContentValues values = new ContentValues();
            values.put("tb", "USR");
            values.put("vs", 0);
            values.put("fec", 0);
            db.insert("VER", (String)null, values);
        } catch (Exception ex) {
            Timber.e(ex);
            // Any failure aborts creation; SQLiteOpenHelper rolls the schema back and tries again
            // on the next open.
            throw new RuntimeException(ex);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only for an exact step from 1 to 2, which is the only upgrade this version number
        // allows.
        if(oldVersion == 1 && newVersion == 2) {
            db.execSQL("ALTER TABLE USR ADD COLUMN admin INTEGER");
            db.execSQL("ALTER TABLE TMPUSR ADD COLUMN admin INTEGER");
            // Rows that existed before the new column hold NULL, so they are set to 0 explicitly,
            // and isTempUserAdmin reads 0 as not admin.
            db.execSQL("UPDATE USR SET admin=0");
            db.execSQL("UPDATE TMPUSR SET admin=0");
            db.execSQL("CREATE TABLE tblCatGrupos(idgrupo INTEGER PRIMARY KEY, descripcion TEXT, activo INTEGER,UNIQUE(idgrupo))");
            db.execSQL("CREATE TABLE tblUsuariosAsignados(idusuario INTEGER PRIMARY KEY,activo INTEGER)");
            // Resets the USR stamp and date to 0, the same values a new file is seeded with.
            db.execSQL("UPDATE VER SET vs=\'0\', fec=0 WHERE tb=\'USR\'");
        }

    }
}
