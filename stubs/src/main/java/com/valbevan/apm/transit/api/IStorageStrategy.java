// Stand-in for the agent's transit API: decides whether a closed sub transaction or link stays stored.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface IStorageStrategy
{
	boolean shouldStore( BaseTransaction curTxn, boolean link );

	String getId();
}
