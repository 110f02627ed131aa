// Stand-in for the agent's transit API: the static holder through which the agent reaches the transit.
package com.valbevan.apm.transit.api.hook;

import com.valbevan.apm.transit.api.ITransit;

public final class AgentImplementationHook
{
	private static volatile ITransit transit;

	private AgentImplementationHook() {
	}

	public static void setTransit( ITransit transit ) {
		AgentImplementationHook.transit = transit;
	}

	public static ITransit getTransit() {
		return transit;
	}
}
