/*
 * Creates and versions a SQLite database holding per-function sound and vibrate settings, plus a
 * generic key/value table. SQLiteOpenHelper calls onCreate on first open and onUpgrade when the
 * stored version is below 4. The upgrade discards both tables and rebuilds them empty.
 */
package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


public class AjustesDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "MSC_dbAjustes";
	private static final int DATABASE_VERSION = 4;
	private static final String TABLE_NAME = "Ajustes";

	/**
	 * TABLE_NAME inside this string is a placeholder; onCreate replaces it with the constant's
	 * value before executing the statement.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE TABLE_NAME("
			+ "funcion TEXT PRIMARY KEY, " 
			+ "sound INT, "
			+ "vibrate INT)"; 

	public AjustesDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(DATABASE_CREATE.replace("TABLE_NAME", TABLE_NAME));
			db.execSQL("CREATE TABLE tblKeyValue(key TEXT PRIMARY KEY, value TEXT)");
			return;

		} catch (Exception e) {

			Timber.e(e);
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS tblKeyValue");
		onCreate(db);
	}
}
