/*
 * The start or the end of a progression event ("pe"). The storage notes when it started, so the
 * end carries the duration in seconds.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;

import java.util.HashMap;

public class ProgressionEvent extends AggregatedMetric {
    private static final long serialVersionUID = 1L;

    private final String eventId;
    private final ProgressionStatus status;

    public ProgressionEvent(String eventId, ProgressionEventParams params, ProgressionStatus status) {
        // The key includes the status, so the start and end of one event stay separate records,
        // such as "level1:Opened" and "level1:Closing".
        super("Progression event", "pe", eventId + ":" + status, record(eventId, params, status));
        this.eventId = eventId;
        this.status = status;
    }

    private static HashMap<String, Object> record(String eventId, ProgressionEventParams params, ProgressionStatus status) {
        // Starts from a copy of the params, so later setters don't reach the record; name and
        // status are put last and so override params of the same name.
        HashMap<String, Object> record = new HashMap<>(params.getParams());
        record.put("name", eventId);
        record.put("status", status.name());
        return record;
    }

    public String getEventId() {
        return eventId;
    }

    public ProgressionStatus getStatus() {
        return status;
    }

    /**
     * Goes to every record this metric holds, including those merged in from other events.
     */
    public void setDuration(long seconds) {
        addRecordParameter("duration", seconds);
    }
}
