/*
 * Declares inserts, reads and counts by type, and deletes by id, of type-zero points or of all
 * location points.
 */
package ru.privonor.trackme.trackme.db;

import java.util.List;

public interface LocationPointDao {

    long insert(LocationPoint row);

    List<LocationPoint> getPointsByType(int pType);

    void deleteTypeZeroPoints();

    int countByType(int pType);

    public void deleteById(int pointId);

    void deleteAll();

}
