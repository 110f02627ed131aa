package com.valbevan.apm.transit.impl.gate;

import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * <p>The role of the gate manager is to keep track of attached transaction gates, and
 * to then process these gates in sequence to determine whether a particular
 * transaction should be accepted or rejected.</p>
 *
 *  @see com.valbevan.apm.transit.api.gate.ITransactionGate
 *
 */
public interface ITransitGateManager {
	
	/**
	 * <p>The role of this method is to fire all of the known gate extensions to
	 * determine whether the transaction in question should be accepted or rejected.
	 * </p><p>
	 * The underlying contract of this method is that you should only return if the
	 * transaction is indeed acceptable, failing if the transaction is rejected by any of
	 * the extensions.
	 * </p>
	 * 
	 * @param transaction The transaction to check the gates for.
	 * @throws GateRejectionException If the gates decide that this transaction should not
	 *	       be allowed to continue. Once this has been thrown, this is final
	 *         - all code associated with the transaction must stop.
	 * @throws GateTimeoutException If no gates have definitively answered in time,
	 *         then this exception will be thrown, and as with the
	 *         {@link GateRejectionException} this is fatal - all code must stop.
	 */
	public void runGateChain( BaseTransaction transaction ) throws GateRejectionException, 
																  GateTimeoutException;

}
