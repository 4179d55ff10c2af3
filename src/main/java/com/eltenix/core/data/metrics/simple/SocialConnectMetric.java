/*
 * The user connected a social network ("sc").
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;

public class SocialConnectMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public SocialConnectMetric(SocialNetwork network) {
        super("Social network connect", "sc");
        // A null network leaves out the parameter; the metric still carries its timestamp.
        if (network != null)
            addParameter("network", network.getNetworkName());
    }
}
