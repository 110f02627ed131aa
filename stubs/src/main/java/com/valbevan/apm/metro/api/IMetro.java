// Stand-in for the metrics store's API: looks up the registered series.
package com.valbevan.apm.metro.api;

import java.util.List;

public interface IMetro {
	Series<?> getSeries(String id);

	List<Series<?>> getAllSeries();
}
