// Stand-in for the agent's transit API: told when a transaction opens.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransactionOpenedListener
{
	void hasOpened( BaseTransaction transaction );
}
