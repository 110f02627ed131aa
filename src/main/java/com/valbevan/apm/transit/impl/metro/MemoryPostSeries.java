package com.valbevan.apm.transit.impl.metro;

import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Keeps the n transactions that allocated the most bytes, ordered by ascending allocation like
 * the slowest series, so a full list drops its head, the smallest.
 */
public class MemoryPostSeries extends TransactionSeries {

    public MemoryPostSeries(String id, String name, String shortname,
                            String description, String unit, int discreteListSize) {
        super(id, name, shortname, description, unit, discreteListSize);
    }

    @Override
    public synchronized void post(Metric<? extends BaseTransaction> metric) {
        // A transaction that inhibits extended metrics is neither counted nor kept.
        if (metric.getValue()._getInhibitExtendedMetrics()) {
            return;
        }
        incrementPostCount();
        updateMetrics(metric);

        // Walks from the tail to the place just after the last entry with fewer bytes.
        long ourBytes = allocatedBytes(metric);
        int i = discreteValues.size();
        // With <=, a new entry goes before stored entries with equal bytes, so on a tie it sits
        // nearer the head and is dropped first.
        while (i > 0 && ourBytes <= allocatedBytes(discreteValues.get(i - 1))) {
            i--;
        }
        // Nothing is kept when the list holds none, or when it is full and this transaction
        // allocated no more than its smallest entry. For example, with a head of 100 bytes, a new
        // transaction with 100 bytes is not kept.
        if (discreteValues.getMaximumSize() == 0 || (i == 0 && discreteValues.isFull())) {
            return;
        }

        // The head is captured before the add that evicts it, as SwitchablePostSeries does.
        BaseTransaction toRemove = discreteValues.isFull() ? discreteValues.getFirst().getValue() : null;
        discreteValues.add(i, metric);
        metric.getValue()._addToTransitHistory();
        if (toRemove != null) {
            toRemove._removeFromHistory();
        }
    }

    private static long allocatedBytes(Metric<? extends BaseTransaction> metric) {
        return metric.getValue().getThreadMemorySnapshotDelta().getAllocatedBytes();
    }
}
