package com.valbevan.apm.transit.impl;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * The event posted when the first tracked transaction of a flavor is seen.
 */
public final class NewTransactionTypeEvent
{
	/**
	 * Handlers subscribe to this topic and read the flavor under FLAVOR.
	 */
	public static final String TOPIC = "com/valbevan/apm/transit/NEW_TRANSACTION_TYPE";

	public static final String FLAVOR = "flavor";

	private NewTransactionTypeEvent()
	{
	}

	public static Event newEvent( String flavor ) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put( FLAVOR, flavor );
		return new Event( TOPIC, properties );
	}
}
