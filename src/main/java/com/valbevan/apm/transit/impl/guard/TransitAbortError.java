package com.valbevan.apm.transit.impl.guard;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * A lightweight error that signals the thread running the given transaction has been aborted.
 */
public class TransitAbortError extends ThreadDeath
{
    String message;

    public TransitAbortError(BaseTransaction txn)
    {
        // The message is built once from the transaction id, so the transaction must not be null.
        this.message = "Transaction kill (" + txn.getFullTransactionId() + "):  thread has been aborted.";
    }

    @Override
    public String getMessage()
    {
        return message;
    }
}
