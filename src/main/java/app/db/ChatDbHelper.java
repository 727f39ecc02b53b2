/*
 * Creates the chat SQLite database with two tables. CHT holds messages keyed by a text _id, with
 * two integer ids (idrec, idenv), message text, date text and several integer status columns.
 * MstUsuariosChat holds users keyed by an integer id. onCreate builds the user table first and
 * then CHT inside one try block, so a failure in either is logged and rethrown wrapped.
 */
package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "MSC_Chat";
	private static final int DATABASE_VERSION = 1;

	private String createChatSql = "CREATE TABLE CHT(_id TEXT PRIMARY KEY, idrec INTEGER, "
			+ "idenv INTEGER, msg TEXT, fec TEXT, estado INTEGER, nuevo INTEGER, fecnum INTEGER, env INTEGER, envFB INTEGER)";
	
	private String createUsersSql = "CREATE TABLE MstUsuariosChat(_id INTEGER PRIMARY KEY, "
			+ "Nombres TEXT, IdEmpresa INTEGER, FechaNum INTEGER)";
	
	
	public ChatDbHelper(Context context) {		
		super(context, DATABASE_NAME, null, DATABASE_VERSION); 
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(createUsersSql);
			db.execSQL(createChatSql);
		} catch (Exception e) {
            Timber.e(e);
            throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS CHT");
		onCreate(db);
	}
}
