// Stand-in for the agent's transit API: a named payload attached to a transaction by id.
package com.valbevan.apm.transit.api;

import java.util.Map;

public class Context
{
	private final String id;
	private final String name;
	private final Map<Object, Object> payload;
	private String shortDecoration;

	public Context( String id, String name, Map<Object, Object> payload ) {
		this.id = id;
		this.name = name;
		this.payload = payload;
	}

	public String getId() {
		return id;
	}

	public Map<Object, Object> getPayload() {
		return payload;
	}

	public void setShortDecoration( String shortDecoration ) {
		this.shortDecoration = shortDecoration;
	}

	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
}
