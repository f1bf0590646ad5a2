/*
 * Stores and reads per-session track statistics in the Room table trackdetails, where each row is
 * addressed by its sessionid. The constructor builds one insert adapter, one update adapter and
 * four single-column UPDATE statements, all tied to the same RoomDatabase. Each write method takes
 * one of these, binds values, and runs it inside a transaction that is always ended in finally.
 * Each read method runs its own single-column SELECT and turns a missing row into 0, 0.0 or null.
 * A PreferenceKey object carries one whole row, with its fields mapped to the columns by position.
 */
package ru.privonor.trackme.trackme.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Every query here assumes the trackdetails layout that locationsdb creates in its 5→6 migration,
 * where sessionid is the primary key and length and levelchange are REAL columns.
 */
public final class TrackDetailsDaoImpl implements SettingsStore {
    /**
     * Holds the database that every adapter and statement is bound to, and that supplies the
     * begin, success and end transaction calls.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<PreferenceKey> __insertionAdapterOfPreferenceKey;
    private final EntityDeletionOrUpdateAdapter<PreferenceKey> __updateAdapterOfPreferenceKey;
    /**
     * Each SharedSQLiteStatement compiles its SQL once and reuses it across calls, so every
     * acquire must be paired with a release, or later callers cannot get the shared statement
     * back.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateDistanceForSession;
    private final SharedSQLiteStatement __preparedStmtOfUpdateDurationForSession;
    private final SharedSQLiteStatement __preparedStmtOfUpdateLevelChangeForSession;
    private final SharedSQLiteStatement __preparedStmtOfUpdatePointsForSession;

    public TrackDetailsDaoImpl(RoomDatabase __db2) {
        this.__db = __db2;
        this.__insertionAdapterOfPreferenceKey = new EntityInsertionAdapter<PreferenceKey>(__db2) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE removes any row that already has the same sessionid primary
                // key before inserting, so inserting one session twice leaves a single row with
                // the newer values.
                return "INSERT OR REPLACE INTO `trackdetails` (`userlogin`,`phonenumber`,`sessionid`,`history`,`comments`,`subscribers`,`points`,`length`,`duration`,`levelchange`,`lastupdate`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, PreferenceKey value) {
                // Placeholders 1 to 11 follow the column list above in order, and a null string is
                // bound with bindNull instead of bindString.
                String str = value.userLogin;
                if (str == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, str);
                }
                String str2 = value.phoneNumber;
                if (str2 == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, str2);
                }
                String str3 = value.sessionId;
                if (str3 == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, str3);
                }
                String str4 = value.history;
                if (str4 == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, str4);
                }
                // The numeric fields are primitives and are bound directly, while length and
                // levelChange are widened to double for the REAL columns; a levelChange of 12.5f
                // is stored as 12.5.
                statement.bindLong(5, (long) value.comments);
                statement.bindLong(6, (long) value.subscribers);
                statement.bindLong(7, (long) value.points);
                statement.bindDouble(8, (double) value.length);
                statement.bindLong(9, value.duration);
                statement.bindDouble(10, (double) value.levelChange);
                statement.bindLong(11, value.lastUpdate);
            }
        };
        this.__updateAdapterOfPreferenceKey = new EntityDeletionOrUpdateAdapter<PreferenceKey>(__db2) {
            @Override
            public String createQuery() {
                // The WHERE clause matches the object's own sessionid, which is also written back
                // in the SET list, so the row keeps its key; OR REPLACE resolves any uniqueness
                // conflict by replacing the row it clashes with.
                return "UPDATE OR REPLACE `trackdetails` SET `userlogin` = ?,`phonenumber` = ?,`sessionid` = ?,`history` = ?,`comments` = ?,`subscribers` = ?,`points` = ?,`length` = ?,`duration` = ?,`levelchange` = ?,`lastupdate` = ? WHERE `sessionid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, PreferenceKey value) {
                String str = value.userLogin;
                if (str == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, str);
                }
                String str2 = value.phoneNumber;
                if (str2 == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, str2);
                }
                String str3 = value.sessionId;
                if (str3 == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, str3);
                }
                String str4 = value.history;
                if (str4 == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, str4);
                }
                statement.bindLong(5, (long) value.comments);
                statement.bindLong(6, (long) value.subscribers);
                statement.bindLong(7, (long) value.points);
                statement.bindDouble(8, (double) value.length);
                statement.bindLong(9, value.duration);
                statement.bindDouble(10, (double) value.levelChange);
                statement.bindLong(11, value.lastUpdate);
                // Placeholder 12 is the WHERE sessionid, and it takes the same field as
                // placeholder 3.
                String str5 = value.sessionId;
                if (str5 == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, str5);
                }
            }
        };
        // Each of these four statements sets one column for one session, and executeUpdateDelete
        // reports how many rows changed.
        this.__preparedStmtOfUpdatePointsForSession = new SharedSQLiteStatement(__db2) {
            @Override
            public String createQuery() {
                return "UPDATE trackdetails SET points = ? WHERE sessionid = ?";
            }
        };
        this.__preparedStmtOfUpdateDistanceForSession = new SharedSQLiteStatement(__db2) {
            @Override
            public String createQuery() {
                return "UPDATE trackdetails SET length = ? WHERE sessionid = ?";
            }
        };
        this.__preparedStmtOfUpdateLevelChangeForSession = new SharedSQLiteStatement(__db2) {
            @Override
            public String createQuery() {
                return "UPDATE trackdetails SET levelchange = ? WHERE sessionid = ?";
            }
        };
        this.__preparedStmtOfUpdateDurationForSession = new SharedSQLiteStatement(__db2) {
            @Override
            public String createQuery() {
                return "UPDATE trackdetails SET duration = ? WHERE sessionid = ?";
            }
        };
        // The delete statement is created but not kept.
        new SharedSQLiteStatement(__db2) {
            @Override
            public String createQuery() {
                return "DELETE FROM trackdetails WHERE sessionid = ?";
            }
        };
    }

    /**
     * Inserts or replaces the whole row and returns the rowid SQLite assigned to it. If the insert
     * throws, setTransactionSuccessful is skipped, so endTransaction rolls the work back.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public long readLong(PreferenceKey preferenceKey) {
        this.__db.assertNotMainThread();
        this.__db.beginTransaction();
        try {
            long _result = this.__insertionAdapterOfPreferenceKey.insertAndReturnId(preferenceKey);
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Updates the row whose sessionid matches the object's and returns the number of rows changed.
     * That number is 0 when no such row exists, because an update never inserts a row.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public int putEntry(PreferenceKey preferenceKey) {
        this.__db.assertNotMainThread();
        this.__db.beginTransaction();
        try {
            int _total = 0 + this.__updateAdapterOfPreferenceKey.handle(preferenceKey);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Sets points for one session. Since sessionid is the primary key, the result is 1 when the
     * session's row exists and 0 when it does not.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public int putInt(String sessionId, int points) {
        this.__db.assertNotMainThread();
        // Values are bound before the transaction starts. The statement is released in finally
        // after endTransaction, so it is given back even when the update throws.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdatePointsForSession.acquire();
        _stmt.bindLong(1, (long) points);
        if (sessionId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, sessionId);
        }
        this.__db.beginTransaction();
        try {
            int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfUpdatePointsForSession.release(_stmt);
        }
    }

    /**
     * Writes the length column with full double precision.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public int putDouble(String sessionId, double distance) {
        this.__db.assertNotMainThread();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateDistanceForSession.acquire();
        _stmt.bindDouble(1, distance);
        if (sessionId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, sessionId);
        }
        this.__db.beginTransaction();
        try {
            int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfUpdateDistanceForSession.release(_stmt);
        }
    }

    /**
     * Sets levelchange for one session. The float is widened to double before binding, so 0.1f is
     * stored as about 0.10000000149 and not as exactly 0.1.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public int putFloat(String sessionId, float levelChange) {
        this.__db.assertNotMainThread();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateLevelChangeForSession.acquire();
        _stmt.bindDouble(1, (double) levelChange);
        if (sessionId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, sessionId);
        }
        this.__db.beginTransaction();
        try {
            int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfUpdateLevelChangeForSession.release(_stmt);
        }
    }

    /**
     * Sets the duration column for one session; the long is bound unchanged.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public int putLong(String sessionId, long duration) {
        this.__db.assertNotMainThread();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateDurationForSession.acquire();
        _stmt.bindLong(1, duration);
        if (sessionId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, sessionId);
        }
        this.__db.beginTransaction();
        try {
            int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfUpdateDurationForSession.release(_stmt);
        }
    }

    /**
     * Reads points for one session. A missing row yields 0, the same value as a stored 0.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public int getInt(String sessionId) {
        int _result;
        // RoomSQLiteQuery.acquire takes a query object with one argument slot from Room's pool,
        // and release in finally returns it to that pool.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT points FROM trackdetails WHERE sessionid = ?", 1);
        // With a null sessionId the WHERE clause becomes sessionid = NULL, which SQL never treats
        // as true, so no row is found and the method returns 0.
        if (sessionId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, sessionId);
        }
        this.__db.assertNotMainThread();
        // Reads run without a transaction, and passing false to DBUtil.query asks for the cursor
        // to be used as returned rather than copied.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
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

    /**
     * Reads levelchange for one session, or 0.0f when there is no row.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public float getFloat(String sessionId) {
        float _result;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT levelchange FROM trackdetails WHERE sessionid = ?", 1);
        if (sessionId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, sessionId);
        }
        this.__db.assertNotMainThread();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                _result = _cursor.getFloat(0);
            } else {
                _result = 0.0f;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reads length for one session, or 0.0 when there is no row.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public double getDouble(String sessionId) {
        double _result;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT length FROM trackdetails WHERE sessionid = ?", 1);
        if (sessionId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, sessionId);
        }
        this.__db.assertNotMainThread();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                _result = _cursor.getDouble(0);
            } else {
                _result = 0.0d;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns how many rows have this sessionid rather than any stored value. With sessionid as
     * the primary key, the result is 0 or 1.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public long getLong(String sessionId) {
        long _result;
        // count(*) always yields exactly one row, so the else branch below is not reached for a
        // successful query.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM trackdetails WHERE sessionid = ?", 1);
        if (sessionId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, sessionId);
        }
        this.__db.assertNotMainThread();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reads duration for one session, or 0 when there is no row.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public long getMillis(String sessionId) {
        long _result;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT duration FROM trackdetails WHERE sessionid = ?", 1);
        if (sessionId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, sessionId);
        }
        this.__db.assertNotMainThread();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reads history for one session. The result is null both when the row is missing and when its
     * history column is NULL.
     */
    @Override // ru.privonor.trackme.trackme.db.SettingsStore
    public String getString(String sessionId) {
        String _result;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT history FROM trackdetails WHERE sessionid = ?", 1);
        if (sessionId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, sessionId);
        }
        this.__db.assertNotMainThread();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                _result = _cursor.getString(0);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
