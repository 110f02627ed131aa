// Stand-in for the metrics store's metric: a value with its creation time.
package com.valbevan.apm.metro.api.metrics;

public class Metric<T> {
	private final T value;
	private final long timestamp = System.currentTimeMillis();

	public Metric(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
