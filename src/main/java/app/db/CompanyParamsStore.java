package app.db;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.records.RouteRecord;

import com.quavebex.corp.msc15.location.GeoTimingSetting;
import com.quavebex.corp.orders.AppComponents;

/**
 * Providers access to the information for the company parameters (EMPPARAM table)
 */
public class CompanyParamsStore {
    EmpParamDbHelper helper;
    SQLiteDatabase db;
    Context context;

    /**
     * The writable database is opened once here and reused by every method; this class never
     * closes it.
     */
    public CompanyParamsStore(Context context) {
        helper = new EmpParamDbHelper(context);
        this.context = context;
        db = helper.getWritableDatabase();
    }

    public Cursor rawQuery(String query) {
        return AppComponents.sqlQuery.query(query, "execdbEmpresas", db);
    }

    /**
     * Checks whether the portfolio (Cartera) option is enabled for the given id
     * @param iduser _id in EMPPARAM
     * @return true if the row has Cartera=1
     */
    public boolean isInCartera(int iduser) {
        Cursor cursor = null;

        try {
            // A row comes back only when both conditions hold, so an unknown id reads as false.
            cursor = rawQuery("Select 1 from EMPPARAM where Cartera=1 and _id=" + iduser);

            // If there is a cursor and it can move to the first element...
            if (cursor != null && cursor.moveToFirst()) return true;
            // The default value to return is false
            return false;
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
    }

    /**
     * Gets the price list stored in EMPPARAM for the given _id
     * @param idusr _id in EMPPARAM
     * @return the price list id
     */
    public int getListaPrecio(int idusr) {
        Cursor cursor = null;

        try {
            // ifnull turns a NULL ListaPrecio into 1, and a missing row also returns 1, so callers
            // cannot tell the two cases apart.
            cursor = rawQuery("Select ifnull(ListaPrecio,1) from EMPPARAM where _id=" + idusr);

            // If there is a cursor and it can move to the first element...
            if (cursor != null && cursor.moveToFirst()) return cursor.getInt(0);
            // The default value to return is 1
            return 1;
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
    }

    /**
     * Saves the company information
     *
     * @param ide_id          identifier for the company
     * @param idMndlcl        Id of the local currency
     * @param monedaLocal     Name of the local currency
     * @param lblReg          Label by which regions are known
     * @param lblSReg         Label by which sub-regions are known
     * @param lblIva          Label given to ivas
     * @param iva             % of the IVA
     * @param idmndpre        Id of the currency for prices
     * @param mndpre          Name of the currency for prices
     * @param logo            URL for the company logo
     * @param latitude        Latitude where the company is
     * @param longitude       Longitude where the company is
     * @param adminPassword   Password for Admin only functions
     * @param horariosActivos 1 if schedules have been activated, 0 otherwise
     * @param tipoCartera     1 if it is identified as carteras, 0 otherwise
     */
    public void saveParams(int ide_id, int idMndlcl, String monedaLocal, String lblReg,
                           String lblSReg, String lblIva, int iva, int idmndpre, String mndpre,
                           String logo, String latitude, String longitude, String adminPassword,
                           int horariosActivos, int tipoCartera, int listaprecio,
                           int tiempo_captura_geo, int tiempo_captura_geo_usuario,
                           int tiempo_sincronizacion_geo, int tiempo_sincronizacion_catalogo,
                           int tiempo_servicio_en_segundo_plano) {

        // Create the values to replace
        ContentValues dbValues = new ContentValues();
        // replace inserts the row or, on a key conflict, deletes the old row and inserts this one,
        // so every column has to be supplied on each save.
        dbValues.put("_id", Integer.valueOf(ide_id));
        dbValues.put("idmndlcl", Integer.valueOf(idMndlcl));
        dbValues.put("mndlcl", monedaLocal);
        dbValues.put("lblreg", lblReg);
        dbValues.put("lblsreg", lblSReg);
        dbValues.put("lbliva", lblIva);
        dbValues.put("iva", Integer.valueOf(iva));
        dbValues.put("idmndpre", Integer.valueOf(idmndpre));
        dbValues.put("mndpre", mndpre);
        dbValues.put("logo", logo);
        dbValues.put("latitude", latitude);
        dbValues.put("longitude", longitude);
        dbValues.put("adminpass", adminPassword);
        dbValues.put("horariosActivos", Integer.valueOf(horariosActivos));
        dbValues.put("Cartera", Integer.valueOf(tipoCartera));
        dbValues.put("ListaPrecio", Integer.valueOf(listaprecio));
        // Column names follow the table's spelling, not the parameter names; a mismatched name
        // makes replace return -1 instead of throwing.
        dbValues.put("tiempo_capture_geo", Integer.valueOf(tiempo_captura_geo));
        dbValues.put("tiempo_capture_geo_user_stop", Integer.valueOf(tiempo_captura_geo_usuario));
        dbValues.put("tiempo_sinc_geo", Integer.valueOf(tiempo_sincronizacion_geo));
        dbValues.put("tiempo_sinc_todo", Integer.valueOf(tiempo_sincronizacion_catalogo));
        dbValues.put("tiempo_runnable_service", Integer.valueOf(tiempo_servicio_en_segundo_plano));

        // Put it in the DB
        db.replace("EMPPARAM", null, dbValues);
        // Price list 3 skips the category change notification; any other value notifies with id
        // -1.
        if (listaprecio != 3) {
            AppComponents.dialogs.updateDbValue(context, SyncEntity.CatCategoria, -1L);
        }
    }

    public String getLogo() {
        Cursor c = null;
        String logo = "";
        try {
            // There is no _id filter, so with several rows the first row SQLite returns supplies
            // the logo. An empty string is returned when no row is read or the query throws.
            c = rawQuery("SELECT logo FROM EMPPARAM");
            if (c != null && c.moveToFirst()) {
                logo = c.getString(0);
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            AppComponents.sqlQuery.closeCursor(c);
        }
        return logo;
    }


    /**
     * Gets the company parameters on the internal database.
     * @param ide identifier for the company
     * @return Object of class parameters
     */
    public RouteRecord getParams(int ide) {
        //Init default return value
        RouteRecord params = null;
        Cursor cursor = null;
        try {
            // Returns null when no row matches the id.
            cursor = rawQuery("Select * from EMPPARAM Where _id = " + ide);

            if (cursor != null && cursor.moveToFirst()) {
                // The first nine values are read by position, so they depend on the column order
                // of Select *; only horariosActivos is looked up by name.
                params = new RouteRecord(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getInt(6),
                        cursor.getInt(7),
                        cursor.getString(8),
                        cursor.getInt(cursor.getColumnIndex("horariosActivos"))
                );
            }
            return params;
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
    }

    /**
     * Gets the value of the exchange rate on the date less than or equal to the current one
     *
     * @param Ide       identifier for the company
     * @param IdCambio  Id of the local currency
     * @param IdCambio2 Id of the currency for change
     * @return exchange rate
     */
    public String getExchangeRate(int Ide, int IdCambio, int IdCambio2) {
        Cursor cursor = null;
        try {
            // Among rates dated up to today, the row with the highest _id wins, not the one with
            // the latest fec. fec is compared as text, so stored dates must share the format of
            // getCurrentDate to sort correctly. An empty string means no rate was found.
            String query = "Select val from TAZACAMB Where ide = " + Ide + " and idmndlcl= " + IdCambio
                    + " and idmndcmb= " + IdCambio2 + " and fec <= '" + AppComponents.dates.getCurrentDate() + "' Order by _id DESC LIMIT 1";
            cursor = rawQuery(query);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return ("");
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
    }

    /**
     * Reads the column named by the setting's key, in seconds, and returns milliseconds. The
     * setting's default is used when no row is read or the query fails; a value of 30 becomes
     * 30000.
     */
    public long getIntervalMillis(GeoTimingSetting setting) {
        long result;
        Cursor c = null;
        String column = setting.getPreferenceKey();
        long defaultSeconds = setting.getSeconds();

        try {
            c = rawQuery("SELECT " + column+ " FROM EMPPARAM");
            result = defaultSeconds;
            if (c != null && c.moveToFirst()) {
                result = c.getInt(0);
            }
        } catch (Exception e) {
            result = defaultSeconds;
            Timber.e(e);
        } finally {
            AppComponents.sqlQuery.closeCursor(c);
        }

        return result * 1000L; // Change to milliseconds
    }

    /*
     * Clear all data from the Table EMPPARAM y TAZACAMB
     */
    public void clearTables() {
        // Each delete runs on its own, outside a transaction, and the tables themselves are kept.
        db.execSQL("DELETE FROM EMPPARAM");
        db.execSQL("DELETE FROM TAZACAMB");
    }
}
