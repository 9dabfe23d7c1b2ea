package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Queue of requests. An immediate request goes out at once; the others are queued and sent
 * together shortly after the first of them is queued, or when flush() is called. Before sending,
 * the queue passes through preQueueDispatch, which may regroup it.
 */
public abstract class BaseClient {

    /**
     * Time the queue waits for more requests before it drains by itself.
     */
    private static final long QUEUE_DELAY_MS = 100;

    /**
     * One timer thread serves all clients; it is a daemon, so it never keeps the process alive.
     */
    private static final ScheduledExecutorService sTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BaseClient queue");
            t.setDaemon(true);
            return t;
        }
    });

    private final List<BaseRequest<?>> mQueue = new ArrayList<BaseRequest<?>>();

    public BaseClient(Context context) {
        ConnectionManager.INSTANCE.init(context);
    }

    protected void addRequestToQueue(BaseRequest<?> request) {
        // Immediate requests skip the queue but still pass through preQueueDispatch, as a list of
        // one.
        if (request.isImmediate()) {
            List<BaseRequest<?>> single = new ArrayList<BaseRequest<?>>();
            single.add(request);
            send(single);
            return;
        }
        synchronized (mQueue) {
            mQueue.add(request);
            // Only the first request into an empty queue starts the timer, so a batch waits about
            // 100 ms after its first request.
            if (mQueue.size() == 1) {
                sTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        flush();
                    }
                }, QUEUE_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Sends every queued request now.
     */
    public void flush() {
        List<BaseRequest<?>> queue;
        // The queue is copied and cleared under the lock, then sent outside it, so adding requests
        // never waits on the network.
        synchronized (mQueue) {
            // Empty when a manual flush already drained the queue before the timer fired; such a
            // timer can also send a newer batch early.
            if (mQueue.isEmpty()) {
                return;
            }
            queue = new ArrayList<BaseRequest<?>>(mQueue);
            mQueue.clear();
        }
        send(queue);
    }

    private void send(List<BaseRequest<?>> queue) {
        List<BaseRequest<?>> toSend = preQueueDispatch(queue);
        // A null result from preQueueDispatch sends nothing.
        if (toSend != null) {
            for (BaseRequest<?> request : toSend) {
                ConnectionManager.INSTANCE.executeRequest(request, null);
            }
        }
    }

    public abstract List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue);
}
