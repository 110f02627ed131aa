package com.valbevan.apm.transit.impl.storage;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;

/**
 * The First storage strategy is designed to work with transactions after the event. This strategy will store the first
 * few transactions that occur. Once the storage limits are hit the next transactions will not be saved.
 * <p>
 * Pros: This gives a good sampling of transactions with little performance impact
 * Cons: This strategy tends towards a complete copy of the transaction graph
 */
public class FirstStrategy extends SummaryStrategy {

	@Override
	public boolean shouldStore(BaseTransaction curTxn, boolean link) {
		// Summary aggregates are recorded for every transaction, stored or not; the super result,
		// always false, is ignored.
		super.shouldStore(curTxn, link);

		List<BaseTransaction> txns = getAdjacentTransactions(curTxn, link);

		// With a limit of 3, up to 3 adjacent transactions still store this one, and a fourth is
		// refused.
		int limit = curTxn.getTransit().getPerMasterTxnFlavorLimit(curTxn.getFlavor());

		//If the list of adjacent transactions is greater than the storage limit then do not store transaction
		return txns.size() <= limit;
	}

	@Override
	public String getId() {
		return "FIRST";
	}
}
