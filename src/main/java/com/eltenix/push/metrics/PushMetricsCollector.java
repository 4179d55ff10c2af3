/*
 * Hands the push metrics kept before initialization to the library, then sends them.
 */
package com.eltenix.push.metrics;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.push.utils.PushMetricsTracker;

import java.util.ArrayList;

public class PushMetricsCollector {

    public static void collect(Context context) {
        ArrayList<Metric> pending;
        // addMetric and the static synchronized loadPending lock this same class, so no metric can
        // be saved between this load and the delete and then be lost when the file is deleted.
        synchronized (PushMetricsTracker.class) {
            pending = PushMetricsTracker.loadPending(context);
            IOUtils.deleteStorage(context, PushMetricsTracker.STORAGE_NAME);
        }
        // With nothing pending, the client is not asked to send.
        if (pending.isEmpty()) return;
        for (Metric metric : pending)
            SDKClient.getInstance().addMetric(metric);
        // All pending metrics are buffered first, so one send carries them together.
        SDKClient.getInstance().sendBufferedEvents();
    }
}
