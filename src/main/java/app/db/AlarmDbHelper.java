/*
 * Creates a one-table SQLite database of alarm rows (tipo, _id, fechora text, idusr) with no
 * primary key, so duplicate rows are accepted. onUpgrade runs only if the version constant is
 * raised above 1, and it then drops ALARM and recreates it empty.
 */
package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


public class AlarmDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "MSC_Alarma";
	private static final int DATABASE_VERSION = 1;

	String createSql = "CREATE TABLE ALARM("
			+ "tipo TEXT, " 
			+ "_id INTEGER, " 
			+ "fechora TEXT, "
			+ "idusr INTEGER)";

	public AlarmDbHelper(Context context) {	super(context, DATABASE_NAME, null, DATABASE_VERSION); }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// If creation fails, the error is logged and rethrown, so ALARM is not left missing.
		try {
			db.execSQL(createSql);
		} catch (Exception e) {
			Timber.e(e);
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS ALARM");
		onCreate(db);
	}


}
