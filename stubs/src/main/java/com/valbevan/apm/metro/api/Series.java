// Stand-in for the metrics store's series: a bounded history of metrics, registered in the store on creation.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.transit.api.Aggregate;

import java.util.ArrayList;
import java.util.List;

public abstract class Series<T> {
	private final String id;
	protected final BoundedList<Metric<? extends T>> discreteValues;
	private long postCount;
	private Aggregate numericAggregates; // null until enabled

	protected Series(String id, String name, String shortname, String description, String unit, int discreteListSize) {
		this.id = id;
		this.discreteValues = new BoundedList<Metric<? extends T>>(discreteListSize);
		MetroStore.get().register(this);
	}

	/** The number the numeric aggregators add up for a value, e.g. a duration. */
	protected abstract long measure(T value);

	public abstract void post(Metric<? extends T> metric);

	/** Shrinking drops from the head. */
	public abstract void setSize(int size);

	public synchronized List<Metric<? extends T>> getDiscreteValues(long sinceTime) {
		List<Metric<? extends T>> list = new ArrayList<Metric<? extends T>>();
		for (Metric<? extends T> metric : discreteValues) {
			if (metric.getTimestamp() >= sinceTime) {
				list.add(metric);
			}
		}
		return list;
	}

	protected synchronized void incrementPostCount() {
		postCount++;
	}

	protected synchronized void updateMetrics(Metric<? extends T> metric) {
		if (numericAggregates != null) {
			numericAggregates.update(measure(metric.getValue()));
		}
	}

	public synchronized void enableNumericAggregators() {
		numericAggregates = new Aggregate(id);
	}

	/** Count, total, min and max of the measured values, or null when not enabled. */
	public synchronized Aggregate getNumericAggregates() {
		return numericAggregates;
	}

	public String getId() {
		return id;
	}

	public synchronized int getMaximumSize() {
		return discreteValues.getMaximumSize();
	}

	public synchronized long getPostCount() {
		return postCount;
	}
}
