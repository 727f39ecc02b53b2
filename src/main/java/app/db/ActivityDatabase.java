/*
 * Creates and upgrades the SQLite schema for the activity data and hands out one shared,
 * reference-counted writable connection. getInstance returns a process-wide helper. Each
 * getWritableDatabase call on it returns the same cached SQLiteDatabase and raises a counter, and
 * each releaseInstance call lowers it, closing the connection when the last holder releases.
 * onCreate builds all tables and the union view, then seeds VER and PRI, while onUpgrade brings
 * older schemas forward.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import logging.core.Logger;

public class ActivityDatabase extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "MSC_Actividades";
			
	/**
	 * Raising this makes Android run onUpgrade on existing databases; its second block requires
	 * exactly 3, so any higher version would skip it.
	 */
	private static final int DATABASE_VERSION = 3;

    // Shared instance.
    public static ActivityDatabase instance;

    // The actual database.
    private SQLiteDatabase writableDb;
    /**
     * Counts getWritableDatabase calls not yet matched by releaseInstance; both methods are
     * synchronized on the instance.
     */
    private int openCount = 0;

    public ActivityDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The connection is opened through the superclass when first requested, and reopened if it
        // was closed, for example by releaseInstance.
        if (writableDb == null) {
            writableDb = super.getWritableDatabase();
        }

        if (!writableDb.isOpen()) {
            writableDb = super.getWritableDatabase();
        }
        // Every call counts, even when the connection was reused, so each caller must call
        // releaseInstance exactly once.
        openCount ++;
        return writableDb;
    }

    /**
     * Only the context of the first call is kept; contexts passed later are ignored.
     */
    public static synchronized ActivityDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new ActivityDatabase(ctx);
        }

        return instance;
    }

    String sqlPri = "CREATE TABLE PRI(_id INTEGER, _desc TEXT)";

    /**
     * fecprog is already part of a freshly created table; onUpgrade adds it only to databases
     * created before version 3.
     */
    String sqlCit = "CREATE TABLE CIT(_id INTEGER PRIMARY KEY, idcont TEXT, cont TEXT, asn TEXT, lug TEXT, " +
            "fecprog TEXT, fecini TEXT, fecfin TEXT, idpri INTEGER, pri TEXT, _desc TEXT, fecavi TEXT, " +
            "per INTEGER, idu INTEGER, est INTEGER, idtipvis INTEGER, tipvis TEXT, idtipvisniv2 INTEGER, " +
            "tipvisniv2 TEXT, lnnueva INTEGER, lnportacion INTEGER, idtipvisniv3 INTEGER, tipvisniv3 TEXT, " +
            "notas TEXT, fecnum INTEGER, env INTEGER, IdMovil TEXT)";

    String sqlDetCit = "CREATE TABLE DETCIT(IdMovilCita TEXT, fec TEXT, lat TEXT, lng TEXT, spd TEXT, bat INTEGER, est INTEGER)";

    String sqlEmail = "CREATE TABLE EMAIL(_id INTEGER, idcont TEXT, cont TEXT, asn TEXT, idpri INTEGER, pri TEXT, cc TEXT, " +
            "fec TEXT, _desc TEXT, fecavi TEXT, per INTEGER, idu INTEGER, est INTEGER, tag INTEGER, tipo TEXT)";

    String sqlCall = "CREATE TABLE CALL(_id INTEGER, idcont TEXT, cont TEXT, asn TEXT, idpri INTEGER, pri TEXT, fec TEXT, _desc TEXT, " +
            "fecavi TEXT, per INTEGER, idu INTEGER, est INTEGER, tag INTEGER, tipo TEXT)";

    String sqlTmpCit = "CREATE TABLE TMPCIT(_id INTEGER, idcont TEXT, cont TEXT, asn TEXT, lug TEXT, fecprog TEXT, fecini TEXT, fecfin TEXT, _desc TEXT, " +
            "idtipvis INTEGER, tipvis TEXT, idtipvisniv2 INTEGER, tipvisniv2 TEXT, lnnueva INTEGER, " +
            "lnportacion INTEGER, idtipvisniv3 INTEGER, tipvisniv3 TEXT, notas TEXT)";

    String sqlTmpDetCit = "CREATE TABLE TMPDETCIT(idcit INTEGER, fec TEXT, lat TEXT, lng TEXT, spd TEXT, bat INTEGER, est INTEGER)";

    String sqlTmpEmail = "CREATE TABLE TMPEMAIL(_id INTEGER, idcont TEXT, cont TEXT, asn TEXT, cc TEXT, fec TEXT, _desc TEXT)";

    String sqlTmpCall = "CREATE TABLE TMPCALL(_id INTEGER, idcont TEXT, cont TEXT, asn TEXT, fec TEXT, _desc TEXT)";

    String sqlTmpNot = "CREATE TABLE TMPNOT(idpri INTEGER, pri TEXT, fecavi TEXT, per INTEGER)";

    /**
     * UNION rather than UNION ALL collapses rows identical in all ten columns; the literal tipo
     * tags the source table, CIT's fecini is exposed as fec, and EMAIL and CALL rows get an empty
     * IdMovil.
     */
    String sqlActivitiesView = "CREATE VIEW [vActividades] AS SELECT 'cit' tipo, _id, idcont, cont, fecini fec, idu, _desc, asn, est, " +
            "IdMovil FROM  CIT " +
            "UNION SELECT 'mail' tipo, _id, idcont, cont, fec, idu, _desc, asn, est, '' IdMovil FROM  EMAIL " +
            "UNION SELECT 'call' tipo, _id, idcont, cont, fec, idu, _desc, asn, est, '' IdMovil FROM  CALL";

    String sqlVer = "CREATE TABLE VER(tb TEXT, fec INTEGER)";

    String sqlHistoricoAct = "CREATE TABLE HISTORICOACT(tipoact TEXT, idcita TEXT, idestado INTEGER, idempleado INTEGER, fecha TEXT, enviado INTEGER)";

	/**
	 * The view needs CIT, EMAIL and CALL to exist first. VER and PRI must exist before they are
	 * seeded. A failure is logged and rethrown, so the database is not marked created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(sqlCit);
			db.execSQL(sqlDetCit);
			db.execSQL(sqlEmail);
			db.execSQL(sqlCall);
	        db.execSQL(sqlPri);
	        db.execSQL(sqlTmpCit);
	        db.execSQL(sqlTmpDetCit);
	        db.execSQL(sqlTmpEmail);
	        db.execSQL(sqlTmpCall);
	        db.execSQL(sqlTmpNot);
	        db.execSQL(sqlActivitiesView);
	        db.execSQL(sqlVer);
	        // VER receives one row per table with fec 0, then PRI is seeded with ids 1 to 3.
	        insertVersion("CIT", db);
	        insertVersion("EMAIL", db);
	        insertVersion("CALL", db);
	        insertPriorities(db);
	        db.execSQL(sqlHistoricoAct);
		} catch(Exception e) {
			Logger.log(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
        // Each block runs when the upgrade reaches or passes its target, so an upgrade from 1 to 3
        // runs both blocks.
        if (pOldVersion <= 1 && pNewVersion >= 2) {
            // Re-created from sqlActivitiesView so the view matches the current definition.
            pDatabase.execSQL("DROP VIEW vActividades;");
            pDatabase.execSQL(sqlActivitiesView);
        }

        // From 2 to 3 only this block runs, because 2 is past the first block's limit of 1.
        if (pOldVersion <= 2 && pNewVersion == 3) {
            pDatabase.execSQL("ALTER TABLE CIT ADD COLUMN fecprog TEXT");
            // Rows already in CIT get fecprog copied from fecini, so the new column is not empty
            // for them.
            pDatabase.execSQL("UPDATE CIT SET fecprog=fecini");
            pDatabase.execSQL("ALTER TABLE TMPCIT ADD COLUMN fecprog TEXT");
            // Databases created by onCreate at version 3 already have HISTORICOACT; older ones get
            // it here.
            pDatabase.execSQL(sqlHistoricoAct);
        }
    }

    private void insertVersion(String pTabla, SQLiteDatabase pDatabase) {
      ContentValues valores = new ContentValues();
      valores.put("tb", pTabla);
      valores.put("fec", 0L);
      pDatabase.insert("VER", null, valores);
    }

    private void insertPriorities(SQLiteDatabase pDatabase){
        ContentValues valores = new ContentValues();
        valores.put("_id", 1);
        valores.put("_desc", "Baja");
        pDatabase.insert("PRI", null, valores);

        valores = new ContentValues();
        valores.put("_id", 2);
        valores.put("_desc", "Media");
        pDatabase.insert("PRI", null, valores);

        valores = new ContentValues();
        valores.put("_id", 3);
        valores.put("_desc", "Alta");
        pDatabase.insert("PRI", null, valores);
    }

    /**
     * The connection is closed and dropped only when the count is 1, that is, on the release
     * matching the last outstanding getWritableDatabase; otherwise only the count falls and the
     * connection stays open for the other holders.
     */
    public synchronized void releaseInstance() {
        if (openCount == 1) {
            writableDb.close();
            writableDb = null;
        }

        openCount --;
    }
}
