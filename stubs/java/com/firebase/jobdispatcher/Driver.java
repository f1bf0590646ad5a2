/*
 * Unlike the library's Driver, schedule returns no result code.
 */
package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's Driver (the library is not served here): what hands jobs
 * to a scheduler; GooglePlayDriver is the one the app uses.
 */
public interface Driver {
    void schedule(Job job);
}
