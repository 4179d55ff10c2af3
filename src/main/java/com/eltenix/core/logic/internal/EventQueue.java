/*
 * Runs SDKClient's work one task at a time, in the order it was enqueued, on a thread of its own.
 * Tasks enqueued before start wait for it. A task that throws is logged and the next one runs.
 */
package com.eltenix.core.logic.internal;

import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventQueue {
    private final ArrayList<Runnable> waiting = new ArrayList<>();
    private ExecutorService executor;

    public synchronized void enqueue(final Runnable task) {
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    CoreLog.e("ElteNix", "Event task failed", e);
                }
            }
        };
        if (executor == null)
            waiting.add(guarded);
        else
            executor.execute(guarded);
    }

    /**
     * Starting again changes nothing.
     */
    public synchronized void start() {
        if (executor != null) return;
        executor = Executors.newSingleThreadExecutor();
        for (Runnable task : waiting)
            executor.execute(task);
        waiting.clear();
    }
}
