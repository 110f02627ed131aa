// Stand-in for the agent's transit API: the transit service cannot start.
package com.valbevan.apm.transit.api.ex;

public class TransitUnavailableException extends Exception
{
	public TransitUnavailableException( String message ) {
		super( message );
	}

	public TransitUnavailableException( String message, Throwable cause ) {
		super( message, cause );
	}
}
