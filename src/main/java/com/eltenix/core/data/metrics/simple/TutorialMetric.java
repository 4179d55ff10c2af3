/*
 * A completed tutorial step ("tr"); see TutorialState for the special steps.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

public class TutorialMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public TutorialMetric(int step) {
        super("Tutorial", "tr");
        addParameter("step", step);
    }
}
