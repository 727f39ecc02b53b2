/*
 * Creates the "MSC_Evento" database with one EVE table of event records: two paths, latitude and
 * longitude as text, notes, user id and timestamp. An upgrade drops the table and recreates it,
 * discarding existing rows.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDbHelper extends SQLiteOpenHelper {
	
	String createEventTableSql = "CREATE TABLE EVE(id INTEGER PRIMARY KEY, " +
			"path TEXT, fpath TEXT, lat TEXT, lng TEXT, obs TEXT, idusr INTEGER, fechahora TEXT)";
	
	public EventDbHelper(Context context) {
		super(context, "MSC_Evento", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creation errors are rethrown without logging, so the database is not marked created.
		try {
			db.execSQL(createEventTableSql);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS EVE");
        // Unlike onCreate, a failure here is swallowed. The version is still marked as upgraded
        // even though EVE may be missing.
        try { db.execSQL(createEventTableSql); } catch (Exception e) { }
	}

}
