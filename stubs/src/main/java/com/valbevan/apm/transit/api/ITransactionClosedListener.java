// Stand-in for the agent's transit API: told when a transaction closes, in ascending priority.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransactionClosedListener
{
	void hasClosed( BaseTransaction transaction );

	int priority();
}
