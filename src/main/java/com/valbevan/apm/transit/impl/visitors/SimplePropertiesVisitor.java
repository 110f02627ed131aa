package com.valbevan.apm.transit.impl.visitors;

import com.valbevan.apm.transit.api.IVisitor;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This visitor collects the transactions whose property at a path equals a value.
 */
public class SimplePropertiesVisitor implements IVisitor<Collection<BaseTransaction>, List<BaseTransaction>> {

	private final String path;
	private final Object value;
	private final List<BaseTransaction> found = new ArrayList<BaseTransaction>();

	public SimplePropertiesVisitor(String path, Object value) {
		this.path = path;
		this.value = value;
	}

	@Override
	public List<BaseTransaction> retrieve() {
		return found;
	}

	@Override
	public boolean visit(Collection<BaseTransaction> visitedObject) {
		for (BaseTransaction txn : visitedObject) {
			try {
				Object property = txn.getProperty(path);
				// The property is tested with equals against the value, so a null value never
				// matches and a missing property is skipped.
				if (property != null && property.equals(value)) {
					found.add(txn);
				}
			} catch (BaseTransaction.PathException e) {
				// a path that does not fit this transaction's properties does not match
			}
		}
		// Never stops the walk, so every collection is searched.
		return true;
	}
}
