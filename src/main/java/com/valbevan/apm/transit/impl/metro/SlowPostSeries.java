package com.valbevan.apm.transit.impl.metro;

/**
 * Keeps the transactions whose duration reaches the threshold (in milliseconds).
 */
public class SlowPostSeries extends SwitchablePostSeries {

    public SlowPostSeries(String id, String name, String shortname,
                          String description, String unit, int discreteListSize,
                          long threshold) {
        // The threshold, in milliseconds, goes to the base class as its switch value.
        super(id, name, shortname, description, unit, discreteListSize, threshold);
    }
}
