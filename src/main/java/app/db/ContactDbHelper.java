/*
 * Creates the contacts database with three objects: CONT (one column per contact attribute, no
 * key), VER (idu and an integer fec), and a descending index over CONT's _id, nom and ape.
 * onCreate then inserts a single VER row with idu 0 and fec 0, so VER starts with exactly one row.
 * Errors while creating the tables are logged and rethrown wrapped.
 */
package app.db;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "MSC_Contactos";
	private static final int DATABASE_VERSION = 1;

	String createContactsSql = "CREATE TABLE CONT("
			+ "_id INTEGER, " 
			+ "nom TEXT, " 
			+ "ape TEXT, "
			+ "dni TEXT, " 
			+ "cel TEXT, " 
			+ "ofi TEXT, " 
			+ "email TEXT, " 
			+ "imgurl TEXT, "
			+ "idcntas INTEGER, " 
			+ "cntas TEXT, " 
			+ "ide INTEGER, " 
			+ "gen TEXT, "
			+ "dir TEXT, "
			+ "idu INTEGER, "
            + "tag INTEGER, "
			+ "tipo TEXT)";
	
	String createVerSql = "CREATE TABLE VER(idu INTEGER, fec INTEGER)";
	
	String createIndexSql = "CREATE INDEX [indCONT] " +
							"ON [CONT]([_id]  DESC, " +
							"[nom]  DESC, " +
							"[ape] DESC)";
	
	public ContactDbHelper(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); }

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			
			db.execSQL(createContactsSql);
			db.execSQL(createVerSql);
			db.execSQL(createIndexSql);
			
			// The seed row goes through db.insert, which reports failure by returning -1 rather
			// than by throwing, so the catch below only covers the CREATE statements.
			ContentValues values = new ContentValues();

			values.put("idu", 0);
			values.put("fec", 0);
		
			db.insert("VER", null, values);
			
		} catch (Exception e) {
            Timber.e(e);
            throw new RuntimeException(e);
		}	 
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// In SQLite, dropping CONT also drops indCONT, so the later DROP INDEX IF EXISTS finds
		// nothing and has no effect. All contacts and the VER row are lost before onCreate
		// rebuilds and reseeds.
		db.execSQL("DROP TABLE IF EXISTS CONT");
		db.execSQL("DROP TABLE IF EXISTS VER");
		db.execSQL("DROP INDEX IF EXISTS indCONT");
		
		onCreate(db);
	}

}
