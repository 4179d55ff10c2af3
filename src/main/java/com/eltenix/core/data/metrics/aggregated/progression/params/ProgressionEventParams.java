/*
 * What a progression event (a level, quest or stage) reports: its outcome, difficulty, source and
 * the resources earned and spent in it.
 */
package com.eltenix.core.data.metrics.aggregated.progression.params;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Each setter stores one fixed key and returns this for chaining; calling a setter again replaces
 * the earlier value.
 */
public class ProgressionEventParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> params = new HashMap<>();

    public ProgressionEventParams setSuccessfulCompletion(boolean success) {
        params.put("success", success);
        return this;
    }

    public ProgressionEventParams setDifficulty(int difficulty) {
        params.put("difficulty", difficulty);
        return this;
    }

    public ProgressionEventParams setSource(String source) {
        params.put("source", source);
        return this;
    }

    /**
     * The map is copied, so later changes to the caller's map don't show in the params.
     */
    public ProgressionEventParams setEarned(Map<String, Number> earned) {
        params.put("earned", new HashMap<>(earned));
        return this;
    }

    public ProgressionEventParams setSpent(Map<String, Number> spent) {
        params.put("spent", new HashMap<>(spent));
        return this;
    }

    /**
     * Returns the live map rather than a copy; ProgressionEvent copies it when building its
     * record.
     */
    public HashMap<String, Object> getParams() {
        return params;
    }
}
