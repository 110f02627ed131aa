/*
 * Collects the distinct non-null sub flavours of visited transactions into one set kept across
 * visits. An optional customizer, set before visiting, narrows which transactions count, and each
 * collection is walked in full.
 */
package com.valbevan.apm.transit.impl.visitors;

import com.valbevan.apm.transit.api.IVisitor;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This visitor collects the sub flavours of the transactions its customizer allows (all when none).
 */
public class SubFlavorVisitor implements IVisitor<Collection<BaseTransaction>, Set<String>> {

	private final Set<String> subFlavors = new HashSet<String>();
	private IVisitorCustomizer customizer;

	public void setCustomizer(IVisitorCustomizer customizer) {
		this.customizer = customizer;
	}

	@Override
	public Set<String> retrieve() {
		return subFlavors;
	}

	@Override
	public boolean visit(Collection<BaseTransaction> visitedObject) {
		for (BaseTransaction txn : visitedObject) {
			// Null sub flavours are left out. A customizer set between visits applies only to
			// later visits.
			if ((customizer == null || customizer.allow(txn)) && txn.getSubFlavour() != null) {
				subFlavors.add(txn.getSubFlavour());
			}
		}
		return true;
	}
}
