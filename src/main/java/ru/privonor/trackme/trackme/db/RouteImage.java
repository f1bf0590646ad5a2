/*
 * Holds one route image record tied to a user, phone number and session.
 */
package ru.privonor.trackme.trackme.db;

public class RouteImage {
    public int imageId;
    public String userLogin;
    public String phoneNumber;
    public String sessionId;
    public long timestamp;
    public boolean titleImage;
}
