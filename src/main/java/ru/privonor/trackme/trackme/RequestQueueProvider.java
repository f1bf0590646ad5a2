package ru.privonor.trackme.trackme;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class RequestQueueProvider {

    private c.a.a.n queue;

    private static Context appContext;
    private static RequestQueueProvider instance;

    private RequestQueueProvider(Context appContext) {
        this.appContext = appContext;
        queue = getQueue();

        new c.a.a.v.k(queue, new c.a.a.v.k.a_2() {
            // LruCache counts entries by default, so it holds at most 20 bitmaps.
            private final LruCache<String, Bitmap>
                    cache = new LruCache<String, Bitmap>(20);
        });
    }

    /**
     * Synchronized, so concurrent first calls build one instance. Only the first caller's context
     * is kept; later arguments are ignored.
     */
    public static synchronized RequestQueueProvider getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueProvider(context);
        }
        return instance;
    }

    public c.a.a.n getQueue() {
        if (queue == null) {
            // The queue is built on the application context, not the context passed in.
            queue = c.a.a.v.n.a(appContext.getApplicationContext());
        }
        return queue;
    }
}
