/*
 * Opens a writable database through LocationDbHelper at construction and keeps it. It then hands
 * raw SQL strings from callers to AppComponents.sqlQuery under the tag execdbCoordenadasTmp and
 * returns the resulting cursor.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.corp.orders.AppComponents;

public class TmpCoordinateDao {

    LocationDbHelper dbHelper;
    SQLiteDatabase db;

    public TmpCoordinateDao(Context context) {
        this.dbHelper = new LocationDbHelper(context);
        this.db = dbHelper.getWritableDatabase();
    }

    public Cursor queryTmp(String query) {
        return AppComponents.sqlQuery.query(query, "execdbCoordenadasTmp", db);
    }

}
