/*
 * One recorded event. Its name is for the log, its code is the key under which the server groups
 * it. Parameters are kept as Serializable values so that buffered metrics survive a restart, and
 * toJSON writes them with the time the metric was made.
 */
package com.eltenix.core.data.metrics;

import com.eltenix.core.utils.DeviceUtils;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class Metric implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String metricName;
    private final String metricCode;
    private final long timestamp = DeviceUtils.getCurrentUnixTime();
    protected HashMap<String, Object> parameters = new HashMap<>();

    protected Metric(String metricName, String metricCode) {
        this.metricName = metricName;
        this.metricCode = metricCode;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getMetricCode() {
        return metricCode;
    }

    /**
     * Fast-send metrics are sent as soon as they are added instead of waiting for the events limit.
     */
    public boolean isFastSend() {
        return false;
    }

    public void addParameter(String key, Object value) {
        if (key != null && value != null)
            parameters.put(key, value);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp);
            putAll(json, parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    protected static void putAll(JSONObject json, Map<String, Object> values) throws Exception {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
    }
}
