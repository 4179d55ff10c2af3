/*
 * A push of the given kind was received ("pk").
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

public class PushKindMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public PushKindMetric(int kind) {
        super("Push received", "pk");
        addParameter("kind", kind);
    }
}
