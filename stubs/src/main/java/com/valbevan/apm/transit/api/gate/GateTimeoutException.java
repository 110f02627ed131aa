// Stand-in for the agent's transit API: no gate answered in time.
package com.valbevan.apm.transit.api.gate;

public class GateTimeoutException extends Exception
{
	public GateTimeoutException( String message ) {
		super( message );
	}
}
