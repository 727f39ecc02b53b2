/*
 * Reads and writes geo routes (GEORUTA), their points (DETGEORUTA) and employee route assignments
 * (DET_ASIGNACION_GEORUTA), which are linked by _idGeoRuta. The constructor opens one writable
 * database and keeps it for the object's lifetime. Inserts use ContentValues and deletes append
 * int ids to SQL text. Reads go through AppComponents.sqlQuery with the tag "execdbGeorutas".
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.corp.orders.AppComponents;

public class GeoRouteDao {
	
	//GeoRoute
	//DetGeoRoute
	//Det_AsignacionGeoRuta
	
	GeoRutaDbHelper dbHelper; 
	SQLiteDatabase database;
	
	public GeoRouteDao(Context context){
    	dbHelper = new GeoRutaDbHelper(context);
    	// Opened eagerly, so constructing the object creates or upgrades the database.
    	database = dbHelper.getWritableDatabase();
    }
	
	public Cursor query(String sqlStatement) {
		return AppComponents.sqlQuery.query(sqlStatement, "execdbGeorutas", database);
	}
	
	public void deleteAssignmentDetail(int idAssignment) {
		String sql = "DELETE FROM DET_ASIGNACION_GEORUTA Where _idAsignacionRutaEmpleado=";
		database.execSQL(sql + idAssignment);
	}
	
	public void deleteRouteDetail(int idRoute) {
		String sql = "DELETE FROM DETGEORUTA Where _idGeoRuta=";
		database.execSQL(sql + idRoute);
	}
	
	/**
	 * Removes only the route row; its points and assignments stay unless deleteRouteDetail and
	 * deleteAssignmentDetail are also called.
	 */
	public void deleteRoute(int idRoute) {
		String sql = "DELETE FROM GEORUTA Where _idGeoRuta=";
		database.execSQL(sql + idRoute);
	}
	
	public void insertRoute(int idRoute, String desc, long fecmod) {
		ContentValues valuesForRoute = new ContentValues();
		valuesForRoute.put("_idGeoRuta", idRoute);
		valuesForRoute.put("Descripcion", desc);
		valuesForRoute.put("FechaInsMod", fecmod);
		// SQLiteDatabase.insert reports a failure such as a duplicate key by returning -1, and
		// that result is ignored here.
		database.insert("GEORUTA", null, valuesForRoute);
	}
	
	public void updateRoute(int idRoute, String desc, long fecmod) {
		// Values are bound as arguments, so desc needs no quoting.
		database.execSQL("UPDATE GEORUTA SET Descripcion = ?, FechaInsMod = ? WHERE _idGeoRuta = ?",
				new Object[] { desc, fecmod, idRoute });
	}
	
	public void insertRoutePoint(int idRoutePoint, int idRoute, String latitude, String longitude, int marker) {
		ContentValues valuesForPoint = new ContentValues();
		valuesForPoint.put("_idDetGeoRuta", idRoutePoint);
		valuesForPoint.put("_idGeoRuta", idRoute);
		valuesForPoint.put("Latitud", latitude);
		valuesForPoint.put("Longitud", longitude);
		valuesForPoint.put("Marcador", marker);
		database.insert("DETGEORUTA", null, valuesForPoint);
	}
	
	public void insertAssignment(int idAssignment, int idRoute, int idEmployee, int dayAssigned, long fecmod) {
		ContentValues valuesForAsign = new ContentValues();
		valuesForAsign.put("_idAsignacionRutaEmpleado", idAssignment);
		valuesForAsign.put("_idGeoRuta", idRoute);
		valuesForAsign.put("_idEmpleado", idEmployee);
		valuesForAsign.put("DiaAsignado", dayAssigned);
		valuesForAsign.put("FechaInsMod", fecmod);
		database.insert("DET_ASIGNACION_GEORUTA", null, valuesForAsign);
	}
	
	public int getMaxAssignmentId(int idEmployee) {
		String sql = "Select Max(_idAsignacionRutaEmpleado) from DET_ASIGNACION_GEORUTA" +
				" where _idEmpleado= " + idEmployee;
		Cursor cu = null;
		try {
			cu = this.query(sql);
			// MAX always yields one row, holding NULL when the employee has no assignments. The
			// fallback of 0 covers a null cursor or a failed moveToFirst.
			return cu != null && cu.moveToFirst() ? 
					cu.getInt(0) : 0;
		} finally {
			AppComponents.sqlQuery.closeCursor(cu);
		}
	}
	
	/**
	 * Runs three separate statements without a transaction, so a failure part way leaves earlier
	 * tables emptied.
	 */
	public void clearAll() {
		database.execSQL("DELETE FROM GEORUTA");
		database.execSQL("DELETE FROM DETGEORUTA");
		database.execSQL("DELETE FROM DET_ASIGNACION_GEORUTA");
	}

}
