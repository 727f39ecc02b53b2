/*
 * One shared SQLite helper for the INTERROGANTE table that hands a single cached writable
 * connection to many callers and counts them. getInstance creates the helper once. Each
 * getWritableDatabase call raises the count and each release lowers it, and the connection closes
 * when the last holder releases, so every get must be paired with one release. onCreate builds the
 * current schema directly, while onUpgrade brings a version 1 file to the same columns.
 */
package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MscDatabase extends SQLiteOpenHelper {
 // Number of callers currently holding the shared database.
 private int openCount = 0;
 private SQLiteDatabase database;
 public static MscDatabase instance = null;

 public static synchronized MscDatabase getInstance(Context context)
 {
  if (instance == null) {
   // Schema version 2, so a file created at version 1 goes through onUpgrade the first time it is
   // opened.
   instance = new MscDatabase(context, "BD_MSC", null, 2);
  }
  return instance;
 }

 public MscDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
 {
  super(context, name, factory, version);
 }

 @Override
 public synchronized SQLiteDatabase getWritableDatabase()
 {
  // Only the first holder opens the connection; later holders get the same object.
  if (this.database == null) {
   this.database = super.getWritableDatabase();
  }
  this.openCount += 1;
  return this.database;
 }

 @Override
 public void onCreate(SQLiteDatabase db)
 {
  // Holds all twelve columns that onUpgrade appends, in the same order, so fresh and upgraded
  // files end with the same column layout.
  db.execSQL("CREATE TABLE INTERROGANTE(id INTEGER, Bateria INTEGER, GSM INTEGER, WifiActivo INTEGER, DataActivo INTEGER, IdTipoData INTEGER, Latitud TEXT, Longitud TEXT, EsGPS INTEGER, FechaMovil TEXT, Version TEXT, IdUsuario INTEGER, ConsecutivoSQLite INTEGER, Altitud TEXT, FechaCoordenada TEXT, EsBluetooth INTEGER, EsModoAvion INTEGER, MarcaDispositivo TEXT, ModeloDispositivo TEXT, EsAppListaBlanca INTEGER, EsModoAhorroBateria INTEGER, VersionSO TEXT, EsUbicacionActivo INTEGER, ProveedoresUbicacion TEXT, Observaciones TEXT )");
 }

 @Override
 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  Timber.i("Migrando %s. Anterior: %d Nueva: %d", new Object[] { "INTERROGANTE", Integer.valueOf(oldVersion), Integer.valueOf(newVersion) });
  if (oldVersion < 2) {
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN Altitud TEXT;");
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN FechaCoordenada TEXT;");
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN EsBluetooth INTEGER;");
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN EsModoAvion INTEGER;");
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN MarcaDispositivo TEXT;");
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN ModeloDispositivo TEXT;");
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN EsAppListaBlanca INTEGER;");
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN EsModoAhorroBateria INTEGER;");
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN VersionSO TEXT;");
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN EsUbicacionActivo INTEGER;");
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN ProveedoresUbicacion TEXT;");
   db.execSQL("ALTER TABLE INTERROGANTE ADD COLUMN Observaciones TEXT;");
  }
 }

 // Closes the shared database once the last holder releases it.
 public synchronized void release() {
  // With three holders, the first two releases only lower the count to 1. The third closes and
  // clears the cached connection, so the next get opens a new one.
  if (this.openCount == 1) {
   super.close();
   this.database = null;
  }
  this.openCount -= 1;
 }
}
