package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests on worker threads and calls each request's onPostExecute on the thread that sent
 * it, before its connection is released. Requests in flight are kept by tracking id until they
 * finish or are dropped.
 */
public enum ConnectionManager {
    INSTANCE;

    private static final String TAG = ConnectionManager.class.getSimpleName();

    private Context mContext;
    private final Map<Long, BaseRequest<?>> mPending = new ConcurrentHashMap<Long, BaseRequest<?>>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ConnectionManager");
            // Daemon threads do not keep the process alive while a request is still running.
            t.setDaemon(true);
            return t;
        }
    });

    public synchronized void init(Context context) {
        if (mContext == null && context != null) {
            // Only the first non-null context is kept, as its application context, so no Activity
            // is held.
            mContext = context.getApplicationContext();
        }
    }

    /**
     * @param handler not used; callers pass null
     */
    public void executeRequest(final BaseRequest<?> request, Object handler) {
        // Tracked before it is queued, so the request can be found by id even while it waits for a
        // worker.
        mPending.put(request.getTrackingId(), request);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request.execute();
                    // Runs only if execute() did not throw; the connection is still open because
                    // release() comes later, in finally.
                    request.onPostExecute();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Request to " + request.getUrl() + " failed", e);
                } finally {
                    request.release();
                    // Removed even when execute or onPostExecute threw; a RuntimeException is
                    // logged and not rethrown.
                    mPending.remove(request.getTrackingId());
                }
            }
        });
    }

    public void dropRequestFromDB(long trackingId) {
        mPending.remove(trackingId);
    }
}
