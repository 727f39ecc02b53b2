package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.corp.orders.AppComponents;
import helpers.SqlBuilder;
import logging.core.Logger;

import java.util.Date;

public class AlarmDao {

    AlarmDbHelper dbHelper;
    SQLiteDatabase database;

    public AlarmDao(Context context) {
        dbHelper = new AlarmDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /*****************************************************
     * Métodos que sirven para realizar operaciones con  *
     * los datos de las tablas específicas del programa. *
     *****************************************************/
    public Cursor queryAlarms(String query) {
        Cursor cursor = AppComponents.sqlQuery.query(query, "execdbAlarmas", database);
        return cursor;
    }

    private void insertAlarm(String tipo, int id, String fechora, int idusr) {
        ContentValues values = SqlBuilder.contentValuesOf("tipo", tipo);
        values.put("_id", id);
        values.put("fechora", fechora);
        values.put("idusr", idusr);

        database.insert("ALARM", null, values);

        Logger.debug(
                "Tipo: "+tipo+" | "+
                "_id: "+id+" | "+
                "Fecha: "+fechora,
                new Object[0]);
    }

    /**
     * This replaces every alarm of this tipo and id. It inserts repeticiones rows starting at
     * fechaini, spaced by (fechafin - fechaini) / repeticiones. Example: 08:00 to 12:00 with 4
     * gives 14,400,000 ms, which is 3600 s, so alarms fall at 08:00, 09:00, 10:00 and 11:00. The
     * end time itself gets none.
     */
    public void scheduleAlarms(String tipo, int id, String fechaini, String fechafin, int repeticiones, int idusr) {
        // borra la alarma previa del mismo tipo e id
        String delPrevAlarm = "DELETE FROM ALARM" +
                " Where tipo=?" +
                " And _id=" + id;
        // The delete runs before the expiry check, so an already-past range clears old alarms and
        // adds none.
        database.execSQL(delPrevAlarm, new Object[]{String.valueOf(tipo)});

        // día y la hora de las alarmas programadas por el usuario
        Date _fechaini = AppComponents.dialogs.parseDateTime(fechaini);
        Date _fechafin = AppComponents.dialogs.parseDateTime(fechafin);
        Date fechaNow;

        // verifica si la fecha final de la alarma ya pasó
        fechaNow = new Date();
        if (fechaNow.after(_fechafin)) {
            Logger.warning(
                "Tipo: "+tipo+" | "+
                "_id: "+id+" | "+
                "Fecha: "+fechafin);
            return;
        }

        // declara la información del intervalo configurado por el usuario
        long start = _fechafin.getTime();    // fecha final
        long end = _fechaini.getTime();      // fecha inicial
        long intervalo;                      // segundos entre repeticiones

        try {
            // diferencia entre la fecha final y la inicial en milisegundos
            long diff = start - end;

            // número de repeticiones a definir mayor a cero
            if (repeticiones > 0) {
                // intervalo en segundos entre cada repetición
                intervalo = diff / 1000 / repeticiones;
            } else {
                // crea una alarma con la fecha de fin de actividad
                insertAlarm(tipo, id, AppComponents.dialogs.formatDateTime(_fechafin), idusr);
                return;
            }

            // programa las alarmas
            for(int i = 0; i < repeticiones; i++) {
                if (i == 0)
                    // primera alarma con la fecha de inicio de actividad
                    fechaNow = _fechaini;
                else
                    // alarmas subsiguientes con base al intervalo
                    fechaNow = new Date(fechaNow.getTime() + intervalo * 1000);

                // ejecuta el insert de la alarma en la base de datos
                insertAlarm(tipo, id, AppComponents.dialogs.formatDateTime(fechaNow), idusr);
            }
        } catch (Exception e) {
            // Errors are only logged. Rows inserted before the failure stay.
            Logger.error(e);
        }
    }

    /**
     * Every row with oldId and this tipo moves to newId. If none match, nothing changes.
     */
    public void updateAlarmId(String tipo, int oldId, int newId) {
        // cambia el id de la alarma previa
        String upPrevAlarm = "UPDATE ALARM" +
                " SET _id=" + newId +
                " Where tipo=?" +
                " And _id=" + oldId;
        database.execSQL(upPrevAlarm, new Object[]{String.valueOf(tipo)});
    }

    public void deleteOldAlarms() {
        // fechora is compared as text, so this holds only if formatDateTime yields the same
        // sortable format as the stored values.
        String sql = SqlBuilder.stringBuilderOf("DELETE FROM ALARM Where fechora < '")
                .append(AppComponents.dialogs.formatDateTime(new Date())).append("'").toString();
        database.execSQL(sql);

        Logger.info("Menores a la Fecha: %s", AppComponents.dialogs.formatDateTime(new Date()));
    }
}
