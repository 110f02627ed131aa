package com.valbevan.apm.transit.impl.storage;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;

/**
 * The Slowest Strategy will ensure that the slowest transactions are stored. 
 * <p>
 * This Strategy ensures:
 * 
 * <ul>
 * <li>that if storage is full the transaction with the shortest execution time is removed
 * <li>that if enough stored transactions are slower than this one, this transaction is not stored
 * </ul>
 */
public class SlowestStrategy extends SummaryStrategy {

	@Override
	public boolean shouldStore(BaseTransaction curTxn, boolean link) {
		super.shouldStore(curTxn, link);

		int limit = curTxn.getTransit().getPerMasterTxnFlavorLimit(curTxn.getFlavor());

		//impl quick escape clause 
		List<BaseTransaction> txns = getAdjacentTransactions(curTxn, link);
		// With room left, it is stored without comparing durations.
		if (txns.size() <= limit)
			return true;

		// One pass finds the fastest other transaction and counts the strictly slower ones. Equal
		// durations never count.
		long ourDuration = curTxn.getDuration();
		BaseTransaction fastest = null;
		int slowerThanUs = 0;
		for (BaseTransaction s : txns) {
			if (s == curTxn)
				continue;

			if (fastest == null || s.getDuration() < fastest.getDuration())
				fastest = s;

			//only count slower, not same; stop once the limit are slower than we are
			if (s.getDuration() > ourDuration && ++slowerThanUs >= limit)
				return false;
		}

		//we are slower than the fastest stored transaction
		if (fastest != null && ourDuration > fastest.getDuration()) {
			//so make way for us and store this transaction
			jettison(fastest, link);
			// This replaces only the fastest, so at most one stored transaction is dropped per
			// call.
			return true;
		}

		//otherwise do not store this transaction
		return false;
	}

	@Override
	public String getId() {
		return "SLOWEST";
	}

}
