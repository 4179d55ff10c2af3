/*
 * The user shared a message in a social network ("sp").
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;

public class SocialPostMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public SocialPostMetric(SocialNetwork network, String message) {
        super("Social network post", "sp");
        // A null network leaves out the "network" parameter.
        if (network != null)
            addParameter("network", network.getNetworkName());
        // addParameter drops a null message.
        addParameter("message", message);
    }
}
