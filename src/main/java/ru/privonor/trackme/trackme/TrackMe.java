/*
 * Tracks whether the app process is visible and holds process-wide values in static fields. At
 * startup it registers itself with ProcessLifecycleOwner and fetches the shared request queue;
 * ON_START and ON_STOP then toggle inForeground.
 */
package ru.privonor.trackme.trackme;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.RequestQueue;

public class TrackMe extends Application implements LifecycleObserver {
    public long getTrackStamp() {
        return trackStamp;
    }

    /**
     * Writes a static field, so every caller sees the same stamp whichever instance it uses.
     */
    public void setTrackStamp(long tStamp) {
        trackStamp = tStamp;
    }

    private static long trackStamp;
    /**
     * True between the process's ON_START and ON_STOP; false before the first start.
     */
    public static boolean inForeground;
    public static RequestQueue requestQueue;
    @Override
    public void onCreate() {
        Log.d("Application class","App class loaded");
        super.onCreate();
        // Observes the whole process rather than one activity, so moving between screens does not
        // flip the flag.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        requestQueue = RequestQueueProvider.getInstance(getApplicationContext()).getQueue();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        Log.d("Application class","App moved to background");
        inForeground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        Log.d("Application class","App moved to foreground");
        inForeground = true;
    }
}
