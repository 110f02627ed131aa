// Stand-in for the metrics store's transaction metric.
package com.valbevan.apm.metro.api.metrics;

import com.valbevan.apm.transit.txn.BaseTransaction;

public class TransactionMetric<T extends BaseTransaction> extends Metric<T> {
	public TransactionMetric(T transaction) {
		super(transaction);
	}
}
