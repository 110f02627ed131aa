// Stand-in for the agent's transit API: a whiteboard listener told of opens and closes.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransactionLifecycleListener
{
	void transactionOpened( BaseTransaction transaction );

	void transactionClosed( BaseTransaction transaction );
}
