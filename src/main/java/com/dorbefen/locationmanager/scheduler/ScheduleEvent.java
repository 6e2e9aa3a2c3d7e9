package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

/**
 * Posted on EventBus when the schedule starts or stops tracking.
 */
public class ScheduleEvent {
    private final boolean enabled;
    private final JSONObject config;

    public ScheduleEvent(boolean enabled, JSONObject config) {
        this.enabled = enabled;
        this.config = config;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public JSONObject getConfig() {
        return config;
    }
}
