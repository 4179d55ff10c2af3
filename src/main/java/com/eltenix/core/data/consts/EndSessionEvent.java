/*
 * Reasons a session ended, each paired with a fixed integer code starting at 1.
 */
package com.eltenix.core.data.consts;

public enum EndSessionEvent {
    Suspended(1), Closed(2), Terminated(3);

    private int reasonCode;

    EndSessionEvent(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
