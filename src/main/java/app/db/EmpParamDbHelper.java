/*
 * Creates and migrates the SQLite database "_EMP", which holds company parameters (EMPPARAM),
 * exchange rates (TAZACAMB) and a version table (VER). onCreate builds the version-3 schema in one
 * pass, so a fresh install never runs onUpgrade. onUpgrade applies steps in order: 1→2 rebuilds
 * EMPPARAM through a copy table, and 2→3 adds five timing columns with default values. Every
 * upgrade then sets the stored company-parameters value to 0 through the dialogs component.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavebex.corp.orders.AppComponents;
import logging.core.Logger;

public class EmpParamDbHelper extends SQLiteOpenHelper {
	
	/**
	 * Kept only so onUpgrade can pass it to updateDbValue.
	 */
	private Context context;
	
	/**
	 * Current full schema, including the five timing columns added in version 3. Keep it in step
	 * with the ALTER statements in onUpgrade.
	 */
	String createEmpParamSql = "CREATE TABLE EMPPARAM(_id INTEGER PRIMARY KEY, " +
			"idmndlcl INTEGER, mndlcl TEXT, lblreg TEXT, lblsreg TEXT, " +
			"lbliva TEXT, iva INTEGER, idmndpre INTEGER, " +
			"mndpre TEXT, logo TEXT, latitude TEXT, longitude TEXT, " +
			"adminpass TEXT, horariosActivos INTEGER,Cartera int,ListaPrecio int, tiempo_capture_geo INT, tiempo_capture_geo_user_stop INT, tiempo_sinc_geo INT, tiempo_sinc_todo INT, tiempo_runnable_service INT)";
	
	/**
	 * Version-2 layout without the timing columns. Only the 1→2 step uses it, and its INSERT lists
	 * exactly these sixteen columns.
	 */
	String createEmpParamCopiaSql = "CREATE TABLE EMPPARAMCOPIA(_id INTEGER PRIMARY KEY, " +
			"idmndlcl INTEGER, mndlcl TEXT, lblreg TEXT, lblsreg TEXT, " +
			"lbliva TEXT, iva INTEGER, idmndpre INTEGER, " +
			"mndpre TEXT, logo TEXT, latitude TEXT, longitude TEXT, " +
			"adminpass TEXT, horariosActivos INTEGER,Cartera int,ListaPrecio int)";

	
	String createTazaCambSql = "CREATE TABLE TAZACAMB(_id INTEGER, " +
			"ide INTEGER, idmndlcl INTEGER, mndlcl TEXT, idmndcmb INTEGER, mndcmb TEXT, fec TEXT, " +
			"val TEXT)";
	
	String createVerSql = "CREATE TABLE VER(ide INTEGER PRIMARY KEY, fec INTEGER)";
	
	/**
	 * The 1→2 step runs this again after the rename, because its drop of EMPPARAM also removes
	 * this index.
	 */
	String createEmpParamIndexSql = "CREATE INDEX [indEMPPARAM] ON [EMPPARAM]([_id] DESC)";
	String createTazaCambIndexSql = "CREATE INDEX [indTAZACAMB] ON [TAZACAMB]([ide] DESC, [fec] DESC)";

	
	public EmpParamDbHelper(Context context) {
		// Version 3 matches the last step in onUpgrade, so raising it needs a new step there.
		super(context, "_EMP", null, 3);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// If one statement fails, it is logged and rethrown, so the database is not marked created.
		try {
			db.execSQL(createEmpParamSql);//parametros de la empresa
			db.execSQL(createTazaCambSql);//fechas, tipos de cambio y versiones
			db.execSQL(createVerSql);
			db.execSQL(createEmpParamIndexSql);
			db.execSQL(createTazaCambIndexSql);
			
		} catch (Exception e) {
			Logger.log(e);
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion <= 1 && newVersion >= 2) {
			db.execSQL(createEmpParamCopiaSql);
			
			// LIMIT 1 means at most one parameter row survives the rebuild. Any other rows are
			// lost when the old table is dropped.
			Cursor cu = db.rawQuery("SELECT _id FROM EMPPARAM Limit 1", null);
			if(cu!=null && cu.moveToFirst()) {
				int id = cu.getInt(cu.getColumnIndex("_id"));
				String query= "INSERT INTO EMPPARAMCOPIA(_id, idmndlcl, mndlcl, lblreg, lblsreg, lbliva, iva, idmndpre, mndpre, logo, latitude, longitude, adminpass, horariosActivos, Cartera, ListaPrecio) SELECT _id, idmndlcl, mndlcl, lblreg, lblsreg, lbliva, iva, idmndpre, mndpre, logo, latitude, longitude, adminpass, horariosActivos, Cartera, ListaPrecio FROM EMPPARAM WHERE _id=";
			
				db.execSQL(query + id);
			}
			if(cu!=null) cu.close();
			
			// In SQLite, dropping a table drops its indexes too, so the index drop that follows
			// needs IF EXISTS.
			db.execSQL("DROP TABLE IF EXISTS EMPPARAM");
			db.execSQL("DROP INDEX IF EXISTS indEMPPARAM");
			db.execSQL("ALTER TABLE EMPPARAMCOPIA RENAME TO EMPPARAM;");
			db.execSQL(createEmpParamIndexSql);
			
			// Bumping the local copy lets the 2→3 step run in the same call. For example, old 1
			// and new 3 becomes 2 here, so the next condition also holds.
			oldVersion++;
			
		}
		
		//geo
		if (oldVersion <= 2 && newVersion == 3) {
			db.execSQL("ALTER TABLE EMPPARAM ADD COLUMN tiempo_capture_geo INT");
			db.execSQL("ALTER TABLE EMPPARAM ADD COLUMN tiempo_capture_geo_user_stop INT");
			db.execSQL("ALTER TABLE EMPPARAM ADD COLUMN tiempo_sinc_geo INT");
			db.execSQL("ALTER TABLE EMPPARAM ADD COLUMN tiempo_sinc_todo INT");
			db.execSQL("ALTER TABLE EMPPARAM ADD COLUMN tiempo_runnable_service INT");
			
			//esto sirve xa darle valores default
			db.execSQL("UPDATE EMPPARAM SET tiempo_capture_geo=1, tiempo_capture_geo_user_stop=6, tiempo_sinc_geo=300, tiempo_sinc_todo=1800, tiempo_runnable_service=60");
			
		}
		//run date para parametros de la empresa
		AppComponents.dialogs.updateDbValue(context, SyncEntity.ParametrosEmpresa, 0L);
		
	}

}
