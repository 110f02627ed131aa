// Stand-in for the metrics store's transaction series: keeps transactions and their history references.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.transit.txn.BaseTransaction;

public class TransactionSeries extends Series<BaseTransaction> {
	private volatile boolean honorInhibited;

	public TransactionSeries(String id, String name, String shortname, String description, String unit, int discreteListSize) {
		super(id, name, shortname, description, unit, discreteListSize);
	}

	/** When true, post skips transactions that inhibit extended metrics. */
	public void setHonorInhibited(boolean honorInhibited) {
		this.honorInhibited = honorInhibited;
	}

	@Override
	protected long measure(BaseTransaction value) {
		return value.getDuration();
	}

	/** Stores the transaction as SwitchablePostSeries._post does: the dropped head leaves the history after the new one joins. */
	@Override
	public synchronized void post(Metric<? extends BaseTransaction> metric) {
		if (honorInhibited && metric.getValue()._getInhibitExtendedMetrics()) {
			return;
		}
		if (discreteValues.getMaximumSize() > 0) {
			BaseTransaction toRemove = discreteValues.isFull() ? discreteValues.getFirst().getValue() : null;
			discreteValues.add(metric);
			metric.getValue()._addToTransitHistory();
			if (toRemove != null) {
				toRemove._removeFromHistory();
			}
		}
		incrementPostCount();
		updateMetrics(metric);
	}

	@Override
	public synchronized void setSize(int size) {
		for (Metric<? extends BaseTransaction> dropped : discreteValues.setMaximumSize(size)) {
			dropped.getValue()._removeFromHistory();
		}
	}
}
