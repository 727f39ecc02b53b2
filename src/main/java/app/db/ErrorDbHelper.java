/*
 * Creates the "MSC_Errores" database, whose single ERROR table stores error records: package,
 * method, message, timestamp, Android and app versions, device model and user id. An upgrade drops
 * the table and recreates it, so stored records are lost.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import logging.core.Logger;

public class ErrorDbHelper extends SQLiteOpenHelper {
	
	String createErrorTableSql = "CREATE TABLE ERROR(_id INTEGER PRIMARY KEY, " +
			"paquete TEXT, archivo_metodo TEXT, mensaje TEXT, fechora TEXT, " +
			"version_android TEXT, version_app TEXT, modelo TEXT, " +
			"idusr INTEGER)";
	
	public ErrorDbHelper(Context context) {
		super(context, "MSC_Errores", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failure is logged and rethrown so the helper does not mark the database as created.
		try {
			db.execSQL(createErrorTableSql);
		} catch (Exception e) {
			Logger.log(e);
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS ERROR");
        onCreate(db);
	}

}
