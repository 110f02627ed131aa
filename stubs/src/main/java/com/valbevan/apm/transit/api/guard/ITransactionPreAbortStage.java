// Stand-in for the agent's transit API: called just before a transaction's thread is stopped.
package com.valbevan.apm.transit.api.guard;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransactionPreAbortStage
{
	boolean preAbort( BaseTransaction transaction );
}
