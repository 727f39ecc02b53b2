/*
 * Owns the "MSC_Horarios" database, which has one HORARIOS table. On upgrade the table is dropped,
 * SyncEntity.Horario is passed to AppComponents.dialogs.saveObject, and the table is recreated
 * empty.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.quavebex.corp.orders.AppComponents;
import logging.core.Logger;

public class HorarioDbHelper extends SQLiteOpenHelper {
    String  horariosSql = "CREATE TABLE HORARIOS(_id INTEGER PRIMARY KEY, HoraIni TEXT, HoraFin TEXT, IdDia INTEGER, fec INTEGER,idHorario INTEGER)";
    /**
     * In the code shown here this field is used only by the saveObject call in onUpgrade.
     */
    private Context context;
    public HorarioDbHelper(Context context) {
        super(context, "MSC_Horarios", null, 2);
        this.context=context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        try {

            database.execSQL(horariosSql);

        } catch (Exception e) {
            Logger.log(e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS HORARIOS");
        AppComponents.dialogs.saveObject(context, SyncEntity.Horario);
        onCreate(database);

    }

}
