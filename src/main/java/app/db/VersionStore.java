/*
 * Keeps numeric markers in a separate SQLite database: per-entity versions in tblTablaVersion
 * keyed by entity code, and named values in tblFechaNumerica keyed by name. Both setters read the
 * stored value first, then update and fall back to insert when no row matched.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import logging.core.Logger;

public class VersionStore {
	
	private Context C;
	
	private VersionDbHelper dbVer;
	private SQLiteDatabase db;
	

	public VersionStore(Context c)
	{
		this.C = c;
		dbVer = new VersionDbHelper(this.C);
		db = dbVer.getWritableDatabase();						
	}
	
	/**
	 * Returns 0 when no row exists for the code or when the query fails, logging the failure.
	 */
	public long getVersion(SyncEntity p)
	{
		Cursor cVersion=null;
		long resultado = 0;
		try
		{
			cVersion = db.rawQuery("SELECT value FROM tblTablaVersion WHERE _id = " + String.valueOf(p.getCode()) , null);

			if (cVersion.moveToFirst())
			{
				resultado = cVersion.getLong(0);
		    }
			cVersion.close();				
		} catch (Exception e)
		{
			Logger.error(e);
		}	
		return resultado;
	}
	
	/**
	 * Returns false when no row exists for the code or the update fails.
	 */
	public boolean resetVersion(SyncEntity p)
	{
		try
		{
			ContentValues cVal = new ContentValues();
			cVal.put("value", 0);
			return db.update("tblTablaVersion", cVal, "_id = " + p.getCode(), null) > 0;
		} catch (Exception e)
		{
			Logger.error(e);
		}	
		return false;
	}
	
	/**
	 * A value below the stored one is ignored yet reported as success; an equal or higher one is
	 * written. With 50 stored, 40 returns true without writing and 60 updates the row; a missing
	 * row reads as 0.
	 */
	public boolean setVersion(SyncEntity p, long value)
	{
		long result = 0;
				
		long verAct = getVersion(p);
		
		if (value < verAct){
			return true;
        }
		
		ContentValues cVal = new ContentValues();
		cVal.put("value", value);
		
		result = db.update("tblTablaVersion", cVal, "_id = " + p.getCode(), null);
		if (result == 0)
		{
			cVal.put("_id",p.getCode());
			result = db.insert("tblTablaVersion", null, cVal);			
		}
		
		return result > 0;
		
	}
	
	public long getDate(String p)
	{
		Cursor cVersion=null;
		long resultado = 0;
		try
		{
		cVersion = db.rawQuery("SELECT value FROM tblFechaNumerica WHERE name = ?", new String[]{String.valueOf(p)});

		
		if (cVersion.moveToFirst())
		{
			resultado = cVersion.getLong(0);
	    }
		cVersion.close();	
		
		} catch (Exception e)
		{
			Logger.error(e);
		}							
		return resultado;
	}
	
	public boolean setDate(String p, long value, boolean forceUpdate)
	{
		long result = 0;
				
		long verAct = getDate(p);
		
		// A lower value is skipped unless forceUpdate is true. With true the value is always
		// written, even when it is lower (a setting such as the doze level or the server id).
		if (value < verAct && !forceUpdate)
			return true;
		
		ContentValues cVal = new ContentValues();
		cVal.put("value", value);
		
		result = db.update("tblFechaNumerica", cVal, "name = ?", new String[]{String.valueOf(p)});		
		if (result == 0)
		{
			cVal.put("name",p);
			result = db.insert("tblFechaNumerica", null, cVal);			
		}
		
		return result > 0;
		
	}
	
	/**
	 * Empties both tables, so every later read returns 0 until values are set again.
	 */
	public void clearAll()
	{
		db.delete("tblTablaVersion", null, null);
		db.delete("tblFechaNumerica", null, null);
	}
	
	public void close()
	{		
		if (db != null && db.isOpen())
		{
			db.close();	
		}
	}		

}
