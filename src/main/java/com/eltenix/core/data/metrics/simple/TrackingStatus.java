/*
 * Tracking was turned on or off for this device ("ts"). It is sent at once.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public class TrackingStatus extends Metric {
    private static final long serialVersionUID = 1L;

    public TrackingStatus(boolean enabled) {
        super("Tracking status", "ts");
        addParameter("enabled", enabled);
    }

    @Override
    public boolean isFastSend() {
        return true;
    }
}
