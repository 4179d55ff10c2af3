/*
 * The metrics of one level with its LevelData. Simple metrics are kept in order; aggregated ones,
 * one a code, take in each later one of the same code by merging.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serialization writes the three fields below, so changing them changes what saved instances can
 * be read back into; serialVersionUID stays fixed at 1.
 */
public class LevelStorage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LevelData levelData;
    private final ArrayList<Metric> simpleMetrics;
    private final HashMap<String, AggregatedMetric> aggregatedMetrics;

    /**
     * Starts a level with no metrics, building its LevelData from the level number, the new flag
     * and the balance map.
     */
    LevelStorage(int level, boolean isNew, HashMap<String, Integer> balance) {
        this(new LevelData(level, isNew, balance), new ArrayList<Metric>(), new HashMap<String, AggregatedMetric>());
    }

    /**
     * Takes the three parts as given, so copy can assemble a snapshot from containers it has
     * already built.
     */
    private LevelStorage(LevelData levelData, ArrayList<Metric> simpleMetrics, HashMap<String, AggregatedMetric> aggregatedMetrics) {
        this.levelData = levelData;
        this.simpleMetrics = simpleMetrics;
        this.aggregatedMetrics = aggregatedMetrics;
    }

    /**
     * Aggregated metrics are keyed by code: the first one of a code is stored as it is, and later
     * ones are merged into it, so a stored object changes after it was added. Simple metrics,
     * duplicates included, are appended, and ArrayList.add returns true, so this method returns
     * true in every case.
     */
    boolean addMetric(Metric metric) {
        if (metric instanceof AggregatedMetric) {
            AggregatedMetric stored = aggregatedMetrics.get(metric.getMetricCode());
            if (stored == null)
                aggregatedMetrics.put(metric.getMetricCode(), (AggregatedMetric) metric);
            else
                stored.merge((AggregatedMetric) metric);
            return true;
        }
        return simpleMetrics.add(metric);
    }

    /**
     * Checks the aggregated map by key first, then scans the simple list, so the cost grows with
     * the number of simple metrics.
     */
    boolean containsMetric(String metricCode) {
        if (aggregatedMetrics.containsKey(metricCode))
            return true;
        for (Metric metric : simpleMetrics) {
            if (metric.getMetricCode().equals(metricCode))
                return true;
        }
        return false;
    }

    LevelData getLevelData() {
        return levelData;
    }

    /**
     * Returns the live list, not a copy, so whatever the caller changes changes this storage.
     */
    ArrayList<Metric> getSimpleMetrics() {
        return simpleMetrics;
    }

    /**
     * Also live, like getSimpleMetrics.
     */
    HashMap<String, AggregatedMetric> getAggregatedMetrics() {
        return aggregatedMetrics;
    }

    /**
     * A level reached since the last send counts as one item, so it is sent even without metrics.
     */
    int getMetricsCount() {
        // Example: 3 simple metrics, 2 aggregated codes and a new level give 3 + 2 + 1 = 6.
        return simpleMetrics.size() + aggregatedMetrics.size() + (levelData.isNew() ? 1 : 0);
    }

    /**
     * After this the count is 0 until something new is added; the LevelData object itself, with
     * its currency totals, is kept.
     */
    void clear() {
        simpleMetrics.clear();
        aggregatedMetrics.clear();
        levelData.setNew(false);
    }

    LevelStorage copy() {
        // The list and map are new containers but hold the same Metric objects, so merging into an
        // aggregated metric of the copy also changes the one held here.
        return new LevelStorage(new LevelData(levelData), new ArrayList<>(simpleMetrics), new HashMap<>(aggregatedMetrics));
    }

    void addEarned(String key, int amount) {
        // The three add methods each add the amount under the key in one of LevelData's maps
        // through the static LevelData.add.
        LevelData.add(levelData.getEarned(), key, amount);
    }

    void addSpent(String key, int amount) {
        LevelData.add(levelData.getSpent(), key, amount);
    }

    void addBought(String key, int amount) {
        LevelData.add(levelData.getBought(), key, amount);
    }

    @Override
    public String toString() {
        // The count includes the new-level item from getMetricsCount.
        return "LevelStorage{level=" + levelData.getLevel() + ", metrics=" + getMetricsCount() + '}';
    }
}
