/*
 * Opens the "MSC_Cuentas" SQLite database and builds its account-related schema: onCreate runs the
 * CREATE statements held in the instance fields, and onUpgrade rebuilds TCUE. Callers share one
 * SQLiteDatabase through a reference count. Each getWritableDatabase call increments openCount and
 * should be matched by one release call, and release closes the handle when the count is at 1.
 * Both methods are synchronized on the helper so the count and the cached handle change together.
 */
package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AccountsDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "MSC_Cuentas";
    private static final int DATABASE_VERSION = 1;
    /**
     * Number of callers holding db; getWritableDatabase adds one and release takes one away.
     */
    private int openCount = 0;
    /**
     * Cached handle returned to every caller; null until the first getWritableDatabase call and
     * set back to null when release closes it.
     */
    private SQLiteDatabase db;
    String createTipVis = "CREATE TABLE TIPVIS(_id INTEGER, _desc TEXT, fechanum INTEGER, ide INTEGER, " +
    "muestralinea INTEGER)";
    String createTipVisNiv2 = "CREATE TABLE TIPVISNIV2(_id INTEGER, _desc TEXT, fechanum INTEGER, idtipvis INTEGER," +
    " ide INTEGER)";
    String createTipVisNiv3 = "CREATE TABLE TIPVISNIV3(_id INTEGER, _desc TEXT, fechanum INTEGER, idtipvis2 INTEGER," +
    " ide INTEGER)";
    String createSecEco = "CREATE TABLE SECECO(_id INTEGER, _desc TEXT, fechanum INTEGER, ide INTEGER)";
    String createCdd = "CREATE TABLE CDD(_id INTEGER, _desc TEXT, ide INTEGER)";
    String createCuentas = "CREATE TABLE CNTAS(_id TEXT, idMovil TEXT, nom TEXT, ruc TEXT, tel TEXT, " +
    "cel TEXT, pbx TEXT, fax TEXT, dir TEXT, email TEXT, site TEXT, imgurl TEXT, idcdd INTEGER, cdd TEXT, lat TEXT," +
    " lng TEXT, ide INTEGER, cod TEXT, idtc INTEGER, idsreg INTEGER, idsector INTEGER, sector TEXT, idu INTEGER, " +
    "tag INTEGER, tipo TEXT, IdCategoria int, IdLista int, Lista Text)";
    String createDetRutero = "CREATE TABLE DETRUTERO(_id INTEGER, IdCuenta INTEGER, IdUsuario INTEGER, " +
    "IdDia INTEGER, Orden INTEGER)";
    String createTmpCuentas = "CREATE TABLE TMPCNTAS(_id TEXT, nom TEXT, ruc TEXT, " +
            "tel TEXT, cel TEXT, pbx TEXT, fax TEXT, dir TEXT, email TEXT, site TEXT, imgurl TEXT," +
            " idcdd INTEGER, " +
            "cdd TEXT, lat TEXT, lng TEXT, ide INTEGER, cod TEXT, idtc INTEGER, idsreg INTEGER, idsector INTEGER, sector TEXT," +
            " idu INTEGER, IdCategoria int,IdLista int, Lista Text)";
    String createVer = "CREATE TABLE VER(tb TEXT, idu INTEGER, fec TEXT)";
    String createReg = "CREATE TABLE REG(_id INTEGER, _desc TEXT, ide INTEGER)";
    String createSreg = "CREATE TABLE SREG(_id INTEGER, _desc TEXT, idr INTEGER)";
    /**
     * TCUE is the only table here with a primary key; onUpgrade drops it and recreates it from
     * this same statement.
     */
    String createTcue = "CREATE TABLE TCUE(_id INTEGER PRIMARY KEY, _desc TEXT, ide INTEGER)";
    /**
     * Descending index over CNTAS on _id then nom; it runs after createCuentas in onCreate because
     * the table must exist first.
     */
    String createIndexCuentas = "CREATE INDEX [indCNTAS] ON [CNTAS]([_id]  DESC, [nom]  DESC)";
    /*
    * IdCuenta: idmovil
    * Codigo: Código Alias en módulo de Cuentas Sucursal
    * Nombre: Nombre de la cuenta sucursal
    * Direccion: Dirección de la Sucursal
    *FechaNum = fecha de última actualización de régistro
    * Activo = estado de la segregación
     */
    String createCuentaSucursal = "CREATE TABLE tblCuentaSucursal(_id int, IdCuenta TEXT, " +
    "Codigo TEXT, Nombre TEXT,Direccion TEXT,FechaNum TEXT,Activo int )";
    public AccountsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
    * Cerrar referencia a la base de datos de Cuentas
    */
    public synchronized void release() {
        // Closes only for the last holder: with two holders, the first release just drops the
        // count to 1 and the handle stays open for the other.
        if (openCount == 1) {
            db.close();
            db = null;
        }
        openCount--;
        Timber.i("CONEXIONES ABIERTAS CUENTAS = " + openCount);
    }
    /*
    * Obtener referencia a la base de datos de Cuentas
    */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Reuses the cached handle, so repeated calls return the same object instead of opening
        // new ones.
        if (db == null) {
            db = super.getWritableDatabase();

        }

        openCount++;
        return db;



    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failing statement is logged and rethrown as RuntimeException, so creation stops at the
        // first error.
        try {
            db.execSQL(createTipVis);
            db.execSQL(createTipVisNiv2);
            db.execSQL(createTipVisNiv3);
            db.execSQL(createSecEco);
            db.execSQL(createCdd);
            db.execSQL(createCuentas);
            db.execSQL(createDetRutero);
            db.execSQL(createTmpCuentas);
            db.execSQL(createVer);
            db.execSQL(createReg);
            db.execSQL(createSreg);
            db.execSQL(createTcue);
            db.execSQL(createIndexCuentas);
            db.execSQL(createCuentaSucursal);
        } catch (Exception e) {
            Timber.e(e);
            throw new RuntimeException(e);
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For a target version above 1, TCUE is dropped and recreated empty, and the VER row for
        // 'CATCUEN' has its fec reset to 0.
        if(newVersion > 1){
            db.execSQL("DROP TABLE TCUE");

            db.execSQL(createTcue);
            //Resetear fechas de categoria
            db.execSQL("UPDATE VER SET fec=0 WHERE tb='CATCUEN'");
        }
    }
}
