// Stand-in for the agent's transaction model: a transaction built with a sub flavour that may be inactive.
package com.valbevan.apm.transit.txn;

public class TracingTransaction extends BaseTransaction
{
	/** An inactive transaction is never made a thread's master nor its deepest active child. */
	public TracingTransaction( String flavour, String subFlavour, boolean synthetic, boolean tracked, boolean active ) {
		super( flavour, tracked, synthetic, active );
		setSubFlavour( subFlavour );
	}
}
