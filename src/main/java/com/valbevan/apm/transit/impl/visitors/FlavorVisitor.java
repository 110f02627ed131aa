/*
 * Gathers the distinct flavors of every transaction in each visited collection into one set. The
 * set grows across visits, and retrieve hands back that same set.
 */
package com.valbevan.apm.transit.impl.visitors;

import com.valbevan.apm.transit.api.IVisitor;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This visitor collects the flavors of the transactions it visits.
 */
public class FlavorVisitor implements IVisitor<Collection<BaseTransaction>, Set<String>> {

	private final Set<String> flavors = new HashSet<String>();

	@Override
	public Set<String> retrieve() {
		return flavors;
	}

	@Override
	public boolean visit(Collection<BaseTransaction> visitedObject) {
		for (BaseTransaction txn : visitedObject) {
			flavors.add(txn.getFlavor());
		}
		// Returning true lets the walk go on to further collections.
		return true;
	}
}
