/*
 * Callback interface that hands a VerifyStatus value to its implementer.
 */
package com.eltenix.cheat.listener;

import com.eltenix.cheat.consts.VerifyStatus;

public interface OnVerifyListener {
    void onVerify(VerifyStatus status);
}
