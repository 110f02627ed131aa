package com.valbevan.apm.transit.impl.metro;

/**
 * Keeps the n slowest transactions, ordered by ascending duration.
 */
public class SlowestPostSeries extends SwitchablePostSeries {

    public SlowestPostSeries(String id, String name, String shortname,
                             String description, String unit, int discreteListSize) {
        // Passing a SwitchType instead of a threshold selects the n-slowest behaviour of the base
        // class.
        super(id, name, shortname, description, unit, discreteListSize, SwitchType.SLOWEST_N);
    }
}
