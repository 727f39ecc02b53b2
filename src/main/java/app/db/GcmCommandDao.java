/*
 * Stores command records in str_COMANDOSGCM and tracks them with two integer flags, str_comando_01
 * and str_comando_02; a row with both at 0 counts as pending. insertCommand adds rows with both
 * flags at 0. markSent and markAcknowledged set str_comando_02 to 1, markPending clears both
 * flags, and getPendingCommands lists rows still at 0/0. Rows are identified by type id, command
 * id and date, not by a key. Each method opens the database through the helper and closes it
 * afterward, and failures are logged and swallowed, so a failed write looks like a successful one
 * to the caller.
 */
package app.db;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavebex.entidades.GcmCommand;

import java.util.ArrayList;

public class GcmCommandDao {


    /**
     * Created once in the constructor; every method reopens and then closes the database through
     * it.
     */
    private GcmCommandDbHelper dbHelper;

    public GcmCommandDao(Context context) {
        this.dbHelper = new GcmCommandDbHelper(context);
    }


    /**
     * Deletes every row whose type id, command id and date all match exactly. The table has no
     * key, so duplicates are removed together. Failures go to Timber and the method returns
     * normally.
     */
    public void deleteCommand(GcmCommand command) {

        try {

            final String[] selectionArgs =
                    {String.valueOf(command.getTypeId()),
                            String.valueOf(command.getCommandId()),
                            command.getDate()};


            final String whereClause =
                    "str_comando_00" + "=? AND " +
                            "str_comando_03" + "=? AND " +
                            "str_comando_04" + "=?";


            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.delete("str_COMANDOSGCM", whereClause, selectionArgs);
            dbHelper.close();
        } catch (Exception e) {
            Timber.e(e);
        }

    }// End deleteCommand

    /**
     * Counts rows with the same type id and command id whose str_comando_04 is less than or equal
     * to the given date string; SQLite compares these values as text, character by character.
     * COUNT(*) yields exactly one row, so the loop runs once and exists becomes true when the
     * count is above 0. Any error is logged and gives false.
     */
    public boolean existsCommand(GcmCommand command) {

        Cursor cursor = null;
        boolean exists = false;

        final String[] selectionArgs =
                {String.valueOf(command.getTypeId()),
                        String.valueOf(command.getCommandId()),
                        command.getDate()};

        final String whereClause =
                "str_comando_00" + "=? AND " +
                        "str_comando_03" + "=? AND " +
                        "str_comando_04" + "<=?";

        String query = "SELECT COUNT(*) FROM " + "str_COMANDOSGCM" + " WHERE " + whereClause;
        try {


            SQLiteDatabase database = dbHelper.getWritableDatabase();

            cursor = database.rawQuery(query, selectionArgs);


            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(0) > 0) {
                        exists = true;
                    }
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

        return exists;
    }// End ExistsCommand

    /**
     * New rows always start with str_comando_01 and str_comando_02 at 0, so they are pending at
     * once. No existence check is made, so duplicates are possible unless existsCommand is
     * consulted first.
     */
    public void insertCommand(GcmCommand command) {

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("str_comando_00", command.getTypeId());
            contentValues.put("str_comando_01", 0);
            contentValues.put("str_comando_02", 0);
            contentValues.put("str_comando_03", command.getCommandId());
            contentValues.put("str_comando_04", command.getDate());

            SQLiteDatabase database = dbHelper.getWritableDatabase();

            database.insert("str_COMANDOSGCM", null, contentValues);
            dbHelper.close();
        } catch (Exception e) {
            Timber.e(e);
        }

    }// End insertCommand

    /**
     * Writes str_comando_02=1 and str_comando_01=0, which removes matching rows from
     * getPendingCommands.
     */
    public void markSent(GcmCommand command) {

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("str_comando_02", 1);
            contentValues.put("str_comando_01", 0);


            final String[] selectionArgs =
                    {String.valueOf(command.getTypeId()),
                            String.valueOf(command.getCommandId()),
                            command.getDate()};


            final String whereClause =
                    "str_comando_00" + "=? AND " +
                            "str_comando_03" + "=? AND " +
                            "str_comando_04" + "=?";


            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("str_COMANDOSGCM", contentValues, whereClause, selectionArgs);
            dbHelper.close();

        } catch (Exception e) {
            Timber.e(e);
        }

    }// End markSent

    /**
     * Clears both flags, so matching rows are returned by getPendingCommands again.
     */
    public void markPending(GcmCommand command) {

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("str_comando_01", 0);
            contentValues.put("str_comando_02", 0);


            final String[] selectionArgs =
                    {String.valueOf(command.getTypeId()),
                            String.valueOf(command.getCommandId()),
                            command.getDate()};


            final String whereClause =
                    "str_comando_00" + "=? AND " +
                            "str_comando_03" + "=? AND " +
                            "str_comando_04" + "=?";


            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("str_COMANDOSGCM", contentValues, whereClause, selectionArgs);
            dbHelper.close();

        } catch (Exception e) {
            Timber.e(e);
        }

    }// End markPending

    /**
     * Writes str_comando_01=0 and str_comando_02=1, the same pair markSent writes, so this also
     * leaves the row non-pending.
     */
    public void markAcknowledged(GcmCommand command) {

        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("str_comando_01", 0);
            contentValues.put("str_comando_02", 1);


            final String[] selectionArgs =
                    {String.valueOf(command.getTypeId()),
                            String.valueOf(command.getCommandId()),
                            command.getDate()};


            final String whereClause =
                    "str_comando_00" + "=? AND " +
                            "str_comando_03" + "=? AND " +
                            "str_comando_04" + "=?";


            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.update("str_COMANDOSGCM", contentValues, whereClause, selectionArgs);
            dbHelper.close();

        } catch (Exception e) {
            Timber.e(e);
        }

    }// End markAcknowledged

    /**
     * Reads columns by position in creation order: 0 type id, 1 str_comando_01, 2 str_comando_02,
     * 3 command id, 4 date. The WHERE clause keeps only rows where columns 1 and 2 are 0, so every
     * returned command has completed and inProgress false. Errors are logged and the rows read so
     * far are returned; the cursor and helper are closed in finally.
     */
    public ArrayList<GcmCommand> getPendingCommands() {

        ArrayList<GcmCommand> result = new ArrayList<>();

        Cursor cursor = null;


        String query = "";

        query += "SELECT * " +
                "FROM " + "str_COMANDOSGCM" + " " +
                "WHERE ";

        query += "str_comando_01" + "=0 AND ";
        query += "str_comando_02" + "=0";


        try {


            SQLiteDatabase database = dbHelper.getWritableDatabase();
            cursor = database.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {

                    GcmCommand command = new GcmCommand();

                    command.setTypeId(cursor.getInt(0));
                    command.setCompleted(cursor.getInt(1) == 1);
                    command.setInProgress(cursor.getInt(2) == 1);
                    command.setCommandId(cursor.getInt(3));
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
