/*
 * Player profile data ("pl"): one record whose fields a later value of the same field replaces.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.util.HashMap;

public class PeopleDataMetric extends AggregatedMetric {
    private static final long serialVersionUID = 1L;

    public PeopleDataMetric(String key, Object value) {
        super("People data", "pl", "pl", record(key, value));
    }

    private static HashMap<String, Object> record(String key, Object value) {
        HashMap<String, Object> record = new HashMap<>();
        record.put(key, value);
        return record;
    }
}
