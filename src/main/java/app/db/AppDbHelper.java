/*
 * Creates and upgrades a one-table SQLite database of login/logout records, each holding a user
 * id, a text date and an in/out flag. An upgrade drops the table and recreates it, losing its
 * rows.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import logging.core.Logger;

public class AppDbHelper extends SQLiteOpenHelper {	
	
    String createTableSql;
	
	public AppDbHelper(Context context){
		 super(context,"MSC_LogInOut", null, 1);	
		 createTableSql = "CREATE TABLE LOGINOUT(_id INTEGER PRIMARY KEY, iduser INTEGER, fecha TEXT, InOut INTEGER)";
	}
	

	@Override
	public void onCreate(SQLiteDatabase database) {		
		try {
			 database.execSQL(createTableSql);
		}
		catch (Exception e)
		{
			// The error is logged and then rethrown, so a failed create does not pass silently.
			Logger.error(e);
			throw new RuntimeException(e);
			
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS LOGINOUT");
        onCreate(db);
		
	}

}
