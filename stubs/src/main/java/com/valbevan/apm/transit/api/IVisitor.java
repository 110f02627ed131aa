// Stand-in for the agent's transit API: visits objects and gives back a result.
package com.valbevan.apm.transit.api;

public interface IVisitor<T, R>
{
	/** @return false to stop the walk */
	boolean visit( T visitedObject );

	R retrieve();
}
