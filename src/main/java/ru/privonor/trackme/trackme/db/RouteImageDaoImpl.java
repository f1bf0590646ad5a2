/*
 * Sets up, in its constructor, the Room insert statement and two delete statements for the
 * routeimages table on the given database; the class adds no methods of its own.
 */
package ru.privonor.trackme.trackme.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class RouteImageDaoImpl implements RouteImageDao {

    public RouteImageDaoImpl(RoomDatabase __db) {
        new EntityInsertionAdapter<RouteImage>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE overwrites a row that conflicts with the new one, and nullif
                // turns an imageId of 0 into NULL so that only nonzero ids are written as given.
                return "INSERT OR REPLACE INTO `routeimages` (`imgid`,`userlogin`,`phonenumber`,`sessionid`,`timestamp`,`titleimage`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RouteImage value) {
                stmt.bindLong(1, value.imageId);
                if (value.userLogin == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.userLogin);
                }
                if (value.phoneNumber == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.phoneNumber);
                }
                if (value.sessionId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.sessionId);
                }
                stmt.bindLong(5, value.timestamp);
                final int _tmp;
                // titleImage is stored as the integer 1 for true and 0 for false.
                _tmp = value.titleImage ? 1 : 0;
                stmt.bindLong(6, _tmp);
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes the images whose session id matches the bound argument.
                final String _query = "DELETE FROM routeimages WHERE sessionid = ?";
                return _query;
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Unlike the statement above, this one takes no argument and empties the whole
                // table.
                final String _query = "DELETE FROM routeimages";
                return _query;
            }
        };
    }
}
