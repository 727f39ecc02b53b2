/*
 * Creates the version database with tblTablaVersion, keyed by integer id, and tblFechaNumerica,
 * keyed by name, each holding an integer value.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VersionDbHelper extends SQLiteOpenHelper {

 public VersionDbHelper(Context context)
 {
  super(context, "MSC_dbVersionTbls", null, 2);
 }

 @Override
 public void onCreate(SQLiteDatabase db)
 {
  // The placeholder is replaced before the statement runs, so the table is created as
  // tblTablaVersion.
  db.execSQL("CREATE TABLE __TABLE_NAME__ (_id INTEGER PRIMARY KEY, value INTEGER)".replace("__TABLE_NAME__", "tblTablaVersion"));
  db.execSQL("CREATE TABLE tblFechaNumerica (name TEXT PRIMARY KEY, value INTEGER,UNIQUE(name))");
 }

 @Override
 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
 {
  // An upgrade adds only tblFechaNumerica; at version 2 this runs only for files created at
  // version 1.
  db.execSQL("CREATE TABLE tblFechaNumerica (name TEXT PRIMARY KEY, value INTEGER,UNIQUE(name))");
 }
}
