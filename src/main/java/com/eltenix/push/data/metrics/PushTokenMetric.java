/*
 * The device's push token ("pt"), so the server can send to it.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

public class PushTokenMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public PushTokenMetric(String token) {
        super("Push token", "pt");
        addParameter("token", token);
    }
}
