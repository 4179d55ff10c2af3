/*
 * The configuration that the analytics server hands out: the worker address, the flush and alive
 * intervals, the events limit, which metrics are allowed and the config version. It also keeps the
 * device ids that requests carry. The no-argument constructor gives the defaults used until a
 * configuration has loaded.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.consts.RequestParams;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.network.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashSet;

public class NetworkStorage implements Serializable {
    public static final String NAME = "NetworkStorage";
    private static final long serialVersionUID = 1L;

    private String serverUrl;
    private String deviceId;
    private String prevDeviceId;
    private long flushInterval = 60 * 1000L;
    private long aliveInterval = 5 * 60 * 1000L;
    private int eventsLimit = 50;
    /** Null allows every metric. */
    private HashSet<String> allowedMetrics;
    private String configVersion;

    public NetworkStorage() {
    }

    /**
     * Intervals come in seconds; keys the answer leaves out keep their defaults.
     */
    public NetworkStorage(String serverUrl, JSONObject config) {
        this.serverUrl = serverUrl;
        flushInterval = config.optLong("flushInterval", flushInterval / 1000) * 1000;
        aliveInterval = config.optLong("aliveInterval", aliveInterval / 1000) * 1000;
        eventsLimit = config.optInt("eventsLimit", eventsLimit);
        configVersion = config.optString("configVersion", null);
        JSONArray metrics = config.optJSONArray("metrics");
        if (metrics != null) {
            allowedMetrics = new HashSet<>();
            for (int i = 0; i < metrics.length(); i++)
                allowedMetrics.add(metrics.optString(i));
        }
    }

    public boolean isMetricAllowed(Metric metric) {
        return allowedMetrics == null || allowedMetrics.contains(metric.getMetricCode());
    }

    /**
     * A signed request that names the app and the device; a body makes it a POST.
     */
    public Request newRequest(String url, byte[] body) {
        Request request = body == null ? new Request(url) : new Request(url, body);
        request.addParameter("app", SDKClient.getInstance().getApplicationKey());
        request.addParameter(RequestParams.ID, deviceId);
        request.addParameter(RequestParams.PREV, prevDeviceId);
        request.setNeedSigned(true);
        return request;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setDeviceIds(String deviceId, String prevDeviceId) {
        this.deviceId = deviceId;
        this.prevDeviceId = prevDeviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPrevDeviceId() {
        return prevDeviceId;
    }

    public long getFlushInterval() {
        return flushInterval;
    }

    public long getAliveInterval() {
        return aliveInterval;
    }

    public int getEventsLimit() {
        return eventsLimit;
    }

    public String getConfigVersion() {
        return configVersion;
    }
}
