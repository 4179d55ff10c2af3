/*
 * Whether a progression event was started (Opened) or ended (Closing).
 */
package com.eltenix.core.data.metrics.aggregated.progression;

public enum ProgressionStatus {
    Opened,
    Closing
}
