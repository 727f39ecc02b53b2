/*
 * Keeps finished-command records in str_fin_comando_gcm and moves them through two integer flags:
 * str_fin_comando_03 (written from getSentToServer) and str_fin_comando_02 (written from
 * getSending). Rows are matched by type id, command id and date string rather than by a key, so
 * every matching duplicate is changed together. Each method opens a writable database through the
 * helper, runs one statement and closes the helper. Errors are logged through Timber and
 * swallowed, so callers get no failure signal. getPendingFinished returns only rows where both
 * flags are 0.
 */
package app.db;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.entidades.CompletedGcmTask;

import java.util.ArrayList;

public class FinishedGcmCommandDao {


    /**
     * Created once in the constructor; each method reopens the database through it and closes it
     * again.
     */
    private FinishedGcmCommandDbHelper dbHelper;

    public FinishedGcmCommandDao(Context context) {
        this.dbHelper = new FinishedGcmCommandDbHelper(context);
    }


    /**
     * Deletes all rows matching the command's type id, command id and date exactly; finding no
     * matching row is not an error.
     */
    public void deleteFinished(CompletedGcmTask command) {

        try {

            final String[] selectionArgs =
                    {String.valueOf(command.getTypeCommandId()),
                            String.valueOf(command.getCommandId()),
                            command.getDate()};


            final String whereClause =
                    "str_fin_comando_00" + "=? AND " +
                            "str_fin_comando_01" + "=? AND " +
                            "str_comando_04" + "=?";


            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.delete("str_fin_comando_gcm", whereClause, selectionArgs);
            dbHelper.close();
        } catch (Exception e) {
            Timber.e(e);
        }

    }// End deleteFinished


    /**
     * Stores the command's own flag values as given, whereas the mark methods overwrite them with
     * fixed pairs. No uniqueness check is made, so inserting the same command twice creates two
     * rows that later updates and deletes hit together.
     */
    public void insertFinished(CompletedGcmTask command) {

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("str_fin_comando_00", command.getTypeCommandId());
            contentValues.put("str_fin_comando_01", command.getCommandId());
            contentValues.put("str_fin_comando_03", command.getSentToServer());
            contentValues.put("str_fin_comando_02", command.getSending());
            contentValues.put("str_comando_04", command.getDate());

            SQLiteDatabase database = dbHelper.getWritableDatabase();

            database.insert("str_fin_comando_gcm", null, contentValues);
            dbHelper.close();
        } catch (Exception e) {
            Timber.e(e);
        }

    }// End insertFinished

    /**
     * Writes str_fin_comando_03=0 and str_fin_comando_02=1. Read back, that is sentToServer 0 and
     * sending 1, which keeps the row out of getPendingFinished.
     */
    public void markAcknowledged(CompletedGcmTask command) {

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("str_fin_comando_03", 0);
            contentValues.put("str_fin_comando_02", 1);


            final String[] selectionArgs =
                    {String.valueOf(command.getTypeCommandId()),
                            String.valueOf(command.getCommandId()),
                            command.getDate()};


            final String whereClause =
                    "str_fin_comando_00" + "=? AND " +
                            "str_fin_comando_01" + "=? AND " +
                            "str_comando_04" + "=?";


            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("str_fin_comando_gcm", contentValues, whereClause, selectionArgs);
            dbHelper.close();

        } catch (Exception e) {
            Timber.e(e);
        }

    }// End markAcknowledged

    /**
     * Resets both flags to 0, which makes matching rows appear in getPendingFinished again.
     */
    public void markPending(CompletedGcmTask command) {

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("str_fin_comando_03", 0);
            contentValues.put("str_fin_comando_02", 0);


            final String[] selectionArgs =
                    {String.valueOf(command.getTypeCommandId()),
                            String.valueOf(command.getCommandId()),
                            command.getDate()};


            final String whereClause =
                    "str_fin_comando_00" + "=? AND " +
                            "str_fin_comando_01" + "=? AND " +
                            "str_comando_04" + "=?";


            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("str_fin_comando_gcm", contentValues, whereClause, selectionArgs);
            dbHelper.close();

        } catch (Exception e) {
            Timber.e(e);
        }

    }// End markPending

    /**
     * Writes str_fin_comando_03=1 and str_fin_comando_02=0, giving sentToServer 1, so the row
     * drops out of the pending list.
     */
    public void markFinished(CompletedGcmTask command) {

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("str_fin_comando_03", 1);
            contentValues.put("str_fin_comando_02", 0);


            final String[] selectionArgs =
                    {String.valueOf(command.getTypeCommandId()),
                            String.valueOf(command.getCommandId()),
                            command.getDate()};


            final String whereClause =
                    "str_fin_comando_00" + "=? AND " +
                            "str_fin_comando_01" + "=? AND " +
                            "str_comando_04" + "=?";


            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("str_fin_comando_gcm", contentValues, whereClause, selectionArgs);
            dbHelper.close();

        } catch (Exception e) {
            Timber.e(e);
        }

    }// End markFinished

    /**
     * Selects rows with both flags at 0 and reads columns by position, following the creation
     * order 00, 01, 03, 02, 04. So index 2 is str_fin_comando_03 (sentToServer) and index 3 is
     * str_fin_comando_02 (sending), and every returned task has both values 0. On error the tasks
     * read so far are still returned; the cursor and helper are closed in finally.
     */
    public ArrayList<CompletedGcmTask> getPendingFinished() {

        ArrayList<CompletedGcmTask> result = new ArrayList<>();

        Cursor cursor = null;


        String query = "";

        query += "SELECT * " +
                "FROM " + "str_fin_comando_gcm" + " " +
                "WHERE ";

        query += "str_fin_comando_03" + "=0 AND ";
        query += "str_fin_comando_02" + "=0";


        try {


            SQLiteDatabase database = dbHelper.getWritableDatabase();
            cursor = database.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {

                    CompletedGcmTask command = new CompletedGcmTask();


                    command.setTypeCommandId(cursor.getInt(0));
                    command.setCommandId(cursor.getInt(1));
                    command.setSentToServer(cursor.getInt(2));
                    command.setSending(cursor.getInt(3));
                    command.setDate(cursor.getString(4));

                    result.add(command);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {

            Timber.e(e);

        } finally {

            if (cursor != null) {
                cursor.close();
            }

            dbHelper.close();
        }

        return result;
    }


}
