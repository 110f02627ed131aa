// Stand-in for the agent's transit API: names transactions.
package com.valbevan.apm.transit.service;

public interface ITransactionNamingService
{
	String getTransactionName( String detected );
}
