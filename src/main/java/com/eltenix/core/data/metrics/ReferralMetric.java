/*
 * The referral labels the app reports once a user ("rf"), by their property names.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.data.consts.ReferralProperty;

import java.util.HashMap;
import java.util.Map;

public class ReferralMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public ReferralMetric(HashMap<ReferralProperty, String> params) {
        super("Referral", "rf");
        if (params != null) {
            for (Map.Entry<ReferralProperty, String> entry : params.entrySet())
                addParameter(entry.getKey().getPropertyName(), entry.getValue());
        }
    }
}
