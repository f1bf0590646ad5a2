/*
 * Runs the location point operations on the locationpoints table of a Room database. Each write
 * takes a transaction that commits only once setTransactionSuccessful is reached and ends in a
 * finally block, so an exception rolls it back. The three delete statements are built once in the
 * constructor and are acquired and released around each call. Reads build a RoomSQLiteQuery for
 * each call and release it together with the cursor. Every method first calls
 * assertNotSuspendingTransaction.
 */
package ru.privonor.trackme.trackme.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class LocationPointDaoImpl implements LocationPointDao {
    private final RoomDatabase __db;

    /**
     * Writes one LocationPoint with INSERT OR IGNORE, so a row that breaks a table constraint is
     * skipped instead of raising an error.
     */
    private final EntityInsertionAdapter<LocationPoint> __insertionAdapterOfLocationPoint;

    private final SharedSQLiteStatement __preparedStmtOfDeleteTypeZeroPoints;

    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public LocationPointDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLocationPoint = new EntityInsertionAdapter<LocationPoint>(__db) {
            @Override
            public String createQuery() {
                // nullif turns a pointId of 0 into NULL, so a point with id 0 is written without
                // an explicit id, while any other id is written as given.
                return "INSERT OR IGNORE INTO `locationpoints` (`pointid`,`userlogin`,`longitude`,`latitude`,`speed`,`accuracy`,`direction`,`altitude`,`distance`,`locmethod`,`phonenumber`,`sessionid`,`date`,`pType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocationPoint value) {
                // Bind indexes 1 to 14 follow the column list in createQuery, so adding or moving
                // a column means changing both together.
                stmt.bindLong(1, value.pointId);
                // Nullable string fields are bound as SQL NULL rather than skipped.
                if (value.userLogin == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.userLogin);
                }
                stmt.bindDouble(3, value.longitude);
                stmt.bindDouble(4, value.latitude);
                stmt.bindDouble(5, value.speed);
                stmt.bindDouble(6, value.accuracy);
                // Bound here as a double, but getPointsByType reads it back as a float.
                stmt.bindDouble(7, value.direction);
                stmt.bindDouble(8, value.altitude);
                stmt.bindDouble(9, value.distance);
                if (value.locMethod == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.locMethod);
                }
                if (value.phoneNumber == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.phoneNumber);
                }
                if (value.sessionId == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.sessionId);
                }
                if (value.date == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.date);
                }
                stmt.bindLong(14, value.pType);
            }
        };
        // Deletes only the points with pType 0 and leaves points of other types in place.
        this.__preparedStmtOfDeleteTypeZeroPoints = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM locationpoints WHERE pType = 0";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM locationpoints WHERE pointid = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM locationpoints";
                return _query;
            }
        };
    }

    @Override
    public long insert(LocationPoint row) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // insertAndReturnId returns the new row id, or -1 when the ignore clause skipped the
            // row.
            long _result = __insertionAdapterOfLocationPoint.insertAndReturnId(row);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<LocationPoint> getPointsByType(int pType) {
        final String _sql = "SELECT * FROM locationpoints WHERE pType = ? ORDER BY pointid ASC";
        // The query is taken from Room's shared pool with one argument slot and must be released,
        // which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, pType);
        __db.assertNotSuspendingTransaction();
        // The cursor is not copied and no cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop, so a missing column
            // throws here and not on each row.
            final int _cursorIndexOfPointId = CursorUtil.getColumnIndexOrThrow(_cursor, "pointid");
            final int _cursorIndexOfUserLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "userlogin");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
            final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
            final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
            final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
            final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
            final int _cursorIndexOfLocMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "locmethod");
            final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phonenumber");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionid");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfPType = CursorUtil.getColumnIndexOrThrow(_cursor, "pType");
            // The list is sized to the row count in advance.
            final List<LocationPoint> _result = new ArrayList<LocationPoint>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LocationPoint _item;
                final String _tmpUserLogin;
                _tmpUserLogin = _cursor.getString(_cursorIndexOfUserLogin);
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                final double _tmpLatitude;
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                final double _tmpSpeed;
                _tmpSpeed = _cursor.getDouble(_cursorIndexOfSpeed);
                final double _tmpAccuracy;
                _tmpAccuracy = _cursor.getDouble(_cursorIndexOfAccuracy);
                final float _tmpDirection;
                _tmpDirection = _cursor.getFloat(_cursorIndexOfDirection);
                final double _tmpAltitude;
                _tmpAltitude = _cursor.getDouble(_cursorIndexOfAltitude);
                final double _tmpDistance;
                _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
                final String _tmpLocMethod;
                _tmpLocMethod = _cursor.getString(_cursorIndexOfLocMethod);
                final String _tmpPhoneNumber;
                _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
                final String _tmpSessionId;
                _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
                final String _tmpDate;
                _tmpDate = _cursor.getString(_cursorIndexOfDate);
                final int _tmpPType;
                _tmpPType = _cursor.getInt(_cursorIndexOfPType);
                // The constructor takes altitude and distance before direction, which differs from
                // the table's column order; keep this argument order if the constructor changes.
                _item = new LocationPoint(_tmpUserLogin,_tmpLongitude,_tmpLatitude,_tmpSpeed,_tmpAccuracy,_tmpAltitude,_tmpDistance,_tmpDirection,_tmpLocMethod,_tmpPhoneNumber,_tmpSessionId,_tmpDate,_tmpPType);
                final int _tmpPointId;
                _tmpPointId = _cursor.getInt(_cursorIndexOfPointId);
                // pointid is not a constructor argument, so it is assigned to the new object
                // afterwards.
                _item.pointId = _tmpPointId;
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs on both success and exception, so the cursor is always closed and the query is
            // returned to the pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteTypeZeroPoints() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released after it ends, so
        // it is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTypeZeroPoints.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteTypeZeroPoints.release(_stmt);
        }
    }

    @Override
    public int countByType(int pType) {
        final String _sql = "SELECT count(*) FROM locationpoints WHERE pType = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, pType);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // count(*) without grouping yields one row; the moveToFirst check still gives 0 if no
            // row comes back.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteById(int pointId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // An id with no matching row deletes nothing and raises no error.
        _stmt.bindLong(_argIndex, pointId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Removes every point whatever its pType, unlike deleteTypeZeroPoints.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }
}
