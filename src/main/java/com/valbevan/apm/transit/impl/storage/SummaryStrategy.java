package com.valbevan.apm.transit.impl.storage;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.IStorageStrategy;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Collections;
import java.util.List;

/**
 * This strategy is extended by all of the other strategies; it records summary aggregates of the transaction
 * durations without storing the transaction itself.
 */
public class SummaryStrategy implements IStorageStrategy {

	@Override
	public boolean shouldStore(BaseTransaction curTxn, boolean link) {
		String flavor = curTxn.getFlavor();
		// For example, flavor "web" gives the key "frsummary.web.duration".
		String aggregateName = "frsummary." + flavor + ".duration";
		long value = curTxn.getDuration();

		Aggregate aggd = new Aggregate(aggregateName, flavor, "A summary of the duration of " + flavor
				+ " transactions.");
		aggd.update(value);
		curTxn.addAggregate(aggd);

		try {
			String subflv = curTxn.getSubFlavour();
			// A null sub flavour leaves the key ending in a slash, as in "frsummary2.web/". A
			// NullPointerException here skips only this second aggregate.
			String completeString = flavor + "/" + (subflv != null ? subflv : "");
			Aggregate aggd2 = new Aggregate("frsummary2." + completeString);
			aggd2.update(value);
			curTxn.addAggregate(aggd2);
		} catch (NullPointerException e) {
			//Do Nothing
		}

		// Subclasses call this first for the aggregates and ignore this result.
		return false; //The summary transaction is never stored
	}

	/**
	 * Return a list of adjacent transactions at the same link level (ie either Child or Linked)
	 * 
	 * @param curTxn the transaction to get the list for
	 * @param link if the transaction is a linked transaction
	 * @return the list of adjacent transactions
	 */
	protected List<BaseTransaction> getAdjacentTransactions(BaseTransaction curTxn, boolean link) {
		// A linked transaction with no leading link has no neighbours and gets an empty, immutable
		// list.
		if (link && curTxn.getLeadingLink() == null)
			return Collections.emptyList();
		return link ? curTxn.getLeadingLink().getDirectLinks(curTxn.getFlavor()) : curTxn.getParent().getChildren(
				curTxn.getFlavor());
	}

	/**
	 * Remove the passed transaction
	 * 
	 * @param remove the transaction to remove
	 * @param link if the transaction is a linked transaction
	 */
	protected void jettison(BaseTransaction remove, boolean link) {
		// A linked transaction without a leading link is left in place.
		if (link && remove.getLeadingLink() != null)
			remove.getLeadingLink().jettisonLink(remove);
		else if (!link)
			remove.getParent()._jettisonChild(remove);
	}

	@Override
	public String getId() {
		return "SUMMARY";
	}
}
