/*
 * Callback interface through which an implementer receives a udid string.
 */
package com.eltenix.core.utils;

public interface OnGetUdid {
	void onGet(String udid);
}
