/*
 * Reads and writes the check-in/out tables through CheckInOutDbHelper: master records in MSTCHECK,
 * event details in DETCHECK and parameters in PRMCHECK, plus a raw query, a full wipe and a
 * seven-day purge. Most methods request the shared connection and end with closeDatabase, which
 * closes it, so no connection stays open between calls. queryCursor copies its results into an
 * in-memory MatrixCursor so they can still be read after that close. Building a repository also
 * makes the application load its configuration.
 */
package com.quavebex.corp.msc15.checkInOut.dao;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.checkInOut.model.CheckInEvent;
import com.quavebex.corp.msc15.checkInOut.model.CheckInOut;

public class CheckInOutRepository
{
    CheckInOutDbHelper dbHelper;
	appPedidos app;

    public CheckInOutRepository(Context context)
    {
        dbHelper = new CheckInOutDbHelper(context);
		// The application object must be an appPedidos, or this cast throws ClassCastException.
		app = (appPedidos) context.getApplicationContext();
		app.loadConfiguration();
    }

    /**
     * Obtiene el máximo id asignado al folioNumerico.
     *
     * @return Folio número máximo.
     */
    public long getMaxFnum()
    {
        Cursor cursor = null;
        long result = 0;
        try
        {
            // MAX over an empty table gives NULL, which coalesce turns into 0; with fnum values 3
            // and 7 the result is 7.
            cursor = dbHelper.getWritableDatabase().rawQuery("Select coalesce(Cast(Max(fnum) as INTEGER),0) from " + "PRMCHECK", null);

            if (cursor.moveToFirst())
            {
                result = cursor.getLong(0);
            }
        }
        catch (Exception ex)
        {
            // The exception is not rethrown, so a failed query returns 0, the same as an empty
            // table.
            AppComponents.errorReporter.reset();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Insertar Registro de check in.
     * @param record Registro.
     */
    public void insertRecord(CheckInOut record)
    {
        ContentValues contentValues = new ContentValues();

        // idMovil is written only on insert; updateRecord uses it to find the row.
        contentValues.put("idMovil", record.getIdMovil());
        contentValues.put("ordenDia", record.getOrdenDia());
        contentValues.put("_desc", record.getDesc());
        contentValues.put("duracion", record.getDuracion());
        contentValues.put("distancia", record.getDistancia());
        contentValues.put("atiempo", record.getAtiempo());
        contentValues.put("idCuenta", record.getIdCuenta());
        contentValues.put("Cuenta", record.getCuenta());
        contentValues.put("Nit", record.getNit());
        contentValues.put("latitudC", record.getLatitudC());
        contentValues.put("longitudC", record.getLongitudC());
        contentValues.put("geoCerca", record.getGeoCerca());
        contentValues.put("fecha", record.getFecha());
        contentValues.put("fechaAviso", record.getFechaAviso());
        contentValues.put("estado", record.getEstado());
        contentValues.put("env", record.getEnv());
        contentValues.put("tipoCheck", record.getTipoCheck());

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that return value
        // is ignored here.
        dbHelper.getWritableDatabase().insert("MSTCHECK", null, contentValues);
        dbHelper.closeDatabase();
    }

    /**
     * Actualizar el registro de check in
     * @param record Registro
     */
    public void updateRecord(CheckInOut record)
    {
        ContentValues contentValues = new ContentValues();

        // idMovil and tipoCheck are left out, so neither changes after insert.
        contentValues.put("ordenDia", record.getOrdenDia());
        contentValues.put("_desc", record.getDesc());
        contentValues.put("duracion", record.getDuracion());
        contentValues.put("distancia", record.getDistancia());
        contentValues.put("atiempo", record.getAtiempo());
        contentValues.put("idCuenta", record.getIdCuenta());
        contentValues.put("Cuenta", record.getCuenta());
        contentValues.put("Nit", record.getNit());
        contentValues.put("latitudC", record.getLatitudC());
        contentValues.put("longitudC", record.getLongitudC());
        contentValues.put("geoCerca", record.getGeoCerca());
        contentValues.put("fecha", record.getFecha());
        contentValues.put("fechaAviso", record.getFechaAviso());
        contentValues.put("estado", record.getEstado());
        contentValues.put("env", record.getEnv());

        // Updates every row with this idMovil; if none matches, nothing is changed and no row is
        // inserted.
        dbHelper.getWritableDatabase().update("MSTCHECK", contentValues, "idMovil=?", new String[]{String.valueOf(record.getIdMovil())});
        dbHelper.closeDatabase();
    }

	/**
	 * Query.
	 *
	 * @param sql Sql.
	 * @return Cursor.
	 */
	public Cursor queryCursor(String sql)
	{
		Cursor cursor = null;
		Cursor secondaryCursor = null;

		try
		{
			dbHelper.getWritableDatabase().setLockingEnabled(false);
			cursor = dbHelper.getWritableDatabase().rawQuery(sql, null);
			// The copy lets the caller read the rows after closeDatabase closes the connection
			// below.
			secondaryCursor = new MatrixCursor(cursor.getColumnNames());
			String[] columns = new String[cursor.getColumnCount()];

			if (cursor.moveToFirst())
			{
				do
				{
					for (int i = 0; i < cursor.getColumnCount(); i++)
					{
						// Every column is read as text, so numbers come back as strings and SQL
						// NULL as null.
						columns[i] = cursor.getString(i);
					}
					((MatrixCursor) secondaryCursor).addRow(columns);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e)
		{
			// If rawQuery itself fails the method returns null; a failure later returns the rows
			// copied so far.
			if (cursor != null)
			{
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		// Runs on both the success and the error path.
		dbHelper.closeDatabase();
		return secondaryCursor;
	}

    /**
     * Actualizar los paramentros de checks.
     * @param desc Descripción
     * @param tipo Tipo
     * @param t_max Tiempo máximo
     * @param t_min Tiempo mínimo
     * @param fnum Secuencial
     * @param ext Extensión
     * @param autoFinalizar autofinalizar
     */
    public void updateParam(String desc, int tipo, int t_max, int t_min, long fnum, int ext, int autoFinalizar)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_desc", desc);
        contentValues.put("t_max", t_max);
        contentValues.put("t_min", t_min);
        contentValues.put("fnum", fnum);
        contentValues.put("ext", ext);
        contentValues.put("autoFin", autoFinalizar);

        // tipo is put in as a quoted literal; SQLite converts it to a number because the column is
        // INTEGER, so tipo 2 matches rows whose tipo is 2. Every matching row is updated, and none
        // is created if there is no match.
        dbHelper.getWritableDatabase().update("PRMCHECK", contentValues, "tipo='" + tipo + "'", null);
        dbHelper.closeDatabase();
    }

    /**
     * Eliminar todos los datos de la base de datos para check in manager.
     */
    public void clearAll()
    {
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            // The three deletes share one transaction, so either all three tables are emptied or
            // none is. DELETE does not reset AUTOINCREMENT, so new ids continue after the old
            // ones.
            db.beginTransaction();
            db.execSQL("DELETE FROM PRMCHECK");
            db.execSQL("DELETE FROM MSTCHECK");
            db.execSQL("DELETE FROM DETCHECK");
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            Timber.e(e);
        }
        finally
        {
            // Ending without setTransactionSuccessful rolls back; the inTransaction check covers a
            // failure before beginTransaction.
            if (db != null && db.inTransaction())
            {
                db.endTransaction();
            }
            dbHelper.closeDatabase();
        }
    }

    /**
     * Inserta un evento de check in en la base de datos.
     * @param event Evento
     */
    public void insertDetail(CheckInEvent event)
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put("_idCheck", event.idCheck);
        // SQLite column names ignore case, so this key fills the TipoEvento column.
        contentValues.put("tipoEvento", event.tipoEvento);
        contentValues.put("fecha", event.fecha);
        contentValues.put("latitud", event.latitud);
        contentValues.put("longitud", event.longitud);
        contentValues.put("fechaCoordenada", event.fechaCoordenada);
        contentValues.put("origen", event.origen);

        dbHelper.getWritableDatabase().insert("DETCHECK", null, contentValues);
        dbHelper.closeDatabase();
    }

    /**
     * Insertar un parámetro a la base de datos.
     * @param desc Descripción.
     * @param tipo Tipo.
     * @param t_max Tiempo máximo.
     * @param t_min Tiempo mínimo
     * @param fnum Folio
     */
    public void insertParam(String desc, int tipo, int t_max, int t_min, long fnum, int ext, int autoFinalizar)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_desc", desc);
        contentValues.put("tipo", tipo);
        contentValues.put("t_max", t_max);
        contentValues.put("t_min", t_min);
        contentValues.put("fnum", fnum);
        contentValues.put("ext", ext);
        contentValues.put("autoFin", autoFinalizar);

        // No check for an existing row with the same tipo, so repeated calls add duplicates, which
        // updateParam would then all update.
        dbHelper.getWritableDatabase().insert("PRMCHECK", null, contentValues);
        dbHelper.closeDatabase();
    }

    /**
     * Elimina los registros enviados con más de 7 días y sus detalles.
     */
    public void purgeOldRecords()
    {
        Cursor cursor = null;

        try
        {
            // -10080 minutes is seven days back; the first ten characters plus " 00:00:00" give
            // the start of that day. fecha is compared as text, so the cutoff is only correct if
            // fecha uses the same layout.
            String fecha = AppComponents.dates.formatDateTimeOffsetMinutes(-10080).substring(0, 10) + " 00:00:00";
            // queryCursor closes the connection, so it is requested again on the next line.
            cursor = queryCursor("SELECT _id FROM MSTCHECK WHERE fecha < '" + fecha + "' And env = 1");
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            try
            {
                database.beginTransaction();
                String sql = "DELETE FROM MSTCHECK WHERE fecha < '" + fecha + "' And env = 1";

                // Details are deleted one master id at a time before the masters, inside the same
                // transaction, because no foreign key removes them.
                if (cursor.moveToFirst())
                {
                    do
                    {
                        database.execSQL("DELETE FROM DETCHECK where _idCheck = " + cursor.getInt(0));
                    }
                    while (cursor.moveToNext());
                }
                database.execSQL(sql);
                database.setTransactionSuccessful();
                cursor.close();
            }
            catch (Exception ex)
            {
                AppComponents.errorReporter.reset();
            }
            finally
            {
                // Without setTransactionSuccessful, for example after a failed delete, every
                // delete in this transaction is rolled back.
                database.endTransaction();
                dbHelper.closeDatabase();
            }
        }
        catch (Exception ex)
        {
            AppComponents.errorReporter.reset();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            System.gc();
        }
    }
}
