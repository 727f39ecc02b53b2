/*
 * Creates and opens the local SQLite database "MSC_CheckInOut", schema version 1, with three
 * tables: PRMCHECK for check parameters, MSTCHECK for check records and DETCHECK for per-record
 * events. The getWritableDatabase override keeps one shared handle and counts each request.
 * closeDatabase closes that handle whenever it is open and lowers the count, which is only logged.
 */
package com.quavebex.corp.msc15.checkInOut.dao;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavebex.corp.orders.AppComponents;

public class CheckInOutDbHelper extends SQLiteOpenHelper
{
    /**
     * Shared handle handed out by getWritableDatabase; it is set back to null when closeDatabase
     * closes it.
     */
    private SQLiteDatabase database;
    /**
     * Number of getWritableDatabase calls minus closeDatabase calls; it goes below zero if
     * closeDatabase is called more often than the database was requested.
     */
    private int openCount = 0;

    public CheckInOutDbHelper(Context context)
    {
        // onUpgrade is empty, so raising this version number would leave existing tables
        // unchanged.
        super(context,"MSC_CheckInOut", null, 1);
    }

    String sPrmCheck = "CREATE TABLE PRMCHECK(_id INTEGER PRIMARY KEY AUTOINCREMENT, _desc TEXT, tipo INTEGER, t_max INTEGER, t_min INTEGER, fnum INTEGER, ext INTEGER, autoFin INTEGER)";
    String sMstCheck = "CREATE TABLE MSTCHECK(_id INTEGER PRIMARY KEY AUTOINCREMENT, idMovil TEXT, _desc TEXT, ordenDia INTEGER, duracion TEXT, distancia TEXT, atiempo INTEGER, idCuenta TEXT, Cuenta TEXT, Nit TEXT, latitudC TEXT, longitudC TEXT, geoCerca INTEGER, fecha TEXT, fechaAviso TEXT, estado INTEGER, env INTEGER, tipoCheck INTEGER)";
    /**
     * DETCHECK rows point to MSTCHECK through _idCheck with no foreign key, so removing master
     * rows does not remove their details.
     */
    String sDetCheck = "CREATE TABLE DETCHECK(_id INTEGER PRIMARY KEY AUTOINCREMENT, _idCheck INTEGER, TipoEvento INTEGER, latitud TEXT, longitud TEXT, fecha TEXT, fechaCoordenada TEXT, origen INTEGER)";

    /**
     * Cerrar
     */
    public synchronized void closeDatabase()
    {
        if (database != null)
        {
            if (database.isOpen())
            {
                database.close();
                database = null;
            }
        }
        // Decremented even when there was no open handle to close.
        openCount--;
        Timber.d("CONEXIONES ABIERTAS CHECKINOUT = " + openCount);
    }

    /**
     * Obtener una instancia compartida de la base de datos, en escritura
     * @return Base de datos.
     */
    public synchronized SQLiteDatabase getWritableDatabase()
    {
        if (database == null)
        {
            database = super.getWritableDatabase();
        }

        // A handle closed by an earlier closeDatabase call is replaced rather than returned
        // closed.
        if (!database.isOpen())
        {
            database = super.getWritableDatabase();
        }

        openCount++;
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            db.execSQL(sPrmCheck);
            db.execSQL(sMstCheck);
            db.execSQL(sDetCheck);
        }
        catch (Exception e)
        {
            Timber.e(e);
            // Rethrowing makes the helper's open call fail, so the database is not marked as
            // created with a partial schema.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
    {
    }
}
