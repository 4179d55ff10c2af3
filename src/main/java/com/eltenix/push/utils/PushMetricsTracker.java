/*
 * Records push metrics. Until the library has initialized they are kept in a file of their own,
 * which PushMetricsCollector hands on once it has.
 */
package com.eltenix.push.utils;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;

import java.util.ArrayList;

public class PushMetricsTracker {
    public static final String STORAGE_NAME = "PushMetrics";

    public static void addMetric(Context context, Metric metric) {
        if (SDKClient.getInstance().isInitialized()) {
            SDKClient.getInstance().addMetric(metric);
            return;
        }
        synchronized (PushMetricsTracker.class) {
            ArrayList<Metric> pending = loadPending(context);
            pending.add(metric);
            IOUtils.saveStorage(context, pending, STORAGE_NAME, false);
        }
    }

    /**
     * Sends what is buffered; before initialization the metrics wait for it.
     */
    public static void flush(Context context) {
        if (SDKClient.getInstance().isInitialized())
            SDKClient.getInstance().sendBufferedEvents();
    }

    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<Metric> loadPending(Context context) {
        return IOUtils.loadStorage(context, ArrayList.class, STORAGE_NAME, false);
    }
}
