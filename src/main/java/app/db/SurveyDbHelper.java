/*
 * Opens the "dbEncuestas" SQLite database at schema version 2 as a process-wide single instance. A
 * new database gets nine tables from the SQL strings held in fields: survey headers, questions,
 * answers, survey detail rows, attachments, assignments, resolved surveys with their answer
 * details, and accounts. An older version is brought up through MigrationRunner with a single
 * survey migration. Callers should obtain the object through getInstance2, because the constructor
 * refuses to run once an instance exists.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.migrations.DbMigrationFactory;
import app.db.migrations.Migration;
import app.db.migrations.MigrationRunner;
import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

public class SurveyDbHelper extends SQLiteOpenHelper{

    /**
     * Volatile so the double-checked lock in getInstance2 sees a fully built helper from other
     * threads.
     */
    private static volatile SurveyDbHelper instance = null;

    /**
     * One of only two tables with a primary key; IdEncuesta is supplied by the caller, not
     * generated.
     */
    private String createSurveysSql = "CREATE TABLE MSTENCUESTA(" +
            "IdEncuesta INTEGER PRIMARY KEY" +
            ", Descripcion TEXT" +
            ", Introduccion TEXT" +
            ", IdEmpresa INTEGER" +
            ", FechaNum INTEGER" +
            ", Activo INTEGER" +
            ")";


    private String createQuestionsSql = "CREATE TABLE PREGUNTAS(" +
            "IdPregunta INTEGER" +
            ", IdEncuesta INTEGER" +
            ", Descripcion TEXT" +
            ", IdTipoPregunta INTEGER" +
            ", IdTipoHija INTEGER" +
            ", FechaNum INTEGER" +
            ", RespuestaRequerida INTEGER" +
            ", Observacion INTEGER" +
            ", Adjunto INTEGER" +
            ", Activo INTEGER" +
            ")";

    private String createAnswersSql = "CREATE TABLE RESPUESTAS(" +
            "IdRespuesta INTEGER" +
            ", IdPregunta INTEGER" +
            ", Descripcion TEXT" +
            ", FechaNum INTEGER" +
            ", Orden INTEGER" +
            ", Eliminado INTEGER" +
            ")";

    private String createSurveyDetailSql = "CREATE TABLE DETENCUESTAS(" +
            "IdEncuesta INTEGER" +
            ", IdPregunta INTEGER" +
            ", IdPreguntaPadre INTEGER" +
            ", IdRespuestaDepende INTEGER" +
            ", IdRespuesta INTEGER" +
            ", OrdenPregunta INTEGER" +
            ", rEliminado INTEGER" +
            ", pEliminado INTEGER" +
            ")";

    private String createAttachmentsSql = "CREATE TABLE DETPREGUNTAADJUNTO(" +
            "IdDetPreguntaAdjunto INTEGER" +
            ", IdPregunta INTEGER" +
            ", IdTipoAdjunto INTEGER" +
            ", Nombre TEXT" +
            ", FechaNum INTEGER" +
            ")";

    private String createAssignmentsSql = "CREATE TABLE MSTASIGNACIONENCUESTAS(" +
            "IdAsignacion INTEGER" +
            ", IdEncuesta INTEGER" +
            ", IdTipoUsuario INTEGER" +
            ", FechaNum INTEGER" +
            ")";

    /**
     * IdEncuestaResuelta autoincrements, so each locally answered survey gets a new id that is
     * never reused after deletes.
     */
    private String createResolvedSurveysSql = "CREATE TABLE MSTENCUESTARESUELTA(" +
            "IdEncuestaResuelta INTEGER PRIMARY KEY AUTOINCREMENT" +
            ", IdEncuesta INTEGER" +
            ", IdEmpleado INTEGER" +
            ", FechaHoraDisp TEXT" +
            ", Latitud TEXT" +
            ", Longitud TEXT" +
            ", Enviado INTEGER" +
            ", IdCuenta INTEGER" +
            ", Cuenta TEXT" +
            ", Estado INTEGER" +
            ", FechaHoraDispInicia TEXT" +
            ", LatitudInicio TEXT" +
            ", LongitudInicio TEXT" +
            ")";

    /**
     * Answer rows for a resolved survey, linked to MSTENCUESTARESUELTA by IdEncuestaResuelta; the
     * table has no key, so duplicates are not rejected.
     */
    private String createResolvedDetailSql = "CREATE TABLE DETENCUESTARESUELTA(" +
            "IdEncuestaResuelta INTEGER" +
            ", IdPregunta INTEGER" +
            ", IdRespuesta INTEGER" +
            ", Valor TEXT" +
            ", Observacion TEXT" +
            ", Duracion TEXT" +
            ", FechaAudio TEXT" +
            ")";

    private String createAccountsSql = "CREATE TABLE MSTCUENTAS(" +
            "IdCuenta INTEGER" +
            ", Descripcion TEXT" +
            ")";

    public SurveyDbHelper(Context context) {
        // The name and version 2 are what SQLiteOpenHelper compares against the device file to
        // choose onCreate or onUpgrade.
        super(context, "dbEncuestas", null, 2);

        // The first construction comes from getInstance2 while instance is still null, so it
        // passes; any later direct construction throws.
        if(instance != null){
            throw new RuntimeException("Por favor use el método getInstance() para obtener la instancia única de esta clase.");
        }
    }

    public static SurveyDbHelper getInstance2(Context ctx) {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two threads that both saw null from building two helpers.
        if (instance == null) {
            synchronized (SurveyDbHelper.class) {
                if (instance == null)
                    instance = new SurveyDbHelper(ctx);
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Failures are logged and rethrown, so the helper does not commit or record the version
        // with tables after the failing statement missing.
        try
        {
            db.execSQL(createSurveysSql);
            db.execSQL(createQuestionsSql);
            db.execSQL(createAnswersSql);
            db.execSQL(createSurveyDetailSql);
            db.execSQL(createAssignmentsSql);
            db.execSQL(createResolvedSurveysSql);
            db.execSQL(createResolvedDetailSql);
            db.execSQL(createAccountsSql);
            // The attachments table is created last, after the accounts table, even though its SQL
            // is declared earlier.
            db.execSQL(createAttachmentsSql);
        }
        catch(Exception ex)
        {
            Logger.error(ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The list holds one migration; MigrationRunner receives both versions and decides which
        // steps apply.
        List<Migration> migrations = new ArrayList<>();

        DbMigrationFactory enecuestasFact = new DbMigrationFactory();
        migrations.add(enecuestasFact.new SurveyMigration());

        MigrationRunner.getInstance().migrate(db,migrations,oldVersion,newVersion);
    }
}
