/*
 * Runs direct SQL against the contacts database for id and tag updates, per-user counting and
 * wiping. The constructor opens one writable connection and keeps it in db for every later call;
 * no method here closes it.
 */
package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.corp.orders.AppComponents;

public class ContactDao {

    ContactDbHelper dbHelper;
    SQLiteDatabase db;

    public ContactDao(Context context) {

        this.dbHelper = new ContactDbHelper(context);
        this.db = dbHelper.getWritableDatabase();
    }


    /**
     * CONT._id has no key constraint, so every row whose _id equals contactId is rewritten to
     * idcon; both ints are concatenated into the statement text.
     */
    public void updateContactId(int contactId, String tipo, int idcon) {

        // tipo is bound as an argument instead of being quoted into the statement
        db.execSQL("UPDATE CONT SET _id= " + idcon + ", tipo=? Where _id = " + contactId, new Object[]{tipo});

    }


    public void updateTag(int contactId, int newTag) {

        db.execSQL("UPDATE CONT SET tag= " + newTag + " Where _id = " + contactId);
    }


    /**
     * Counts CONT rows for the user by taking the cursor's row count. Any exception is logged and
     * yields 0, and the cursor is closed in finally.
     */
    public int countByUser(int userId) {
        int result = 0;
        Cursor c = null;

        try {


            String query = "";

            query += "Select * ";
            query += "from CONT ";
            query += "where idu= " + userId;


            c = AppComponents.sqlQuery.query(query, "execdbContactos", db);

            result = c.getCount();

        } catch (Exception e) {
            Timber.e(e);
            result = 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;

    }

    /**
     * Empties CONT and VER, including the seed row that ContactDbHelper.onCreate put in VER, so
     * VER holds no rows afterward.
     */
    public void clearAll() {

        db.execSQL("DELETE FROM CONT");
        db.execSQL("DELETE FROM VER");

    }


}
