package app.db.migrations;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * The schema steps of the app's databases.
 */
public class DbMigrationFactory {

    /**
     * dbEncuestas version 2: every table of the version 2 schema exists with all its columns.
     * Missing tables are created and missing columns added, so the step is safe on any version 1
     * layout and leaves existing rows in place.
     */
    public class SurveyMigration implements Migration {

        private final String[][] tables = {
                {"MSTENCUESTA", "IdEncuesta INTEGER PRIMARY KEY", "Descripcion TEXT", "Introduccion TEXT", "IdEmpresa INTEGER",
                        "FechaNum INTEGER", "Activo INTEGER"},
                {"PREGUNTAS", "IdPregunta INTEGER", "IdEncuesta INTEGER", "Descripcion TEXT", "IdTipoPregunta INTEGER",
                        "IdTipoHija INTEGER", "FechaNum INTEGER", "RespuestaRequerida INTEGER", "Observacion INTEGER",
                        "Adjunto INTEGER", "Activo INTEGER"},
                {"RESPUESTAS", "IdRespuesta INTEGER", "IdPregunta INTEGER", "Descripcion TEXT", "FechaNum INTEGER",
                        "Orden INTEGER", "Eliminado INTEGER"},
                {"DETENCUESTAS", "IdEncuesta INTEGER", "IdPregunta INTEGER", "IdPreguntaPadre INTEGER",
                        "IdRespuestaDepende INTEGER", "IdRespuesta INTEGER", "OrdenPregunta INTEGER", "rEliminado INTEGER",
                        "pEliminado INTEGER"},
                {"DETPREGUNTAADJUNTO", "IdDetPreguntaAdjunto INTEGER", "IdPregunta INTEGER", "IdTipoAdjunto INTEGER",
                        "Nombre TEXT", "FechaNum INTEGER"},
                {"MSTASIGNACIONENCUESTAS", "IdAsignacion INTEGER", "IdEncuesta INTEGER", "IdTipoUsuario INTEGER",
                        "FechaNum INTEGER"},
                {"MSTENCUESTARESUELTA", "IdEncuestaResuelta INTEGER PRIMARY KEY AUTOINCREMENT", "IdEncuesta INTEGER",
                        "IdEmpleado INTEGER", "FechaHoraDisp TEXT", "Latitud TEXT", "Longitud TEXT", "Enviado INTEGER",
                        "IdCuenta INTEGER", "Cuenta TEXT", "Estado INTEGER", "FechaHoraDispInicia TEXT", "LatitudInicio TEXT",
                        "LongitudInicio TEXT"},
                {"DETENCUESTARESUELTA", "IdEncuestaResuelta INTEGER", "IdPregunta INTEGER", "IdRespuesta INTEGER",
                        "Valor TEXT", "Observacion TEXT", "Duracion TEXT", "FechaAudio TEXT"},
                {"MSTCUENTAS", "IdCuenta INTEGER", "Descripcion TEXT"},
        };

        @Override
        public int getVersion() {
            return 2;
        }

        @Override
        public void apply(SQLiteDatabase db) {
            for (String[] table : tables) {
                Set<String> present = columns(db, table[0]);
                if (present.isEmpty()) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table[0]).append("(");
                    for (int i = 1; i < table.length; i++)
                        sql.append(i > 1 ? ", " : "").append(table[i]);
                    db.execSQL(sql.append(")").toString());
                    continue;
                }
                for (int i = 1; i < table.length; i++) {
                    String column = table[i].split(" ")[0];
                    // A key column cannot be added later; a table that has rows keeps its layout.
                    if (!present.contains(column.toLowerCase()) && !table[i].contains("PRIMARY KEY"))
                        db.execSQL("ALTER TABLE " + table[0] + " ADD COLUMN " + table[i]);
                }
            }
        }

        private Set<String> columns(SQLiteDatabase db, String table) {
            Set<String> names = new HashSet<>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (c.moveToNext())
                    names.add(c.getString(c.getColumnIndex("name")).toLowerCase());
            } finally {
                c.close();
            }
            return names;
        }
    }
}
