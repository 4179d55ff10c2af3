/*
 * A push was opened ("pc"), through its body or the button with the given id.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

public class PushClickMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public PushClickMetric(int pushId, String actionId) {
        super("Push opened", "pc");
        addParameter("pushId", pushId);
        addParameter("actionId", actionId);
    }
}
