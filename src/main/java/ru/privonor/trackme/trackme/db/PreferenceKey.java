/*
 * Mutable record of one track's locally kept summary: counts, length, duration, level change and
 * last update time. All fields are public and are filled once by the constructor, but can be
 * changed afterwards.
 */
package ru.privonor.trackme.trackme.db;

/**
 * A row of the `trackdetails` table: the locally kept details of one track, keyed by session.
 */
public class PreferenceKey {
    public String userLogin;
    public String phoneNumber;
    public String sessionId;
    public String history;
    public int comments;
    public int subscribers;
    public int points;
    public double length;
    public long duration;
    public float levelChange;
    public long lastUpdate;

    /**
     * Arguments follow the field order and are stored as given, with no checks on nulls or
     * negative counts.
     */
    public PreferenceKey(String userLogin, String phoneNumber, String sessionId, String history, int comments,
                         int subscribers, int points, double length, long duration, float levelChange,
                         long lastUpdate) {
        this.userLogin = userLogin;
        this.phoneNumber = phoneNumber;
        this.sessionId = sessionId;
        this.history = history;
        this.comments = comments;
        this.subscribers = subscribers;
        this.points = points;
        this.length = length;
        this.duration = duration;
        this.levelChange = levelChange;
        this.lastUpdate = lastUpdate;
    }
}
