/*
 * Defines the Room database file locations.db, its three DAOs and the schema steps from version 1
 * to 6. getDatabase builds one shared instance under a class lock and registers every migration,
 * so an older file is upgraded one step at a time. When the file is first created, a callback
 * starts a background task that empties the location points table. The 4→5 and 5→6 migrations drop
 * trackdetails and recreate it, which discards any stored track details.
 */
package ru.privonor.trackme.trackme.db;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class locationsdb extends RoomDatabase {
    /**
     * Being volatile lets threads that pass the unlocked first null check see the instance written
     * inside the synchronized block.
     */
    private static volatile locationsdb instance;
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // A NOT NULL column added to a table that already has rows needs a default, so
            // existing rows get pType 0.
            database.execSQL("ALTER TABLE locationpoints ADD COLUMN pType INTEGER NOT NULL DEFAULT 0");
        }
    };
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `routeimages` (`imgid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userlogin` TEXT NOT NULL, `phonenumber` TEXT, `sessionid` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `titleimage` INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_routeimages_sessionid` ON `routeimages` (`sessionid`)");
        }
    };
    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `trackdetails` (`trackid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userlogin` TEXT NOT NULL, `phonenumber` TEXT, `sessionid` TEXT NOT NULL, `history` TEXT, `comments` INTEGER NOT NULL, `subscribers` INTEGER NOT NULL, `points` INTEGER NOT NULL, `length` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `levelchange` INTEGER NOT NULL, `lastupdate` INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_trackdetails_sessionid` ON `trackdetails` (`sessionid`)");
        }
    };
    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("DROP TABLE trackdetails");
            // This layout removes trackid and makes sessionid the primary key, which is what lets
            // the DAO's INSERT OR REPLACE replace rows by session.
            database.execSQL("CREATE TABLE IF NOT EXISTS `trackdetails` (`userlogin` TEXT NOT NULL, `phonenumber` TEXT, `sessionid` TEXT NOT NULL, `history` TEXT, `comments` INTEGER NOT NULL, `subscribers` INTEGER NOT NULL, `points` INTEGER NOT NULL, `length` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `levelchange` INTEGER NOT NULL, `lastupdate` INTEGER NOT NULL, PRIMARY KEY(`sessionid`))");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_trackdetails_sessionid` ON `trackdetails` (`sessionid`)");
        }
    };
    static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("DROP TABLE trackdetails");
            // length and levelchange become REAL here, matching how the DAO binds them as doubles.
            database.execSQL("CREATE TABLE IF NOT EXISTS `trackdetails` (`userlogin` TEXT NOT NULL, `phonenumber` TEXT, `sessionid` TEXT NOT NULL, `history` TEXT, `comments` INTEGER NOT NULL, `subscribers` INTEGER NOT NULL, `points` INTEGER NOT NULL, `length` REAL NOT NULL, `duration` INTEGER NOT NULL, `levelchange` REAL NOT NULL, `lastupdate` INTEGER NOT NULL, PRIMARY KEY(`sessionid`))");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_trackdetails_sessionid` ON `trackdetails` (`sessionid`)");
        }
    };

    public abstract LocationPointDao locationPointDao();

    public abstract RouteImageDao routeImageDao();

    /**
     * Returns the SettingsStore whose implementation reads and writes trackdetails.
     */
    public abstract SettingsStore trackDetailsDao();

    public static locationsdb getDatabase(Context context) {
        Log.d("Locations database", "getDatabase called");
        if (instance == null) {
            Log.d("Locations database", "INSTANCE is null");
            synchronized (locationsdb.class) {
                if (instance == null) {
                    Log.d("Locations database", "Before builder");
                    // Using the application context means the database never holds on to an
                    // activity.
                    RoomDatabase.Builder builder = Room.databaseBuilder(context.getApplicationContext(), locationsdb.class, "locations.db");
                    // With this flag set, Room's assertNotMainThread calls in the DAOs return
                    // without throwing, so their queries may also run on the main thread.
                    builder.allowMainThreadQueries();
                    builder.addCallback(new RoomDatabase.Callback() {
                        @Override
                        public void onCreate(SupportSQLiteDatabase db) {
                            super.onCreate(db);
                            Log.d("Locations database", "Creating empty database");
                            // execute hands the delete to the AsyncTask worker, so it runs off the
                            // thread that opened the database.
                            new PrefillDatabaseTask(locationsdb.instance).execute(new Void[0]);
                        }
                    });
                    // Room links migrations by their start and end versions, so a version 3 file
                    // runs 3→4, then 4→5, then 5→6.
                    builder.addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6);
                    instance = (locationsdb) builder.build();
                }
            }
        }
        return instance;
    }

    /**
     * Only the location point DAO is kept; the other two DAO calls in the constructor fetch their
     * results and discard them.
     */
    private static class PrefillDatabaseTask extends AsyncTask<Void, Void, Void> {
        private final LocationPointDao dao;

        public PrefillDatabaseTask(locationsdb db) {
            this.dao = db.locationPointDao();
            db.routeImageDao();
            db.trackDetailsDao();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Removes every stored location point; this runs on the background thread.
            this.dao.deleteAll();
            return null;
        }
    }
}
