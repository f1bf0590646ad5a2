/*
 * Keeps track entries as plain value objects. Each TrackItem is built once from one server entry
 * and cannot change afterwards. The static items list, by contrast, is a single mutable instance
 * shared by every user of this class, so adding to it or clearing it affects them all.
 */
package ru.privonor.trackme.trackme;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a list (own, shared with me, public), as the server lists them.
 */
public class TrackListItems {

    /**
     * The list the track adapters start with, before the server answers.
     */
    public static final List<TrackItem> items = new ArrayList<>();

    /**
     * All fields are public and final, so an entry is read directly, and changing any value needs
     * a new TrackItem.
     */
    public static class TrackItem {
        /** Position in the server's list, from 1 ("3" for the third entry). */
        public final String number;
        /** The server's "times": the period the track covers. */
        public final String period;
        /** The server's "sessionID". */
        public final String trackId;
        /** The server's "descr": the name the user gave the track, may be empty. */
        public final String trackName;
        /** The server's "userName": the account that recorded the track. */
        public final String author;
        /** The server's "letComment": 1 when comments are allowed, else 0. */
        public final int allowedComments;
        /** The server's "subscribe": 1 when the user gets notified of comments, else 0. */
        public final int subscribed;

        /**
         * Stores its arguments as given with no checks. Null strings, and flags other than 0 or 1,
         * pass through unchanged.
         */
        public TrackItem(String number, String period, String trackId, String trackName,
                         String author, int allowedComments, int subscribed) {
            this.number = number;
            this.period = period;
            this.trackId = trackId;
            this.trackName = trackName;
            this.author = author;
            this.allowedComments = allowedComments;
            this.subscribed = subscribed;
        }
    }
}
