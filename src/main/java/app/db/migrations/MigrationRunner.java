package app.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Applies, in version order, every migration whose version lies above the database's old version
 * and up to the new one, so a multi-step upgrade runs each step once.
 */
public final class MigrationRunner {
    private static final MigrationRunner INSTANCE = new MigrationRunner();

    private MigrationRunner() {
    }

    public static MigrationRunner getInstance() {
        return INSTANCE;
    }

    public void migrate(SQLiteDatabase db, List<Migration> migrations, int oldVersion, int newVersion) {
        List<Migration> steps = new ArrayList<>(migrations);
        Collections.sort(steps, new Comparator<Migration>() {
            @Override
            public int compare(Migration a, Migration b) {
                return Integer.compare(a.getVersion(), b.getVersion());
            }
        });
        for (Migration step : steps) {
            if (step.getVersion() > oldVersion && step.getVersion() <= newVersion)
                step.apply(db);
        }
    }
}
