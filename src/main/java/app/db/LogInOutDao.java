/*
 * Records login and logout events in LOGINOUT through an AppDbHelper it creates itself. The
 * writable database is opened once in the constructor and reused for every later query, insert and
 * delete.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import helpers.SqlBuilder;
import com.quavebex.corp.orders.AppComponents;

public class LogInOutDao {
	AppDbHelper helper;
	SQLiteDatabase db;
	
	public LogInOutDao( Context context) {
		this.helper=new AppDbHelper(context);
		db = helper.getWritableDatabase();
	}

	public Cursor queryLogInOuts( String query) {
		return AppComponents.sqlQuery.query(query,"execdbLogInOuts", db);		
	}

	/**
	 * bandera is written to InOut as given, with no check on its value.
	 */
	public void insertLogInOut(int idUser, String fechaEntrada, int bandera) {
		ContentValues valuesTable = new ContentValues();
	    valuesTable.put("iduser", idUser);
	    valuesTable.put("fecha", fechaEntrada);
	    valuesTable.put("InOut", bandera);
		db.insert("LOGINOUT", null, valuesTable);
		
	}

	public void deleteLogInOut( int id) {
		
		SqlBuilder.execWithInt("DELETE FROM LOGINOUT WHERE _id=" ,id, db);       
	}

}
