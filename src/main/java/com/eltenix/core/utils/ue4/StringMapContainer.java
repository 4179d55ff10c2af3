/*
 * Accumulates string key-value pairs in a map that getResources returns as is, with later puts
 * replacing earlier ones.
 */
package com.eltenix.core.utils.ue4;

import java.util.HashMap;

public class StringMapContainer {
	private HashMap<String, String> resources;

	public StringMapContainer() {
		resources = new HashMap<>();
	}

	public void put(String key, String value) {
		resources.put(key, value);
	}

	public HashMap<String, String> getResources() {
		return resources;
	}
}
