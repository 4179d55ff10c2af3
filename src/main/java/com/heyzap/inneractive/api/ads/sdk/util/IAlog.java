package com.heyzap.inneractive.api.ads.sdk.util;

import android.util.Log;

/**
 * Verbose and debug log of the end-card views.
 */
public class IAlog {
	private static final String TAG = "Inneractive";

	public static void v(String message) {
		Log.v(TAG, message);
	}

	public static void d(String message) {
		Log.d(TAG, message);
	}
}
