package com.valbevan.apm.transit.impl;

import com.valbevan.apm.transit.api.ISystemLoad;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Computes the load of the transactions that a query of the transit returns: how many are active
 * and how many finished, and their mean duration in milliseconds.
 */
public class SystemLoadComputer implements ISystemLoad
{
	private final ITransit transit;
	private final String flavor;
	private final short flags;

	private int activeCount;
	private int finishedCount;
	private long meanActiveDuration;
	private long meanFinishedDuration;

	/**
	 * @param flavor the flavor to look at, null for all
	 * @param flags the query flags; when neither masters (4) nor subs (8) are picked, masters are
	 *            meant
	 */
	public SystemLoadComputer( ITransit transit, String flavor, short flags )
	{
		this.transit = transit;
		this.flavor = flavor;
		// Bits 4 and 8 (mask 12) pick masters and subs. With neither set, 4 is added, so flags 1
		// become 5.
		this.flags = ( flags & 12 ) == 0 ? ( short ) ( flags | 4 ) : flags;
	}

	/**
	 * Returns this so the getters can be chained after the call.
	 */
	public ISystemLoad compute() {
		long activeTotal = 0;
		long finishedTotal = 0;
		for ( BaseTransaction txn : transit.query( flavor, flags ) )
		{
			if ( txn.isFinished() )
			{
				finishedCount++;
				finishedTotal += txn.getDuration();
			}
			else
			{
				activeCount++;
				activeTotal += txn.getDuration();
			}
		}
		// Means are integer divisions rounded down, and 0 when nothing was counted. For example,
		// durations 3 and 4 give 3.
		meanActiveDuration = activeCount == 0 ? 0 : activeTotal / activeCount;
		meanFinishedDuration = finishedCount == 0 ? 0 : finishedTotal / finishedCount;
		return this;
	}

	public int getActiveCount() {
		return activeCount;
	}

	public int getFinishedCount() {
		return finishedCount;
	}

	public long getMeanActiveDuration() {
		return meanActiveDuration;
	}

	public long getMeanFinishedDuration() {
		return meanFinishedDuration;
	}
}
