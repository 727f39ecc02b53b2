/*
 * Owns the "MSC_Georutas" database of routes, route points and per-employee route assignments. Any
 * version change drops all three tables and recreates them empty through onCreate, so stored rows
 * do not survive an upgrade.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import logging.core.Logger;

public class GeoRutaDbHelper extends SQLiteOpenHelper {


	 /**
	  * The statements are kept as instance fields, so onCreate and the rebuild in onUpgrade run
	  * exactly the same definitions.
	  */
	 String  georutaSql = "CREATE TABLE GEORUTA(_idGeoRuta INTEGER, Descripcion TEXT, FechaInsMod INTEGER)",
			 	detGeorutaSql = "CREATE TABLE DETGEORUTA(_idDetGeoRuta INTEGER, _idGeoRuta INTEGER, Latitud TEXT, Longitud TEXT, Marcador INTEGER)",
				asignacionGeorutaSql = "CREATE TABLE DET_ASIGNACION_GEORUTA(_idAsignacionRutaEmpleado INTEGER, _idGeoRuta INTEGER, _idEmpleado INTEGER, DiaAsignado INTEGER, FechaInsMod INTEGER)";

	public GeoRutaDbHelper(Context context) {
		super(context, "MSC_Georutas", null, 1);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		try {
			
            db.execSQL    (georutaSql);
            db.execSQL    (detGeorutaSql);
            db .execSQL    (asignacionGeorutaSql);
			
		} catch (Exception e) {
			Logger.log(e);
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int vAnterior, int vNueva) {

		db.execSQL("DROP TABLE IF EXISTS GEORUTA");
		db.execSQL("DROP TABLE IF EXISTS DETGEORUTA");
		db.execSQL("DROP TABLE IF EXISTS DET_ASIGNACION_GEORUTA");
		
		// Recreates the tables after the drops; IF EXISTS lets the drops pass even when a table is
		// missing.
		onCreate(db);

	}

}
