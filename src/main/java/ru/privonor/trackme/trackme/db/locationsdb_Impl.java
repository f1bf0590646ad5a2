/*
 * Backs the app's Room database with three tables, locationpoints, routeimages and trackdetails,
 * each indexed on sessionid. createOpenHelper hands Room a delegate that creates, drops and checks
 * the schema, and Room calls it when the file is opened, created or migrated. onOpen stores the
 * open database and starts the invalidation tracker, which watches the same three tables that
 * createInvalidationTracker lists. Each DAO accessor builds its implementation once, on first
 * call, and every implementation receives this database instance.
 */
package ru.privonor.trackme.trackme.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class locationsdb_Impl extends locationsdb {
  /**
   * Volatile lets the unsynchronized first read in the accessors see an instance fully built by
   * another thread; null until the first call.
   */
  private volatile LocationPointDao locationDao;

  private volatile RouteImageDao routeImageDao;

  private volatile SettingsStore trackDetailsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 6. The first hash passed after it must equal the value
    // that createAllTables writes into room_master_table; Room compares the two on open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column list and NOT NULL flags here must match the expectations in onValidateSchema,
        // or the next open fails validation. sessionid may be null in this table, unlike
        // routeimages and trackdetails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `locationpoints` (`pointid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userlogin` TEXT NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `speed` REAL NOT NULL, `accuracy` REAL NOT NULL, `direction` REAL NOT NULL, `altitude` REAL NOT NULL, `distance` REAL NOT NULL, `locmethod` TEXT, `phonenumber` TEXT, `sessionid` TEXT, `date` TEXT, `pType` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_locationpoints_sessionid` ON `locationpoints` (`sessionid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `routeimages` (`imgid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userlogin` TEXT NOT NULL, `phonenumber` TEXT, `sessionid` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `titleimage` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_routeimages_sessionid` ON `routeimages` (`sessionid`)");
        // sessionid is the primary key here, so a second insert of the same session conflicts. A
        // separate non-unique index on the same column is still created because validation expects
        // it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `trackdetails` (`userlogin` TEXT NOT NULL, `phonenumber` TEXT, `sessionid` TEXT NOT NULL, `history` TEXT, `comments` INTEGER NOT NULL, `subscribers` INTEGER NOT NULL, `points` INTEGER NOT NULL, `length` REAL NOT NULL, `duration` INTEGER NOT NULL, `levelchange` REAL NOT NULL, `lastupdate` INTEGER NOT NULL, PRIMARY KEY(`sessionid`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_trackdetails_sessionid` ON `trackdetails` (`sessionid`)");
        // Room reads this row, with fixed id 42, on each open to confirm that the schema matches
        // the code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5d423dc44eace56d7593b03c2048f643')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `locationpoints`");
        _db.execSQL("DROP TABLE IF EXISTS `routeimages`");
        _db.execSQL("DROP TABLE IF EXISTS `trackdetails`");
        // mCallbacks may be null when no callbacks were registered, so it is checked before
        // looping.
        if (locationsdb_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = locationsdb_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            locationsdb_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (locationsdb_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = locationsdb_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            locationsdb_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so that the tracker setup on the next line, and any callback, can
        // already reach the database through this instance.
        locationsdb_Impl.this.mDatabase = _db;
        locationsdb_Impl.this.internalInitInvalidationTracker(_db);
        if (locationsdb_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = locationsdb_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            locationsdb_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Triggers are cleared before migrations run so that changing a table does not leave stale
        // sync triggers behind.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLocationpoints = new HashMap<String, TableInfo.Column>(14);
        // Arguments are name, affinity, not-null flag, primary-key position (1 for the sole key
        // column, 0 otherwise), default value and creation source.
        _columnsLocationpoints.put("pointid", new TableInfo.Column("pointid", "INTEGER", true, 1, null, 1));
        _columnsLocationpoints.put("userlogin", new TableInfo.Column("userlogin", "TEXT", true, 0, null, 1));
        _columnsLocationpoints.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("direction", new TableInfo.Column("direction", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("distance", new TableInfo.Column("distance", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("locmethod", new TableInfo.Column("locmethod", "TEXT", false, 0, null, 1));
        _columnsLocationpoints.put("phonenumber", new TableInfo.Column("phonenumber", "TEXT", false, 0, null, 1));
        // Marked nullable here to match the CREATE statement; changing one side alone makes
        // validation fail.
        _columnsLocationpoints.put("sessionid", new TableInfo.Column("sessionid", "TEXT", false, 0, null, 1));
        _columnsLocationpoints.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, 1));
        _columnsLocationpoints.put("pType", new TableInfo.Column("pType", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocationpoints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocationpoints = new HashSet<TableInfo.Index>(1);
        // Non-unique index; its name and column list must equal the CREATE INDEX statement
        // exactly, because indices are part of the TableInfo comparison.
        _indicesLocationpoints.add(new TableInfo.Index("index_locationpoints_sessionid", false, Arrays.asList("sessionid")));
        final TableInfo _infoLocationpoints = new TableInfo("locationpoints", _columnsLocationpoints, _foreignKeysLocationpoints, _indicesLocationpoints);
        final TableInfo _existingLocationpoints = TableInfo.read(_db, "locationpoints");
        if (! _infoLocationpoints.equals(_existingLocationpoints)) {
          return new RoomOpenHelper.ValidationResult(false, "locationpoints(ru.privonor.trackme.trackme.db.locationpoint).\n"
                  + " Expected:\n" + _infoLocationpoints + "\n"
                  + " Found:\n" + _existingLocationpoints);
        }
        final HashMap<String, TableInfo.Column> _columnsRouteimages = new HashMap<String, TableInfo.Column>(6);
        _columnsRouteimages.put("imgid", new TableInfo.Column("imgid", "INTEGER", true, 1, null, 1));
        _columnsRouteimages.put("userlogin", new TableInfo.Column("userlogin", "TEXT", true, 0, null, 1));
        _columnsRouteimages.put("phonenumber", new TableInfo.Column("phonenumber", "TEXT", false, 0, null, 1));
        _columnsRouteimages.put("sessionid", new TableInfo.Column("sessionid", "TEXT", true, 0, null, 1));
        _columnsRouteimages.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsRouteimages.put("titleimage", new TableInfo.Column("titleimage", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRouteimages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRouteimages = new HashSet<TableInfo.Index>(1);
        _indicesRouteimages.add(new TableInfo.Index("index_routeimages_sessionid", false, Arrays.asList("sessionid")));
        final TableInfo _infoRouteimages = new TableInfo("routeimages", _columnsRouteimages, _foreignKeysRouteimages, _indicesRouteimages);
        final TableInfo _existingRouteimages = TableInfo.read(_db, "routeimages");
        if (! _infoRouteimages.equals(_existingRouteimages)) {
          return new RoomOpenHelper.ValidationResult(false, "routeimages(ru.privonor.trackme.trackme.db.routeprop).\n"
                  + " Expected:\n" + _infoRouteimages + "\n"
                  + " Found:\n" + _existingRouteimages);
        }
        // Eleven columns, with sessionid as primary-key position 1 and no auto-increment key,
        // unlike the other two tables.
        final HashMap<String, TableInfo.Column> _columnsTrackdetails = new HashMap<String, TableInfo.Column>(11);
        _columnsTrackdetails.put("userlogin", new TableInfo.Column("userlogin", "TEXT", true, 0, null, 1));
        _columnsTrackdetails.put("phonenumber", new TableInfo.Column("phonenumber", "TEXT", false, 0, null, 1));
        _columnsTrackdetails.put("sessionid", new TableInfo.Column("sessionid", "TEXT", true, 1, null, 1));
        _columnsTrackdetails.put("history", new TableInfo.Column("history", "TEXT", false, 0, null, 1));
        _columnsTrackdetails.put("comments", new TableInfo.Column("comments", "INTEGER", true, 0, null, 1));
        _columnsTrackdetails.put("subscribers", new TableInfo.Column("subscribers", "INTEGER", true, 0, null, 1));
        _columnsTrackdetails.put("points", new TableInfo.Column("points", "INTEGER", true, 0, null, 1));
        _columnsTrackdetails.put("length", new TableInfo.Column("length", "REAL", true, 0, null, 1));
        _columnsTrackdetails.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsTrackdetails.put("levelchange", new TableInfo.Column("levelchange", "REAL", true, 0, null, 1));
        _columnsTrackdetails.put("lastupdate", new TableInfo.Column("lastupdate", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrackdetails = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrackdetails = new HashSet<TableInfo.Index>(1);
        _indicesTrackdetails.add(new TableInfo.Index("index_trackdetails_sessionid", false, Arrays.asList("sessionid")));
        final TableInfo _infoTrackdetails = new TableInfo("trackdetails", _columnsTrackdetails, _foreignKeysTrackdetails, _indicesTrackdetails);
        final TableInfo _existingTrackdetails = TableInfo.read(_db, "trackdetails");
        if (! _infoTrackdetails.equals(_existingTrackdetails)) {
          return new RoomOpenHelper.ValidationResult(false, "trackdetails(ru.privonor.trackme.trackme.db.trackDetails).\n"
                  + " Expected:\n" + _infoTrackdetails + "\n"
                  + " Found:\n" + _existingTrackdetails);
        }
        // Reached only when all three tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5d423dc44eace56d7593b03c2048f643", "b519ae9f5197a3a283fa24109ab1c32a");
    // When configuration.name is null, the SQLite open helper opens an in-memory database, so
    // nothing persists across processes.
    final SupportSQLiteOpenHelper.Configuration.Builder _builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _builder.name(configuration.name);
    _builder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _config = _builder.build();
    // Uses whichever helper factory the configuration supplies; the RoomOpenHelper callback drives
    // creation, migration and validation through it.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_config);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The empty shadow-table and view maps mean that changes are tracked only on the three tables
    // named below.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "locationpoints","routeimages","trackdetails");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three DELETEs share one transaction, so a failure part way leaves all tables
      // unchanged.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `locationpoints`");
      _db.execSQL("DELETE FROM `routeimages`");
      _db.execSQL("DELETE FROM `trackdetails`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even when a DELETE throws, so the transaction is always closed before
      // the cleanup below.
      super.endTransaction();
      // A full WAL checkpoint moves the deleted pages into the main file before VACUUM. The
      // returned cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If a caller had already opened an outer
      // transaction, endTransaction above leaves it open, so the step is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LocationPointDao locationPointDao() {
    // Fast path without locking; only the first callers, which see null, take the lock.
    if (locationDao != null) {
      return locationDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, because another thread may have created the instance
        // between the first check and entering the block.
        if(locationDao == null) {
          locationDao = new LocationPointDaoImpl(this);
        }
        return locationDao;
      }
    }
  }

  @Override
  public RouteImageDao routeImageDao() {
    if (routeImageDao != null) {
      return routeImageDao;
    } else {
      synchronized(this) {
        if(routeImageDao == null) {
          routeImageDao = new RouteImageDaoImpl(this);
        }
        return routeImageDao;
      }
    }
  }

  @Override
  public SettingsStore trackDetailsDao() {
    if (trackDetailsDao != null) {
      return trackDetailsDao;
    } else {
      synchronized(this) {
        if(trackDetailsDao == null) {
          trackDetailsDao = new TrackDetailsDaoImpl(this);
        }
        return trackDetailsDao;
      }
    }
  }
}
