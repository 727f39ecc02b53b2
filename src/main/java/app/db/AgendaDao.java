package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.quavebex.corp.orders.DataRetentionPrefs;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.items.model.ReportRecord;
import com.quavebex.entidades.CallRecord;
import com.quavebex.entidades.EmailRecord;
import com.quavebex.entidades.NotificationInfo;
import com.quavebex.util.MscUtils;
import logging.core.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DAO over the "MSC_Actividades" database (ActivityDatabase): visits (CIT, DETCIT, HISTORICOACT),
 * e-mails (EMAIL), calls (CALL), their one-row edit buffers TMPCIT, TMPEMAIL and TMPCALL, the
 * reminder buffer TMPNOT, the priorities (PRI) and the VER watermarks.
 *
 * Every method takes the shared connection and gives it back itself. touch() takes one more hold
 * on it for a group of calls, and flush() or refresh() gives that hold back; a release without a
 * matching touch is ignored, so the shared open count never drifts.
 *
 * Local rows get negative ids (getFirstId minus one) and tipo 'M'; rows from the server carry
 * their server id and tipo 'S'. A server row edited here gets tag 2 (e-mail, call) or env 0
 * (visit) so PendingSync sends it again.
 */
public class AgendaDao {
	ActivityDatabase dbHelper;
	Context context;
	private int holds = 0;

	public AgendaDao(Context context) {
		this.context = context.getApplicationContext();
		this.dbHelper = ActivityDatabase.getInstance(this.context);
	}

	private SQLiteDatabase db() {
		return dbHelper.getWritableDatabase();
	}

	private void done() {
		dbHelper.releaseInstance();
	}

	/** Takes a hold on the shared connection for a group of calls. */
	public synchronized void touch() {
		db();
		holds++;
	}

	/** Gives back the hold taken by touch() after a group of writes. */
	public synchronized void flush() {
		if (holds > 0) {
			holds--;
			done();
		}
	}

	/** Gives back the hold taken by touch() after a group of reads. */
	public synchronized void refresh() {
		if (holds > 0) {
			holds--;
			done();
		}
	}

	/**
	 * Runs the statement and returns its rows copied into a MatrixCursor (all values as text), so
	 * the cursor stays usable after the connection is given back. A statement such as DELETE runs
	 * too, and then returns no rows. Returns null when the statement fails.
	 */
	public Cursor rawQuery2(String sql) {
		return select(sql, (String[]) null);
	}

	private MatrixCursor select(String sql, String... args) {
		SQLiteDatabase db = db();
		Cursor c = null;
		MatrixCursor result = null;
		try {
			c = db.rawQuery(sql, args);
			result = new MatrixCursor(c.getColumnNames());
			String[] row = new String[c.getColumnCount()];
			if (c.moveToFirst()) {
				do {
					for (int i = 0; i < row.length; i++)
						row[i] = c.getString(i);
					result.addRow(row);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Logger.log(e);
			result = null;
		} finally {
			if (c != null) c.close();
			done();
		}
		return result;
	}

	private void exec(String sql, Object... args) {
		SQLiteDatabase db = db();
		try {
			db.execSQL(sql, args);
		} finally {
			done();
		}
	}

	private long insert(String table, ContentValues values) {
		SQLiteDatabase db = db();
		try {
			return db.insert(table, null, values);
		} finally {
			done();
		}
	}

	private int update(String table, ContentValues values, String where, String... args) {
		SQLiteDatabase db = db();
		try {
			return db.update(table, values, where, args);
		} finally {
			done();
		}
	}

	/**
	 * The lowest id in the table, or 0 when it holds no row with a negative id; a new local row
	 * takes this value minus one. Ids are kept unique across all users of the device, so every row
	 * counts, whatever its idu. TSK lives in the task database (MSC_Tarea) and is read there.
	 */
	public int getFirstId(String table, int idu) {
		String sql = "SELECT MIN(COALESCE(MIN(_id), 0), 0) FROM " + table;
		if ("TSK".equals(table)) {
			TaskDbHelper taskDb = new TaskDbHelper(context);
			Cursor c = null;
			try {
				c = taskDb.getReadableDatabase().rawQuery(sql, null);
				return c.moveToFirst() ? c.getInt(0) : 0;
			} finally {
				if (c != null) c.close();
				taskDb.close();
			}
		}
		Cursor c = select(sql);
		return c != null && c.moveToFirst() ? c.getInt(0) : 0;
	}

	/** Stores the sync watermark of a table (CIT, EMAIL or CALL) in VER. */
	public void setVersionDate(String table, long fec) {
		exec("UPDATE VER SET fec=? WHERE tb=?", fec, table);
	}

	// ---- e-mails -------------------------------------------------------------------------

	public void deleteEmail(int id) {
		exec("DELETE FROM EMAIL WHERE _id=?", id);
	}

	public void insertEmail(int id, String idcont, String cont, String asn, int idpri, String pri, String cc,
			String fec, String desc, String fecavi, int per, int idu, int est, int tag, String tipo) {
		ContentValues cv = emailValues(idcont, cont, asn, idpri, pri, cc, fec, desc, fecavi, per, idu, est, tag);
		cv.put("_id", id);
		cv.put("tipo", tipo);
		insert("EMAIL", cv);
	}

	public void updateEmail(int id, String idcont, String cont, String asn, int idpri, String pri, String cc,
			String fec, String desc, String fecavi, int per, int idu, int est, int tag) {
		update("EMAIL", emailValues(idcont, cont, asn, idpri, pri, cc, fec, desc, fecavi, per, idu, est, tag),
				"_id=?", String.valueOf(id));
	}

	private ContentValues emailValues(String idcont, String cont, String asn, int idpri, String pri, String cc,
			String fec, String desc, String fecavi, int per, int idu, int est, int tag) {
		ContentValues cv = new ContentValues();
		cv.put("idcont", idcont);
		cv.put("cont", cont);
		cv.put("asn", asn);
		cv.put("idpri", idpri);
		cv.put("pri", pri);
		cv.put("cc", cc);
		cv.put("fec", fec);
		cv.put("_desc", desc);
		cv.put("fecavi", fecavi);
		cv.put("per", per);
		cv.put("idu", idu);
		cv.put("est", est);
		cv.put("tag", tag);
		return cv;
	}

	/**
	 * After the server accepted a new e-mail: the local row takes the server id and tipo, and
	 * counts as sent (tag 0). Its reminders move to the new id.
	 */
	public void updateEmailId(int localId, String tipo, int serverId) {
		exec("UPDATE EMAIL SET _id=?, tipo=?, tag=0 WHERE _id=?", serverId, tipo, localId);
		new AlarmDao(context).updateAlarmId("mail", localId, serverId);
	}

	public void setEmailTag(int id, int tag) {
		exec("UPDATE EMAIL SET tag=? WHERE _id=?", tag, id);
	}

	// ---- calls ---------------------------------------------------------------------------

	public void deleteCall(int id) {
		exec("DELETE FROM CALL WHERE _id=?", id);
	}

	public void insertCall(int id, String idcont, String cont, String asn, int idpri, String pri, String fec,
			String desc, String fecavi, int per, int idu, int est, int tag, String tipo) {
		ContentValues cv = callValues(idcont, cont, asn, idpri, pri, fec, desc, fecavi, per, idu, est, tag);
		cv.put("_id", id);
		cv.put("tipo", tipo);
		insert("CALL", cv);
	}

	public void updateCall(int id, String idcont, String cont, String asn, int idpri, String pri, String fec,
			String desc, String fecavi, int per, int idu, int est, int tag) {
		update("CALL", callValues(idcont, cont, asn, idpri, pri, fec, desc, fecavi, per, idu, est, tag),
				"_id=?", String.valueOf(id));
	}

	private ContentValues callValues(String idcont, String cont, String asn, int idpri, String pri, String fec,
			String desc, String fecavi, int per, int idu, int est, int tag) {
		ContentValues cv = new ContentValues();
		cv.put("idcont", idcont);
		cv.put("cont", cont);
		cv.put("asn", asn);
		cv.put("idpri", idpri);
		cv.put("pri", pri);
		cv.put("fec", fec);
		cv.put("_desc", desc);
		cv.put("fecavi", fecavi);
		cv.put("per", per);
		cv.put("idu", idu);
		cv.put("est", est);
		cv.put("tag", tag);
		return cv;
	}

	/** Same as updateEmailId, for a call. */
	public void changeCallId(int localId, String tipo, int serverId) {
		exec("UPDATE CALL SET _id=?, tipo=?, tag=0 WHERE _id=?", serverId, tipo, localId);
		new AlarmDao(context).updateAlarmId("call", localId, serverId);
	}

	public void setCallTag(int id, int tag) {
		exec("UPDATE CALL SET tag=? WHERE _id=?", tag, id);
	}

	// ---- visits --------------------------------------------------------------------------

	public void insertCit(int id, String idcont, String cont, String asn, String lug, String fecprog,
			String fecini, String fecfin, String desc, int idtipvis, String tipvis, int idtipvisniv2,
			String tipvisniv2, int lnnueva, int lnportacion, int idtipvisniv3, String tipvisniv3, int idu,
			int idpri, String pri, String fecavi, int per, int est, int env, String idMovil, String notas,
			long fecnum) {
		ContentValues cv = citValues(idcont, cont, asn, lug, fecprog, fecini, fecfin, desc, idtipvis, tipvis,
				idtipvisniv2, tipvisniv2, lnnueva, lnportacion, idtipvisniv3, tipvisniv3, idu, idpri, pri, fecavi,
				per, est, env, idMovil, fecnum);
		cv.put("_id", id);
		cv.put("notas", notas);
		insert("CIT", cv);
		scheduleReminders("cit", id, fecavi, fecini, per, idu);
	}

	/**
	 * Rewrites the visit with this id; its notes (edited on their own screen) are kept. Like a new
	 * visit, it gets its reminders (ALARM) from fecavi up to fecini.
	 */
	public void updateCit(int id, String idcont, String cont, String asn, String lug, String fecprog,
			String fecini, String fecfin, String desc, int idtipvis, String tipvis, int idtipvisniv2,
			String tipvisniv2, int lnnueva, int lnportacion, int idtipvisniv3, String tipvisniv3, int idu,
			int idpri, String pri, String fecavi, int per, int est, int env, String idMovil, long fecnum) {
		update("CIT", citValues(idcont, cont, asn, lug, fecprog, fecini, fecfin, desc, idtipvis, tipvis,
				idtipvisniv2, tipvisniv2, lnnueva, lnportacion, idtipvisniv3, tipvisniv3, idu, idpri, pri, fecavi,
				per, est, env, idMovil, fecnum), "_id=?", String.valueOf(id));
		scheduleReminders("cit", id, fecavi, fecini, per, idu);
	}

	private ContentValues citValues(String idcont, String cont, String asn, String lug, String fecprog,
			String fecini, String fecfin, String desc, int idtipvis, String tipvis, int idtipvisniv2,
			String tipvisniv2, int lnnueva, int lnportacion, int idtipvisniv3, String tipvisniv3, int idu,
			int idpri, String pri, String fecavi, int per, int est, int env, String idMovil, long fecnum) {
		ContentValues cv = new ContentValues();
		cv.put("idcont", idcont);
		cv.put("cont", cont);
		cv.put("asn", asn);
		cv.put("lug", lug);
		cv.put("fecprog", fecprog);
		cv.put("fecini", fecini);
		cv.put("fecfin", fecfin);
		cv.put("_desc", desc);
		cv.put("idtipvis", idtipvis);
		cv.put("tipvis", tipvis);
		cv.put("idtipvisniv2", idtipvisniv2);
		cv.put("tipvisniv2", tipvisniv2);
		cv.put("lnnueva", lnnueva);
		cv.put("lnportacion", lnportacion);
		cv.put("idtipvisniv3", idtipvisniv3);
		cv.put("tipvisniv3", tipvisniv3);
		cv.put("idu", idu);
		cv.put("idpri", idpri);
		cv.put("pri", pri);
		cv.put("fecavi", fecavi);
		cv.put("per", per);
		cv.put("est", est);
		cv.put("env", env);
		cv.put("IdMovil", idMovil);
		cv.put("fecnum", fecnum);
		return cv;
	}

	/** Adds one position/status point of a visit to DETCIT. */
	public void saveDetail(String idMovilCita, String fec, String lat, String lng, String spd, int bat, int est) {
		ContentValues cv = new ContentValues();
		cv.put("IdMovilCita", idMovilCita);
		cv.put("fec", fec);
		cv.put("lat", lat);
		cv.put("lng", lng);
		cv.put("spd", spd);
		cv.put("bat", bat);
		cv.put("est", est);
		insert("DETCIT", cv);
	}

	public void setCitSent(String idMovil, int env) {
		exec("UPDATE CIT SET env=? WHERE IdMovil=?", env, idMovil);
	}

	public void markHistorySent(String idMovil) {
		exec("UPDATE HISTORICOACT SET enviado=1 WHERE idcita=?", idMovil);
	}

	/** Records a status change of an activity, stamped now, still to be sent. */
	public void addActivityHistory(String tipo, String idMovil, int est, int idu) {
		ContentValues cv = new ContentValues();
		cv.put("tipoact", tipo);
		cv.put("idcita", idMovil);
		cv.put("idestado", est);
		cv.put("idempleado", idu);
		cv.put("fecha", DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString());
		cv.put("enviado", 0);
		insert("HISTORICOACT", cv);
	}

	/** Puts the reminder of the visit (or an empty one) in TMPNOT. */
	public void copyCitNoticeToTmp(String idMovil) {
		Cursor c = select("SELECT idpri, pri, fecavi, per FROM CIT WHERE IdMovil=?", String.valueOf(idMovil));
		exec("DELETE FROM TMPNOT");
		ContentValues cv = new ContentValues();
		if (c != null && c.moveToFirst()) {
			cv.put("idpri", c.getInt(0));
			cv.put("pri", c.getString(1));
			cv.put("fecavi", c.getString(2));
			cv.put("per", c.getInt(3));
		} else {
			cv.put("idpri", 0);
			cv.put("pri", "");
			cv.put("fecavi", "");
			cv.put("per", 0);
		}
		insert("TMPNOT", cv);
	}

	/**
	 * True when another open visit (scheduled or started) of the device overlaps the range
	 * start..end. Dates are compared as 'yyyy-MM-dd HH:mm:ss' text.
	 */
	public boolean hasCitConflict(String start, String end, String idMovil) {
		Cursor c = select("SELECT 1 FROM CIT WHERE IdMovil<>? AND est IN (1, 4) AND fecini<? AND fecfin>? LIMIT 1",
				String.valueOf(idMovil), end, start);
		return c != null && c.moveToFirst();
	}

	public void setCitStartDate(String fecini, String idMovil) {
		exec("UPDATE CIT SET fecini=?, env=0 WHERE IdMovil=?", fecini, idMovil);
	}

	public void setCitEndDate(String fecfin, String idMovil) {
		exec("UPDATE CIT SET fecfin=?, env=0 WHERE IdMovil=?", fecfin, idMovil);
	}

	public void updateCitStatus(String idMovil, int est) {
		exec("UPDATE CIT SET est=?, env=0 WHERE IdMovil=?", est, idMovil);
	}

	public void setCitNotes(String idMovil, String notes) {
		exec("UPDATE CIT SET notas=?, env=0 WHERE IdMovil=?", notes, idMovil);
	}

	/**
	 * Sets the status of an e-mail, call or visit and marks it to be sent again (tag 2 for EMAIL
	 * and CALL, env 0 for CIT).
	 */
	public void updateTableStatus(String table, int id, int est) {
		if ("CIT".equals(table))
			exec("UPDATE CIT SET est=?, env=0 WHERE _id=?", est, id);
		else if ("EMAIL".equals(table))
			exec("UPDATE EMAIL SET est=?, tag=2 WHERE _id=?", est, id);
		else if ("CALL".equals(table))
			exec("UPDATE CALL SET est=?, tag=2 WHERE _id=?", est, id);
	}

	/**
	 * A local account got its server id: the activities and edit buffers that point at the old id
	 * now point at the new one.
	 */
	public void setTag(String oldId, String newId) {
		for (String table : new String[]{"CIT", "EMAIL", "CALL", "TMPCIT", "TMPEMAIL", "TMPCALL"})
			exec("UPDATE " + table + " SET idcont=? WHERE idcont=?", newId, oldId);
	}

	// ---- edit buffers --------------------------------------------------------------------

	/** Sets the contact of the visit being edited. */
	public void setAppointment(String idcont, String cont) {
		exec("UPDATE TMPCIT SET idcont=?, cont=?", idcont, cont);
	}

	/** Sets the contact of the e-mail being edited. */
	public void setMail(String idcont, String cont) {
		exec("UPDATE TMPEMAIL SET idcont=?, cont=?", idcont, cont);
	}

	/** Sets the contact of the call being edited. */
	public void setCall(String idcont, String cont) {
		exec("UPDATE TMPCALL SET idcont=?, cont=?", idcont, cont);
	}

	public void setTmpCallDate(String fec) {
		exec("UPDATE TMPCALL SET fec=?", fec);
	}

	public void setTmpCallAsn(String asn) {
		exec("UPDATE TMPCALL SET asn=?", asn);
	}

	public void setTmpCallDesc(String desc) {
		exec("UPDATE TMPCALL SET _desc=?", desc);
	}

	public void setTmpEmailDate(String fec) {
		exec("UPDATE TMPEMAIL SET fec=?", fec);
	}

	public void setTmpEmailAsn(String asn) {
		exec("UPDATE TMPEMAIL SET asn=?", asn);
	}

	public void setTmpEmailCc(String cc) {
		exec("UPDATE TMPEMAIL SET cc=?", cc);
	}

	public void setTmpEmailDesc(String desc) {
		exec("UPDATE TMPEMAIL SET _desc=?", desc);
	}

	public void setTmpNoticeDate(String fecavi) {
		exec("UPDATE TMPNOT SET fecavi=?", fecavi);
	}

	public void setTmpNoticePri(int idpri, String pri) {
		exec("UPDATE TMPNOT SET idpri=?, pri=?", idpri, pri);
	}

	public void setTmpNoticePer(int per) {
		exec("UPDATE TMPNOT SET per=?", per);
	}

	/**
	 * Clears TMPEMAIL and TMPNOT and puts the e-mail (or, for a new or missing one, an empty row
	 * with id 0) in them.
	 */
	public void copyEmailToTmp(int id) {
		Cursor c = select("SELECT * FROM EMAIL WHERE _id=?", String.valueOf(id));
		exec("DELETE FROM TMPEMAIL");
		ContentValues cv = new ContentValues();
		boolean found = c != null && c.moveToFirst();
		cv.put("_id", found ? id : 0);
		for (String col : new String[]{"idcont", "cont", "asn", "cc", "fec", "_desc"})
			cv.put(col, found ? c.getString(c.getColumnIndex(col)) : "");
		if (!found)
			cv.put("idcont", "0"); // no account chosen yet, as the screens read it
		insert("TMPEMAIL", cv);
		copyNoticeToTmp(found ? c : null);
	}

	/** Same as copyEmailToTmp, for a call (TMPCALL). */
	public void copyCallToTmp(int id) {
		Cursor c = select("SELECT * FROM CALL WHERE _id=?", String.valueOf(id));
		exec("DELETE FROM TMPCALL");
		ContentValues cv = new ContentValues();
		boolean found = c != null && c.moveToFirst();
		cv.put("_id", found ? id : 0);
		for (String col : new String[]{"idcont", "cont", "asn", "fec", "_desc"})
			cv.put(col, found ? c.getString(c.getColumnIndex(col)) : "");
		if (!found)
			cv.put("idcont", "0"); // no account chosen yet, as the screens read it
		insert("TMPCALL", cv);
		copyNoticeToTmp(found ? c : null);
	}

	private void copyNoticeToTmp(Cursor source) {
		exec("DELETE FROM TMPNOT");
		ContentValues cv = new ContentValues();
		cv.put("idpri", source != null ? source.getInt(source.getColumnIndex("idpri")) : 0);
		cv.put("pri", source != null ? source.getString(source.getColumnIndex("pri")) : "");
		cv.put("fecavi", source != null ? source.getString(source.getColumnIndex("fecavi")) : "");
		cv.put("per", source != null ? source.getInt(source.getColumnIndex("per")) : 0);
		insert("TMPNOT", cv);
	}

	/** The stored e-mail with its reminder; an empty record when there is none. */
	public EmailRecord loadEmail(int id) {
		EmailRecord record = new EmailRecord();
		record.setId(id);
		record.setContact("");
		record.setAssignee("");
		record.setCc("");
		record.setDate("");
		record.setDescription("");
		Cursor c = select("SELECT * FROM EMAIL WHERE _id=?", String.valueOf(id));
		if (c != null && c.moveToFirst()) {
			record.setContactId(parseLong(c.getString(c.getColumnIndex("idcont"))));
			record.setContact(c.getString(c.getColumnIndex("cont")));
			record.setAssignee(c.getString(c.getColumnIndex("asn")));
			record.setCc(c.getString(c.getColumnIndex("cc")));
			record.setDate(c.getString(c.getColumnIndex("fec")));
			record.setDescription(c.getString(c.getColumnIndex("_desc")));
		}
		record.setNotification(notice(c));
		return record;
	}

	/** The stored call with its reminder; an empty record when there is none. */
	public CallRecord loadCall(int id) {
		CallRecord record = new CallRecord();
		record.setId(id);
		record.setContact("");
		record.setAssignee("");
		record.setDate("");
		record.setDescription("");
		Cursor c = select("SELECT * FROM CALL WHERE _id=?", String.valueOf(id));
		if (c != null && c.moveToFirst()) {
			record.setContactId(parseLong(c.getString(c.getColumnIndex("idcont"))));
			record.setContact(c.getString(c.getColumnIndex("cont")));
			record.setAssignee(c.getString(c.getColumnIndex("asn")));
			record.setDate(c.getString(c.getColumnIndex("fec")));
			record.setDescription(c.getString(c.getColumnIndex("_desc")));
		}
		record.setNotification(notice(c));
		return record;
	}

	private NotificationInfo notice(Cursor c) {
		NotificationInfo notice = new NotificationInfo();
		notice.setPriority("");
		notice.setNotifiedDate("");
		if (c != null && c.getCount() > 0) {
			notice.setId(c.getInt(c.getColumnIndex("idpri")));
			notice.setPriority(c.getString(c.getColumnIndex("pri")));
			notice.setNotifiedDate(c.getString(c.getColumnIndex("fecavi")));
			notice.setPeriod(c.getInt(c.getColumnIndex("per")));
		}
		return notice;
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Saves the edited e-mail (TMPEMAIL + TMPNOT) as a new local row with id newId, scheduled
	 * (est 1), tipo 'M', and schedules its reminders.
	 */
	public void commitTmpEmailInsert(int idu, int newId) {
		ContentValues cv = tmpValues("TMPEMAIL", new String[]{"idcont", "cont", "asn", "cc", "fec", "_desc"});
		cv.put("_id", newId);
		cv.put("idu", idu);
		cv.put("est", 1);
		cv.put("tag", 1);
		cv.put("tipo", "M");
		insert("EMAIL", cv);
		scheduleReminders("mail", newId, cv.getAsString("fecavi"), cv.getAsString("fec"), cv.getAsInteger("per"), idu);
	}

	/** Writes the edited e-mail back over the row id with status est, to be sent again (tag 2). */
	public void commitTmpEmail(int idu, int id, int est) {
		ContentValues cv = tmpValues("TMPEMAIL", new String[]{"idcont", "cont", "asn", "cc", "fec", "_desc"});
		cv.put("idu", idu);
		cv.put("est", est);
		cv.put("tag", 2);
		update("EMAIL", cv, "_id=?", String.valueOf(id));
		scheduleReminders("mail", id, cv.getAsString("fecavi"), cv.getAsString("fec"), cv.getAsInteger("per"), idu);
	}

	/** Same as commitTmpEmailInsert, for a call. */
	public void commitTmpCallInsert(int idu, int newId) {
		ContentValues cv = tmpValues("TMPCALL", new String[]{"idcont", "cont", "asn", "fec", "_desc"});
		cv.put("_id", newId);
		cv.put("idu", idu);
		cv.put("est", 1);
		cv.put("tag", 1);
		cv.put("tipo", "M");
		insert("CALL", cv);
		scheduleReminders("call", newId, cv.getAsString("fecavi"), cv.getAsString("fec"), cv.getAsInteger("per"), idu);
	}

	/** Same as commitTmpEmail, for a call. */
	public void commitTmpCallUpdate(int idu, int id, int est) {
		ContentValues cv = tmpValues("TMPCALL", new String[]{"idcont", "cont", "asn", "fec", "_desc"});
		cv.put("idu", idu);
		cv.put("est", est);
		cv.put("tag", 2);
		update("CALL", cv, "_id=?", String.valueOf(id));
		scheduleReminders("call", id, cv.getAsString("fecavi"), cv.getAsString("fec"), cv.getAsInteger("per"), idu);
	}

	/** The columns of the one-row buffer plus the reminder fields of TMPNOT. */
	private ContentValues tmpValues(String tmpTable, String[] columns) {
		ContentValues cv = new ContentValues();
		Cursor c = select("SELECT * FROM " + tmpTable);
		if (c != null && c.moveToFirst()) {
			for (String col : columns)
				cv.put(col, c.getString(c.getColumnIndex(col)));
		}
		Cursor n = select("SELECT idpri, pri, fecavi, per FROM TMPNOT");
		if (n != null && n.moveToFirst()) {
			cv.put("idpri", n.getInt(0));
			cv.put("pri", n.getString(1));
			cv.put("fecavi", n.getString(2));
			cv.put("per", n.getInt(3));
		} else {
			cv.put("idpri", 0);
			cv.put("pri", "");
			cv.put("fecavi", "");
			cv.put("per", 0);
		}
		return cv;
	}

	private void scheduleReminders(String tipo, int id, String fecavi, String fec, Integer per, int idu) {
		try {
			new AlarmDao(context).scheduleAlarms(tipo, id, fecavi, fec, per == null ? 0 : per, idu);
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	// ---- agenda views --------------------------------------------------------------------

	/** The quoted type names ('cit', 'call', 'mail') found in a filter such as "'cit','call'". */
	private static ArrayList<String> types(String typeFilter) {
		ArrayList<String> types = new ArrayList<>();
		Matcher m = Pattern.compile("'([a-z]+)'").matcher(typeFilter == null ? "" : typeFilter);
		while (m.find())
			types.add(m.group(1));
		return types;
	}

	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(i == 0 ? "?" : ",?");
		return sb.toString();
	}

	/**
	 * The visits, calls and e-mails (vActividades) of the user on that day whose type is in the
	 * filter, newest first. Each record: code = type, rowCount = _id, pageSize = status, note =
	 * IdMovil, title = contact, header = subject, detail = description, subtitle/footer = start
	 * and end time as shown in the list, level = 1 once sent (CIT env 1, EMAIL/CALL tag 0).
	 */
	public ArrayList<ReportRecord> listActivitiesForDay(int idu, Calendar day, String typeFilter) {
		ArrayList<ReportRecord> list = new ArrayList<>();
		ArrayList<String> types = types(typeFilter);
		if (types.isEmpty())
			return list;
		String date = DateFormat.format("yyyy-MM-dd", day).toString();
		ArrayList<String> args = new ArrayList<>();
		args.add(date + " 00:00:00");
		args.add(date + " 23:59:59");
		args.add(String.valueOf(idu));
		args.addAll(types);
		Cursor c = select("SELECT tipo, _id, cont, fec, _desc, asn, est, IdMovil, CASE tipo WHEN 'cit' THEN (SELECT env FROM CIT "
				+ "WHERE CIT._id=v._id) WHEN 'mail' THEN (SELECT tag=0 FROM EMAIL WHERE EMAIL._id=v._id) ELSE (SELECT tag=0 FROM CALL "
				+ "WHERE CALL._id=v._id) END FROM vActividades v "
				+ "WHERE fec BETWEEN ? AND ? AND idu=? AND tipo IN (" + placeholders(types.size()) + ") ORDER BY fec DESC",
				args.toArray(new String[0]));
		appPedidos app = (appPedidos) context;
		if (c != null && c.moveToFirst()) {
			do {
				ReportRecord r = new ReportRecord();
				String tipo = c.getString(0);
				String idMovil = c.getString(7) == null ? "" : c.getString(7);
				r.setCode(tipo);
				r.setRowCount(c.getInt(1));
				r.setTitle(c.getString(2));
				r.setDetail(c.getString(4));
				r.setHeader(c.getString(5));
				r.setPageSize(c.getInt(6));
				r.setNote(idMovil);
				r.setLevel(c.getInt(8));
				r.setSubtitle(MscUtils.queryFecha(app, idMovil, true, tipo, c.getString(3)));
				r.setFooter(MscUtils.queryFecha(app, idMovil, false, tipo, c.getString(3)));
				list.add(r);
			} while (c.moveToNext());
		}
		return list;
	}

	/**
	 * The day of month of each visit, call or e-mail of the user in the month of the given date,
	 * ascending, one entry per activity; null when the month has none.
	 */
	public int[] getActivityDaysOfMonth(Calendar month, int idu, String typeFilter) {
		ArrayList<String> types = types(typeFilter);
		if (types.isEmpty())
			return null;
		String ym = DateFormat.format("yyyy-MM", month).toString();
		ArrayList<String> args = new ArrayList<>();
		args.add(ym + "-01 00:00:00");
		args.add(ym + "-" + month.getActualMaximum(Calendar.DAY_OF_MONTH) + " 23:59:59");
		args.add(String.valueOf(idu));
		args.addAll(types);
		Cursor c = select("SELECT fec FROM vActividades WHERE fec BETWEEN ? AND ? AND idu=? AND tipo IN ("
				+ placeholders(types.size()) + ") ORDER BY fec ASC", args.toArray(new String[0]));
		if (c == null || !c.moveToFirst())
			return null;
		int[] days = new int[c.getCount()];
		int i = 0;
		do {
			// Characters 8 to 10 of "yyyy-MM-dd HH:mm:ss" are the day.
			days[i++] = Integer.parseInt(c.getString(0).substring(8, 10));
		} while (c.moveToNext());
		return days;
	}

	/** The scheduled (est 1) visits, calls or e-mails ('cit', 'call', 'mail') of the user. */
	public int countByKind(int idu, String tipo) {
		Cursor c = select("SELECT COUNT(1) FROM vActividades WHERE idu=? AND tipo=? AND est=1", String.valueOf(idu), tipo);
		return c != null && c.moveToFirst() ? c.getInt(0) : 0;
	}

	/** Stores the level-1 visit type chosen for the visit being edited (TMPCIT). */
	public void setVisitTypeLevel1(int id, String desc) {
		exec("UPDATE TMPCIT SET idtipvis=?, tipvis=?", id, desc);
	}

	/** Stores the level-2 visit type chosen for the visit being edited (TMPCIT). */
	public void setVisitTypeLevel2(int id, String desc) {
		exec("UPDATE TMPCIT SET idtipvisniv2=?, tipvisniv2=?", id, desc);
	}

	/** Stores the level-3 visit type chosen for the visit being edited (TMPCIT). */
	public void setVisitTypeLevel3(int id, String desc) {
		exec("UPDATE TMPCIT SET idtipvisniv3=?, tipvisniv3=?", id, desc);
	}

	/** Stores the new-lines count of the visit being edited (TMPCIT). */
	public void setNewLinesCount(int count) {
		exec("UPDATE TMPCIT SET lnnueva=?", count);
	}

	/** Stores the portability-lines count of the visit being edited (TMPCIT). */
	public void setPortacionCount(int count) {
		exec("UPDATE TMPCIT SET lnportacion=?", count);
	}

	/** The start date of a visit in progress (est 4, Iniciada), or "" when no visit is started. */
	public String getStartedEventDate() {
		Cursor c = select("SELECT fecini FROM CIT WHERE est=4 LIMIT 1");
		return c != null && c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
	}

	// ---- sync marks and clean-up ---------------------------------------------------------

	/**
	 * The highest server id among the user's e-mails or calls that came from the server
	 * (tipo 'S'), 0 for none; sent beside the VER watermark so the server can tell what the
	 * device holds. table is EMAIL or CALL.
	 */
	public int getVersion(String table, int idu) {
		Cursor c = select("SELECT COALESCE(MAX(_id), 0) FROM " + ("CALL".equals(table) ? "CALL" : "EMAIL")
				+ " WHERE tipo='S' AND idu=?", String.valueOf(idu));
		return c != null && c.moveToFirst() ? c.getInt(0) : 0;
	}

	/** The watermark of the user's visits: the newest fecnum among them, 0 for none. */
	public long getVisitVersion(int idu) {
		Cursor c = select("SELECT COALESCE(MAX(fecnum), 0) FROM CIT WHERE idu=?", String.valueOf(idu));
		return c != null && c.moveToFirst() ? c.getLong(0) : 0;
	}

	/**
	 * Removes the visits, e-mails and calls that are older than their retention days before
	 * fecha (the server date) and have nothing left to send.
	 */
	public void deleteOlderThan(String fecha) {
		DataRetentionPrefs retention = DataRetentionPrefs.getInstance(context);
		exec("DELETE FROM DETCIT WHERE IdMovilCita IN (SELECT IdMovil FROM CIT WHERE env=1 AND (JulianDay(?) - JulianDay(fecini)) > ?)",
				fecha, retention.getCitasDays());
		exec("DELETE FROM CIT WHERE env=1 AND (JulianDay(?) - JulianDay(fecini)) > ?", fecha, retention.getCitasDays());
		exec("DELETE FROM EMAIL WHERE tipo='S' AND tag=0 AND (JulianDay(?) - JulianDay(fec)) > ?", fecha, retention.getCorreosDays());
		exec("DELETE FROM CALL WHERE tipo='S' AND tag=0 AND (JulianDay(?) - JulianDay(fec)) > ?", fecha, retention.getLlamadasDays());
	}
}
