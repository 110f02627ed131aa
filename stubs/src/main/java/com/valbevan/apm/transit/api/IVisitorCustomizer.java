// Stand-in for the agent's transit API: lets a visitor skip transactions.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface IVisitorCustomizer
{
	boolean allow( BaseTransaction txn );
}
