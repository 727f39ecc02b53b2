/*
 * Data access for the users database: credential lookup, the current user kept in TMPUSR, assigned
 * users, groups and the USR version stamp. The constructor opens one writable connection that
 * every method shares, and load reopens it if it was closed. Reads go through query, close their
 * cursors in finally blocks and return 0, an empty string or null when nothing matches. getGroups
 * builds its IN list from getAssignedUserIdsCsv, which depends on isTempUserAdmin and
 * getTempUserId, so the current user must be stored by loginUser or replaceTempUser before these
 * lists mean anything.
 */
package app.db;

import timber.log.Timber;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.records.ContactRecord;
import com.quavebex.corp.msc15.monitoreo.model.MonitoreoData;
import com.quavebex.corp.orders.AppComponents;

import java.util.ArrayList;

public class UserRepository {
    /**
     * Kept so that load can open a new connection on the same file.
     */
    UserDbHelper helper;
    /**
     * Opened once in the constructor and used by every method; only load replaces it.
     */
    SQLiteDatabase database;

    public UserRepository(Context context) {
        helper = new UserDbHelper(context);
        database = helper.getWritableDatabase();
    }

    public Cursor query(String sql) {
        // Passes the SQL, a label for this database and the connection to the shared query helper;
        // every caller here treats a null cursor the same as no rows.
        return AppComponents.sqlQuery.query(sql, "execdbUsuarios", database);
    }

    public void updateUser(int _id, String log, String con, String nomc, int ide, int ida, String alm, int idp, int ba, int bn, int admin) {
        ContentValues values = new ContentValues();
        values.put("log", log);
        values.put("con", con);
        values.put("nomc", nomc);
        values.put("ide", ide);
        values.put("ida", ida);
        values.put("alm", alm);
        values.put("idp", idp);
        values.put("ba", ba);
        values.put("bn", bn);
        values.put("admin", admin);
        // Overwrites every column except _id. The id is concatenated into the WHERE clause, and an
        // unknown id changes no row.
        database.update("USR", values, "_id=" + _id, null);
    }

    public String getTempUserName() {
        String name = "";
        Cursor cursor = null;

        try {
            // Reads only the first row and returns an empty string when TMPUSR is empty;
            // replaceTempUser clears the table before each insert.
            cursor = query("SELECT nomc FROM TMPUSR");
            if(cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return name;
    }

    public void deleteUser(int _id) {
        this.database.execSQL("DELETE FROM USR where _id=" + _id);
    }

    public long getVersionDate() {
        long date = 0L;
        Cursor cursor = null;

        try {
            // Returns 0 when VER has no USR row.
            cursor = query("Select fec from VER Where tb = 'USR'");
            if(cursor != null && cursor.moveToFirst()) {
                date = cursor.getLong(0);
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return date;
    }

    public int getMaxUserId() {
        int maxId = 0;
        Cursor cursor = null;

        try {
            // On an empty USR table, MAX still returns one row whose value is NULL, so moveToFirst
            // succeeds in that case too.
            cursor = query("Select Max(_Id) from USR");
            if(cursor != null && cursor.moveToFirst()) {
                maxId = cursor.getInt(0);
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return maxId;
    }

    public String[][] getGroups() {
        String groups[][] = null;
        Cursor cursor = null;

        try {
            StringBuilder sql = new StringBuilder("SELECT ");
            // DISTINCT applies to the whole selected row; the parentheses only wrap the first
            // column.
            sql.append("DISTINCT(cat.idgrupo), ");
            sql.append("cat.descripcion ");
            sql.append("FROM ");
            sql.append("tblCatGrupos AS cat ");
            sql.append("INNER JOIN USR AS usr ON usr.idp=cat.idgrupo ");
            sql.append("WHERE ");
            sql.append("usr._id IN(");
            sql.append(getAssignedUserIdsCsv());
            sql.append(") ");
            sql.append("AND cat.activo=1 ");
            sql.append("ORDER BY descripcion ASC");
            cursor = this.query(sql.toString());
            if(cursor != null && cursor.moveToFirst()) {
                // Gives one [idgrupo, descripcion] pair per row, ordered by description, and
                // returns null when no active group has a visible user.
                groups = new String[cursor.getCount()][2];
                int i = 0;
                do {
                    groups[i][0] = cursor.getString(0);
                    groups[i][1] = cursor.getString(1);
                    i++;
                } while(cursor.moveToNext());
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return groups;
    }

    public String getAssignedUserIdsCsv() {
        String usersIds = "";
        Cursor cursor = null;

        try {
            if(this.isTempUserAdmin()) {
                // An admin is assigned every other user of the device (USR has no activo column).
                StringBuilder sql = new StringBuilder("SELECT ");
                sql.append("_id ");
                sql.append("FROM ");
                sql.append("USR ");
                sql.append("WHERE ");
                sql.append("_id");
                sql.append(" <> ");
                sql.append(this.getTempUserId());
                cursor = this.query(sql.toString());
            } else {
                // A non-admin sees only the users marked active in the assignment table.
                StringBuilder sql = new StringBuilder("SELECT ");
                sql.append("idusuario ");
                sql.append("FROM ");
                sql.append("tblUsuariosAsignados ");
                sql.append("WHERE ");
                sql.append("activo=1");
                cursor = this.query(sql.toString());
            }

            if(cursor != null && cursor.moveToFirst()) {
                do {
                    usersIds = usersIds + cursor.getInt(0) + ",";
                } while(cursor.moveToNext());

                // The current user's id is added last, and only when rows were found. Assigned
                // users 5 and 7 with current user 3 give '5,7,3', while no rows give an empty
                // string that does not include the current id.
                usersIds = usersIds + this.getTempUserId();
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return usersIds;
    }

    public int countUsers() {
        int count = 0;
        Cursor cursor = null;

        try {
            cursor = query("SELECT COUNT(_id) FROM USR");
            if(cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return count;
    }

    public int[] getAssignedUserIdArray() {
        int ids[] = null;
        Cursor cursor = null;

        try {
            cursor = query("SELECT idusuario FROM tblUsuariosAsignados WHERE activo=1");
            if (cursor != null && cursor.moveToFirst()) {
                // Returns null, not an empty array, when there is no active assignment.
                ids = new int[cursor.getCount()];
                int i = 0;
                do {
                    ids[i] = cursor.getInt(cursor.getColumnIndex("idusuario"));
                    i++;
                } while (cursor.moveToNext());
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        return ids;
    }

    public ArrayList<MonitoreoData> getUserSummaries() {
        ArrayList<MonitoreoData> summaries = null;
        Cursor cursor = null;

        try {
            // The inner join drops assigned ids that have no USR row, so this list can be shorter
            // than getAssignedUserIdArray.
            cursor = query("SELECT ausr.idusuario, urs.nomc FROM tblUsuariosAsignados AS ausr INNER JOIN USR AS urs ON urs._id=ausr.idusuario WHERE ausr.activo=1");
            if (cursor != null && cursor.moveToFirst()) {
                summaries = new ArrayList<MonitoreoData>(cursor.getCount());
                do {
                    MonitoreoData summary = new MonitoreoData();
                    // The user id goes into the priority field and the full name into the title.
                    summary.setPriority(cursor.getInt(cursor.getColumnIndex("idusuario")));
                    summary.setTitle(cursor.getString(cursor.getColumnIndex("nomc")));
                    summaries.add(summary);
                } while (cursor.moveToNext());
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }
        return summaries;
    }

    public boolean isTempUserAdmin() {
        boolean isAdmin = false;
        Cursor cursor = null;

        try {
            cursor = query("SELECT admin FROM TMPUSR");
            // Only an admin value of exactly 1 counts; with no current user the result is false.
            if(cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1) {
                isAdmin = true;
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return isAdmin;
    }

    public ContactRecord getTempUser() {
        ContactRecord user = null;
        Cursor cursor = null;

        try {
            // rem and admin are not read, so the record has ten fields.
            cursor = query("Select _id, log, con, nomc, ide, ida, alm, idp, ba, bn from TMPUSR");
            if(cursor != null && cursor.moveToFirst()) {
                user = new ContactRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9));
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return user;
    }

    public void insertUser(int _id, String log, String con, String nomc, int ide, int ida, String alm, int idp, int ba, int bn, int admin) {
        ContentValues values = new ContentValues();
        values.put("_id", _id);
        values.put("log", log);
        values.put("con", con);
        values.put("nomc", nomc);
        values.put("ide", ide);
        values.put("ida", ida);
        values.put("alm", alm);
        values.put("idp", idp);
        values.put("ba", ba);
        values.put("bn", bn);
        values.put("admin", admin);
        // USR declares no key, so inserting an _id that already exists adds a second row instead
        // of replacing the first.
        database.insert("USR", null, values);
    }

    public String[] getTempUserFields() {
        String fields[] = null;
        Cursor cursor = null;

        try {
            cursor = query("Select log, con, _id, ide from TMPUSR");
            if(cursor != null && cursor.moveToFirst()) {
                // The order is log, con, _id, ide, with the two numbers turned into text; returns
                // null when there is no current user.
                fields = new String[]{cursor.getString(0), cursor.getString(1), String.valueOf(cursor.getInt(2)), String.valueOf(cursor.getInt(3))};
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return fields;
    }

    public ContactRecord getUserById(int _id) {
        ContactRecord user = null;
        Cursor cursor = null;

        try {
            // The id is concatenated into the SQL; returns null when no row matches.
            cursor = query("Select _id, log, con, nomc, ide, ida, alm, idp, ba, bn from USR WHERE _id=" + _id);
            if(cursor != null && cursor.moveToFirst()) {
                user = new ContactRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9));
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return user;
    }

    public int getTempUserId() {
        // Stays 0 when no current user is stored.
        int _id = 0;
        Cursor cursor = null;

        try {
            cursor = query("Select _id from TMPUSR");
            if(cursor != null && cursor.moveToFirst()) {
                _id = cursor.getInt(0);
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return _id;
    }

    public void replaceTempUser(int _id, String log, String con, String nomc, int ide, int ida, String alm, int rem, int idp, int ba, int bn, int admin) {
        // Clearing first means TMPUSR holds only the row inserted below.
        this.database.execSQL("DELETE FROM TMPUSR");

        ContentValues values = new ContentValues();
        values.put("_id", _id);
        values.put("log", log);
        values.put("con", con);
        values.put("nomc", nomc);
        values.put("ide", ide);
        values.put("ida", ida);
        values.put("alm", alm);
        values.put("rem", rem);
        values.put("idp", idp);
        values.put("ba", ba);
        values.put("bn", bn);
        values.put("admin", admin);
        this.database.insert("TMPUSR", null, values);
    }

    public boolean hasUser(int _id) {
        Cursor cursor = null;

        boolean hasUser;
        try {
            cursor = query("SELECT nomc FROM USR WHERE _id=" + _id);
            // Becomes true as soon as one row matches; the name itself is not used.
            hasUser = cursor != null && cursor.moveToFirst();
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return hasUser;
    }

    public void updateVersion(String vs, long fec) {
        // Both values are bound as parameters, and only the USR row changes.
        this.database.execSQL("UPDATE VER SET vs = ?, fec= ? Where tb = 'USR'", new Object[]{vs, fec});
    }

    // Looks up the user by credentials and makes it the current (temporary) user.
    public ContactRecord loginUser(String log, String con, int rem) {
        ContactRecord usr = null;
        Cursor cursor = null;

        try {
            // The credentials are bound as parameters; when several rows match, the first one is
            // used.
            cursor = this.database.rawQuery("SELECT * FROM USR WHERE log=? AND con = ?", new String[]{log, con});
            if(cursor != null && cursor.moveToFirst()) {
                // SELECT * depends on the USR column order, _id at 0 through bn at 9 and admin at
                // 10. This holds for created and upgraded files alike because admin is the last
                // column either way. rem comes from the caller because USR has no such column.
                this.replaceTempUser(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), rem, cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10));
                // The returned record leaves out admin and rem.
                usr = new ContactRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9));
            }
        } catch (Exception ex) {
            // A failure is logged and returns null, the same result as wrong credentials.
            Timber.e(ex);
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return usr;
    }

    public void clearAll() {
        this.database.execSQL("DELETE FROM USR");
        this.database.execSQL("DELETE FROM TMPUSR");
        // With no WHERE clause, every VER row is reset. tblUsuariosAsignados and tblCatGrupos are
        // left as they are.
        this.database.execSQL("UPDATE VER SET vs=0, fec=0");
    }

    public void insertAssignedUser(int usuario, int activo) {
        ContentValues values = new ContentValues();
        values.put("idusuario", usuario);
        values.put("activo", activo);
        // replace acts as an upsert because idusuario is the primary key: storing (5,1) and then
        // (5,0) leaves one row with activo 0.
        this.database.replace("tblUsuariosAsignados", null, values);
    }

    public void insertGroup(int idgrupo, String descripcion, int activo) {
        ContentValues gvalues = new ContentValues();
        gvalues.put("idgrupo", idgrupo);
        gvalues.put("descripcion", descripcion);
        gvalues.put("activo", activo);
        // The same upsert, keyed on idgrupo.
        this.database.replace("tblCatGrupos", null, gvalues);
    }

    public String getUserIdsForGroup(int idgrupo) {
        String userids = "";
        Cursor cursor = null;

        try {
            cursor = query("SELECT usr._id FROM USR AS usr INNER JOIN tblUsuariosAsignados AS asg ON asg.idusuario = usr._id WHERE asg.activo=1 AND usr.idp = " + idgrupo);
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    // Builds a list such as '5,7,' whose trailing comma is removed further down.
                    userids = userids + cursor.getInt(0) + ",";
                } while(cursor.moveToNext());
            }
            // Closed here because the variable is reused below, and the finally block closes only
            // the second cursor.
            AppComponents.sqlQuery.closeCursor(cursor);

            // If the current user belongs to the group, only its id is returned.
            cursor = query("SELECT _id FROM USR WHERE _id=" + this.getTempUserId() + " AND idp=" + idgrupo);
            if(cursor != null && cursor.moveToFirst()) {
                userids = cursor.getString(0);
            } else if(!userids.equals("")) {
                // Example: active users 5 and 7 in group 2 and current user 3 in group 1 give
                // '5,7'. If user 3 were in group 2 the result would be '3'. With no matches the
                // result is an empty string.
                userids = userids.substring(0, userids.length() - 1);
            }
        } finally {
            AppComponents.sqlQuery.closeCursor(cursor);
        }

        return userids;
    }

    /** Opens the users database again when its connection was closed, before a screen reads it. */
    public void load() {
        // Reuses the same helper, so the new connection opens the same users file.
        if (database == null || !database.isOpen())
            database = helper.getWritableDatabase();
    }
}
