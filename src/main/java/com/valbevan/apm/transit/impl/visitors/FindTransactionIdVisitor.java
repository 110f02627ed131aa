package com.valbevan.apm.transit.impl.visitors;

import com.valbevan.apm.transit.api.IVisitor;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Collection;

/**
 * This visitor finds the first transaction with a given id and then stops the walk.
 */
public class FindTransactionIdVisitor implements IVisitor<Collection<BaseTransaction>, BaseTransaction> {

	private final long id;
	private BaseTransaction found;

	public FindTransactionIdVisitor(long id) {
		this.id = id;
	}

	@Override
	public BaseTransaction retrieve() {
		return found;
	}

	@Override
	public boolean visit(Collection<BaseTransaction> visitedObject) {
		for (BaseTransaction txn : visitedObject) {
			if (found == null && txn.getTransactionId() == id) {
				found = txn;
			}
		}
		// Returns false once a match is found, which stops the walk. The rest of the current
		// collection is still scanned, but it cannot replace the first match.
		return found == null;
	}
}
