/*
 * Mutable record for one location fix as kept locally. Every field is public and non-final, so
 * callers read and set them directly rather than through accessors.
 */
package ru.privonor.trackme.trackme.db;

/**
 * A row of the `locationpoints` table: one recorded fix, sent (pType 0) or cached for a later
 * upload (pType 1).
 */
public class LocationPoint {
    /**
     * The constructor never sets pointId, so it stays 0 until assigned elsewhere.
     */
    public int pointId;
    public String userLogin;
    public double longitude;
    public double latitude;
    public double speed;
    public double accuracy;
    public float direction;
    public double altitude;
    public double distance;
    public String locMethod;
    public String phoneNumber;
    public String sessionId;
    public String date;
    public int pType;

    /**
     * The parameter order differs from the field order: longitude comes before latitude, and
     * altitude and distance come before direction. For example, (user, 37.61, 55.75, 0, 5, 150, 0,
     * 0, ...) gives longitude 37.61, latitude 55.75, speed 0, accuracy 5, altitude 150, distance 0
     * and direction 0.
     */
    public LocationPoint(String userLogin, double longitude, double latitude, double speed, double accuracy,
                         double altitude, double distance, float direction, String locMethod,
                         String phoneNumber, String sessionId, String date, int pType) {
        this.userLogin = userLogin;
        this.longitude = longitude;
        this.latitude = latitude;
        this.speed = speed;
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.distance = distance;
        this.direction = direction;
        this.locMethod = locMethod;
        this.phoneNumber = phoneNumber;
        this.sessionId = sessionId;
        this.date = date;
        this.pType = pType;
    }
}
