/*
 * Adapts a Map to the Dictionary API: each of its seven methods forwards to the wrapped map, so
 * the dictionary reflects later map changes, and put or remove change the map itself.
 */
package com.valbevan.apm.transit.impl;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;

/**
 * A live {@link Dictionary} view of a map, so an OSGi {@link org.osgi.framework.Filter} can match it.
 */
public class DictionaryWrapper extends Dictionary<String, Object>
{
	/**
	 * Held, not copied, so the caller's map and this view share one state.
	 */
	private final Map<String, Object> map;

	public DictionaryWrapper( Map<String, Object> map )
	{
		this.map = map;
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Enumeration<String> keys() {
		return Collections.enumeration( map.keySet() );
	}

	public Enumeration<Object> elements() {
		return Collections.enumeration( map.values() );
	}

	public Object get( Object key ) {
		return map.get( key );
	}

	public Object put( String key, Object value ) {
		return map.put( key, value );
	}

	public Object remove( Object key ) {
		return map.remove( key );
	}
}
