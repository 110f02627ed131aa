// Stand-in for the agent's transit API: a gate that may refuse a transaction.
package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransactionGate
{
	void test( BaseTransaction transaction ) throws GateRejectionException, GateTimeoutException;

	/** @return true to accept without asking the gates after this one */
	boolean skipFurtherGates();

	String getName();
}
