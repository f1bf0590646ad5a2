package ru.privonor.trackme.trackme.db;

import android.database.Cursor;

import androidx.room.j;
import androidx.room.m;
import androidx.room.p;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class LocationPointDaoImpl implements LocationPointDao {
    private final j __db;

    private final androidx.room.c_2<LocationPoint> __insertionAdapterOfLocationPoint;

    private final p __preparedStmtOfDeleteTypeZeroPoints;

    private final p __preparedStmtOfDeleteById;

    public LocationPointDaoImpl(j __db) {
        this.__db = __db;
        this.__insertionAdapterOfLocationPoint = new androidx.room.c_2<LocationPoint>(__db) {
            @Override
            public String c() {
                // A pointId of 0 becomes NULL through nullif, so SQLite assigns a new id. A
                // nonzero id that already exists is skipped silently because of OR IGNORE.
                return "INSERT OR IGNORE INTO `locationpoints` (`pointid`,`userlogin`,`longitude`,`latitude`,`speed`,`accuracy`,`direction`,`altitude`,`distance`,`locmethod`,`phonenumber`,`sessionid`,`date`,`pType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void a(b.p.a.f_2 stmt, LocationPoint value) {
                // Bind indexes 1 to 14 must follow the column order of the INSERT statement above.
                stmt.bindLong(1, value.pointId);
                if (value.userLogin == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.userLogin);
                }
                stmt.bindDouble(3, value.longitude);
                stmt.bindDouble(4, value.latitude);
                stmt.bindDouble(5, value.speed);
                stmt.bindDouble(6, value.accuracy);
                // Stored as a double but read back with getFloat, so a round trip keeps only float
                // precision.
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
        this.__preparedStmtOfDeleteTypeZeroPoints = new p(__db) {
            @Override
            public String c() {
                final String _query = "DELETE FROM locationpoints WHERE pType = 0";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteById = new p(__db) {
            @Override
            public String c() {
                final String _query = "DELETE FROM locationpoints WHERE pointid = ?";
                return _query;
            }
        };
    }

    @Override
    public long insert(LocationPoint row) {
        __db.b();
        __db.c();
        try {
            // __db.k() is reached only when the insert returns normally. __db.e() in finally runs
            // either way.
            long _result = __insertionAdapterOfLocationPoint.a(row);
            __db.k();
            return _result;
        } finally {
            __db.e();
        }
    }

    @Override
    public List<LocationPoint> getPointsByType(int pType) {
        // An empty match gives an empty list, never null.
        final String _sql = "SELECT * FROM locationpoints WHERE pType = ? ORDER BY pointid ASC";
        final m _statement = m.b(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, pType);
        __db.b();
        final Cursor _cursor = androidx.room.s.c_2.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPointId = androidx.room.s.b_2.a(_cursor, "pointid");
            final int _cursorIndexOfUserLogin = androidx.room.s.b_2.a(_cursor, "userlogin");
            final int _cursorIndexOfLongitude = androidx.room.s.b_2.a(_cursor, "longitude");
            final int _cursorIndexOfLatitude = androidx.room.s.b_2.a(_cursor, "latitude");
            final int _cursorIndexOfSpeed = androidx.room.s.b_2.a(_cursor, "speed");
            final int _cursorIndexOfAccuracy = androidx.room.s.b_2.a(_cursor, "accuracy");
            final int _cursorIndexOfDirection = androidx.room.s.b_2.a(_cursor, "direction");
            final int _cursorIndexOfAltitude = androidx.room.s.b_2.a(_cursor, "altitude");
            final int _cursorIndexOfDistance = androidx.room.s.b_2.a(_cursor, "distance");
            final int _cursorIndexOfLocMethod = androidx.room.s.b_2.a(_cursor, "locmethod");
            final int _cursorIndexOfPhoneNumber = androidx.room.s.b_2.a(_cursor, "phonenumber");
            final int _cursorIndexOfSessionId = androidx.room.s.b_2.a(_cursor, "sessionid");
            final int _cursorIndexOfDate = androidx.room.s.b_2.a(_cursor, "date");
            final int _cursorIndexOfPType = androidx.room.s.b_2.a(_cursor, "pType");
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
                // The constructor order differs from the column order: altitude and distance come
                // before direction. pointId is not a constructor argument and is assigned
                // afterwards.
                _item = new LocationPoint(_tmpUserLogin,_tmpLongitude,_tmpLatitude,_tmpSpeed,_tmpAccuracy,_tmpAltitude,_tmpDistance,_tmpDirection,_tmpLocMethod,_tmpPhoneNumber,_tmpSessionId,_tmpDate,_tmpPType);
                final int _tmpPointId;
                // pointid is read as an int, so ids are expected to fit within int range.
                _tmpPointId = _cursor.getInt(_cursorIndexOfPointId);
                _item.pointId = _tmpPointId;
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor and the statement are released even if mapping a row throws.
            _cursor.close();
            _statement.f();
        }
    }

    @Override
    public void deleteTypeZeroPoints() {
        __db.b();
        final b.p.a.f_2 _stmt = __preparedStmtOfDeleteTypeZeroPoints.a();
        __db.c();
        try {
            // The count of deleted rows is discarded. Calling this on a table with no type-0 rows
            // is a no-op.
            _stmt.executeUpdateDelete();
            __db.k();
        } finally {
            // Both calls run even when the delete throws.
            __db.e();
            __preparedStmtOfDeleteTypeZeroPoints.a(_stmt);
        }
    }

    @Override
    public int countByType(int pType) {
        final String _sql = "SELECT count(*) FROM locationpoints WHERE pType = ?";
        final m _statement = m.b(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, pType);
        __db.b();
        final Cursor _cursor = androidx.room.s.c_2.a(__db, _statement, false, null);
        try {
            final int _result;
            // count(*) always returns one row. The else branch only covers an empty cursor.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.f();
        }
    }

    @Override
    public void deleteById(int pointId) {
        __db.b();
        final b.p.a.f_2 _stmt = __preparedStmtOfDeleteById.a();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, pointId);
        __db.c();
        try {
            // An id that does not exist deletes nothing and raises no error.
            _stmt.executeUpdateDelete();
            __db.k();
        } finally {
            __db.e();
            __preparedStmtOfDeleteById.a(_stmt);
        }
    }
}
