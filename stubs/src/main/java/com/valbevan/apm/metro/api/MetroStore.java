// Stand-in for the metrics store: the one static registry of series, by id.
package com.valbevan.apm.metro.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetroStore implements IMetro {
	private static final MetroStore STORE = new MetroStore();

	private final Map<String, Series<?>> series = new ConcurrentHashMap<String, Series<?>>();

	public static MetroStore get() {
		return STORE;
	}

	/** A series with the same id replaces the one before. */
	public void register(Series<?> s) {
		series.put(s.getId(), s);
	}

	public void clear() {
		series.clear();
	}

	public Series<?> getSeries(String id) {
		return series.get(id);
	}

	public List<Series<?>> getAllSeries() {
		return new ArrayList<Series<?>>(series.values());
	}
}
