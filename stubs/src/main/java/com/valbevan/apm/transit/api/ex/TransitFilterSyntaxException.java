// Stand-in for the agent's transit API: a property filter with bad syntax.
package com.valbevan.apm.transit.api.ex;

public class TransitFilterSyntaxException extends Exception
{
	public TransitFilterSyntaxException( String message, Throwable cause ) {
		super( message, cause );
	}
}
