package com.valbevan.apm.transit.impl.metro;

import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.List;

public class SwitchablePostSeries extends TransactionSeries {

    private SwitchType switchType;

    private long threshold;

    public SwitchablePostSeries(String id, String name, String shortname,
                                String description, String unit, int discreteListSize,
                                SwitchType switchType) {
        super(id, name, shortname, description, unit, discreteListSize);
        this.switchType = switchType;
    }

    public SwitchablePostSeries(String id, String name, String shortname,
                                String description, String unit, int discreteListSize,
                                long threshold) {
        this(id, name, shortname, description, unit, discreteListSize, SwitchType.SLOW);
        // Assigned after the delegated constructor, so the type is always SLOW; with the other
        // constructor threshold stays 0 unless _setThreshold is called.
        this.threshold = threshold;
    }


    @Override
    public synchronized void post(
            Metric<? extends BaseTransaction> metric) {
        // Transactions flagged as inhibited are neither stored nor counted under any switch type.
        if (metric.getValue()._getInhibitExtendedMetrics()) {
            return;
        }

        switch (switchType) {
            case FIRST_N:
                postFirst(metric);
                break;
            case FASTEST_N:
                postFastest(metric);
                break;
            case SLOWEST_N:
                postSlowest(metric);
                break;
            case SLOW:
                postSlow(metric);
                break;
        }
    }


    private void postSlow(Metric<? extends BaseTransaction> metric) {
        // The threshold is inclusive; with the default 0, every metric with a non-negative
        // duration is posted.
        if (metric.getValue().getDuration() >= threshold) {
            super.post(metric);
        }
    }


    private void postSlowest(Metric<? extends BaseTransaction> metric) {
        if (discreteValues.getMaximumSize() == 0) {
            /*
             * If our history is zero then we don't have to do anything other
             * than increment the post count and update our counters Micro
             * optimization so we don't have to call post() which in turn will
             * call _post() which will just return
             */
            incrementPostCount();
            updateMetrics(metric);
            return;
        }

        if (discreteValues.size() == 0) {
            /*
             * Special case: We have no data so we can just post ourselves
             */
            _post(metric);
            incrementPostCount();
            updateMetrics(metric);
            return;
        }

        /*
         * Otherwise, we will iterate down the list until we find someone
         * faster than us or we hit the end of the list
         */
        long ourDuration = metric.getValue().getDuration();
        // Walks from the tail toward the head, so on a list kept in ascending duration order the
        // new metric lands just after the last shorter entry, and ties go ahead of equal
        // durations.
        for (int i = discreteValues.size() - 1; i >= 0; i--) {
            if (ourDuration > discreteValues.get(i).getValue().getDuration()) {
                /*
                 * We found we go after them so place ourselves right in back of
                 * them
                 */
                _post(metric, i + 1);
                incrementPostCount();
                updateMetrics(metric);
                return;
            }
        }

        /*
         * We got to the end of the list without finding anyone with a smaller
         * duration so check to see if there is space left for us at the head
         */
        if (!discreteValues.isFull()) {
            _post(metric, 0);
            incrementPostCount();
            updateMetrics(metric);
        }
    }

    /*
     * Whereas postFirst will fill the buffer with values and then ignore all
     * other coming data, with postFastest as it is filling the buffer we will
     * sort on demand so that the fastest are first. if there are 3...N values
     * in the list when incoming ones come we will crawl from 0...N checking for
     * values slower than us and placing ourself there
     */
    private void postFastest(Metric<? extends BaseTransaction> metric) {
        if (discreteValues.getMaximumSize() == 0) {
            /*
             * If our history is zero then we don't have to do anything other
             * than increment the post count and update our counters Micro
             * optimization so we don't have to call post() which in turn will
             * call _post() which will just return
             */
            incrementPostCount();
            updateMetrics(metric);
            return;
        }

        if (discreteValues.size() == 0) {
            /*
             * Special case: We have no data so we can just post ourselves
             */
            _post(metric);
            incrementPostCount();
            updateMetrics(metric);
            return;
        }

        /*
         * Otherwise, we will iterate down the list until we find someone
         * slower than us or we hit the end of the list
         */
        long ourDuration = metric.getValue().getDuration();
        // Walks from the head, so the metric goes before the first slower entry, and equal
        // durations stay ahead of it.
        for (int i = 0; i < discreteValues.size(); i++) {
            if (ourDuration < discreteValues.get(i).getValue().getDuration()) {
                /*
                 * We are faster than them so place ourselves right in front of
                 * them. A full buffer would drop its head, the fastest, so the
                 * slowest at the tail makes way instead.
                 */
                if (discreteValues.isFull()) {
                    discreteValues.removeLast().getValue()._removeFromHistory();
                }
                _post(metric, i);
                incrementPostCount();
                updateMetrics(metric);
                return;
            }
        }

        /*
         * We got to the end of the list without finding anyone with a larger
         * duration so check to see if there is space left for us
         */
        if (!discreteValues.isFull()) {
            _post(metric);
            incrementPostCount();
            updateMetrics(metric);
        }
    }


    private void _post(Metric<? extends BaseTransaction> metric) {
        // An index of -1 means append at the end instead of inserting at a position.
        _post(metric, -1);
    }

    private void _post(Metric<? extends BaseTransaction> metric, int i) {
        /*
         * Do tricky desyncing stuff here to free existing transaction
         */
        BaseTransaction toRemove = null;
        // Captures the head before adding because a full buffer evicts it on add; afterwards it
        // can no longer be reached.
        if (discreteValues.isFull()) {
            toRemove = discreteValues.getFirst().getValue();
        }
        if (i == -1) {
            discreteValues.add(metric);
        } else {
            // Insertion into a full buffer also evicts the head. In slowest mode, that head is the
            // fastest entry.
            discreteValues.add(i, metric);
        }
        /*
         * Add to history list. We do it after adding to the series so that the
         * head is gone from the series (if being removed) and they are no
         * longer tied in
         */
        metric.getValue()._addToTransitHistory();
        if (toRemove != null) {
            toRemove._removeFromHistory();
        }
    }


    /*
     * Post what we see until the buffer is full, and after that ignore all
     * incoming data
     */
    private void postFirst(Metric<? extends BaseTransaction> metric) {
        // The first entries are kept for good once the buffer is full; later metrics are neither
        // stored nor counted.
        if (discreteValues.isFull()) {
            return;
        }
        super.post(metric);
    }


    public enum SwitchType {

        FIRST_N("First 'n' Elements"),
        SLOWEST_N("Slowest 'n' Elements"),
        FASTEST_N("Fastest 'n' Elements"),
        SLOW("Elements with duration greater than 'threshold'"),
        ;

        private String friendlyName;

        private SwitchType(String friendly) {
            this.friendlyName = friendly;
        }

        public String toString() {
            return friendlyName;
        }
    }

    /**
     * Has no synchronization, so a change may be seen by a concurrent post only after a delay.
     */
    public void _setThreshold(long threshold) {
        this.threshold = threshold;
    }


    public synchronized List<Metric<? extends BaseTransaction>> getDiscreteValues(long sinceTime) {

        List<Metric<? extends BaseTransaction>> returnList = new ArrayList<Metric<? extends BaseTransaction>>();
        for (Metric<? extends BaseTransaction> metric : discreteValues) {
            // Re-checks the inhibit flag on read, because it may have been set after the metric
            // was stored.
            if (metric.getTimestamp() >= sinceTime && !metric.getValue()._getInhibitExtendedMetrics()) {
                returnList.add(metric);
            }
        }
        return returnList;

    }
}
