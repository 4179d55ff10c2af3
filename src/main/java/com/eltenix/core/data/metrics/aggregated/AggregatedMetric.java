/*
 * A metric whose like records are counted together: a level keeps one aggregated metric a code,
 * and each newly added one is merged into it. Records with the same key add up their counts, others
 * are kept side by side. toJSON writes them under "entries".
 */
package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AggregatedMetric extends Metric {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, HashMap<String, Object>> records = new LinkedHashMap<>();

    protected AggregatedMetric(String metricName, String metricCode, String recordKey, HashMap<String, Object> record) {
        super(metricName, metricCode);
        record.put("count", 1);
        records.put(recordKey, record);
    }

    /**
     * Adds the parameter to each record of this metric.
     */
    public void addRecordParameter(String key, Object value) {
        for (HashMap<String, Object> record : records.values())
            record.put(key, value);
    }

    public void merge(AggregatedMetric other) {
        for (Map.Entry<String, HashMap<String, Object>> entry : other.records.entrySet()) {
            HashMap<String, Object> record = records.get(entry.getKey());
            if (record == null)
                records.put(entry.getKey(), new HashMap<>(entry.getValue()));
            else
                mergeRecord(record, entry.getValue());
        }
    }

    /**
     * Counts add up, and so does each numeric field that isSummed names; other fields take the
     * newer value.
     */
    protected void mergeRecord(HashMap<String, Object> record, HashMap<String, Object> newer) {
        int count = ((Number) record.get("count")).intValue() + ((Number) newer.get("count")).intValue();
        for (Map.Entry<String, Object> field : newer.entrySet()) {
            Object old = record.get(field.getKey());
            if (isSummed(field.getKey()) && old instanceof Number && field.getValue() instanceof Number)
                record.put(field.getKey(), ((Number) old).doubleValue() + ((Number) field.getValue()).doubleValue());
            else
                record.put(field.getKey(), field.getValue());
        }
        record.put("count", count);
    }

    protected boolean isSummed(String field) {
        return false;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray entries = new JSONArray();
            for (HashMap<String, Object> record : records.values()) {
                JSONObject entry = new JSONObject();
                putAll(entry, record);
                entries.put(entry);
            }
            json.put("entries", entries);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
