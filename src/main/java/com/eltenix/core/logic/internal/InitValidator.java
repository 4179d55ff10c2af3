/*
 * Checks the arguments of ElteNix.init: a context and both keys are needed, and a library that has
 * already initialized is not started again. Each refusal is logged.
 */
package com.eltenix.core.logic.internal;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;

public class InitValidator {

    public boolean validate(Context context, String applicationKey, String secretKey, SdkState sdkState) {
        if (context == null) {
            CoreLog.e("ElteNix", "Context can't be null");
            return false;
        }
        if (applicationKey == null || applicationKey.length() == 0 || secretKey == null || secretKey.length() == 0) {
            CoreLog.e("ElteNix", "Application key and secret key can't be empty");
            return false;
        }
        if (sdkState != null && sdkState.isInitialized()) {
            CoreLog.i("ElteNix", "SDK is already initialized");
            return false;
        }
        return true;
    }
}
