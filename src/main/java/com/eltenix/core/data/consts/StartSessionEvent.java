/*
 * Reasons a session started: a new session has code 1 and a resumed one has code 2.
 */
package com.eltenix.core.data.consts;

public enum StartSessionEvent {
    New(1), Resumed(2);

    private int reasonCode;

    StartSessionEvent(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
