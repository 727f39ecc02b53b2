/*
 * Runs a raw SQL query and copies every row into an in-memory MatrixCursor, reading each column as
 * a string, then closes the source cursor in all cases.
 */
package com.quavebex.corp.msc15.helpers;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.util.MscUtils;

public class SqlQueryHelper {
	public MatrixCursor query(String query, String logTag, SQLiteDatabase db) {
		MatrixCursor matrixCursor = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, null);	
			// add the columns
			matrixCursor = new MatrixCursor(cursor.getColumnNames());
			// add the rows
			String[] stringArray = new String[cursor.getColumnCount()];
			if ( cursor.moveToFirst() ) {  				
				do {					
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						stringArray[i] = cursor.getString(i);
					}		    		
					matrixCursor.addRow(stringArray);
				}while (cursor.moveToNext());
			}
		}catch (Exception e) {
			// On failure the error is logged; the result is null if the failure came before the
			// MatrixCursor existed, otherwise it holds the rows copied so far.
			MscUtils.logError(logTag, (Object) (".fnConsultar:" + e.toString()));
		}finally {
			closeCursor(cursor);
		}
		return matrixCursor;
	}

	public void closeCursor(Cursor cursor) {
		if(cursor != null && !cursor.isClosed()) cursor.close();
	}
}
