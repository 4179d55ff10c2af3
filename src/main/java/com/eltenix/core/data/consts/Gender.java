/*
 * User gender values mapped to integer codes, with Unknown as 0.
 */
package com.eltenix.core.data.consts;

public enum Gender {
    Unknown(0), Male(1), Female(2);

    private int reasonCode;

    Gender(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
