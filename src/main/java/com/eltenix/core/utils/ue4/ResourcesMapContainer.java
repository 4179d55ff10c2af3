/*
 * Accumulates named numeric amounts, boxing int values as Integer and float values as Float. A
 * repeated key replaces the earlier value.
 */
package com.eltenix.core.utils.ue4;

import java.util.HashMap;

public class ResourcesMapContainer {
	private HashMap<String, Number> resources;

	public ResourcesMapContainer() {
		resources = new HashMap<>();
	}

	public void put(String key, float value) {
		resources.put(key, value);
	}

	public void put(String key, int value) {
		resources.put(key, value);
	}

	public HashMap<String, Number> getResources() {
		return resources;
	}
}
