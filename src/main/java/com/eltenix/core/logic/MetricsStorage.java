/*
 * Keeps one user's pending metrics in per-level LevelStorage buckets, keyed by the level number as
 * a string, and counts what has been added since the last flush. Metrics enter through
 * addMetricWithInProgress, which first asks NetworkStorage whether the metric is allowed. Currency
 * totals go to the bucket one above the given level. setLevel always makes sure both a level and
 * its next level exist, and the currency adders depend on that. toJSON turns every non-empty level
 * into an object with level data and events grouped by metric code, and flushLevels then empties
 * the buckets and resets the count.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.people.PeopleDataMetric;
import com.eltenix.core.utils.encoding.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsStorage implements Serializable {
    /**
     * Used as the log tag when serialization to JSON fails.
     */
    static final public String NAME = "MetricsStorage";

    private static final long serialVersionUID = 5L;

    /**
     * Keys are String.valueOf(level), for example "3", and these same strings become the top-level
     * keys in toJSON.
     */
    private HashMap<String, LevelStorage> userMetrics;
    /**
     * Counts the metrics that were accepted, plus each level set with isNew, since the last
     * flushLevels; size() returns it.
     */
    private int count;

    private String userId;
    private String prevUserId;

    /**
     * Creates buckets "1" and "2" through setLevel, so a new storage already has a first level and
     * the level after it.
     */
    public MetricsStorage() {
        userMetrics = new HashMap<>();
        count = 0;
        //initialize first level storage
        setLevel(1, null, false);
    }

    /**
     * Runs the default constructor first, so for startLevel 5 the keys are "1", "2", "5" and "6".
     */
    public MetricsStorage(int startLevel) {
        this();
        setLevel(startLevel, null, false);
    }

    synchronized boolean addMetric(int level, Metric metric) {
        return addMetricWithInProgress(level, metric, null);
    }

    /**
     * Returns true only when the metric is non-null, NetworkStorage exists and allows it, and the
     * level bucket accepts it; count rises only in that case.
     */
    synchronized boolean addMetricWithInProgress(int level, Metric metric, ArrayList<String> inProgressKeys) {
        if (metric == null)
            return false;
        // Each in-progress key is URL-encoded as UTF-8. Aggregated metrics store the list as a
        // record parameter, and other metrics store it as a plain parameter.
        if (inProgressKeys != null && inProgressKeys.size() > 0) {
            ArrayList<String> inProgressList = new ArrayList<>();

            for (String key : inProgressKeys) {
                inProgressList.add(UrlEncoder.encode(key, "UTF-8"));
            }
            if (metric instanceof AggregatedMetric)
                ((AggregatedMetric) metric).addRecordParameter("inProgress", inProgressList);
            else
                metric.addParameter("inProgress", inProgressList);
        }

        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        if (networkStorage != null && networkStorage.isMetricAllowed(metric)) {
            String levelStr = String.valueOf(level);
            // Creates the bucket on demand, so any level number can take metrics even if setLevel
            // never ran for it.
            if (userMetrics.get(levelStr) == null) {
                userMetrics.put(levelStr, new LevelStorage(level, false, null));
            }

            boolean wasAdded = userMetrics.get(levelStr).addMetric(metric);
            boolean isCustom = metric instanceof CustomEvent;
            if (wasAdded)
                CoreLog.i("ElteNix", "Event Add: " + metric.getMetricName() + ((isCustom) ? (" \'" + ((CustomEvent) metric).getEventName() + "\'") : ""));
            else
                CoreLog.i("ElteNix", "Failed add " + metric.getMetricName() + " event");

            if (wasAdded)
                count++;
            return wasAdded;
        }
        return false;
    }

    /**
     * Checks every level and returns true on the first bucket that holds a metric with this name.
     */
    boolean containsEvent(String eventName) {
        for (Map.Entry<String, LevelStorage> entry : userMetrics.entrySet()) {
            if (entry.getValue().containsMetric(eventName))
                return true;
        }
        return false;
    }

    /**
     * Emits for example {"3":{"timestamp":t,"events":{code:[...]}}}. Levels with no metrics are
     * skipped, and a level appears only if it has level data or events. If an exception occurs, it
     * is logged and the object built so far is returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, LevelStorage> entry : userMetrics.entrySet()) {
                LevelData levelData = entry.getValue().getLevelData();
                ArrayList<Metric> simpleMetrics = entry.getValue().getSimpleMetrics();
                HashMap<String, AggregatedMetric> aggregatedMetrics = entry.getValue().getAggregatedMetrics();
                if (entry.getValue().getMetricsCount() == 0) continue;
                JSONObject levelJson = new JSONObject();
                writeLevelData(levelJson, levelData);

                JSONObject compactEvents = new JSONObject();

                // Each simple metric is appended to an array under its metric code, so several
                // metrics that share a code become one array.
                if (simpleMetrics.size() > 0) {
                    for (Metric m : simpleMetrics) {
                        if (!compactEvents.has(m.getMetricCode()))
                            compactEvents.put(m.getMetricCode(), new JSONArray());
                        compactEvents.getJSONArray(m.getMetricCode()).put(m.toJSON());
                    }
                }
                if (aggregatedMetrics.size() > 0) {
                    for (Map.Entry<String, AggregatedMetric> metricEntry : aggregatedMetrics.entrySet()) {
                        AggregatedMetric metric = metricEntry.getValue();
                        // An aggregated metric contributes its "entries" value only when its code
                        // is not already taken, so a simple metric with the same code comes first.
                        if (!compactEvents.has(metric.getMetricCode())) {
                            compactEvents.put(metric.getMetricCode(), metric.toJSON().get("entries"));
                        }
                    }
                }
                if (compactEvents.length() > 0)
                    levelJson.put("events", compactEvents);
                if (levelJson.length() > 0)
                    json.put(entry.getKey(), levelJson);
            }
        } catch (Exception e) {
            CoreLog.e(NAME, "", e);
        }
        return json;
    }

    /**
     * A timestamp of 0 writes nothing at all, currency maps included. A sessionId of 0 is left
     * out. Each currency map is written only when it is non-empty, with its keys URL-encoded.
     */
    private void writeLevelData(JSONObject levelJson, LevelData levelData) throws Exception {
        if (levelData.getTimestamp() == 0) return;
        levelJson.put("timestamp", levelData.getTimestamp());

        if (levelData.getSessionId() != 0)
            levelJson.put("sessionId", levelData.getSessionId());

        if (levelData.getBalance().size() > 0) {
            JSONObject balance = new JSONObject();
            for (Map.Entry<String, Integer> balanceEntry : levelData.getBalance().entrySet()) {
                balance.put(UrlEncoder.encode(balanceEntry.getKey(), "UTF-8"), balanceEntry.getValue());
            }
            levelJson.put("balance", balance);
        }
        if (levelData.getEarned().size() > 0) {
            JSONObject earned = new JSONObject();
            for (Map.Entry<String, Integer> earnedEntry : levelData.getEarned().entrySet()) {
                earned.put(UrlEncoder.encode(earnedEntry.getKey(), "UTF-8"), earnedEntry.getValue());
            }
            levelJson.put("earned", earned);
        }
        if (levelData.getSpent().size() > 0) {
            JSONObject spent = new JSONObject();
            for (Map.Entry<String, Integer> spentEntry : levelData.getSpent().entrySet()) {
                spent.put(UrlEncoder.encode(spentEntry.getKey(), "UTF-8"), spentEntry.getValue());
            }
            levelJson.put("spent", spent);
        }
        if (levelData.getBought().size() > 0) {
            JSONObject bought = new JSONObject();
            for (Map.Entry<String, Integer> boughtEntry : levelData.getBought().entrySet()) {
                bought.put(UrlEncoder.encode(boughtEntry.getKey(), "UTF-8"), boughtEntry.getValue());
            }
            levelJson.put("bought", bought);
        }
    }

    synchronized public int size() {
        return count;
    }

    /**
     * If the level exists, its isNew flag and balance are overwritten, and balance is replaced
     * even when null. Example: setLevel(3, b, true) creates or updates "3", makes sure "4" exists
     * and adds 1 to count.
     */
    public void setLevel(int level, HashMap<String, Integer> balance, boolean isNew) {
        String levelStr = String.valueOf(level);
        String nextLevelStr = String.valueOf(level + 1);
        if (!userMetrics.containsKey(levelStr)) {
            userMetrics.put(levelStr, new LevelStorage(level, isNew, balance));
        } else {
            userMetrics.get(levelStr).getLevelData().setNew(isNew);
            userMetrics.get(levelStr).getLevelData().setBalance(balance);
        }
        if (!userMetrics.containsKey(nextLevelStr)) {
            userMetrics.put(nextLevelStr, new LevelStorage(level + 1, false, null));
        }
        if (isNew)
            count++;
    }

    /**
     * The amount is stored in the bucket for level + 1, so level 3 writes to "4". That bucket must
     * exist, which setLevel(level) guarantees, or get returns null here.
     */
    void addBought(int level, int amount, String key) {
        String levelStr = String.valueOf(level + 1);
        userMetrics.get(levelStr).addBought(key, amount);
    }

    void addEarned(int level, int amount, String key) {
        String levelStr = String.valueOf(level + 1);
        userMetrics.get(levelStr).addEarned(key, amount);
    }

    void addSpent(int level, int amount, String key) {
        String levelStr = String.valueOf(level + 1);
        userMetrics.get(levelStr).addSpent(key, amount);
    }

    /**
     * Only levels strictly above the given one are copied. Each copy replaces any bucket here
     * under the same key.
     */
    void copyLevelsAbove(int level, MetricsStorage otherMS) {
        for (Map.Entry<String, LevelStorage> entry : otherMS.userMetrics.entrySet()) {
            if (entry.getValue().getLevelData().getLevel() > level) {
                LevelStorage levelStorage = entry.getValue().copy();
                userMetrics.put(entry.getKey(), levelStorage);
            }
        }
    }

    @Override
    public String toString() {
        return "MetricsStorage{" +
                "userMetrics=" + userMetrics +
                '}';
    }

    public void setUserId(String uid) {
        this.userId = uid;
    }

    public String getUserId() {
        return userId;
    }

    public void setPrevUserId(String prevId) {
        this.prevUserId = prevId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    /**
     * Moves the "pl" people-data metric from each level of the other storage into this one. It is
     * removed there, then added here, or merged into an existing "pl". Missing levels are created,
     * and count is left unchanged.
     */
    public void absorbPeopleData(MetricsStorage otherMS) {
        if (!otherMS.containsEvent("pl")) return;
        for (Map.Entry<String, LevelStorage> entry : otherMS.userMetrics.entrySet()) {
            String levelId = entry.getKey();
            LevelStorage otherLevelStorage = entry.getValue();
            PeopleDataMetric pl = (PeopleDataMetric) otherLevelStorage.getAggregatedMetrics().get("pl");
            if (pl == null) continue;
            otherLevelStorage.getAggregatedMetrics().remove("pl");

            LevelStorage levelStorage = userMetrics.get(levelId);
            if (levelStorage == null) {
                levelStorage = new LevelStorage(otherLevelStorage.getLevelData().getLevel(), false, null);
                userMetrics.put(levelId, levelStorage);
            }
            if (!levelStorage.getAggregatedMetrics().containsKey("pl"))
                levelStorage.addMetric(pl);
            else
                ((PeopleDataMetric) levelStorage.getAggregatedMetrics().get("pl")).merge(pl);
        }
    }

    /**
     * Empties each level but keeps the level keys, so the levels that setLevel created still exist
     * for later adds. count goes back to 0, as nothing is pending any more.
     */
    void flushLevels() {
        for (LevelStorage level : userMetrics.values())
            level.clear();
        count = 0;
    }
}
