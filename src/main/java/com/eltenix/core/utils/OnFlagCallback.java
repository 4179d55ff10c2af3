/*
 * Callback interface that delivers a string key with its boolean value.
 */
package com.eltenix.core.utils;

public interface OnFlagCallback {
	
	void onCallback(String key, boolean value);
}
