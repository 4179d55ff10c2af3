/*
 * Named string and number parameters of a custom event. Events with the same name and the same
 * parameters are counted together.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import java.io.Serializable;
import java.util.TreeMap;

public class CustomEventParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TreeMap<String, Object> params = new TreeMap<>();

    public CustomEventParams setString(String key, String value) {
        params.put(key, value);
        return this;
    }

    public CustomEventParams setDouble(String key, double value) {
        params.put(key, value);
        return this;
    }

    TreeMap<String, Object> getParams() {
        return params;
    }
}
