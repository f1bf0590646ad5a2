/*
 * Robolectric tests for the app's database: location point rows stored, read and counted by type,
 * then deleted, and the per-session track-detail store with the row counts its writes return.
 */
package ru.privonor.trackme.trackme.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationsDbTest {

    /**
     * Every field is fixed except session, latitude and type; the asserts below show the argument
     * order, e.g. longitude 30.5, altitude 120.0, distance 15.0, direction 90.
     */
    private static LocationPoint point(String session, double lat, int pType) {
        return new LocationPoint("user@mail.example", 30.5, lat, 2.5, 4.0, 120.0, 15.0, 90f,
                "fused", "app-1", session, "2026-12-15+10%3A00%3A00", pType);
    }

    @Test
    public void locationPointsAreStoredReadByTypeCountedAndDeleted() {
        LocationPointDao dao = locationsdb.getDatabase(RuntimeEnvironment.getApplication()).locationPointDao();
        // insert returns the new row's id; later rows are expected to get consecutive ids, so the
        // first cached row has id first + 1.
        long first = dao.insert(point("s1", 59.1, 0));
        dao.insert(point("s1", 59.2, 1));
        dao.insert(point("s1", 59.3, 1));

        // Rows come back in insertion order, so the first cached row is the one with latitude
        // 59.2.
        List<LocationPoint> cached = dao.getPointsByType(1);
        assertEquals(2, cached.size());
        LocationPoint p = cached.get(0);
        assertEquals(59.2, p.latitude, 0);
        assertEquals(30.5, p.longitude, 0);
        assertEquals(120.0, p.altitude, 0);
        assertEquals(15.0, p.distance, 0);
        assertEquals(90f, p.direction, 0);
        assertEquals("fused", p.locMethod);
        assertEquals("s1", p.sessionId);
        assertEquals(first + 1, p.pointId);
        assertEquals(1, dao.countByType(0));
        assertEquals(2, dao.countByType(1));

        dao.deleteById(p.pointId);
        assertEquals(1, dao.countByType(1));
        dao.deleteTypeZeroPoints();
        assertEquals(0, dao.countByType(0));
        dao.insert(point("s2", 1, 0));
        dao.deleteAll();
        assertEquals(0, dao.countByType(0) + dao.countByType(1));
    }

    @Test
    public void trackDetailsAreWrittenAndReadPerSession() {
        SettingsStore store = locationsdb.getDatabase(RuntimeEnvironment.getApplication()).trackDetailsDao();
        // An unknown session reads as 0; after readLong with a key whose last field is 1L, the
        // same session reads 1.
        assertEquals(0, store.getLong("t1"));
        store.readLong(new PreferenceKey("u", "app-1", "t1", "my walk", 0, 0, 0, 0.0, 0, 0f, 1L));
        assertEquals(1, store.getLong("t1"));
        // Each put returns the number of rows changed: 1 for an existing session, 0 for an unknown
        // one, as shown below.
        assertEquals(1, store.putInt("t1", 42));
        store.putDouble("t1", 12.5);
        store.putFloat("t1", -3.5f);
        store.putLong("t1", 3600000L);

        assertEquals(42, store.getInt("t1"));
        assertEquals(12.5, store.getDouble("t1"), 0);
        assertEquals(-3.5f, store.getFloat("t1"), 0);
        assertEquals(3600000L, store.getMillis("t1"));
        assertEquals("my walk", store.getString("t1"));

        // putEntry replaces an existing session's row, here renaming it, and changes nothing for a
        // session id that is not stored.
        assertEquals(1, store.putEntry(new PreferenceKey("u", "app-1", "t1", "renamed", 1, 0, 0, 0.0, 0, 0f, 2L)));
        assertEquals("renamed", store.getString("t1"));
        assertEquals(0, store.putEntry(new PreferenceKey("u", "app-1", "none", "x", 1, 0, 0, 0.0, 0, 0f, 2L)));

        assertEquals(0, store.putInt("unknown", 5));
        assertEquals(0, store.getInt("unknown"));
        // Unknown sessions read as 0 for numbers and null for the string.
        assertEquals(0, store.getMillis("unknown"));
        assertNull(store.getString("unknown"));
    }
}
