// Stand-in for the metrics store's series: a bounded history of metrics, registered in the store on creation.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;

import java.util.ArrayList;
import java.util.List;

public abstract class Series<T> {
	private final String id;
	private final String name;
	protected final BoundedList<Metric<? extends T>> discreteValues;
	private long postCount;
	private boolean numericAggregators;
	private long count, total, min = Long.MAX_VALUE, max = Long.MIN_VALUE;

	protected Series(String id, String name, String shortname, String description, String unit, int discreteListSize) {
		this.id = id;
		this.name = name;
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
		if (!numericAggregators) {
			return;
		}
		long v = measure(metric.getValue());
		count++;
		total += v;
		min = Math.min(min, v);
		max = Math.max(max, v);
	}

	public synchronized void enableNumericAggregators() {
		numericAggregators = true;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public synchronized int getMaximumSize() {
		return discreteValues.getMaximumSize();
	}

	public synchronized long getPostCount() {
		return postCount;
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized long getTotal() {
		return total;
	}

	/** Long.MAX_VALUE until something was counted. */
	public synchronized long getMin() {
		return min;
	}

	/** Long.MIN_VALUE until something was counted. */
	public synchronized long getMax() {
		return max;
	}
}
