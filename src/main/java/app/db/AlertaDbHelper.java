/*
 * Creates the SQLite database for DAT rows keyed by _id: a user id, five text columns (lat, lng,
 * alt, bea, acc), an event id, a timestamp string and an integer act flag. Creation errors are
 * logged and rethrown wrapped in a RuntimeException, and an upgrade drops DAT and rebuilds it
 * empty.
 */
package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlertaDbHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "MSC_Alerta";
	private static final int DATABASE_VERSION = 1;
	
	String createSql = "CREATE TABLE DAT("
			+ "_id INTEGER PRIMARY KEY, "
			+ "idusr INTEGER, "
			+ "lat TEXT, "
			+ "lng TEXT, "
			+ "alt TEXT, "
			+ "bea TEXT, "
			+ "acc TEXT, "
			+ "ideve INTEGER, "
			+ "fechahora TEXT, "
			+ "act INTEGER)";
	
	public AlertaDbHelper(Context context) {	super(context, DATABASE_NAME, null, DATABASE_VERSION); }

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
		db.execSQL("DROP TABLE IF EXISTS DAT");
		onCreate(db);
	}

}
