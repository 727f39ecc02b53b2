package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <p>Administrador de base de datos SQLite para la BD MSC_Coordenadas.</p>
 * */

public class CoordinatesDbHelper extends SQLiteOpenHelper {
    /**
     * volatile so the double-checked read in getInstance3 never sees a half-built helper.
     */
    private static volatile CoordinatesDbHelper instance = null;
    /**
     * Raising this value makes the platform call onUpgrade with the stored version as the old
     * version.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * <p>Constructor de la clase:<br> *Administrador de base de datos:<br>
     *      ·@param data Contexto de donde se debe de instanciar el:<br>
     *          ·Administrador.</p>*/
    private CoordinatesDbHelper(Context data) {
        super(data, "MSC_Coordenadas", null, DATABASE_VERSION);
        // Guards against a second helper being created once the shared one exists.
        if (instance != null) {
            throw new RuntimeException("Por favor use el método getInstance() para obtener la instancia única de esta clase.");
        }
    }
    /**
     * <p>Obtiene la instancia del administrador de base de datos (Patrón Singleton).</p>
     * @param data Contexto de donde se debe de instanciar el administrador de base de datos.
     * @return Instancia del administrador de base de datos.*/
    public static CoordinatesDbHelper getInstance3(Context data) {
        // Only the first caller's context is used; later calls return the same helper whatever
        // context they pass.
        if (instance == null){
            synchronized (CoordinatesDbHelper.class) {
                if (instance == null){
                    instance = new CoordinatesDbHelper(data);
                }
            }
        }
        return instance;
    }
    @Override
    public void onCreate(SQLiteDatabase sql) {
        try {
            // A fresh install creates the full current schema here, including the columns
            // onUpgrade adds to DAT and DATEVE, so the two places must be changed together.
            sql.execSQL("CREATE TABLE DAT(_id INTEGER PRIMARY KEY, idusr INTEGER, lat TEXT, lng TEXT, alt TEXT, bea TEXT, acc TEXT, ideve INTEGER, fechahora TEXT, act INTEGER, spd TEXT, btr TEXT, intensidad INTEGER, idact INTEGER, prob INTEGER, observacion TEXT, versionapp TEXT, versionos TEXT, marca TEXT, modelo TEXT)");
            sql.execSQL("CREATE TABLE DATTEMP(_id INTEGER PRIMARY KEY, idusr INTEGER, lat TEXT, lng TEXT, alt TEXT, bea TEXT, acc TEXT, ideve INTEGER, fechahora TEXT, act INTEGER, spd TEXT, btr TEXT, tbtr INTEGER)");
            sql.execSQL("CREATE TABLE DATEVE(_id INTEGER PRIMARY KEY, idusr INTEGER, ideve INTEGER, fechahora TEXT, btr TEXT, intensidad INTEGER, idact INTEGER, prob INTEGER, observacion TEXT, versionapp TEXT, versionos TEXT, marca TEXT, modelo TEXT)");
            //Campos para la GeoCerca
            sql.execSQL("CREATE TABLE MST_GEOCERCA(_id INTEGER PRIMARY KEY, name TEXT, address TEXT, lat TEXT, lon TEXT, radio INTEGER, ispoligon INTEGER, active INTEGER, UNIQUE(_id))");
            sql.execSQL("CREATE TABLE DET_GEOCERCA_POLIGON(_id INTEGER PRIMARY KEY, idgeocerca INTEGER, lat TEXT, lon TEXT, UNIQUE(_id))");
            sql.execSQL("CREATE TABLE HIST_GEOCERCA(_id TEXT PRIMARY KEY, idgeocerca INTEGER, horaentrada TEXT, horasalida TEXT, duracion TEXT, ltentrada TEXT, lnentrada TEXT, ltsalida TEXT, lnsalida TEXT, accentrada TEXT, accsalida TEXT, idorigenentrada TEXT, idorigensalida TEXT, enviado INTEGER, UNIQUE(_id))");
            sql.execSQL("CREATE TABLE DET_ENTRADA_GEOFENCE(idmovil TEXT PRIMARY KEY, idgeocerca INTEGER, lat TEXT, lon TEXT, radio INTEGER, ispoligon INTEGER, horaentrada TEXT)");
            sql.execSQL("CREATE TABLE DET_ENTRADA_GEOFENCE_POLIGON(idmovil TEXT, idgeocerca INTEGER, lat TEXT, lon TEXT, radio INTEGER, ispoligon INTEGER, horaentrada TEXT)");
        } catch (Exception ex) {
            Timber.e(ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int version, int newVersion) {
        // Each block runs when the old version is below its target and newVersion reaches it, so an
        // upgrade from an old version runs every later block in order.
        if (newVersion >= 3 && version < 3) {
            // Created in its version-3 form; the block for 5 adds the later columns.
            db.execSQL("CREATE TABLE DATEVE(_id INTEGER PRIMARY KEY, idusr INTEGER, ideve INTEGER, fechahora TEXT, btr TEXT, intensidad INTEGER, idact INTEGER, prob INTEGER)");

        }
        if (newVersion >= 4 && version < 4) {
            db.execSQL("CREATE TABLE MST_GEOCERCA(_id INTEGER PRIMARY KEY, name TEXT, address TEXT, lat TEXT, lon TEXT, radio INTEGER, ispoligon INTEGER, active INTEGER, UNIQUE(_id))");
            db.execSQL("CREATE TABLE DET_GEOCERCA_POLIGON(_id INTEGER PRIMARY KEY, idgeocerca INTEGER, lat TEXT, lon TEXT, UNIQUE(_id))");
            db.execSQL("CREATE TABLE HIST_GEOCERCA(_id TEXT PRIMARY KEY, idgeocerca INTEGER, horaentrada TEXT, horasalida TEXT, duracion TEXT, ltentrada TEXT, lnentrada TEXT, ltsalida TEXT, lnsalida TEXT, accentrada TEXT, accsalida TEXT, idorigenentrada TEXT, idorigensalida TEXT, enviado INTEGER, UNIQUE(_id))");
            db.execSQL("CREATE TABLE DET_ENTRADA_GEOFENCE(idmovil TEXT PRIMARY KEY, idgeocerca INTEGER, lat TEXT, lon TEXT, radio INTEGER, ispoligon INTEGER, horaentrada TEXT)");
            db.execSQL("CREATE TABLE DET_ENTRADA_GEOFENCE_POLIGON(idmovil TEXT, idgeocerca INTEGER, lat TEXT, lon TEXT, radio INTEGER, ispoligon INTEGER, horaentrada TEXT)");

        }
        if (newVersion >= 5 && version < 5) {
            // SQLite rejects adding a column that already exists, so these statements suit only
            // databases created before these columns were in onCreate.
            db.execSQL("ALTER TABLE DAT " + "ADD COLUMN observacion TEXT ");
            db.execSQL("ALTER TABLE DAT " + "ADD COLUMN versionapp TEXT ");
            db.execSQL("ALTER TABLE DAT " + "ADD COLUMN versionos TEXT ");
            db.execSQL("ALTER TABLE DAT " + "ADD COLUMN marca TEXT ");
            db.execSQL("ALTER TABLE DAT " + "ADD COLUMN modelo TEXT ");
            db.execSQL("ALTER TABLE DATEVE " + "ADD COLUMN observacion TEXT ");
            db.execSQL("ALTER TABLE DATEVE " + "ADD COLUMN versionapp TEXT ");
            db.execSQL("ALTER TABLE DATEVE " + "ADD COLUMN versionos TEXT ");
            db.execSQL("ALTER TABLE DATEVE " + "ADD COLUMN marca TEXT ");
            db.execSQL("ALTER TABLE DATEVE " + "ADD COLUMN modelo TEXT ");

        }
    }
}
