// Stand-in for the agent's transit API: marker for services that render transactions.
package com.valbevan.apm.transit.api;

public interface ITransactionRenderer
{
}
