/*
 * Callback interface that delivers a result as a key and value string pair.
 */
package com.eltenix.core.utils;

public interface OnPairCallback {
	
	void onResult(String key, String value);
}
