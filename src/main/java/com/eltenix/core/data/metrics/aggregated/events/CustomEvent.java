/*
 * A custom event ("ce"), counted per name and parameters.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.HashMap;

public class CustomEvent extends AggregatedMetric {
    private static final long serialVersionUID = 1L;

    private final String eventName;

    public CustomEvent(String eventName, CustomEventParams params) {
        // The record key joins the name with the sorted TreeMap text of the params. For example,
        // "opened_shop" alone keys as "opened_shop", and with setDouble("a", 1) it keys as
        // "opened_shop{a=1.0}".
        super("Custom event", "ce", eventName + (params == null ? "" : params.getParams().toString()), record(eventName, params));
        this.eventName = eventName;
    }

    private static HashMap<String, Object> record(String eventName, CustomEventParams params) {
        HashMap<String, Object> record = new HashMap<>();
        record.put("name", eventName);
        // Copied, so later setters on the same params object don't change this record.
        if (params != null)
            record.put("params", new HashMap<>(params.getParams()));
        return record;
    }

    public String getEventName() {
        return eventName;
    }
}
