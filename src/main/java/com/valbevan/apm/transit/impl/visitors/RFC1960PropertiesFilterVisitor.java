package com.valbevan.apm.transit.impl.visitors;

import com.valbevan.apm.transit.api.IVisitor;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.impl.DictionaryWrapper;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;

/**
 * This visitor is able to filter a set of transactions using a RFC1960 based OSGi Filter to access the dictionary of
 * transaction properties.
 */
public class RFC1960PropertiesFilterVisitor implements IVisitor<Collection<BaseTransaction>, List<BaseTransaction>> {

	private Filter filter;

	/**
	 * Matches build up across visit calls, and retrieve returns this same list rather than a copy.
	 */
	private List<BaseTransaction> found = new ArrayList<BaseTransaction>();
	private IVisitorCustomizer customizer;

	/**
	 * Create a new filter visitor
	 * 
	 * @param filter the filter to apply
	 */
	public RFC1960PropertiesFilterVisitor(Filter filter) {
		this.filter = filter;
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
		for (BaseTransaction txn : visitedObject) { //visit every txn at this level
			// With no customizer every transaction is tested; otherwise only those it allows.
			if (customizer != null && customizer.allow(txn) || customizer == null) {
				Map<String, Object> testMap = txn.getProperties();
				// The walk result is ignored here. Each walk adds the transaction at most once, on
				// its first matching map.
				walk(testMap, txn); // adds the required nodes

				//we cant have a set depth since the properties might be nested in a user data set of any depth
				//walk down through each of the children nodes of this set of properties till we find one that matches
			}
		}
		return true;
	}

	/**
	 * Recursive walk.
	 * 
	 * @param map the map
	 * @param txn the txn
	 * @return false if the filter matched, so no further sub nodes are searched
	 */
	private boolean walk(Map<String, Object> map, BaseTransaction txn) {
		// The whole map at this depth is tested before any nested map, depth first. The first
		// match ends the search for this transaction.
		if (filter.match(new DictionaryWrapper(map))) { //does the filter match?
			found.add(txn); //if so then we have found something to return
			return false; // we break out of the any further sub nodes
		}

		// Values that are not maps are tested only as part of their enclosing map.
		for (Object obj : map.values()) {
			//does the property values contain a map (ie does it contain a level depth)
			if (obj instanceof Map) {
				// The cast is unchecked, so nested maps are taken as keyed by String.
				@SuppressWarnings("unchecked")
				Map<String, Object> subMap = (Map<String, Object>) obj;
				//so walk it and if false is returned the we shall stop and not search any further sub nodes
				boolean cont = walk(subMap, txn);
				if (!cont)
					return false;
			}
		}

		return true;
	}
}
