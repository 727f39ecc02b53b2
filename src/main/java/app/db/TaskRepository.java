/*
 * Stores a user's tasks in the TSK table and turns them into list, detail and report items.
 * Editing goes through one-row scratch tables: copyTaskToTemp fills TMPTSK in this database and
 * TMPNOT in the activity database, the setTemp methods change the TMPTSK row, and insertFromTemp
 * or updateFromTemp write the result back into TSK and reschedule its alarms. The env column
 * tracks sync: local edits set it to 0, markSent sets the value given, and deleteOlderThan purges
 * only rows whose env is 1. getLastModified reports the largest fecnum per user.
 */
package app.db;

import com.quavebex.corp.orders.DataRetentionPrefs;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.items.model.ItemInfo;
import com.quavebex.corp.msc15.items.model.ReportRecord;
import com.quavebex.entidades.NotificationInfo;
import com.quavebex.entidades.TaskRecord;
import com.quavebex.util.MscUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskRepository {	
	
	TaskDbHelper dbHelper;
	/**
	 * Writable database opened in the constructor and used for TSK and TMPTSK by every method here
	 * except getLastModified, which asks dbHelper again.
	 */
	SQLiteDatabase db; 
	Context context;
	appPedidos app;
	/**
	 * Alarm scheduler taken from the application; saveTask, insertFromTemp and updateFromTemp call
	 * it after writing a task.
	 */
	AlarmDao taskSyncer;
	
	public TaskRepository(Context c)
	{
		dbHelper = new TaskDbHelper(c);        		
        db = dbHelper.getWritableDatabase();
        context = c;
        // The application context must be an appPedidos, or this cast throws ClassCastException.
        app = (appPedidos) c.getApplicationContext();
		taskSyncer = app.getAlarmDao();
	}
	
	
	
	/**
	 * Upserts a task keyed by its trimmed mobile id: an existing row is updated in place,
	 * otherwise a new row is inserted with that id. Alarms are scheduled only on the insert path
	 * and only when est is 1, using the _id read back after the insert; the update path leaves
	 * alarms as they were.
	 */
	public void saveTask(String asn, int idpri, String pri, String fecIni, String fecFin, String desc, String fecAvi, int per, int idu, int est, long fecNum, String idMovil, int env)
	{
		ContentValues cVal = new ContentValues();
    	
    	cVal.put("asn",asn);
    	cVal.put("idpri", idpri);
    	cVal.put("pri", pri);
    	cVal.put("fecini", fecIni);
    	cVal.put("fecfin", fecFin);
    	cVal.put("_desc", desc);
    	cVal.put("fecavi", fecAvi);
    	cVal.put("per", per);
    	cVal.put("idu", idu);
    	cVal.put("est", est);
    	cVal.put("fecnum", fecNum);
    	cVal.put("env", env);
    	Cursor cCheck=null;
    	try {
    	cCheck = db.rawQuery("SELECT _id FROM TSK WHERE idmovil = ?", new String[]{idMovil.trim()});
    	int idnew = 0;
    	
    	// A row already carries this mobile id; idmovil is not in cVal on this path, so the update
    	// never changes the key.
    	if (cCheck != null && cCheck.moveToFirst())
    	{
    		db.update("TSK", cVal, "idmovil = ?", new String[]{idMovil.trim()});
    		idnew = cCheck.getInt(0);
    	}
    	else {    		
    		cVal.put("idmovil", idMovil.trim());
    		db.insert("TSK", null, cVal);
    		// The first cursor is closed before the variable is reused, because the finally block
    		// only closes whichever cursor the variable holds last.
    		AppComponents.sqlQuery.closeCursor(cCheck);
    		cCheck = db.rawQuery("SELECT _id FROM TSK WHERE idmovil = ?", new String[]{idMovil.trim()});
    		
    		// Reads back the new row's _id; if nothing is found idnew stays 0 and the alarms are
    		// scheduled for id 0.
    		if (cCheck != null && cCheck.moveToFirst())
    		{
    			idnew = cCheck.getInt(0);
    		}
    		
        	if (est == 1){
        		taskSyncer.scheduleAlarms("task", idnew, fecAvi, fecIni, per, idu);
        	}
    	}    	
    	} finally {
    		AppComponents.sqlQuery.closeCursor(cCheck);
    	}
	}
	
	
	public Cursor queryCursor(String p)
	{	return AppComponents.sqlQuery.query(p, "execdbTarea", db);
	}
	
	/**
	 * Lists all tasks of a user, latest start first, as ItemInfo items: position holds _id, title
	 * holds fecini, the image url field holds the description and count holds est. The list is
	 * empty when the user has no tasks.
	 */
	public ArrayList<ItemInfo> getTaskList(int idUser)
	{
		Cursor cTask = null;
		ArrayList<ItemInfo> taskList = new ArrayList<ItemInfo>();
		try
		{
     	    cTask=queryCursor("Select _id, asn, fecini, _desc, est from TSK "+
            "where idu = "+String.valueOf(idUser)+" order by fecini desc");
    
     	   	if(cTask != null && cTask.moveToFirst()) {
     	   		do {
     	   			ItemInfo tItem = new ItemInfo();
     	   			tItem.setPosition(cTask.getInt(cTask.getColumnIndex("_id")));
     	   			cTask.getString(cTask.getColumnIndex("asn"));
     	   			tItem.setTitle(cTask.getString(cTask.getColumnIndex("fecini")));     	   			
     	   			tItem.setImageUrl(cTask.getString(cTask.getColumnIndex("_desc")));
     	   			tItem.setCount(cTask.getInt(cTask.getColumnIndex("est")));
     	   			taskList.add(tItem);
     	   		} while (cTask.moveToNext());
     	   	}
		} finally {
    		AppComponents.sqlQuery.closeCursor(cTask);
    	}
    return  taskList;	
	}
	
	
	/**
	 * Loads one task by _id, with its alarm settings (idpri, pri, fecavi, per) in a
	 * NotificationInfo. When no row has that id the record is returned as newly constructed, with
	 * none of these setters called.
	 */
	@SuppressLint("LongLogTag")
	public TaskRecord getTask(int idTask)
	{
		Cursor cTarea = null;
		TaskRecord taskRecord = new TaskRecord();
		
		try
		{	
			
			cTarea = queryCursor("SELECT * FROM TSK WHERE _id=" + idTask);
			if (cTarea != null && cTarea.moveToFirst())
			{
				taskRecord.setId(idTask);
				taskRecord.setSubject(cTarea.getString(cTarea.getColumnIndex("asn")));
				taskRecord.setStartDate(cTarea.getString(cTarea.getColumnIndex("fecini")));
				taskRecord.setEndDate(cTarea.getString(cTarea.getColumnIndex("fecfin")));
				taskRecord.setDescription(cTarea.getString(cTarea.getColumnIndex("_desc")));
				
				NotificationInfo taskAlarm = new NotificationInfo();
				taskAlarm.setId(cTarea.getInt(cTarea.getColumnIndex("idpri")));
				taskAlarm.setPriority(cTarea.getString(cTarea.getColumnIndex("pri")));
				taskAlarm.setNotifiedDate(cTarea.getString(cTarea.getColumnIndex("fecavi")));
				taskAlarm.setPeriod(cTarea.getInt(cTarea.getColumnIndex("per")));
							
				taskRecord.setNotification(taskAlarm);
			}	
			} finally
		{
				AppComponents.sqlQuery.closeCursor(cTarea);
	    }
		return taskRecord;
	}
	
	/**
	 * Prepares the scratch rows for editing. Both scratch tables are emptied first, so each holds
	 * exactly one row afterwards; the setTemp methods depend on that, since their UPDATEs have no
	 * WHERE clause. A missing task id yields a row of empty strings and zeros with _id 0 instead
	 * of no row.
	 */
	public void copyTaskToTemp(int idTask)
	{
		Cursor cTask = null;
		//BASE DEL ACTIVITY LOG
		SQLiteDatabase dbact = ActivityDatabase.getInstance(context).getWritableDatabase();
		db.execSQL("DELETE FROM TMPTSK");
		dbact.execSQL("DELETE FROM TMPNOT");
		try
		{
			
			cTask = queryCursor("SELECT * FROM TSK WHERE _id=" + idTask);
			
			ContentValues cVal = new ContentValues();
			
			if (cTask != null && cTask.moveToFirst())
			{
				cVal.put("_id", idTask);
				cVal.put("asn", cTask.getString(cTask.getColumnIndex("asn")));
				cVal.put("fecini", cTask.getString(cTask.getColumnIndex("fecini")));
				cVal.put("fecfin", cTask.getString(cTask.getColumnIndex("fecfin")));
				cVal.put("_desc", cTask.getString(cTask.getColumnIndex("_desc")));				
				db.insert("TMPTSK", null, cVal);
				ContentValues cVal2 = new ContentValues();
				cVal2.put("idpri", cTask.getInt(cTask.getColumnIndex("idpri")));
				cVal2.put("pri", cTask.getString(cTask.getColumnIndex("pri")));
				cVal2.put("fecavi", cTask.getString(cTask.getColumnIndex("fecavi")));
				cVal2.put("per", cTask.getInt(cTask.getColumnIndex("per")));									
				dbact.insert("TMPNOT", null, cVal2);
						
			} else  {
				cVal.put("_id", 0);
				cVal.put("asn", "");
				cVal.put("fecini", "");
				cVal.put("fecfin", "");
				cVal.put("_desc", "");				
				db.insert("TMPTSK", null, cVal);
				ContentValues cVal2 = new ContentValues();
				cVal2.put("idpri", 0);
				cVal2.put("pri", "");
				cVal2.put("fecavi", "");
				cVal2.put("per", 0);									
				dbact.insert("TMPNOT", null, cVal2);
			}
			
		} finally
		{
			AppComponents.sqlQuery.closeCursor(cTask);
		}
		// Released once both scratch tables are written; insertFromTemp and updateFromTemp take
		// the instance again to read TMPNOT.
		ActivityDatabase.getInstance(context).releaseInstance();
	}
	
	/**
	 * Sets the start date on every TMPTSK row, which after copyTaskToTemp is the single row being
	 * edited.
	 */
	public void setTempStart(String p)
	{
		db.execSQL("UPDATE TMPTSK SET fecini=?", new Object[]{p});
	}
	
	/**
	 * Matches the mobile id as given, without the trimming saveTask applies when storing it.
	 */
	public void markSent(String idMovil, int v){		
		db.execSQL("UPDATE TSK SET env= ?" + 
	    "  Where idmovil = ?", new Object[]{v, idMovil});
	}
	
	 /**
	  * Returns the largest fecnum among the user's tasks; COALESCE turns the NULL that MAX yields
	  * for a user with no tasks into 0.
	  */
	 public long getLastModified(int idUser){				
        Cursor cfecnum = null;
        try {
	       cfecnum=dbHelper.getWritableDatabase().
			rawQuery("Select coalesce(Cast(Max(fecnum) as INTEGER),0) from TSK WHERE idu = "+idUser, null);
	       if (cfecnum != null && cfecnum.moveToFirst())
			{
	    	   return cfecnum.getLong(0);
			}
	       else return 0;
        }
        finally {
        	AppComponents.sqlQuery.closeCursor(cfecnum);
        }
		}
	
	 
	 /**
	  * Changes a task's state and resets env to 0, so the row counts as unsent and deleteOlderThan
	  * skips it until it is marked sent again; alarms are not touched.
	  */
	 public void setState(int id, int est) {
		 ContentValues cVal = new ContentValues();
		  cVal.put("est", est);
		  cVal.put("env", 0);
		  db.update("TSK", cVal, "_id=" + id, null);
	 }
	 
	 /**
	  * Same single-row update as setTempStart, for the subject.
	  */
	 public void setTempAsn(String p){
		db.execSQL("UPDATE TMPTSK SET asn=?", new Object[]{p});
	 }


	 /**
	  * Same single-row update as setTempStart, for the description.
	  */
	 public void setTempDesc(String p){
		db.execSQL("UPDATE TMPTSK SET _desc=?", new Object[]{p});
	 }
	 
	 /**
	  * Builds report rows for one day by bounding fecini between that day's 00:00:00 and 23:59:59
	  * as text; BETWEEN compares strings here, so it matches only starts stored as yyyy-MM-dd
	  * HH:mm:ss. Row count carries _id, page size est and level env, while subtitle and footer
	  * carry fecini and fecfin passed through MscUtils.queryFecha.
	  */
	 public ArrayList<ReportRecord> getTasksForDay(int idUser, Calendar fecha)
	 {
		Cursor cTask = null;
		
		ArrayList<ReportRecord> taskList = new ArrayList<>();
		try
		{
     	    cTask=queryCursor("Select _id, asn, fecini, fecfin, _desc, est, env from TSK "+
            "where fecini between '"+ DateFormat.format("yyyy-MM-dd", fecha) + " 00:00:00' And '" + DateFormat.format("yyyy-MM-dd", fecha) + " 23:59:59" +
            "' And idu = "+String.valueOf(idUser)+" order by fecini desc");
     	   	if(cTask != null && cTask.moveToFirst()) {
     	   		do {
     	   			ReportRecord task = new ReportRecord();
     	   			task.setRowCount(cTask.getInt(cTask.getColumnIndex("_id")));
     	   			task.setHeader(cTask.getString(cTask.getColumnIndex("asn")));
     	   			task.setTitle(cTask.getString(cTask.getColumnIndex("fecini")));     	   			
     	   			task.setSubtitle(MscUtils.queryFecha(app,"", true, "task", cTask.getString(cTask.getColumnIndex("fecini"))));
     	   			task.setFooter(MscUtils.queryFecha(app,"", false, "task", cTask.getString(cTask.getColumnIndex("fecfin"))));
     	   			task.setDetail(cTask.getString(cTask.getColumnIndex("_desc")));
     	   			task.setPageSize(cTask.getInt(cTask.getColumnIndex("est")));
     	   			task.setCode("task");
     	   			task.setLevel(cTask.getInt(cTask.getColumnIndex("env")));
     	   			taskList.add(task);
     	   		} while (cTask.moveToNext());
     	   	}
		}
		finally {
			AppComponents.sqlQuery.closeCursor(cTask);
		}
    return  taskList;	
	 }
	 
	 /**
	  * Same single-row update as setTempStart, for the end date.
	  */
	 public void setTempEnd(String p)
	 {
		 db.execSQL("UPDATE TMPTSK SET fecfin=?", new Object[]{p});
	 }
	 
	 /**
	  * Matches the text as a substring of the subject, start date or description of the user's
	  * tasks and maps hits as getTaskList does. A null text becomes the string "null" through
	  * String.valueOf.
	  */
	 public ArrayList<ItemInfo> searchTasks(String text, int idUser)
	 {
		 	Cursor cTask = null;
			ArrayList<ItemInfo> taskList = new ArrayList<ItemInfo>();
			// quotes are doubled so the text stays a literal inside the query
			String pattern = String.valueOf(text).replace("'", "''");
			try
			{
	     	    cTask=queryCursor("Select _id, asn, fecini, _desc, est from TSK "+
	            "where idu = "+String.valueOf(idUser)+" And (asn like '%" + pattern + "%' or "+
	            "fecini like '%" + pattern + "%' or _desc like '%" + pattern + "%') " +
	            "order by fecini desc");
	    
	     	   	if(cTask != null && cTask.moveToFirst()) {
	     	   		do {
	     	   			ItemInfo tItem = new ItemInfo();
	     	   			tItem.setPosition(cTask.getInt(cTask.getColumnIndex("_id")));
	     	   			cTask.getString(cTask.getColumnIndex("asn"));
	     	   			tItem.setTitle(cTask.getString(cTask.getColumnIndex("fecini")));     	   			
	     	   			tItem.setImageUrl(cTask.getString(cTask.getColumnIndex("_desc")));
	     	   			tItem.setCount(cTask.getInt(cTask.getColumnIndex("est")));
	     	   			taskList.add(tItem);
	     	   		} while (cTask.moveToNext());
	     	   	}
			} finally {
				AppComponents.sqlQuery.closeCursor(cTask);
			}	    return  taskList;	
	 }
	
	/**
	 * Counts the user's tasks whose est is 1.
	 */
	public int countDone(int idUser)
	{
		 Cursor cCountTask = null;	         
	        try
	        {
			cCountTask =queryCursor("Select COUNT(1) from TSK where idu= "
                +String.valueOf(idUser)+" and est=1");
			if(cCountTask != null && cCountTask.moveToFirst()) 
			{
				return cCountTask.getInt(0);
			}
			else return 0;
	        }
			finally {
				AppComponents.sqlQuery.closeCursor(cCountTask);
			}
	}
	 
	/**
	 * Creates a TSK row from the scratch rows: text fields come from TMPTSK, alarm fields from
	 * TMPNOT, and the row starts with est 1, fecnum 0, env 0 and a mobile id from createMobileId.
	 * Alarms are scheduled for idNew as the caller passes it, not for the _id the insert produces.
	 * An empty scratch table leaves its columns out of the insert, and the alarm then gets empty
	 * dates or period 0.
	 */
	public void insertFromTemp(int idUser, int idNew) {
		ContentValues cVal = new ContentValues();

		String fecini = "";
		String fecave = "";
		int per = 0;

		//BASE DEL ACTIVITY LOG
		SQLiteDatabase dbact = ActivityDatabase.getInstance(context).getWritableDatabase();
		Cursor cNewTask = null;
		Cursor cPriority = null;

		try {

			cNewTask = queryCursor("SELECT * FROM TMPTSK");
			cPriority = dbact.rawQuery("SELECT * FROM TMPNOT", null);

			if (cNewTask != null && cNewTask.moveToFirst()) {

				cVal.put("asn", cNewTask.getString(cNewTask.getColumnIndex("asn")));
				cVal.put("fecini", cNewTask.getString(cNewTask.getColumnIndex("fecini")));
				cVal.put("fecfin", cNewTask.getString(cNewTask.getColumnIndex("fecfin")));
				cVal.put("_desc", cNewTask.getString(cNewTask.getColumnIndex("_desc")));
				cVal.put("est", 1);
				cVal.put("idu", idUser);
				cVal.put("fecnum", 0);
				cVal.put("idmovil", AppComponents.dialogs.createMobileId(idUser, context));
				cVal.put("env", 0);
				fecini = cNewTask.getString(cNewTask.getColumnIndex("fecini"));
			}

			if (cPriority != null && cPriority.moveToFirst()) {
				cVal.put("idpri", cPriority.getInt(cPriority.getColumnIndex("idpri")));
				cVal.put("pri", cPriority.getString(cPriority.getColumnIndex("pri")));
				cVal.put("fecavi", cPriority.getString(cPriority.getColumnIndex("fecavi")));
				cVal.put("per", cPriority.getInt(cPriority.getColumnIndex("per")));
				fecave = cPriority.getString(cPriority.getColumnIndex("fecavi"));
				per = cPriority.getInt(cPriority.getColumnIndex("per"));
			}

			db.insert("TSK", null, cVal);
			taskSyncer.scheduleAlarms("task", idNew, fecave, fecini, per, idUser);
		} finally {
			AppComponents.sqlQuery.closeCursor(cNewTask);
			AppComponents.sqlQuery.closeCursor(cPriority);
		}
		ActivityDatabase.getInstance(context).releaseInstance();
	}
	
	
	/**
	 * Writes the scratch rows back over task idTask with the given state and env 0, then
	 * reschedules its alarms; fecnum and idmovil stay unchanged. An empty scratch table leaves its
	 * columns as they were in TSK.
	 */
	public void updateFromTemp(int idUser, int idTask, int est) 
	{
		ContentValues cVal = new ContentValues();

		String fecini = "";
		String fecave = "";
		int per = 0;

		//BASE DEL ACTIVITY LOG
		SQLiteDatabase dbact = ActivityDatabase.getInstance(context).getWritableDatabase();
		Cursor cUpdatedTask = null;
		Cursor cPriority = null;

		try {
			cUpdatedTask = queryCursor("SELECT * FROM TMPTSK");
			cPriority = dbact.rawQuery("SELECT * FROM TMPNOT",null);
			
			if (cUpdatedTask != null && cUpdatedTask.moveToFirst())
			{			
				cVal.put("asn", cUpdatedTask.getString(cUpdatedTask.getColumnIndex("asn")));
				cVal.put("fecini", cUpdatedTask.getString(cUpdatedTask.getColumnIndex("fecini")));
				cVal.put("fecfin", cUpdatedTask.getString(cUpdatedTask.getColumnIndex("fecfin")));
				cVal.put("_desc", cUpdatedTask.getString(cUpdatedTask.getColumnIndex("_desc")));
				cVal.put("est", est);
				cVal.put("idu", idUser);				
				cVal.put("env", 0);				
				fecini = cUpdatedTask.getString(cUpdatedTask.getColumnIndex("fecini"));
			} 
			
			
			if (cPriority != null && cPriority.moveToFirst())
			{
				cVal.put("idpri", cPriority.getInt(cPriority.getColumnIndex("idpri")));
				cVal.put("pri", cPriority.getString(cPriority.getColumnIndex("pri")));
				cVal.put("fecavi", cPriority.getString(cPriority.getColumnIndex("fecavi")));
				cVal.put("per", cPriority.getInt(cPriority.getColumnIndex("per")));									
				fecave = cPriority.getString(cPriority.getColumnIndex("fecavi"));
				per = cPriority.getInt(cPriority.getColumnIndex("per"));
			} 
			db.update("TSK", cVal, "_id=" + idTask, null);
			taskSyncer.scheduleAlarms("task", idTask, fecave, fecini, per, idUser);
		}
		 finally {
				AppComponents.sqlQuery.closeCursor(cUpdatedTask);
				AppComponents.sqlQuery.closeCursor(cPriority);
		}
		ActivityDatabase.getInstance(context).releaseInstance();
	}
	
	/**
	 * Purges sent tasks (env 1) whose fecini lies more than the configured number of days before
	 * fecha, measured with JulianDay so fractions of a day count. With a setting of 7, a task
	 * starting 7.5 days before fecha gives 7.5 > 7 and is deleted if sent, while an unsent one
	 * stays. Errors from the statement are caught here and not passed on.
	 */
	public void deleteOlderThan(String fecha) {		
		try {
			String queryAdelante = "DELETE FROM TSK WHERE " + 
                    "(JulianDay(?) - JulianDay(fecini)) > " + 
                     DataRetentionPrefs.getInstance(appPedidos.instance).getTareasDays() + " And env=1";
          db.execSQL(queryAdelante, new Object[]{fecha});
		
		} catch (Exception e)
		{}
	} 
	
	
	/**
	 * Returns the zero-based index of the first item whose position equals the task id, in list
	 * order; when no item matches or the list is empty it returns 0, the same as a match at the
	 * head.
	 */
	public int indexOfTask(int id_tarea, ArrayList<ItemInfo> lista) {
		boolean encontrado = false;
		int result = 0;
		for (ItemInfo tarea : lista) {
			if (id_tarea == tarea.getPosition()) {
				encontrado = true;
				break;
			}
			result++;
		}
		if (!encontrado)
			result = 0;
		return result;
	}


	/**
	 * Returns the day of month of each task the user starts in fecha's month, ascending, one entry
	 * per task, so a day with two tasks appears twice; returns null when there are none. The range
	 * runs from day 01 to getActualMaximum, such as 28 for a non-leap February.
	 */
	public int[] getDaysWithTasks(Calendar fecha, int idUser){	
		Cursor c=null;
		int[] diasConLlamados = null;
	try{
		String qyRepoAg= "Select fecini from TSK where fecini between '"
    		+DateFormat.format("yyyy-MM", fecha)+"-01 00:00:00' And '"+
    		DateFormat.format("yyyy-MM",fecha)+"-"+
    		fecha.getActualMaximum(Calendar.DAY_OF_MONTH)+" 23:59:59' And idu"+
            "=" + idUser+" order by fecini asc" ;
	c = queryCursor(qyRepoAg);
	       if (c != null && c.moveToFirst())
			{	
				diasConLlamados = new int[c.getCount()];
	        	int indice = 0;
	        	do
	        	{
	            	// Characters 8 and 9 of a 'yyyy-MM-dd ...' value are the day digits, so a
	            	// start on day 07 yields 7.
	            	diasConLlamados[indice++]=(Integer.parseInt(c.getString(0).substring(8,
	            			10)));
	            	
	        	}
	        	while (c.moveToNext());
	       	
			}
	       return diasConLlamados;
		} 
	finally
	{	
		AppComponents.sqlQuery.closeCursor(c);
	}
        
	}	
	 
}
