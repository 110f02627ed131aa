package com.valbevan.apm.transit.impl.visitors;

import com.valbevan.apm.transit.api.IVisitor;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This visitor collects the transactions of a flavor (any flavor when null): the unfinished ones when
 * active ones are asked for, the finished ones when historical ones are.
 */
public class CollectFlavoredTransactionsVisitor implements IVisitor<Collection<BaseTransaction>, List<BaseTransaction>> {

	private final String flavor;
	private final boolean active;
	private final boolean historical;
	private final List<BaseTransaction> found = new ArrayList<BaseTransaction>();
	private IVisitorCustomizer customizer;

	public CollectFlavoredTransactionsVisitor(String flavor, boolean active, boolean historical) {
		this.flavor = flavor;
		this.active = active;
		this.historical = historical;
	}

	public void setCustomizer(IVisitorCustomizer customizer) {
		this.customizer = customizer;
	}

	@Override
	public List<BaseTransaction> retrieve() {
		return found;
	}

	@Override
	public boolean visit(Collection<BaseTransaction> visitedObject) {
		for (BaseTransaction txn : visitedObject) {
			// Finished transactions count as historical and unfinished ones as active. With both
			// flags false, nothing is collected.
			boolean wanted = txn.isFinished() ? historical : active;
			// The customizer is asked last, and only about transactions that already pass the
			// status and flavor checks.
			if (wanted && (flavor == null || flavor.equals(txn.getFlavor()))
					&& (customizer == null || customizer.allow(txn))) {
				found.add(txn);
			}
		}
		// Always true, so the walk goes through every collection.
		return true;
	}
}
