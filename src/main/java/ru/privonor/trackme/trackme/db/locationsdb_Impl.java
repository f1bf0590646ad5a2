package ru.privonor.trackme.trackme.db;

import androidx.room.a_2;
import androidx.room.g_2;
import androidx.room.l;
import androidx.room.s.e_2;

import b.p.a.c_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Backs three tables (locationpoints, routeimages, trackdetails) and hands out one shared DAO
 * instance of each kind. The schema text and the expected-shape checks below must describe the
 * same columns, or the check rejects a database this class created itself.
 */
public final class locationsdb_Impl extends locationsdb {
  private volatile LocationPointDao locationDao;

  private volatile RouteImageDao routeImageDao;

  private volatile SettingsStore trackDetailsDao;

  @Override
  protected c_2 a(a_2 configuration) {
    final l _openCallback = new l(configuration, new l.a_2(6) {
      @Override
      public void a(b.p.a.b_2 _db) {
        // Only here is sessionid nullable; the other two tables declare it NOT NULL. The check
        // below mirrors that difference per table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `locationpoints` (`pointid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userlogin` TEXT NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `speed` REAL NOT NULL, `accuracy` REAL NOT NULL, `direction` REAL NOT NULL, `altitude` REAL NOT NULL, `distance` REAL NOT NULL, `locmethod` TEXT, `phonenumber` TEXT, `sessionid` TEXT, `date` TEXT, `pType` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_locationpoints_sessionid` ON `locationpoints` (`sessionid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `routeimages` (`imgid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userlogin` TEXT NOT NULL, `phonenumber` TEXT, `sessionid` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `titleimage` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_routeimages_sessionid` ON `routeimages` (`sessionid`)");
        // The primary key on sessionid allows at most one row per session. The extra index on the
        // same column is still listed in the check below, so dropping it here means dropping it
        // there too.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `trackdetails` (`userlogin` TEXT NOT NULL, `phonenumber` TEXT, `sessionid` TEXT NOT NULL, `history` TEXT, `comments` INTEGER NOT NULL, `subscribers` INTEGER NOT NULL, `points` INTEGER NOT NULL, `length` REAL NOT NULL, `duration` INTEGER NOT NULL, `levelchange` REAL NOT NULL, `lastupdate` INTEGER NOT NULL, PRIMARY KEY(`sessionid`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_trackdetails_sessionid` ON `trackdetails` (`sessionid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay identical to the first string passed to the constructor below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5d423dc44eace56d7593b03c2048f643')");
      }

      @Override
      public void b(b.p.a.b_2 _db) {
        // Drops all three tables, then notifies every element of g. With a null g, the
        // notification loop is skipped.
        _db.execSQL("DROP TABLE IF EXISTS `locationpoints`");
        _db.execSQL("DROP TABLE IF EXISTS `routeimages`");
        _db.execSQL("DROP TABLE IF EXISTS `trackdetails`");
        if (locationsdb_Impl.this.g != null) {
          for (int _i = 0, _size = locationsdb_Impl.this.g.size(); _i < _size; _i++) {
            locationsdb_Impl.this.g.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(b.p.a.b_2 _db) {
        if (locationsdb_Impl.this.g != null) {
          for (int _i = 0, _size = locationsdb_Impl.this.g.size(); _i < _size; _i++) {
            locationsdb_Impl.this.g.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(b.p.a.b_2 _db) {
        // The handle is stored before this.a(_db) runs and before any element of g is notified.
        locationsdb_Impl.this.a = _db;
        locationsdb_Impl.this.a(_db);
        if (locationsdb_Impl.this.g != null) {
          for (int _i = 0, _size = locationsdb_Impl.this.g.size(); _i < _size; _i++) {
            locationsdb_Impl.this.g.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(b.p.a.b_2 _db) {
      }

      @Override
      public void f(b.p.a.b_2 _db) {
        androidx.room.s.c_2.a(_db);
      }

      @Override
      protected l.b_2 g(b.p.a.b_2 _db) {
        // Each table is checked as column map, foreign keys and indices against what the database
        // reports. The first mismatch returns false with both shapes in the message, and later
        // tables are not checked. Capacities match the column counts: 14, 6 and 11.
        final HashMap<String, e_2.a_2> _columnsLocationpoints = new HashMap<String, e_2.a_2>(14);
        // A value of 1 in the fourth argument marks the single primary-key column: pointid here,
        // imgid and sessionid in the other tables. Every other column has 0.
        _columnsLocationpoints.put("pointid", new e_2.a_2("pointid", "INTEGER", true, 1, null, 1));
        _columnsLocationpoints.put("userlogin", new e_2.a_2("userlogin", "TEXT", true, 0, null, 1));
        _columnsLocationpoints.put("longitude", new e_2.a_2("longitude", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("latitude", new e_2.a_2("latitude", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("speed", new e_2.a_2("speed", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("accuracy", new e_2.a_2("accuracy", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("direction", new e_2.a_2("direction", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("altitude", new e_2.a_2("altitude", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("distance", new e_2.a_2("distance", "REAL", true, 0, null, 1));
        _columnsLocationpoints.put("locmethod", new e_2.a_2("locmethod", "TEXT", false, 0, null, 1));
        _columnsLocationpoints.put("phonenumber", new e_2.a_2("phonenumber", "TEXT", false, 0, null, 1));
        _columnsLocationpoints.put("sessionid", new e_2.a_2("sessionid", "TEXT", false, 0, null, 1));
        _columnsLocationpoints.put("date", new e_2.a_2("date", "TEXT", false, 0, null, 1));
        _columnsLocationpoints.put("pType", new e_2.a_2("pType", "INTEGER", true, 0, null, 1));
        final HashSet<e_2.b_2> _foreignKeysLocationpoints = new HashSet<e_2.b_2>(0);
        final HashSet<e_2.d_2> _indicesLocationpoints = new HashSet<e_2.d_2>(1);
        // Must name the same index and column as the CREATE INDEX statement for this table.
        _indicesLocationpoints.add(new e_2.d_2("index_locationpoints_sessionid", false, Arrays.asList("sessionid")));
        final e_2 _infoLocationpoints = new e_2("locationpoints", _columnsLocationpoints, _foreignKeysLocationpoints, _indicesLocationpoints);
        final e_2 _existingLocationpoints = e_2.a(_db, "locationpoints");
        if (! _infoLocationpoints.equals(_existingLocationpoints)) {
          return new l.b_2(false, "locationpoints(ru.privonor.trackme.trackme.db.locationpoint).\n"
                  + " Expected:\n" + _infoLocationpoints + "\n"
                  + " Found:\n" + _existingLocationpoints);
        }
        final HashMap<String, e_2.a_2> _columnsRouteimages = new HashMap<String, e_2.a_2>(6);
        _columnsRouteimages.put("imgid", new e_2.a_2("imgid", "INTEGER", true, 1, null, 1));
        _columnsRouteimages.put("userlogin", new e_2.a_2("userlogin", "TEXT", true, 0, null, 1));
        _columnsRouteimages.put("phonenumber", new e_2.a_2("phonenumber", "TEXT", false, 0, null, 1));
        _columnsRouteimages.put("sessionid", new e_2.a_2("sessionid", "TEXT", true, 0, null, 1));
        _columnsRouteimages.put("timestamp", new e_2.a_2("timestamp", "INTEGER", true, 0, null, 1));
        _columnsRouteimages.put("titleimage", new e_2.a_2("titleimage", "INTEGER", true, 0, null, 1));
        final HashSet<e_2.b_2> _foreignKeysRouteimages = new HashSet<e_2.b_2>(0);
        final HashSet<e_2.d_2> _indicesRouteimages = new HashSet<e_2.d_2>(1);
        _indicesRouteimages.add(new e_2.d_2("index_routeimages_sessionid", false, Arrays.asList("sessionid")));
        final e_2 _infoRouteimages = new e_2("routeimages", _columnsRouteimages, _foreignKeysRouteimages, _indicesRouteimages);
        final e_2 _existingRouteimages = e_2.a(_db, "routeimages");
        if (! _infoRouteimages.equals(_existingRouteimages)) {
          return new l.b_2(false, "routeimages(ru.privonor.trackme.trackme.db.routeprop).\n"
                  + " Expected:\n" + _infoRouteimages + "\n"
                  + " Found:\n" + _existingRouteimages);
        }
        final HashMap<String, e_2.a_2> _columnsTrackdetails = new HashMap<String, e_2.a_2>(11);
        _columnsTrackdetails.put("userlogin", new e_2.a_2("userlogin", "TEXT", true, 0, null, 1));
        _columnsTrackdetails.put("phonenumber", new e_2.a_2("phonenumber", "TEXT", false, 0, null, 1));
        _columnsTrackdetails.put("sessionid", new e_2.a_2("sessionid", "TEXT", true, 1, null, 1));
        _columnsTrackdetails.put("history", new e_2.a_2("history", "TEXT", false, 0, null, 1));
        _columnsTrackdetails.put("comments", new e_2.a_2("comments", "INTEGER", true, 0, null, 1));
        _columnsTrackdetails.put("subscribers", new e_2.a_2("subscribers", "INTEGER", true, 0, null, 1));
        _columnsTrackdetails.put("points", new e_2.a_2("points", "INTEGER", true, 0, null, 1));
        _columnsTrackdetails.put("length", new e_2.a_2("length", "REAL", true, 0, null, 1));
        _columnsTrackdetails.put("duration", new e_2.a_2("duration", "INTEGER", true, 0, null, 1));
        _columnsTrackdetails.put("levelchange", new e_2.a_2("levelchange", "REAL", true, 0, null, 1));
        _columnsTrackdetails.put("lastupdate", new e_2.a_2("lastupdate", "INTEGER", true, 0, null, 1));
        final HashSet<e_2.b_2> _foreignKeysTrackdetails = new HashSet<e_2.b_2>(0);
        final HashSet<e_2.d_2> _indicesTrackdetails = new HashSet<e_2.d_2>(1);
        _indicesTrackdetails.add(new e_2.d_2("index_trackdetails_sessionid", false, Arrays.asList("sessionid")));
        final e_2 _infoTrackdetails = new e_2("trackdetails", _columnsTrackdetails, _foreignKeysTrackdetails, _indicesTrackdetails);
        final e_2 _existingTrackdetails = e_2.a(_db, "trackdetails");
        if (! _infoTrackdetails.equals(_existingTrackdetails)) {
          return new l.b_2(false, "trackdetails(ru.privonor.trackme.trackme.db.trackDetails).\n"
                  + " Expected:\n" + _infoTrackdetails + "\n"
                  + " Found:\n" + _existingTrackdetails);
        }
        // Reached only when all three tables match.
        return new l.b_2(true, null);
      }
    }, "5d423dc44eace56d7593b03c2048f643", "b519ae9f5197a3a283fa24109ab1c32a");
    final c_2.b_2.a_2 _builder = c_2.b_2.a(configuration.b);
    _builder.a(configuration.c);
    _builder.a(_openCallback);
    final c_2.b_2 _config = _builder.a();
    final c_2 _helper = configuration.a.a(_config);
    return _helper;
  }

  @Override
  protected g_2 d() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Every table this class creates is listed here, with no shadow tables or views. A new table
    // belongs both here and in the schema above.
    return new g_2(this, _shadowTablesMap, _viewTables, "locationpoints","routeimages","trackdetails");
  }

  @Override
  public LocationPointDao locationPointDao() {
    // Double-checked creation: the unlocked read avoids locking once the instance exists. The
    // second check under the lock keeps two threads from each building one. The field is volatile
    // so a thread reading it outside the lock sees a fully constructed object.
    if (locationDao != null) {
      return locationDao;
    } else {
      synchronized(this) {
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
    // The field is typed SettingsStore but always holds a TrackDetailsDaoImpl, built at most once
    // under the same lock as the other two.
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
