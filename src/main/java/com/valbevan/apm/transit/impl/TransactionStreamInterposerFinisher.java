/*
 * At transaction close, asks every tracked interposer factory for the transaction's interposers
 * and runs finishing and then dispose on each one.
 */
package com.valbevan.apm.transit.impl;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposer;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposerFactory;

import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

class TransactionStreamInterposerFinisher implements BaseTransaction.ITransactionCallback {
    private final ServiceTracker interposerFactoryTracker;

    TransactionStreamInterposerFinisher(final ServiceTracker interposerFactoryTracker) {
        this.interposerFactoryTracker = interposerFactoryTracker;
    }

    public void txnClose(final BaseTransaction txn) {
        // getServices returns null when no factory is tracked.
        final Object[] serviceObjects = interposerFactoryTracker.getServices();
        if (serviceObjects != null) {
            for (Object serviceObject : serviceObjects) {
                final List<ITransactionStreamInterposer> interposers = ((ITransactionStreamInterposerFactory) serviceObject).getDecorator(txn);
                if (interposers != null) {
                    for (ITransactionStreamInterposer interposer : interposers) {
                        // finishing runs first because dispose releases the factory's record of
                        // this interposer.
                        interposer.finishing(txn);
                        interposer.dispose(txn);
                    }
                }
            }
        }
    }
}
