/*
 * Whether the referral of this install was sent, kept in its own file (IOUtils.loadDataStorage).
 * Version 1 has not yet taken in the value of the legacy file; setMigratedValue moves it on.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.ReferralMetric;

import java.io.Serializable;

public class ReferralState implements Serializable {
    public static final String STORAGE_NAME = "ReferralState";
    private static final long serialVersionUID = 1L;

    private int version = 1;
    private int migratedValue;
    private ReferralMetric referralMetric;

    public int getVersion() {
        return version;
    }

    public void setMigratedValue(int value) {
        migratedValue = value;
        version = 2;
    }

    public ReferralMetric getReferralMetric() {
        return referralMetric;
    }

    public void setReferralMetric(ReferralMetric referralMetric) {
        this.referralMetric = referralMetric;
    }
}
