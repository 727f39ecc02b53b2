package app.db.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * One schema step of a database: applied to bring a database up to its version.
 */
public interface Migration {

    /** The schema version this step brings the database to. */
    int getVersion();

    void apply(SQLiteDatabase db);
}
