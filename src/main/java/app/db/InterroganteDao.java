/*
 * Stores device-status records in the INTERROGANTE table through a shared MscDatabase. Each method
 * gets the writable database, runs one statement and then calls db.release(). saveInterrogante
 * assigns a local sequence number from MscUtils and returns it. The other methods check whether an
 * id exists, find a user's highest id, or delete by id.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import helpers.SqlBuilder;
import com.quavebex.entidades.InterroganteData;
import com.quavebex.util.MscUtils;
import logging.core.Logger;

public class InterroganteDao {

    
   private MscDatabase db;

public InterroganteDao(MscDatabase db) {	
	this.db=db;
}
	
public int saveInterrogante(InterroganteData data, int IdUsuario){		
	ContentValues valuesTable = new ContentValues();
	// The counter is read here and incremented before the insert, so the returned number equals
	// the stored ConsecutivoSQLite. The counter still advances when the insert fails, because
	// insert returns -1 instead of throwing.
	int consecutivoSqlite                     = MscUtils.getSqliteConsecutive();
	valuesTable.put("id",                     data.id);
	valuesTable.put("Bateria",                data.bateria);
	valuesTable.put("GSM",                    data.gsm);
	valuesTable.put("WifiActivo",             data.wifiOnline);
	valuesTable.put("DataActivo",             data.dataOnline);
	valuesTable.put("IdTipoData",             data.idTipoData);
	valuesTable.put("Latitud",                data.latitud);
	valuesTable.put("Longitud",               data.longitud);
	valuesTable.put("EsGPS",                  data.esGPS);
	valuesTable.put("FechaMovil",             data.fechaMovil);
    SqlBuilder.putStringAndInt(valuesTable, "Version",     data.version, IdUsuario, "IdUsuario"); valuesTable.put("ConsecutivoSQLite", consecutivoSqlite);
	valuesTable.put("Altitud",                data.altitud);
	valuesTable.put("FechaCoordenada",        data.fechaCoordenada);
	valuesTable.put("EsBluetooth",            data.esBluetooth);
	valuesTable.put("EsModoAvion",            data.esModoAvion);
	valuesTable.put("MarcaDispositivo",       data.marcaDispositivo);
	valuesTable.put("ModeloDispositivo",      data.modeloDispositivo);
	valuesTable.put("EsAppListaBlanca",       data.esAppListaBlanca);
	valuesTable.put("EsModoAhorroBateria",    data.esModoAhorroBateria);
	valuesTable.put("VersionSO",              data.versionSO);
	valuesTable.put("EsUbicacionActivo",      data.esUbicacionActivo);
	valuesTable.put("ProveedoresUbicacion",   data.proveedoresUbicacion);
	valuesTable.put("Observaciones",          data.getObservaciones());
	
	MscUtils.incrementSqliteConsecutive();
	
	db.getWritableDatabase().insert("INTERROGANTE", null, valuesTable);
	db.release();
	
	return consecutivoSqlite;
 }

public boolean existsInterrogante(int id) {
    boolean existe=false;
    Cursor cursor = null;
    try {
        cursor = db.getWritableDatabase().rawQuery(
                "Select id" +
                        " from INTERROGANTE where id= "+id, null);
        if(cursor.moveToFirst())
           existe=true;		
    } catch (Exception e) {
        Logger.log(e);
    }
    finally {
    	// These steps sit in finally, so the cursor is closed and the database released whether
    	// the query succeeds or throws.
    	if (cursor!=null)
    		cursor.close();
        db.release();
    }
    
     return existe;		
}

public int maxInterroganteIdByUser(int idUsuario) {

	Cursor cursor = null;
	int id=0;
	try {
		// Max(id) is NULL for a user with no rows; coalesce turns that into 0. A query error is
		// only logged and also leaves id at 0.
		cursor= db.getWritableDatabase().rawQuery("Select coalesce(Cast(Max(id) as INTEGER),0)"
				+ " from INTERROGANTE where IdUsuario= "+idUsuario, null);
				
		if(cursor.moveToFirst())
			id=cursor.getInt(0);
		
	} catch (Exception e) {
		Logger.log(e);
	}
	
	finally{		
		if(cursor!=null)
			cursor.close();
	     db.release();
	}
		return  id;		

}

public void deleteInterrogante(int id) {
	SqlBuilder.execWithInt( "DELETE FROM INTERROGANTE where id=" , id, db.getWritableDatabase());	
	db.release();
}

	
}
