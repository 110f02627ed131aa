// Stand-in for the agent's transit API: names the application.
package com.valbevan.apm.transit.service;

public interface IApplicationNamingService
{
	String getApplicationName( String detected );
}
