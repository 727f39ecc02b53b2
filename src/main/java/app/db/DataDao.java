/*
 * Wraps an SQLite database, reached through AccountsDbHelper, with insert, update, delete, list
 * and max-value helpers for the CNTAS table and for lookup tables keyed by ide, idu or a parent
 * id. Editing one CNTAS row goes through the scratch table TMPCNTAS: copyCntasToTmp empties it and
 * writes one row, each setTmp* method overwrites a column on every TMPCNTAS row, and
 * updateCntasFromTmp or insertCntasFromTmp write that row back to CNTAS. The VER table holds a fec
 * value per tb name and idu; initVerRows creates those rows, getVerFechas reads them and
 * setVerFecha* change them. Writers open the writable database and then call the helper's
 * release(), while several list methods return open cursors that the caller must close.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.corp.msc15.items.model.AccountModel;
import logging.core.Logger;

import java.util.ArrayList;

/**
 * Stateless apart from the helper: every method opens the database on demand, so instances can be
 * created per screen without extra setup.
 */
public class DataDao {
	/**
	 * The one helper shared by all methods; no SQLiteDatabase reference is kept between calls,
	 * each method asks the helper again.
	 */
	AccountsDbHelper dbHelper;
	/**
	 * Builds the helper from the given context; no database is opened until a method first calls
	 * getWritableDatabase.
	 */
	public DataDao(Context context){
		this.dbHelper = new AccountsDbHelper(context);
	}
	
	//PUBLIC
	public void deleteTcue(int id) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		// The integer id is spliced into the SQL text; an id with no row deletes nothing and
		// raises no error.
		db.execSQL("DELETE FROM TCUE where _id="+ id);
		// Same open-then-release pattern as every other single-statement writer in this class.
		dbHelper.release();
	}
	public void deleteTipvisNiv2(int id) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		// Removes only the TIPVISNIV2 row itself; TIPVISNIV3 rows whose idtipvis2 equals this id
		// are not touched by this method.
		db.execSQL("DELETE FROM TIPVISNIV2 Where _id=" + id);
		dbHelper.release();
	}
	public void deleteTipvisNiv3(int id) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		// Deletes one TIPVISNIV3 row by its _id.
		db.execSQL("DELETE FROM TIPVISNIV3 Where _id=" + id);
		dbHelper.release();
	}
	public void deleteTipvis(int id) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes only the TIPVIS row; TIPVISNIV2 rows whose idtipvis equals this id are left as
		// they are.
		db.execSQL("DELETE FROM TIPVIS Where _id=" + id );
		dbHelper.release();
	}
	public void setTmpIdsreg(int idSreg) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The UPDATE has no WHERE clause, so it writes idsreg on every TMPCNTAS row; after
        // copyCntasToTmp there is one row, which makes this a single-field edit of that draft.
        db.execSQL("UPDATE TMPCNTAS SET idsreg= " + idSreg);
		dbHelper.release();
	}
	public void setTmpIdtc(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Like setTmpIdsreg, this changes idtc on every TMPCNTAS row; the int is spliced into the
        // SQL rather than bound.
        db.execSQL("UPDATE TMPCNTAS SET idtc= " + id);
		dbHelper.release();
	}
	// Copies the query result into an in-memory cursor
	public Cursor runQuery(String query){
		Cursor curTmp = null;
		MatrixCursor matrixCursor = null;
		SQLiteDatabase db = null;
		try{	
			// The helper is not released here, so the returned matrix cursor is the only thing the
			// caller needs to close.
			db = dbHelper.getWritableDatabase();	
			curTmp = db.rawQuery(query,null);	
			// Column names come from the live cursor, so the matrix cursor has the same columns
			// even when the query returns no rows.
			matrixCursor = new MatrixCursor(curTmp.getColumnNames());
	        // One array sized to the column count is refilled for each row before it is passed to
	        // addRow.
	        String[] vals = new String[curTmp.getColumnCount()];
	        if (curTmp.moveToFirst()){
	            do {
	            	for (int i=0;i<curTmp.getColumnCount();i++)
					    vals[i] = curTmp.getString(i);
	            	matrixCursor.addRow(vals); 
	            } while (curTmp.moveToNext());
	        }
	        // The live cursor is closed on the success path; only the matrix copy leaves this
	        // method.
	        curTmp.close();
		}catch(Exception e){
			// On failure the error is logged and the method returns what matrixCursor held: null
			// if the failure came before it was built, or a partly filled copy if it came during
			// the row loop.
			Logger.logError(e);
			if(curTmp != null && !curTmp.isClosed()) 
				curTmp.close();
		}
		return matrixCursor;
	}
	public void releaseDatabase() {
		// Exposes the helper's release for callers of methods that do not release it themselves,
		// such as the list queries that hand back open cursors.
		dbHelper.release();
	}
	public void insertTipvisNiv3(int id, String desc, long fecha,int idTipvisNiv2, int ide) {
		ContentValues cv = new ContentValues();
		// The caller chooses _id; getTipvisNiv3MaxValues reports the current largest _id and
		// fechanum for an ide.
		cv.put("_id", id);
		cv.put("_desc", desc);
		cv.put("fechanum", fecha);
		cv.put("idtipvis2", idTipvisNiv2);		
		cv.put("ide", ide);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert reports a failure by returning -1 instead of throwing, and that
		// return value is not checked here.
		db.insert("TIPVISNIV3", null, cv);
		dbHelper.release();
	}
	public void updateTipvisNiv3(int id, String desc, long fecha,int idTipvisNiv2, int ide) {
		ContentValues cv = new ContentValues();
		cv.put("_desc", desc);
		cv.put("fechanum", fecha);
		cv.put("idtipvis2", idTipvisNiv2);
		cv.put("ide", ide);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// _id appears only in the where clause, not in the values, so the key never changes; an
		// absent id updates zero rows.
		db.update("TIPVISNIV3", cv, "_id=" + id, null);		
		dbHelper.release();
	}
	public void insertTipvis(int id, String desc, long fecha, int ide, int muestraLinea) {
		ContentValues cv = new ContentValues();
		// Same shape as insertTipvisNiv3, with muestralinea in place of a parent id.
		cv.put("_id", id);
		cv.put("_desc", desc);
		cv.put("fechanum", fecha);
		cv.put("ide", ide);		
		cv.put("muestralinea", muestraLinea);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.insert("TIPVIS", null, cv);
		dbHelper.release();
	}
	public void updateTipvis(int id, String desc, long fecha, int ide, int muestraLinea) {
		ContentValues cv = new ContentValues();
		cv.put("_desc", desc);
		cv.put("fechanum", fecha);
		cv.put("ide", ide);		
		cv.put("muestralinea", muestraLinea);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Matches on _id alone; ide is rewritten along with the other columns.
		db.update("TIPVIS", cv, "_id=" + id, null);		
		dbHelper.release();
	}
	public void insertSreg(int id, String desc, int idr) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("_desc", desc);
		cv.put("idr", idr);		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SREG rows link to a parent through idr, which listSregByIdr and getSregIdr read back.
		db.insert("SREG", null, cv);
		dbHelper.release();
	}
	public void updateSreg(int id, String desc, int idr) {
		ContentValues cv = new ContentValues();
		cv.put("_desc", desc);
		cv.put("idr", idr);		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rewrites _desc and idr for the given _id; zero rows change if the id is absent.
		db.update("SREG", cv, "_id=" + id, null);
		dbHelper.release();
	}
	public void replaceCuenta(int id, String desc, int ide) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("_desc", desc);
		cv.put("ide", ide);
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// replace issues INSERT OR REPLACE, so when these values conflict with a uniqueness
		// constraint the old TCUE row is removed and this one inserted; otherwise it is a plain
		// insert.
		db.replace("TCUE", null, cv);
		dbHelper.release();
	}
	public Cursor listSececo(int ide) {
		Cursor cur = null;
		try{	
			// collate nocase sorts descriptions without regard to ASCII letter case, so "alpha"
			// and "Beta" sort as a, b.
			String query = "Select _id, _desc FROM SECECO where ide=" + ide
							+ " order by _desc collate nocase";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The cursor is returned open and the helper is not released; the caller closes it. A
			// failed query returns null.
			cur = db.rawQuery(query, null);				
		}catch(Exception e){
			Logger.logError(e);
		}
		return cur;				
	}
	public void setTmpEmail(String email) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The value is bound as a parameter, so quotes in the text need no escaping; as with the
		// other setTmp* methods every TMPCNTAS row is updated.
		db.execSQL("UPDATE TMPCNTAS SET email= ?", new Object[]{ email });
		dbHelper.release();
	}
	public Cursor listTipvis(int ide) {
		Cursor cur = null;
		try{	
			String query = "SELECT _id, _desc, muestralinea FROM TIPVIS" +
					" WHERE ide="+ ide + " ORDER BY _desc ASC";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);							
		}catch(Exception e){
			Logger.logError(e);
		}
		return cur;
	}
	public Cursor listTipvisNiv2(int idTipvis) {
		Cursor cur = null;
		try{	
			// DISTINCT collapses rows whose _id and _desc pair is identical; the rows are filtered
			// by parent idtipvis.
			String query = "SELECT DISTINCT _id, _desc FROM TIPVISNIV2" +
					" WHERE idtipvis="+ idTipvis  + " ORDER BY _desc ASC";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);				
		}catch(Exception e){
			Logger.logError(e);
		}
		return cur;
	}
	public Cursor listTipvisNiv3(int idTipvisNiv2) {
		Cursor cur = null;
		try{	
			// Filters on the parent column idtipvis2 and sorts case-sensitively like
			// listTipvisNiv2.
			String query = "SELECT DISTINCT _id, _desc FROM TIPVISNIV3" +
					" WHERE idtipvis2="+ idTipvisNiv2 + " ORDER BY _desc ASC";							
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);				
		}catch(Exception e){
			Logger.logError(e);
		}
		return cur;
	}
	public void setTmpSite(String site) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Bound parameter; every TMPCNTAS row receives the new site.
		db.execSQL("UPDATE TMPCNTAS SET site= ?", new Object[]{ site });
		dbHelper.release();
	}
	public void setTmpPbx(String pbx) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Bound parameter; every TMPCNTAS row receives the new pbx.
		db.execSQL("UPDATE TMPCNTAS SET pbx= ?", new Object[]{ pbx });
		dbHelper.release();
	}
	public long[] getSececoMaxValues(int ide) {
		// vals[0] receives the largest _id and vals[1] the largest fechanum for the ide.
		long[] vals = new long[2];
		Cursor cur = null;
		try{	
			// Max is taken first and its result then cast to INTEGER; coalesce turns the NULL of
			// an empty match into 0, so an ide with no SECECO rows returns {0, 0}.
			String query = "Select coalesce(Cast(Max(_id) as INTEGER),0), " +
								"coalesce(Cast(Max(fechanum) as INTEGER),0)  from SECECO" +
								" where ide=" + ide;
			SQLiteDatabase db = dbHelper.getWritableDatabase();    		    
			cur = db.rawQuery(query,null);	
			// An aggregate query without GROUP BY returns one row, so this branch is the normal
			// path.
			if(cur.moveToFirst()){
				vals[0] = cur.getLong(0);
				vals[1] = cur.getLong(1);			
			}
		}catch(Exception e){
			// A failure also yields {0, 0}, so the result alone does not tell an error from an
			// empty match.
			vals[0] = 0;
			vals[1] = 0;
			Logger.logError(e);
		}finally{
			// Closes the cursor and releases the helper on both the success and the failure path.
			if(cur != null)cur.close();
			dbHelper.release();
		}
		return vals;
	}
	public long[] getTipvisNiv2MaxValues(int ide) {
		// Same two-value result as getSececoMaxValues, read from TIPVISNIV2 for the given ide.
		long[] vals = new long[2];
		Cursor cur = null;
		try{
			String query = "Select coalesce(Cast(Max(_id) as INTEGER),0), " +
								"coalesce(Cast(Max(fechanum) as INTEGER),0)  from TIPVISNIV2" +
								" where ide=" + ide;
			SQLiteDatabase db = dbHelper.getWritableDatabase();    		    
			cur = db.rawQuery(query,null);	
			if(cur.moveToFirst()){
				vals[0] = cur.getLong(0);
				vals[1] = cur.getLong(1);			
			}
		}catch(Exception e){
			vals[0] = 0;
			vals[1] = 0;
			Logger.logError(e);
		}finally{
			if(cur != null)cur.close();
			dbHelper.release();
		}
		return vals;
	}
	public long[] getTipvisNiv3MaxValues(int ide) {
		// Same two-value result as getSececoMaxValues, read from TIPVISNIV3 for the given ide.
		long[] vals = new long[2];
		Cursor cur = null;
		try{
			String query = "Select coalesce(Cast(Max(_id) as INTEGER),0), "  +
								"coalesce(Cast(Max(fechanum) as INTEGER),0)  from TIPVISNIV3" +
								" where ide=" + ide;
			SQLiteDatabase db = dbHelper.getWritableDatabase();    		    
			cur = db.rawQuery(query,null);	
			if(cur.moveToFirst()){
				vals[0] = cur.getLong(0);
				vals[1] = cur.getLong(1);			
			}
		}catch(Exception e){
			vals[0] = 0;
			vals[1] = 0;
			Logger.logError(e);
		}finally{
			if(cur != null)cur.close();
			dbHelper.release();
		}
		return vals;
	}
	public long[] getTipvisMaxValues(int ide) {
		// Same two-value result as getSececoMaxValues, read from TIPVIS for the given ide.
		long[] vals = new long[2];
		Cursor cur = null;
		try{	
			String query = "Select coalesce(Cast(Max(_id) as INTEGER),0), " +
								"coalesce(Cast(Max(fechanum) as INTEGER),0)  from TIPVIS" +
								" where ide=" + ide;
			SQLiteDatabase db = dbHelper.getWritableDatabase();    		    
			cur = db.rawQuery(query,null);	
			if(cur.moveToFirst()){
				vals[0] = cur.getLong(0);
				vals[1] = cur.getLong(1);			
			}
		}catch(Exception e){
			vals[0] = 0;
			vals[1] = 0;
			Logger.logError(e);
		}finally{
			if(cur != null)cur.close();
			dbHelper.release();
		}
		return vals;
	}
	
	public Cursor getCntasListaCategoria(int idu) {
		Cursor cur = null;
		try{
			String query = "Select  IdLista,IdCategoria " +
							" from CNTAS where _id=" + idu; 
			// Goes through runQuery, so the result is an in-memory copy with every value as text
			// and the live cursor already closed; it is null if runQuery failed before building
			// it.
			cur = runQuery(query);
		}catch(Exception e){
			Logger.logError(e);
		}
		return cur;
	}
	public void deleteCdd(int id) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes one CDD row by its unquoted integer _id.
		db.execSQL("DELETE FROM CDD Where _id=" +id);
		dbHelper.release();
	}
	public void deleteCntas(int id) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The id is wrapped in quotes here, making it a text literal, while the other delete
		// methods splice the number unquoted.
		db.execSQL("DELETE FROM CNTAS where _id='"+id+"'");		
		dbHelper.release();
	}
	public void deleteReg(int id) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes one REG row by _id; SREG rows whose idr points at it are not removed by this
		// method.
		db.execSQL("DELETE FROM REG Where _id=" +id);
		dbHelper.release();
	}
	public void deleteSececo(int id) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes one SECECO row by its _id.
		db.execSQL("DELETE FROM SECECO Where _id=" +id);
		dbHelper.release();
	}
	public void deleteSreg(int id) {		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes one SREG row by its _id.
		db.execSQL("DELETE FROM SREG Where _id=" +id);
		dbHelper.release();
	}
	public void updateTipvisNiv2(int id, String desc, long fecha,
			int idTipvis, int ide) {
		ContentValues cv = new ContentValues();
		cv.put("_desc", desc);
		cv.put("fechanum", fecha);
		cv.put("idtipvis", idTipvis);
		cv.put("ide", ide);		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rewrites description, fechanum, parent idtipvis and ide for the given _id; the key stays
		// the same.
		db.update("TIPVISNIV2", cv, "_id=" + id, null);		
		dbHelper.release();
	}
	public void setTmpDir(String dir) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Bound parameter; every TMPCNTAS row receives the new dir.
		db.execSQL("UPDATE TMPCNTAS SET dir= ?", new Object[]{ dir });
		dbHelper.release();
	}
	public Cursor listSregByIdr(int idr) {
		Cursor cur = null;
		try{	
			// Children of one REG-side id are listed through idr, sorted with nocase; the cursor
			// is returned open.
			String query = "Select _id, _desc FROM SREG where idr=" + idr + " Order by _desc collate nocase";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);				
		}catch(Exception e){
			Logger.logError(e);
		}
		return cur;
	}
	
	public void setTmpFax(String fax) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Bound parameter; every TMPCNTAS row receives the new fax.
		db.execSQL("UPDATE TMPCNTAS SET fax= ?", new Object[]{ fax });
		dbHelper.release();
	}
	public void setTmpImgurl(String imgurl) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Bound parameter; every TMPCNTAS row receives the new imgurl.
		db.execSQL("UPDATE TMPCNTAS SET imgurl= ?", new Object[]{ imgurl });
		dbHelper.release();
	}
	public void setTmpNom(String nom) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Bound parameter; every TMPCNTAS row receives the new nom.
		db.execSQL("UPDATE TMPCNTAS SET nom= ?", new Object[]{ nom });
		dbHelper.release();
	}
	public Cursor listCuenta(int ide) {
		Cursor cur = null;
		try{	
			// Lists TCUE rows for an ide in nocase order; null on a failed query, otherwise an
			// open cursor for the caller to close.
			String query = "Select _id, _desc FROM TCUE where ide=" + ide + " order by _desc collate nocase";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);
		}catch(Exception e){
			Logger.logError(e);
		}
		return cur;
	}
	
	public int getDetruteroMaxId(int idUsuario) {
		int max = 0;
		Cursor cur = null;
		try {
			// Filters on idUsuario rather than ide; a user with no DETRUTERO rows yields 0 through
			// coalesce.
			String query = "Select coalesce(Cast(Max(_id) as INTEGER),0) from DETRUTERO where idUsuario = " + idUsuario;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);
			if (cur.moveToFirst()){
				// getInt reads the cast maximum; a failure leaves max at 0 as well.
				max = cur.getInt(0);
			}
		} catch (Exception e) {
			Logger.logError(e);
		}finally{
			if(cur != null)cur.close();
			dbHelper.release();
		}
		return max;		
	}

	public void setTmpCel(String cel) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Bound parameter; every TMPCNTAS row receives the new cel.
		db.execSQL("UPDATE TMPCNTAS SET cel= ?", new Object[]{ cel });
		dbHelper.release();
	}
	public void updateCdd(int id, String desc, int ide) {
		ContentValues cv = new ContentValues();
		// Unlike the other updates, _id is also put in the values; it equals the id in the where
		// clause, so the key does not change.
		cv.put("_id", id);
		cv.put("_desc", desc);
		cv.put("ide", ide);		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("CDD", cv, "_id=" +id, null);		
		dbHelper.release();
	}
	public void updateReg(int id, String desc, int ide) {
		ContentValues cv = new ContentValues();
		cv.put("_desc", desc);
		cv.put("ide", ide);		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rewrites _desc and ide of the REG row with this _id.
		db.update("REG", cv, "_id=" +id, null);		
		dbHelper.release();
	}
	public void copyCntasToTmp(String id) {
		Cursor cur = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// TMPCNTAS is emptied before the try, so if the query or insert throws, the exception
		// leaves after the finally block with TMPCNTAS empty.
		db.execSQL("DELETE FROM TMPCNTAS");
		try{	  
			String query = "SELECT * FROM CNTAS WHERE _id=?";
			// The id is bound as a parameter, so any string is compared safely against CNTAS._id.
			cur = db.rawQuery(query, new String[]{ String.valueOf(id) });
		    ContentValues cv = new ContentValues();
		    if (cur.moveToFirst()) {
		    	// _id is stored as the caller's string, not re-read from the CNTAS row.
		    	cv.put("_id",id);
		    	cv.put("nom", cur.getString(cur.getColumnIndex("nom")));
		    	cv.put("ruc", cur.getString(cur.getColumnIndex("ruc")));
		    	cv.put("tel", cur.getString(cur.getColumnIndex("tel")));
		    	cv.put("cel", cur.getString(cur.getColumnIndex("cel")));
		    	cv.put("pbx", cur.getString(cur.getColumnIndex("pbx")));
		    	cv.put("fax", cur.getString(cur.getColumnIndex("fax")));
				cv.put("dir", cur.getString(cur.getColumnIndex("dir")));
				cv.put("email", cur.getString(cur.getColumnIndex("email")));
				cv.put("site", cur.getString(cur.getColumnIndex("site")));
				cv.put("imgurl", cur.getString(cur.getColumnIndex("imgurl")));
				cv.put("idcdd", cur.getInt(cur.getColumnIndex("idcdd")));
				cv.put("cdd", cur.getString(cur.getColumnIndex("cdd")));
				cv.put("lat", cur.getString(cur.getColumnIndex("lat")));
				cv.put("lng", cur.getString(cur.getColumnIndex("lng")));
				cv.put("ide", cur.getInt(cur.getColumnIndex("ide")));
				cv.put("cod", cur.getString(cur.getColumnIndex("cod")));
				cv.put("idtc", cur.getInt(cur.getColumnIndex("idtc")));
				cv.put("idsreg", cur.getInt(cur.getColumnIndex("idsreg")));
				/* subcategorias */
				cv.put("idsector", cur.getInt(cur.getColumnIndex("idsector")));
				cv.put("sector", cur.getString(cur.getColumnIndex("sector")));
				/* categorias */
				cv.put("IdCategoria", cur.getInt(cur.getColumnIndex("IdCategoria")));
				cv.put("IdLista", cur.getInt(cur.getColumnIndex("IdLista")));
				cv.put("Lista", cur.getString(cur.getColumnIndex("Lista")));
				/* fin categorias */
		    }else{
		    	cv.put("_id", 0);
		    	cv.put("nom", "");
		    	cv.put("ruc", "");
		    	cv.put("tel", "");
		    	cv.put("cel", "");
		    	cv.put("pbx", "");
		    	cv.put("fax", "");
				cv.put("dir", "");
				cv.put("email", "");
				cv.put("site", "");
				cv.put("imgurl", "");
				cv.put("idcdd", "");
				cv.put("cdd", "");
				cv.put("lat", "");
				cv.put("lng", "");
				cv.put("ide", 0);
				cv.put("cod", "");
				cv.put("idtc", 0);
				cv.put("idsreg", 0);
				/* subcategorias */
				cv.put("idsector", 0);
				cv.put("sector", "");
				/* categorias */
				cv.put("IdCategoria", 0);
				cv.put("IdLista", 0);
				cv.put("Lista", "");
				/* fin categorias */
		    }
		    // Exactly one row is inserted on either branch, which is the row the setTmp* methods
		    // and the write-back methods work on.
		    db.insert("TMPCNTAS", null, cv);
		}finally{
    		if(cur != null)cur.close();
        	dbHelper.release();
		}	
	}

	public int getSregIdr(int idu) {
		int res = 0;
		Cursor cur = null;
		try {
			// Returns 0 both when no SREG row has this _id and when the query throws.
			String query = "Select idr FROM SREG where _id=" + idu; 
			cur = dbHelper.getWritableDatabase().rawQuery(query, null);			
			if(cur.moveToFirst()){
				res = cur.getInt(0);
			}
			cur.close();
		} catch (Exception e) {
			Logger.logError(e);
		}finally{
			// Closing again in finally covers the path where an exception skipped the close above.
			if(cur != null)cur.close();
		}
		return res;
	}

	public void setTmpCod(String cod) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Bound parameter; every TMPCNTAS row receives the new cod.
		db.execSQL("UPDATE TMPCNTAS SET cod= ?", new Object[]{ cod });
		dbHelper.release();
	}

	public void updateSececo(int id, String desc, long fecha, int ide) {
		ContentValues cv = new ContentValues();
		cv.put("_desc", desc);
		cv.put("fechanum", fecha);
		cv.put("ide", ide);		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rewrites _desc, fechanum and ide of the SECECO row with this _id.
		db.update("SECECO", cv, "_id=" + id, null);		
		dbHelper.release();
	}

	public void insertCdd(int id, String desc, int ide) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("_desc", desc);
		cv.put("ide", ide);		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The caller supplies _id; getMaxId("CDD", ide) reports the largest existing one for an
		// ide.
		db.insert("CDD", null, cv);
		dbHelper.release();
	}

	public void insertReg(int id, String desc, int ide) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("_desc", desc);
		cv.put("ide", ide);		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The caller supplies _id; getMaxId("REG", ide) reports the largest existing one for an
		// ide.
		db.insert("REG", null, cv);
		dbHelper.release();
	}

	public Cursor listReg(int ide) {
		Cursor cur = null;
		try{	
			// Same shape as listCuenta, over REG; the cursor is returned open.
			String query = "Select _id, _desc FROM REG where ide=" + ide + " Order by _desc collate nocase";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);				
		}catch(Exception e){
			Logger.logError(e);
		}
		return cur;
	}
	
	public void updateCntasFromTmp(String id) {
		Cursor cur = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try{
			// Only the first TMPCNTAS row is read, which after copyCntasToTmp is the only one.
			String query = "SELECT * FROM TMPCNTAS";
			cur = db.rawQuery(query,null);
			ContentValues cv;
			cv = new ContentValues();
			// If TMPCNTAS has no rows, cv stays empty and SQLiteDatabase.update throws
			// IllegalArgumentException, which escapes after the finally block.
			if (cur.moveToFirst()) {
				cv.put("nom", cur.getString(cur.getColumnIndex("nom")));
				cv.put("ruc", cur.getString(cur.getColumnIndex("ruc")));
				cv.put("tel", cur.getString(cur.getColumnIndex("tel")));
				cv.put("cel", cur.getString(cur.getColumnIndex("cel")));
				cv.put("pbx", cur.getString(cur.getColumnIndex("pbx")));
			    cv.put("fax", cur.getString(cur.getColumnIndex("fax")));
				cv.put("dir", cur.getString(cur.getColumnIndex("dir")));
				cv.put("email", cur.getString(cur.getColumnIndex("email")));
				cv.put("site", cur.getString(cur.getColumnIndex("site")));
				cv.put("imgurl", cur.getString(cur.getColumnIndex("imgurl")));
				cv.put("idcdd", cur.getInt(cur.getColumnIndex("idcdd")));
				cv.put("cdd", cur.getString(cur.getColumnIndex("cdd")));
				cv.put("lat", cur.getString(cur.getColumnIndex("lat")));
				cv.put("lng", cur.getString(cur.getColumnIndex("lng")));
				cv.put("ide", cur.getInt(cur.getColumnIndex("ide")));
				cv.put("cod", cur.getString(cur.getColumnIndex("cod")));
				cv.put("idtc", cur.getInt(cur.getColumnIndex("idtc")));
				cv.put("idsreg", cur.getInt(cur.getColumnIndex("idsreg")));
				/* subcategorias */
				cv.put("idsector", cur.getInt(cur.getColumnIndex("idsector")));
				cv.put("sector", cur.getString(cur.getColumnIndex("sector")));
				// tag is set to 2 on every write-back, whatever the draft held; insertCntasFromTmp
				// sets 1 for new rows instead.
				cv.put("tag", 2);
				/* categorias */
				cv.put("IdCategoria", cur.getInt(cur.getColumnIndex("IdCategoria")));
				cv.put("IdLista", cur.getInt(cur.getColumnIndex("IdLista")));
				cv.put("Lista", cur.getString(cur.getColumnIndex("Lista")));
				/* fin categorias */
			}
			// The target row is chosen by the caller's id, not by the _id stored in TMPCNTAS, and
			// the id is bound as a parameter.
			db.update("CNTAS", cv, "_id=?", new String[]{ id });
		}finally{
    		if(cur != null)cur.close();
        	dbHelper.release();
		}
	}
	public void setTmpRuc(String ruc) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("UPDATE TMPCNTAS SET ruc= ?", new Object[]{ ruc });
		// Bound parameter; every TMPCNTAS row receives the new ruc.
		dbHelper.release();	
	}
	public void setTmpTel(String tel) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("UPDATE TMPCNTAS SET tel= ?", new Object[]{ tel });
		// Bound parameter; every TMPCNTAS row receives the new tel.
		dbHelper.release();		
	}
	public void insertTipvisNiv2(int id, String desc, long fecha,
			int idTipvis, int ide) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("_desc", desc);
		// The caller supplies _id; getTipvisNiv2MaxValues reports the current largest _id and
		// fechanum for an ide.
		cv.put("fechanum", fecha);
		cv.put("idtipvis", idTipvis);	
		cv.put("ide", ide);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.insert("TIPVISNIV2", null, cv);
		dbHelper.release();
	}
	public void insertDetrutero(int id, int idCuenta, int idUsuario, int idDia, int orden) {
		ContentValues cv = new ContentValues();
		// Column names are matched by SQLite without regard to case, so IdUsuario here is the
		// idUsuario column that getDetruteroMaxId filters on.
		cv.put("_id", id);
		cv.put("IdCuenta", idCuenta);
		cv.put("IdUsuario", idUsuario);
		cv.put("IdDia", idDia);	
		cv.put("Orden", orden);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.insert("DETRUTERO", null, cv);
		dbHelper.release();
	}
	public AccountModel getCntasByIdMovil(String idMovil) {
		// Starting from an empty model means a missing idMovil or a failed query returns a blank
		// AccountModel rather than null.
		AccountModel cntas = new AccountModel();
		Cursor cur = null;
		try {
			String query = "Select _id, nom, tel, email, imgurl, idMovil, tag, tipo, ruc, cel, pbx, fax, dir, cod, site, lat, lng from CNTAS " + 
							"where idMovil = ?";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, new String[]{ String.valueOf(idMovil) });
			// cursorToCntas closes the cursor itself; the finally below closes it only if that did
			// not happen.
			cntas = cursorToCntas(cur);
		} catch (Exception e) {
			Logger.logError(e);
		}finally {
			if(cur != null && !cur.isClosed())cur.close();
		}
		return cntas;
	}
	public void setTmpSector(int idSector, String sector) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The sector text is bound while the int idSector is spliced into the SQL; both columns
		// change on every TMPCNTAS row.
		db.execSQL("UPDATE TMPCNTAS SET sector= ?, idsector=" + idSector, new Object[]{ sector });
		dbHelper.release();	
	}
	public Cursor getCntasCursorByIdu(int idu) {
		Cursor cur = null;
		try{
			String query = "Select _id, nom, tel, email, imgurl, idMovil," +
							"IdCategoria,IdLista,Lista, tag, tipo from CNTAS where idu = " +  idu +
							" order by nom collate nocase";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);				
		}catch(Exception e){
			Logger.logError(e);
		}	
		return cur;
	}
	public Cursor listCdd(int ide) {
		Cursor cur = null;
		try{	
			// Sorted with the default case-sensitive collation, unlike listReg and listCuenta.
			String query = "Select _id, _desc FROM CDD where ide=" + ide + " order by _desc";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);			
		}catch(Exception e){
			Logger.logError(e);
		}
		return cur;
	}
	public long getMaxFechaNum(String table) {
		long idn = 0;		
		Cursor cur = null;
		try {
			// The table name is spliced in as given; a name without a FechaNum column makes
			// runQuery log the error and return null, and the null cursor then sends control to
			// the catch below, returning 0.
			String query = "Select Max(FechaNum) from " + table;
			cur = runQuery(query);

			// Max over an empty table still yields one row holding NULL, which getLong on the
			// matrix cursor reads as 0.
			if (cur.moveToFirst())
				idn = cur.getLong(0);
			else {
				idn = 1;
			}	
			cur.close();
        } catch (Exception e) {
			idn = 0;
			if (cur != null)
				cur.close();
		}
		return idn;		
	}
	public AccountModel getCntasById(String id) {
		// Same as getCntasByIdMovil but matched on _id; a missing id returns a blank model.
		AccountModel cntas = new AccountModel();
		Cursor cur = null;
		try {
			String query = "Select _id, nom, tel, email, imgurl, idMovil, tag, tipo, ruc, cel, pbx, fax, dir, cod, site, lat, lng from CNTAS " + 
							"where _id = ?";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, new String[]{ String.valueOf(id) });
			cntas = cursorToCntas(cur);
		} catch (Exception e) {
			Logger.logError(e);
		}finally {
			if(cur != null && !cur.isClosed())cur.close();
		}
		return cntas;	
	}
	public void insertSececo(int id, String desc, long fecha, int ide) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("_desc", desc);
		cv.put("fechanum", fecha);
		cv.put("ide", ide);		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The caller supplies _id; getSececoMaxValues reports the current largest _id and fechanum
		// for an ide.
		db.insert("SECECO", null, cv);
		dbHelper.release();
	}

	public void setCntasTag(String id, int tag) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		// The int tag is spliced into the SQL while the string _id is bound as a parameter.
		db.execSQL("UPDATE CNTAS SET tag= " + tag + " Where _id = ?", new Object[]{ id });		
		dbHelper.release();
	}

	public int countCntasByIdu(int idu) {
		if(android.os.Debug.isDebuggerConnected())
            android.os.Debug.waitForDebugger();
		int resultado=0;
		Cursor cur = null;
		try{
			dbHelper.getWritableDatabase().setLockingEnabled(false);
			// Selects a constant 1 per matching row, and getCount walks the result to count them;
			// with no rows moveToFirst fails and the result stays 0.
			cur = dbHelper.getWritableDatabase().rawQuery("Select 1 from CNTAS where idu= " + idu,null);
			if(cur.moveToFirst()){
				resultado = cur.getCount();								
			}
		}catch (Exception e){
			Logger.logError(e);
		}finally{
			if(cur != null)cur.close();
			dbHelper.release();
		}
		return resultado;
	}
	public void setTmpCdd(int idCdd, String cdd) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Writes the city text and its id together, so the two columns stay in step on every
		// TMPCNTAS row.
		db.execSQL("UPDATE TMPCNTAS SET cdd= ?, idcdd=" + idCdd, new Object[]{ cdd });
		dbHelper.release();
	}
	public String getCntasIdByIdMovil(String idMovil) {
		String id = "";
		Cursor cur = null;
		try {
			String query = "Select _id from CNTAS " + 
							"where idMovil = ?";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, new String[]{ String.valueOf(idMovil) });
			// Returns "" when no row matches or the query fails; if several rows share the
			// idMovil, the first row the query returns wins.
			if (cur.moveToFirst()){
				id = cur.getString(0);
			}
		} catch (Exception e) {
			Logger.logError(e);
		}finally {
			if(cur != null)cur.close();
			dbHelper.release();
		}
		return id;
	}
	public void updateDetrutero(int id, int idCuenta, int idUsuario, int idDia, int orden) {
		ContentValues cv = new ContentValues();
		cv.put("IdCuenta", idCuenta);
		cv.put("IdUsuario", idUsuario);
		cv.put("IdDia", idDia);	
		cv.put("Orden", orden);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rewrites all four route columns for the given _id; the key stays the same.
		db.update("DETRUTERO", cv, "_id=" +id, null);		
		dbHelper.release();		
	}
	public int getSregMaxId() {
		int max = 0;
		Cursor cur = null;
		try {
			// Covers all SREG rows, not one ide, so the result is the largest SREG _id overall, or
			// 0 when the table is empty.
			String query = "Select coalesce(Cast(Max(_id) as INTEGER),0) from SREG";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);
			if (cur.moveToFirst()){
				max = cur.getInt(0);
			}	
		} catch (Exception e) {
			Logger.logError(e);
		}finally{
			if(cur != null)cur.close();
			dbHelper.release();
		}
		return max;		
	}
	public void deleteDetrutero(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes one DETRUTERO row by its _id.
		db.execSQL("DELETE FROM DETRUTERO Where _id=" + id);		
		dbHelper.release();
	}
	public void initVerRows(int idu, int idusuario) {
		Cursor cur = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		try{			
			// Any VER row with this idu counts as already initialised, whatever tb it carries.
			String query = "Select idu, fec from VER Where idu =" + idu;
			cur = db.rawQuery(query,null);
			if (!cur.moveToFirst()){
				ContentValues cv = new ContentValues();
				// CNTAS and CNTAS_ASIG rows use idu while the other five use idusuario; for
				// example idu 5 and idusuario 9 give (CNTAS,5), (CNTAS_ASIG,5) and (CDD,9) through
				// (CATCUEN,9), and the check above looks only at idu 5.
				cv.put("tb", "CNTAS");
				cv.put("idu", idu);
				// fec starts at 0 for each tb.
				cv.put("fec", 0);
				db.insert("VER", null, cv);
				
				ContentValues cv2 = new ContentValues();
				cv2.put("tb", "CNTAS_ASIG");
				cv2.put("idu", idu);
				cv2.put("fec", 0);
				db.insert("VER", null, cv2);
				
				ContentValues cv3 = new ContentValues();
				cv3.put("tb", "CDD");
				cv3.put("idu", idusuario);
				cv3.put("fec", 0);
				db.insert("VER", null, cv3);
				
				ContentValues cv4 = new ContentValues();
				cv4.put("tb", "REG");
				cv4.put("idu", idusuario);
				cv4.put("fec", 0);
				db.insert("VER", null, cv4);
				
				ContentValues cv5 = new ContentValues();
				cv5.put("tb", "SREG");
				cv5.put("idu", idusuario);
				cv5.put("fec", 0);
				db.insert("VER", null, cv5);
				
				ContentValues cv6 = new ContentValues();
				cv6.put("tb", "DETRUTERO");
				cv6.put("idu", idusuario);
				cv6.put("fec", 0);
				db.insert("VER", null, cv6);
				
				ContentValues cv7 = new ContentValues();
				cv7.put("tb", "CATCUEN");
				cv7.put("idu", idusuario);
				cv7.put("fec", 0);
				db.insert("VER", null, cv7);
			}
		}catch (Exception e){
			Logger.logError(e);
		}finally{
			if(cur != null)cur.close();
			dbHelper.release();
		}
	}
	public void insertCntas(String id, String nom, String ruc, String tel,
			String cel, String pbx, String fax, String dir, String email,
			String site, String imgurl, int idcdd, String cdd, String lat,
			String lng, int ide, String cod, int idtc, int idsreg,
			int idsector, String sector, int idu, String idMovil, int tag,
			String tipo, int idCategoria, int idLista,
			String lista) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("_id", id);
		// An empty idMovil is replaced by the id, so idMovil and _id match for such rows; a null
		// idMovil throws NullPointerException on equals.
		if (idMovil.equals(""))
			idMovil = id;

		cv.put("idMovil", idMovil);
		cv.put("nom", nom);
		cv.put("ruc", ruc);
		cv.put("tel", tel);
		cv.put("cel", cel);
		cv.put("pbx", pbx);
		cv.put("fax", fax);
		cv.put("dir", dir);
		cv.put("email", email);
		cv.put("site", site);
		cv.put("imgurl", imgurl);
		cv.put("idcdd", idcdd);
		cv.put("cdd", cdd);
		cv.put("lat", lat);
		cv.put("lng", lng);
		cv.put("ide", ide);
		cv.put("cod", cod);
		cv.put("idtc", idtc);
		cv.put("idsreg", idsreg);
		/*subcategorias*/
		cv.put("idsector", idsector);
		cv.put("sector", sector);
		/*categorias*/
		cv.put("idu", idu);
		cv.put("tag", tag);
		cv.put("tipo", tipo);
		cv.put("IdCategoria", idCategoria);
		cv.put("IdLista", idLista);
		cv.put("Lista", lista);
		/*fin categorias*/
		db.insert("CNTAS", null, cv);
		dbHelper.release();
	}
	public ArrayList<AccountModel> getCntasListByIdu(int idu) {
		ArrayList<AccountModel> list = new ArrayList<AccountModel>();
		Cursor cur = null;
		try {			
			// fax and site are not in the column list, so those model fields stay at their
			// defaults for each row.
			String query = "Select _id, nom, tel, email, imgurl, idMovil, tag, tipo, ruc, cel, pbx, dir, cod, lat, lng from CNTAS " + 
							"where idu = " + idu + " order by nom collate nocase";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);
			if (cur.moveToFirst()) {
				do {
					AccountModel cas = new AccountModel();
					cas.setAccountId(cur.getInt(cur.getColumnIndex("_id")));
					cas.setMobileId(cur.getString(cur.getColumnIndex("idMovil")));
					cas.setPath(cur.getString(cur.getColumnIndex("imgurl")));
					cas.setNombre(cur.getString(cur.getColumnIndex("nom")));
					cas.setNit(cur.getString(cur.getColumnIndex("ruc")));
					cas.setOficina(cur.getString(cur.getColumnIndex("pbx")));
					cas.setTelefono(cur.getString(cur.getColumnIndex("tel")));
					cas.setCelular(cur.getString(cur.getColumnIndex("cel")));
					// the check-in's account point and the picker's search by code and address
					cas.direccion = cur.getString(cur.getColumnIndex("dir"));
					cas.codigo = cur.getString(cur.getColumnIndex("cod"));
					cas.setLatitud(cur.getString(cur.getColumnIndex("lat")));
					// lng is stored through setDataJson, the same mapping used by the other
					// readers in this class.
					cas.setDataJson(cur.getString(cur.getColumnIndex("lng")));
					list.add(cas);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			Logger.logError(e);
		}finally {
			// The helper is not released here; only the cursor is closed.
			if(cur != null)cur.close();
		}
		return list;
	}
	public void updateCntas(String id, String nom, String ruc, String tel,
			String cel, String pbx, String fax, String dir, String email,
			String site, String imgurl, int idcdd, String cdd, String lat,
			String lng, int ide, String cod, int idtc, int idsreg,
			int idsector, String sector, int idu, String idMovil, int tag,			
			int idCategoria, int idLista,String lista) {

		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// An empty idMovil is again replaced by the id; a null one throws NullPointerException.
		if (idMovil.equals(""))
			idMovil = id;

		cv.put("idMovil", idMovil);
		cv.put("nom", nom);
		cv.put("ruc", ruc);
		cv.put("tel", tel);
		cv.put("cel", cel);
		cv.put("pbx", pbx);
		cv.put("fax", fax);
		cv.put("dir", dir);
		cv.put("email", email);
		cv.put("site", site);
		cv.put("imgurl", imgurl);
		cv.put("idcdd", idcdd);
		cv.put("cdd", cdd);
		cv.put("lat", lat);
		cv.put("lng", lng);
		cv.put("ide", ide);
		cv.put("cod", cod);
		cv.put("idtc", idtc);
		cv.put("idsreg", idsreg);
		/*subcategorias*/
		cv.put("idsector", idsector);
		cv.put("sector", sector);
		cv.put("tag", tag);
		cv.put("IdCategoria", idCategoria);
		cv.put("IdLista", idLista);
		cv.put("Lista", lista);		
        String[] args = new String[]{String.valueOf(id), String.valueOf(idu)};
        // Matches on both _id and idu, so a row owned by another idu is left unchanged; idu and
        // tipo are not in the values and keep their stored values.
        db.update("CNTAS", cv, "_id=? AND idu=?", args);
		dbHelper.release();
	}
	public ArrayList<AccountModel> getSupplierCntasByIdu(int idu) {
		ArrayList<AccountModel> list = new ArrayList<AccountModel>();
		Cursor cur = null;
		try {			
			// Same mapping as getCntasListByIdu without dir and cod, limited to rows whose tipo is
			// 'S'.
			String query = "Select _id, nom, tel, email, imgurl, idMovil, tag, tipo, ruc, cel, pbx, lat, lng from CNTAS " + 
							"where tipo = 'S' and " + "  idu = " + idu + " order by nom collate nocase";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);
			if (cur.moveToFirst()) {
				do {
					AccountModel cas = new AccountModel();
					cas.setAccountId(cur.getInt(cur.getColumnIndex("_id")));
					cas.setMobileId(cur.getString(cur.getColumnIndex("idMovil")));
					cas.setPath(cur.getString(cur.getColumnIndex("imgurl")));
					cas.setNombre(cur.getString(cur.getColumnIndex("nom")));
					cas.setNit(cur.getString(cur.getColumnIndex("ruc")));
					cas.setOficina(cur.getString(cur.getColumnIndex("pbx")));
					cas.setTelefono(cur.getString(cur.getColumnIndex("tel")));
					cas.setCelular(cur.getString(cur.getColumnIndex("cel")));
					cas.setLatitud(cur.getString(cur.getColumnIndex("lat")));
					cas.setDataJson(cur.getString(cur.getColumnIndex("lng")));
					list.add(cas);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			Logger.logError(e);
		}finally {
			if(cur != null)cur.close();
		}
		return list;
	}
	public long[] getVerFechas(int idu) {				
		
		// vals[0] is the CNTAS fec and vals[1] the CNTAS_ASIG fec for idu; a missing row or a
		// failure leaves the entry at 0.
		long[] vals = { 0, 0 };
		Cursor cur = null;
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery("Select fec from VER Where tb = 'CNTAS' and idu=" + idu, null);
			if (cur.moveToFirst()) {
				vals[0] = cur.getLong(0);
			}
			// The first cursor is closed before the variable is reused, so the finally only needs
			// to close the second.
			cur.close();
			cur = db.rawQuery("Select fec from VER Where tb = 'CNTAS_ASIG' and idu=" + idu, null);
			if (cur.moveToFirst()) {
				vals[1] = cur.getLong(0);
			}
        }catch(Exception e){
        	Logger.logError(e);
        }finally{
        	if(cur != null)cur.close();
        	dbHelper.release();
		}
		return vals;		
	}

	public void updateCntasIdTipo(String idViejo, String tipo, int idNuevo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		// Changes the row's key: _id becomes the text form of idNuevo while the row is found by
		// idViejo; if a uniqueness constraint on _id conflicts, execSQL throws SQLException.
		db.execSQL("UPDATE CNTAS SET _id= " + "'" + String.valueOf(idNuevo) + "', tipo=?" + " Where _id = ?", new Object[]{ tipo, idViejo });		
		dbHelper.release();
	}
	public void insertCntasFromTmp(int idu, String id) {
		Cursor cur = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try{
			String query = "SELECT * FROM TMPCNTAS";
			cur = db.rawQuery(query, null);
		    ContentValues cv = new ContentValues();
		    if (cur.moveToFirst()) {
	    		// The new row's _id and idMovil are both the caller's id, idu comes from the
	    		// argument, tag is 1 and tipo is "M", overriding any values held in TMPCNTAS for
	    		// those columns.
	    		cv.put("_id", id);
	    		cv.put("idMovil", id);
		    	cv.put("nom", cur.getString(cur.getColumnIndex("nom")));
		    	cv.put("ruc", cur.getString(cur.getColumnIndex("ruc")));
		    	cv.put("tel", cur.getString(cur.getColumnIndex("tel")));
		    	cv.put("cel", cur.getString(cur.getColumnIndex("cel")));
		    	cv.put("pbx", cur.getString(cur.getColumnIndex("pbx")));
		    	cv.put("fax", cur.getString(cur.getColumnIndex("fax")));
				cv.put("dir", cur.getString(cur.getColumnIndex("dir")));
				cv.put("email", cur.getString(cur.getColumnIndex("email")));
				cv.put("site", cur.getString(cur.getColumnIndex("site")));
				cv.put("imgurl", cur.getString(cur.getColumnIndex("imgurl")));
				cv.put("idcdd", cur.getInt(cur.getColumnIndex("idcdd")));
				cv.put("cdd", cur.getString(cur.getColumnIndex("cdd")));
				cv.put("lat", cur.getString(cur.getColumnIndex("lat")));
				cv.put("lng", cur.getString(cur.getColumnIndex("lng")));
				cv.put("ide", cur.getInt(cur.getColumnIndex("ide")));
				cv.put("cod", cur.getString(cur.getColumnIndex("cod")));
				cv.put("idtc", cur.getInt(cur.getColumnIndex("idtc")));
				cv.put("idsreg", cur.getInt(cur.getColumnIndex("idsreg")));
				/* subcategorias */
				cv.put("idsector", cur.getInt(cur.getColumnIndex("idsector")));
				cv.put("sector", cur.getString(cur.getColumnIndex("sector")));
				cv.put("idu", idu);
				cv.put("tag", 1);
				cv.put("tipo", "M");
				/* categorias */
				cv.put("IdCategoria", cur.getInt(cur.getColumnIndex("IdCategoria")));
				cv.put("IdLista", cur.getInt(cur.getColumnIndex("IdLista")));
				cv.put("Lista", cur.getString(cur.getColumnIndex("Lista")));
				/* fin categorias */
		    }
			// An empty TMPCNTAS leaves cv empty, and the insert then adds no account.
			db.insert("CNTAS", null, cv);
		}finally{
    		if(cur != null)cur.close();
        	dbHelper.release();
		}	
	}
	
	public Cursor listSucursales(int idSucursalSeleccionada, String nombreSucursalSeleccionada, int idCuenta) {
		String query = "";
		// With no selection, lists active tblCuentaSucursal rows of the account in no stated
		// order.
		if(idSucursalSeleccionada == 0 ){
			query+="select _id,Nombre from tblCuentaSucursal where Activo=1 and  IdCuenta=" + idCuenta;
		}else{
			// Quotes are doubled so the name stays a single SQL literal
			String nombreEscapado = String.valueOf(nombreSucursalSeleccionada).replace("'", "''");
			// With a selection, its id and name form a literal first select and the same id is
			// excluded from the table part; the trailing order by sorts the whole union, so
			// selected (7, 'Norte') among 'Centro' and 'Sur' comes out second.
			query+="select " + idSucursalSeleccionada + " as _id, '" + nombreEscapado + "' as Nombre union all " +
				   "select  _id,Nombre from tblCuentaSucursal where Activo=1 and  IdCuenta=" + idCuenta + " and _id<>" + idSucursalSeleccionada + " order by Nombre collate nocase";
		}
		// The result is an in-memory copy from runQuery, or null on a failed query.
		Cursor cursor = runQuery(query);
		return cursor;
	}
	
	public void setTmpLatLng(String lat, String lng) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Both coordinates are bound and written together on every TMPCNTAS row.
		db.execSQL("UPDATE TMPCNTAS SET lat= ?, lng=?", new Object[]{ lat, lng });
		dbHelper.release();
	}
	public Cursor searchCntas(int idu, String entrada, int idcta) {
		// Single quotes are removed, then the text is lowercased and trimmed; an empty result or a
		// lone % matches every row of the idu.
		entrada = entrada.replaceAll("'", "");
		entrada = entrada.toLowerCase();
		entrada = entrada.trim();
		String condicion = entrada;
		String[] args = null;
		if (entrada.length() == 0 || entrada.equals("%")) {
			condicion = " OR 1 = 1 ";
		} else {
			// Otherwise a row matches if its _id equals idcta or its nom contains the text
			// anywhere; "ana" becomes the pattern %ana% and matches "Mariana".
			condicion = " OR nom LIKE ? COLLATE NOCASE ";
			args = new String[]{ "%" + entrada + "%" };
		}
		Cursor cur = null;
		try {
			String query = "Select _id, nom from CNTAS " + 
							"WHERE idu = " + idu + " AND ( _id = " + String.valueOf(idcta)	+ " " +	condicion +	" ) " + 
							"ORDER BY nom COLLATE NOCASE ASC ;";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// args stays null on the match-all branch, where the SQL has no placeholder; a failed
			// query returns null, else an open cursor.
			cur = db.rawQuery(query, args);
		} catch (Exception e) {
			Logger.logError(e);
		}
				
		return cur;
	}	
	public ArrayList<AccountModel> getRutaCntas(int idu, int idDia) {
		ArrayList<AccountModel> list = new ArrayList<AccountModel>();
		try {
			String query = "Select c._id, c.nom, c.tel, c.email, c.imgurl, c.idMovil, c.tag, c.tipo, c.ruc, c.cel, c.pbx, c.fax, c.dir, c.cod, " +						
							"c.site, c.lat, c.lng, r.Orden from CNTAS c INNER JOIN DETRUTERO r ON c._id = r.IdCuenta AND c.idu = r.IdUsuario " +
							"where c.idu = " + idu + " AND r.IdDia = " + idDia + " ORDER BY r.Orden";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cur = db.rawQuery(query, null);
			if (cur.moveToFirst()) {
				do {
					AccountModel cntas = new AccountModel();
					cntas.setAccountId(cur.getInt(cur.getColumnIndex("_id")));
					cntas.setMobileId(cur.getString(cur.getColumnIndex("idMovil")));
					cntas.setPath(cur.getString(cur.getColumnIndex("imgurl")));
					cntas.setNombre(cur.getString(cur.getColumnIndex("nom")));
					cntas.setNit(cur.getString(cur.getColumnIndex("ruc")));
					cntas.setOficina(cur.getString(cur.getColumnIndex("pbx")));
					cntas.setTelefono(cur.getString(cur.getColumnIndex("tel")));
					cntas.setCelular(cur.getString(cur.getColumnIndex("cel")));
					cntas.setCorreo(cur.getString(cur.getColumnIndex("email")));
					cntas.setFax(cur.getString(cur.getColumnIndex("fax")));
					cntas.direccion = cur.getString(cur.getColumnIndex("dir"));
					cntas.codigo = cur.getString(cur.getColumnIndex("cod"));
					cntas.site = cur.getString(cur.getColumnIndex("site"));
					cntas.setLatitud(cur.getString(cur.getColumnIndex("lat")));
					cntas.setDataJson(cur.getString(cur.getColumnIndex("lng")));					
					list.add(cntas);
				} while (cur.moveToNext());
			}
			// The cursor is closed here on the success path; the helper is not released.
			cur.close();
		} catch (Exception e) {
			Logger.logError(e);
		}
		return list;
	}
	private AccountModel cursorToCntas(Cursor cur) {
		AccountModel cas = new AccountModel();
		try{
			// Reads only the first row; a null or empty cursor yields a blank model.
			if (cur != null) {
				if (cur.moveToFirst()) {
					cas.setAccountId(cur.getInt(cur.getColumnIndex("_id")));
					cas.setMobileId(cur.getString(cur.getColumnIndex("idMovil")));
					cas.setPath(cur.getString(cur.getColumnIndex("imgurl")));
					cas.setNombre(cur.getString(cur.getColumnIndex("nom")));
					cas.setNit(cur.getString(cur.getColumnIndex("ruc")));
					cas.setOficina(cur.getString(cur.getColumnIndex("pbx")));
					cas.setTelefono(cur.getString(cur.getColumnIndex("tel")));
					cas.setCelular(cur.getString(cur.getColumnIndex("cel")));
					cas.setCorreo(cur.getString(cur.getColumnIndex("email")));
					cas.setFax(cur.getString(cur.getColumnIndex("fax")));
					cas.direccion = cur.getString(cur.getColumnIndex("dir"));
					cas.codigo = cur.getString(cur.getColumnIndex("cod"));
					cas.site = cur.getString(cur.getColumnIndex("site"));
					cas.setLatitud(cur.getString(cur.getColumnIndex("lat")));
					cas.setDataJson(cur.getString(cur.getColumnIndex("lng")));		
				}
			}
		}finally {
			// The cursor is always closed on return, so callers must not read it afterwards;
			// exceptions from the column reads still propagate to the caller.
			if (cur != null && !cur.isClosed())cur.close();
		}
		
		return cas;
	}
	public int getMaxId(String table, int ide) {
		int max = 0;
		Cursor cur = null;
		try {
			// The table name is wrapped in single quotes, which SQLite accepts as an identifier in
			// this position; the table must have an ide column.
			String query = "Select coalesce(Cast(Max(_id) as INTEGER),0) from '" + table + "' where ide= " + ide;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cur = db.rawQuery(query, null);
			if (cur.moveToFirst()){
				max = cur.getInt(0);
			}	
		} catch (Exception e) {
			Logger.logError(e);
		}finally{
			if(cur != null)cur.close();
			dbHelper.release();
		}
		return max;		
	}
	
	public void setVerFecha(int idu, long newFec, String tabla){
		SQLiteDatabase   db;
		db = dbHelper.getWritableDatabase(); 
		// Only the row with this tb and idu changes; before initVerRows has created it, nothing is
		// updated.
		String strSQL="UPDATE VER SET fec= " + newFec + " Where tb = ? and idu=" + idu;
    	db.execSQL(strSQL, new Object[]{ tabla });
		dbHelper.release();
	}
	
	public void setVerFechaByTable(String tabla, int usu_idn, long newFec){
		SQLiteDatabase   db;
		db = dbHelper.getWritableDatabase(); 
		// Same statement as setVerFecha with the arguments in a different order.
		String strSQL="UPDATE VER SET fec= " + newFec + " Where tb = ? and idu=" + usu_idn;
    	db.execSQL(strSQL, new Object[]{ tabla });
		dbHelper.release();
	}
	public void clearAllTables(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Empties CNTAS, REG, SREG, TCUE and VER; the other tables used in this class keep their
		// rows. With VER empty, the next initVerRows call recreates its rows with fec 0.
		db.execSQL("DELETE FROM CNTAS");
		db.execSQL("DELETE FROM REG");
		db.execSQL("DELETE FROM SREG");
		db.execSQL("DELETE FROM TCUE");
		db.execSQL("DELETE FROM VER");
		dbHelper.release();
	}

	public void saveSucursal(int id, String idCuenta, String codigo, String nombre, String direccion, String fechanum, int activo) {
		try {			
			ContentValues cv = new ContentValues();
			// Insert or update is chosen by probing for the _id first; _id is only put into the
			// values for a new row.
			boolean existeSucursal = existsInTable(String.valueOf(id), "_id", "tblCuentaSucursal");
			if (!existeSucursal){
					cv.put("_id", id);
				
			}
			cv.put("IdCuenta", idCuenta);
			cv.put("Codigo", codigo);
			cv.put("Nombre", nombre);
			cv.put("Direccion", direccion);
			// FechaNum is stored from the caller's string as given.
			cv.put("FechaNum", fechanum);
			cv.put("Activo", activo);
			if (!existeSucursal){
				dbHelper.getWritableDatabase().insert("tblCuentaSucursal", null, cv);
			}else{
				dbHelper.getWritableDatabase().update("tblCuentaSucursal", cv, "_id=" + id, null);
			}		
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the caller gets no signal of a failed save.
			Logger.logError(e);
		}		
	}
	public boolean existsInTable(String id, String column, String table) {
		Cursor cur = null;
		try {
			// id, column and table are spliced into the SQL unquoted, so id must be a valid SQL
			// literal such as a number.
			String query = "SELECT 1 FROM " + table + " WHERE " + column + " = " + id;
			// runQuery returns null on a failed query; the NullPointerException that follows is
			// caught below and the method returns false.
			cur = runQuery(query);
			if (cur.moveToFirst()){
				// The finally still runs and closes the cursor before true is returned.
				return true;
			}
		} catch (Exception e) {
			Logger.logError(e);
		}finally{
			if(cur != null){
				cur.close();
			}
		}
		return false;
	}

		
}
