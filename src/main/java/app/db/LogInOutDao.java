package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.common.db.helpers.Strings;
import com.quavebex.corp.orders.CursorUtils;

/**
 * Holds one writable handle to the LOGINOUT database for the lifetime of this DAO.
 */
public class LogInOutDao {
	LogInOutHelper helper;
	SQLiteDatabase db;
	
	public LogInOutDao( Context context) {
		this.helper=new LogInOutHelper(context);
		// The database is opened here, in the constructor, so it is already open before any query
		// or insert call.
		db = helper.getWritableDatabase();
	}

	public Cursor queryLogInOuts( String query) {
		return CursorUtils.executeQuery(query,"execdbLogInOuts", db);		
	}

	public void insertLogInOut(int idUser, String fechaEntrada, int bandera) {
		ContentValues valuesTable = new ContentValues();
	    valuesTable.put("iduser", idUser);
	    valuesTable.put("fecha", fechaEntrada);
	    valuesTable.put("InOut", bandera);
		db.insert("LOGINOUT", null, valuesTable);
		
	}

	/**
	 * Deletes by _id.
	 */
	public void deleteLogInOut( int id) {
		
		Strings.execWithId("DELETE FROM LOGINOUT WHERE _id=" ,id, db);       
	}

}
