// Stand-in for the agent's transit API: a gate refused the transaction.
package com.valbevan.apm.transit.api.gate;

public class GateRejectionException extends Exception
{
	public GateRejectionException( String message ) {
		super( message );
	}
}
