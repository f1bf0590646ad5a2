package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's JobParameters (the library is not served here): what a
 * JobService is told about the job it runs.
 */
public interface JobParameters {
    String getTag();
}
