package app.db;

import timber.log.Timber;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LocationDbHelper extends SQLiteOpenHelper {

    // Constants to identify the database that will be opened by this class
    private static final String DATABASE_NAME = "MSC_Coordenadas2";
    /**
     * Raising this number triggers onUpgrade, which discards every stored location, activity and
     * validation row.
     */
    private static final int DATABASE_VERSION = 4;

    public LocationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            //Create the Location table to store all the locations
            String createLocationTable = "CREATE TABLE DAT2(_id INTEGER PRIMARY KEY, idusr INTEGER, lat TEXT, lng TEXT, " +
                    "alt TEXT, bea TEXT, acc TEXT, ideve INTEGER, fechahora TEXT, act INTEGER, " +
                    "spd TEXT, btr TEXT, intensidad INTEGER, idact INTEGER, prob INTEGER, locs TEXT, wifi INTEGER, internet INTEGER)";
            db.execSQL(createLocationTable);
            //Create the DATACT2 table to store the activity record recognition and the timestamp
            String createActivityRecognitionTable = "CREATE TABLE DATACT2(_id INTEGER PRIMARY KEY, actividad TEXT, fechahora TEXT)";
            db.execSQL(createActivityRecognitionTable);
            //Create the Validation table
            String createValidationTable = "CREATE TABLE VAL(_id INTEGER PRIMARY KEY, validacion TEXT, loc TEXT, fechahora TEXT)";
            db.execSQL(createValidationTable);
        } catch (Exception e) {
            Timber.e(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new versions are ignored: every upgrade recreates the three tables empty.
        db.execSQL("DROP TABLE IF EXISTS DAT2");
        db.execSQL("DROP TABLE IF EXISTS DATACT2");
        db.execSQL("DROP TABLE IF EXISTS VAL");
        onCreate(db);
    }
}
