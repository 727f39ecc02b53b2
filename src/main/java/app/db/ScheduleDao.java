/*
 * Stores weekly time windows in HORARIOS through HorarioDbHelper and checks whether the current
 * moment falls inside one. isWithinSchedule and getCurrentStatus both build a day number (Monday 1
 * to Sunday 7) and the current hour-minute text. They then look for a row whose window contains
 * that time on that day.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.helpers.DateUtils;
import logging.core.Logger;

import java.util.Calendar;
import java.util.Date;

public class ScheduleDao {
	
	HorarioDbHelper dbHelper;
	SQLiteDatabase database;
	
	public ScheduleDao(Context context) {
		dbHelper = new HorarioDbHelper(context);
		database = dbHelper.getWritableDatabase();
	}
	
	public Cursor query(String sqlStatement) {
		return AppComponents.sqlQuery.query(sqlStatement, "execdbHorario", database);
	}
	
	public void deleteHorarioByIdHorario(long idHorario) {
		database.execSQL("DELETE FROM HORARIOS Where idHorario="+ idHorario);
	}
	
	public void deleteHorarioById(long id){
		database.execSQL("DELETE FROM HORARIOS Where _id="+ id);
	}
	
	public void insertHorario(long idHorario, long id, String horaIni, String horaFin, int idDia, long fec) {
		ContentValues values = new ContentValues();
		values.put("idHorario", idHorario);
		values.put("_id", id);
		values.put("HoraIni", horaIni);
		values.put("HoraFin", horaFin);
		values.put("IdDia", idDia);
		values.put("fec", fec);
		// replace overwrites a row with the same key, so writing the same schedule again does not
		// duplicate it.
		database.replace("HORARIOS", null, values); //CONFLICT_REPLACE
	}
	
	public boolean isWithinSchedule() {
		Cursor cu = null;
		boolean horario = false;
		
		Calendar c = Calendar.getInstance(); 
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
	    // Calendar counts Sunday=1 through Saturday=7. Subtracting 1 and mapping 0 to 7 gives
	    // Monday=1 and Sunday=7; for example, Monday 2 becomes 1.
	    dayOfWeek -= 1;
	    if (dayOfWeek == 0) dayOfWeek = 7;
	    
	    DateUtils dateUtils = AppComponents.dates;
	    Date nd = new Date();
	    nd.setTime(System.currentTimeMillis());
	    String ahora = dateUtils.formatHourMinute(nd);
	    
		// BETWEEN compares text inclusively, so stored times must share formatHourMinute's format.
		// For example, '09:30' is between '08:00' and '18:00'. A window with HoraIni later than
		// HoraFin never matches.
		String sql = "Select 1 from HORARIOS Where " +
				"('"+ ahora +"' Between HoraIni And HoraFin) And IdDia=" + dayOfWeek;
 
		try {
			cu = query(sql);
			horario = cu != null && cu.moveToFirst();
		} finally {
			AppComponents.sqlQuery.closeCursor(cu);
		}
		return horario;
	}
	
	public void deleteOtherHorarios(long idHorario){
		// Keeps only the rows of the given schedule id.
		database.execSQL("DELETE FROM HORARIOS Where idHorario<>"+ idHorario);
	}
	
	public int getCurrentStatus() {
		// Returned when no window matches, including when the table is empty. NO_HAY_HORARIOS is
		// returned only when the query throws.
		int status = ScheduleStatus.FUERA_DE_HORARIO.ordinal();
		Cursor cu = null;
		
	    Calendar c = Calendar.getInstance(); 
	    int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
	    dayOfWeek -= 1;
	    if (dayOfWeek == 0) dayOfWeek = 7;
	    
	    DateUtils dateUtils = AppComponents.dates;
	    Date nd = new Date();
	    nd.setTime(System.currentTimeMillis());
	    
	    String ahora = dateUtils.formatHourMinute(nd);
	    String sql = "Select 1 from HORARIOS Where " +
	    		"('"+ ahora +"' Between HoraIni And HoraFin) And IdDia=" + dayOfWeek;
		
	    try {
			cu = query(sql);
			if(cu != null && cu.moveToFirst()) {
				status = ScheduleStatus.HORARIO_ACTIVO.ordinal();
			}
		} catch(Exception ex) {
			Logger.log(ex);
			status = ScheduleStatus.NO_HAY_HORARIOS.ordinal();
		} finally {
			AppComponents.sqlQuery.closeCursor(cu);
		}
		return status;
	}
	
	/**
	 * Callers receive ordinals, so reordering these constants changes the values they see.
	 */
	public enum ScheduleStatus {
		HORARIO_ACTIVO, FUERA_DE_HORARIO, NO_HAY_HORARIOS
	}
	
}
