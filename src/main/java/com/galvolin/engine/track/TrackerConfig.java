/*
 * Pairs a tracker name with its parameters; initTracker derives the class name from the name and
 * passes the map to that class's constructor.
 */
package com.galvolin.engine.track;

import java.util.Map;

public class TrackerConfig {

    private final String name;
    private final Map<String, String> params;

    public TrackerConfig(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }

}
