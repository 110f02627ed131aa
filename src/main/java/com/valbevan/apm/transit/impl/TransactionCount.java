package com.valbevan.apm.transit.impl;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * A transaction with the number of history entries that hold it. Instances never change: increment
 * and decrement return new copies, so the retry loops of TransitImpl can compare the stored one.
 */
public final class TransactionCount
{
	private final BaseTransaction transaction;
	private final int count;

	public TransactionCount( BaseTransaction transaction )
	{
		// A new entry starts out held by one history entry.
		this( transaction, 1 );
	}

	private TransactionCount( BaseTransaction transaction, int count )
	{
		this.transaction = transaction;
		this.count = count;
	}

	public BaseTransaction getTransaction() {
		return transaction;
	}

	public int getCount() {
		return count;
	}

	public TransactionCount increment() {
		return new TransactionCount( transaction, count + 1 );
	}

	public TransactionCount decrement() {
		// Nothing here stops the count at 0. Callers decide when to drop the entry.
		return new TransactionCount( transaction, count - 1 );
	}
}
