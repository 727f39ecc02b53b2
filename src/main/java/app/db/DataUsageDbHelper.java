/*
 * Keeps one process-wide helper for the "MSC_dbDataUsage" database. The database records network
 * use per request (DataUsage, DetDataUsage), a previous usage figure (DataConsumo), a module
 * catalog (CatModulo) and screen-use analytics (MST_USE_APP). getInstance creates the helper once
 * under a class lock and returns the same object afterwards. onCreate builds the version-7 schema
 * directly, while onUpgrade moves an older database forward through version-guarded steps 4 to 7.
 * Each step adds columns or tables and fills the new columns for existing rows.
 */
package app.db;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavebex.corp.msc15.modulemenu.Module;
import com.quavebex.corp.orders.AppComponents;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to store the data usage transference
 */
public class DataUsageDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "MSC_dbDataUsage";
    private static final int DATABASE_VERSION = 7;
    /**
     * volatile so that a thread seeing a non-null instance in getInstance's unlocked check also
     * sees it fully constructed.
     */
    private static volatile DataUsageDbHelper instance;
    /**
     * Module catalog, filled only during the version-5 upgrade step and used there to turn module
     * names into ids.
     */
    private List<Module> mModules;
    /**
     * Working copies of the upgrade range; onUpgrade advances them after some steps, so later
     * steps test the shifted values.
     */
    private int oldVersion = 0;
    private int newVersion = 0;

    private DataUsageDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Construction while an instance already exists throws, so getInstance is the only way to
        // get the helper.
        if (instance != null) {
            throw new RuntimeException("Por favor use el método getInstance() para obtener la instancia única de esta clase.");
        }
    }

    /**
     * @returns a DataUsageDbHelper
     */
    public static DataUsageDbHelper getInstance(final Context context) {
        // Double-checked locking: the outer check skips the lock once the helper exists, and the
        // inner check stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (DataUsageDbHelper.class) {
                if (instance == null) {
                    instance = new DataUsageDbHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Creates the data base with the tables to store the data usage
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        try {
            //Create a table to store the total of the data transfered in the request of the method
            String createLocationTable =
                    "CREATE TABLE TABLE_NAME(_id INTEGER PRIMARY KEY, method TEXT, funcion TEXT, " +
                    "modulo TEXT, idmodulo INT, versionapp TEXT, versionos TEXT, marca TEXT, modelo TEXT, peticiones INT, " +
                    "consumo TEXT, requestDateTime TEXT, state INT, tipoConexion INT)";
            // Each create statement is written with a TABLE_NAME placeholder and gets its real
            // table name through replace before it runs.
            createLocationTable = createLocationTable.replace("TABLE_NAME", "DataUsage");
            // DataUsage already has the idmodulo, versionapp, versionos, marca, modelo and
            // tipoConexion columns that onUpgrade adds to older databases.
            db.execSQL(createLocationTable);
            //Create a table to store the detail of the data (upload and dowload) transfered in the request of the method
            String createActivityRecognitionTable =
                    "CREATE TABLE TABLE_NAME(_id INTEGER PRIMARY KEY, url TEXT, method TEXT, " +
                    "funcion TEXT, modulo TEXT, idmodulo INT, versionapp TEXT, versionos TEXT, marca TEXT, modelo TEXT, requestDateTime TEXT, " +
                    "bytesSent TEXT, bytesReceived TEXT, totalSent TEXT, totalReceived TEXT, " +
                    "btotalSent TEXT, btotalReceived TEXT, xtotalSent TEXT, xtotalReceived TEXT, tipoConexion INT)";
            createActivityRecognitionTable = createActivityRecognitionTable.replace("TABLE_NAME", "DetDataUsage");
            db.execSQL(createActivityRecognitionTable);
            //Create a table to store the prev data usage of the app
            String createDataConsumo =
                    "CREATE TABLE TABLE_NAME(_id INTEGER PRIMARY KEY, consumoPrevio TEXT, requestDateTime TEXT)";
            db.execSQL(createDataConsumo.replace("TABLE_NAME", "DataConsumo"));
            //Create table catalogo modulos
            String createCatModulo =
                    "CREATE TABLE TABLE_NAME(idmodulo INT PRIMARY KEY, nombreModulo TEXT, " +
                            "imagenModulo TEXT, activo INTEGER, UNIQUE(idmodulo))";
            createCatModulo = createCatModulo.replace("TABLE_NAME", "CatModulo");
            // onCreate leaves CatModulo empty; module rows are inserted only by the version-5
            // upgrade step.
            db.execSQL(createCatModulo);
            //Create Table MST_USE_APP
            String createMST_USE_APP = "CREATE TABLE TABLE_NAME(version TEXT, idModulo INT, idPantalla INT, " +
                    "idAction INT, fecha TEXT, fechaUltimaConsulta TEXT, cantConsulta INT," +
                    "tiempoDeConsulta TEXT, idEstadoDeConsulta INT, enviado INT, " +
                    "PRIMARY KEY (version, idModulo, idPantalla, idAction, fecha), " +
                    "UNIQUE(version, idModulo, idPantalla, idAction, fecha))";
            // The five-column primary key (version, idModulo, idPantalla, idAction, fecha) means a
            // second row with the same five values is rejected.
            db.execSQL(createMST_USE_APP.replace("TABLE_NAME", "MST_USE_APP"));
        } catch (Exception e) {
            Timber.e(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Migrates the tables step by step to the new structure
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, final int newVersion) {

        // Each step tests these fields, and steps 4 and 5 each add one to both. Upgrading from 3
        // to 7: step 4 runs (3<=3, 7>=4) and leaves 4 and 8. Step 5 runs (4<=4) and leaves 5 and
        // 9. Step 6 runs (5<=5). Step 7 runs because 5<=6 and the newVersion parameter is 7.
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;

        //Cambios para la versión 4 de la base de datos
        if (this.oldVersion <= 3 && this.newVersion >= 4) {
            db.execSQL("ALTER TABLE DataUsage ADD COLUMN tipoConexion INT");
            db.execSQL("ALTER TABLE DetDataUsage ADD COLUMN tipoConexion INT");

            // Rows logged before the column existed get tipoConexion 1 instead of NULL.
            db.execSQL("UPDATE DataUsage SET tipoConexion = 1");
            db.execSQL("UPDATE DetDataUsage SET tipoConexion = 1");

            this.oldVersion++;
            this.newVersion++;
        }

        //CAMBIOS VERSIÓN 5 DE LA BASE DE DATOS
        if (this.oldVersion  <= 4 && this.newVersion >= 5) {
            mModules = new ArrayList<Module>();
            //Carga de los módulos existentes
            mModules.add(new Module(1, "ACTIVIDADES", "actividades", 0));
            mModules.add(new Module(2, "TAREAS", "tareas", 0));
            mModules.add(new Module(3, "CUENTAS", "cuentas", 0));
            mModules.add(new Module(4, "PRODUCTOS", "productos", 0));
            mModules.add(new Module(5, "PEDIDOS", "pedidos", 0));
            mModules.add(new Module(6, "GEOLOCALIZACION", "rutas", 0));
            mModules.add(new Module(7, "ALERTAS", "alerta", 0));
            mModules.add(new Module(8, "CHAT", "chat", 0));
            mModules.add(new Module(9, "GEOFOTO", "geofoto", 0));
            mModules.add(new Module(10, "ENCUESTA", "formularios", 0));
            mModules.add(new Module(11, "DATOS DE EMPRESA", "home", 0));
            mModules.add(new Module(12, "CONSUMO DE DATOS", "statistics", 0));
            mModules.add(new Module(13, "INFORME DE FALLOS", "warning", 0));
            mModules.add(new Module(14, "DESCONOCIDO", "unknown", 0));
            mModules.add(new Module(15, "CHECKIN", "checkin", 0));

            db.execSQL("ALTER TABLE DataUsage ADD COLUMN idmodulo INT");
            db.execSQL("ALTER TABLE DetDataUsage ADD COLUMN idmodulo INT");

            // Reads the module name of every DataUsage row so that idmodulo can be filled in both
            // tables.
            Cursor cursor = db.query("DataUsage", new String[]{"modulo"}, null, null, null, null, null);

            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String modulo = cursor.getString(cursor.getColumnIndex("modulo"));
                        // A name that matches no catalog entry keeps id 0; if several entries
                        // matched, the last one checked would win.
                        int idmodulo = 0;

                        //Buscar el id este modulo
                        for (Module actModule : mModules) {
                            if (actModule.getName().equals(modulo)) {
                                idmodulo = actModule.getModuleId();
                            }
                        }

                        ContentValues values = new ContentValues();
                        values.put("idmodulo", idmodulo);
                        // Updates by name, so one call sets every row sharing that name, in
                        // DetDataUsage too. A name that appears again in a later row is written
                        // again with the same id.
                        db.update("DataUsage", values, "modulo=?", new String[]{modulo});
                        db.update("DetDataUsage", values, "modulo=?", new String[]{modulo});

                    } while (cursor.moveToNext());
                }
            // The cursor is closed only when it is non-null, after all updates for this step.
            cursor.close();
            }

            //Creando tabla catalogo de módulos
            String createCatModulo = "CREATE TABLE TABLE_NAME(idmodulo INT PRIMARY KEY, " +
                    "nombreModulo TEXT, imagenModulo TEXT, activo INTEGER, UNIQUE(idmodulo))";
            createCatModulo = createCatModulo.replace("TABLE_NAME", "CatModulo");
            // CatModulo is created here, after the idmodulo backfill, for databases older than
            // version 5.
            db.execSQL(createCatModulo);

            //Insertando en la tabla CatModulo los módulos
            for( int z=0; z< mModules.size();z++){
                // Every entry of the list is inserted; activo is left NULL.
                ContentValues values = new ContentValues();
                // Inserts the 15 entries of mModules in list order, using each entry's id, name
                // and icon.
                values.put("idmodulo", mModules.get(z).getModuleId());
                values.put("nombreModulo", mModules.get(z).getName());
                values.put("imagenModulo", mModules.get(z).getIcon());
                db.insert("CatModulo", null, values);
            }

            this.oldVersion++;
            this.newVersion++;
        }

        //Cambios en la versión 6
        if (this.oldVersion <= 5 && this.newVersion >= 6) {
            //Creando analytics de los usos de la app
            String createMST_USE_APP = "CREATE TABLE TABLE_NAME(version TEXT, idModulo INT, idPantalla INT, idAction INT, fecha TEXT, fechaUltimaConsulta TEXT, cantConsulta INT,tiempoDeConsulta TEXT, idEstadoDeConsulta INT, enviado INT, PRIMARY KEY (version, idModulo, idPantalla, idAction, fecha), UNIQUE(version, idModulo, idPantalla, idAction, fecha))";
            createMST_USE_APP = createMST_USE_APP.replace("TABLE_NAME", "MST_USE_APP");
            // Same MST_USE_APP schema as onCreate, so upgraded and fresh databases match.
            db.execSQL(createMST_USE_APP);
        }

        //Cambios en la versión 7
        if (this.oldVersion <= 6 && newVersion == 7) {
            // Each name becomes a TEXT column in both DataUsage and DetDataUsage, eight ALTER
            // statements in all.
            String[] columns = {"versionapp", "versionos", "marca", "modelo"};

            for (String column : columns) {
                //Añadiendo columnas de versionapp, versionos, marca, modelo en DataUsage y DetDataUsage
                String agregarCampo = "ALTER TABLE TABLE_NAME ADD COLUMN COLUMN_NAME TEXT";

                db.execSQL(agregarCampo.replace("TABLE_NAME", "DataUsage").replace("COLUMN_NAME", column));

                db.execSQL(agregarCampo.replace("TABLE_NAME", "DetDataUsage").replace("COLUMN_NAME", column));
            }

            //migrar datos soportados hasta entonces sobre los campos que se van a usar
            final StringBuilder sb = new StringBuilder("UPDATE TABLE_NAME SET versionos = '")
            .append(AppComponents.device.getAndroidVersion()).append("', marca = '")
            .append(AppComponents.device.getBrand()).append("', modelo = '")
            .append(AppComponents.device.getModel()).append("'");
            // Every existing row in both tables gets the current device's Android version, brand
            // and model; versionapp is added but not filled here.
            String updateConsulta = sb.toString();
            db.execSQL(updateConsulta.replace("TABLE_NAME", "DataUsage"));
            db.execSQL(updateConsulta.replace("TABLE_NAME", "DetDataUsage"));
        }

    }


}
