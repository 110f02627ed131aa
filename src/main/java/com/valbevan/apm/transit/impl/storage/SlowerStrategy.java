package com.valbevan.apm.transit.impl.storage;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This strategy is similar to SLOWEST with this difference: 
 * <ol>
 * <li>It awards 1st place to any transaction slower than the defined threshold: like the FIRST
 * <li>Then any transactions after might be only 2nd or 3rd place and these do not get stored
 * </ol>
 */
public class SlowerStrategy extends SummaryStrategy {

	@Override
	public boolean shouldStore(BaseTransaction curTxn, boolean link) {
		super.shouldStore(curTxn, link);

		int limit = curTxn.getTransit().getPerMasterTxnFlavorLimit(curTxn.getFlavor());

		// get the transactions stored at the same level as this one
		List<BaseTransaction> txns = getAdjacentTransactions(curTxn, link);

		//impl quick escape clauses
		int threshold = curTxn.getTransit().getPerFlavorSlowThreshold(curTxn.getFlavor());
		// Slower than the threshold with room left, it is stored as FIRST would. At or under the
		// threshold it is never stored, even with room left.
		if (curTxn.getDuration() > threshold && txns.size() <= limit) {
			return true;
		} else if (curTxn.getDuration() <= threshold) {
			return false;
		}

		// Orders by descending duration. It compares rather than subtracts, so large long durations
		// cannot overflow the int result.
		Comparator<BaseTransaction> comp = new Comparator<BaseTransaction>() {
			@Override
			public int compare(BaseTransaction o1, BaseTransaction o2) {
				long x = o1.getDuration();
				long y = o2.getDuration();
				return (x > y) ? -1 : ((x == y) ? 0 : 1);
			}
		};
		//sort the list as we are going to use a binary search next
		//base access cost O(n) but then binarySearch is O(log n)
		Collections.sort(txns, comp);

		// After the sort, the index is a rank from the slowest, so rank 0 holds the longest
		// duration.
		int idx = Collections.binarySearch(txns, curTxn, comp);

		//if our rank is within the limit
		if (idx < limit) {
			//then remove the fastest transaction, last in the ranking, and jettison it
			BaseTransaction remove = txns.remove(txns.size() - 1);
			// The fastest is dropped from its parent or leading link to make way for this one; on a
			// tie with it, this one may be that fastest and drops itself.
			jettison(remove, link);
			return true;
		} else {
			//else do not store us
			return false;
		}
	}

	@Override
	public String getId() {
		return "SLOWER";
	}
}
