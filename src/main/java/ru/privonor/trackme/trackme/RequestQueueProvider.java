/*
 * Keeps one shared holder for a Volley request queue and an ImageLoader that sends its requests
 * through that queue. getInstance builds the holder on its first call with the given context, and
 * later calls return the same object without using their context. The queue is created from the
 * application context the first time it is needed, and the image loader caches decoded bitmaps in
 * memory, keyed by URL.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestQueueProvider {

    private RequestQueue queue;
    private ImageLoader imageLoader;

    private static Context appContext;
    private static RequestQueueProvider instance;

    private RequestQueueProvider(Context appContext) {
        this.appContext = appContext;
        queue = getQueue();

        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            // LruCache without a sizeOf override counts entries, so at most 20 bitmaps are kept
            // before the least recently used one is evicted.
            private final LruCache<String, Bitmap>
                    cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized RequestQueueProvider getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueProvider(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return queue;
    }
}
