/*
 * Says the app is still running after a quiet interval ("al").
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public class AliveMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public AliveMetric() {
        super("Alive", "al");
    }
}
