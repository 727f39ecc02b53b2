/*
 * Keeps one Volley RequestQueue for the process behind a synchronized getInstance. The first call
 * stores its context in a static field; later calls return the same object and ignore their
 * argument. The queue is built lazily with a disk cache and an HTTP stack, then started.
 */
package app.db;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

public class VolleyQueueManager {

    private static VolleyQueueManager instance = null;
    private RequestQueue requestQueue;
    private static Context appContext = null;

    private VolleyQueueManager(Context ctx) {
        appContext = ctx;
        requestQueue = getRequestQueue();
    }

    public static synchronized VolleyQueueManager getInstance(Context ctx) {
        if (instance == null)
            instance = new VolleyQueueManager(ctx);

        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The cache lives in the app's cache directory with a limit of 10 * 1024 * 1024 =
            // 10,485,760 bytes.
            DiskBasedCache cache = new DiskBasedCache(appContext.getCacheDir(), 10 * 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            // The queue must be started before its dispatchers process any added request.
            requestQueue.start();
        }
        return requestQueue;
    }
}
