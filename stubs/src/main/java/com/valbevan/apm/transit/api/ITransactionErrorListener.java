// Stand-in for the agent's transit API: told when a transaction traps a throwable.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransactionErrorListener
{
	void setTrappedThrowable( BaseTransaction transaction, Throwable t, Object reason );
}
