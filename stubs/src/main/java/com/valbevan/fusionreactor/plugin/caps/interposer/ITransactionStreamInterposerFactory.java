// Stand-in for the agent's stream-interposer capability: the service that hands out interposers.
package com.valbevan.fusionreactor.plugin.caps.interposer;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ITransactionStreamInterposerFactory {
	/** Null when this factory does not interpose the stream. */
	ITransactionStreamInterposer getInputInterposer(BaseTransaction txn, InputStream inStream, String mimeType);

	ITransactionStreamInterposer getOutputInterposer(BaseTransaction txn, OutputStream outStream, String mimeType);

	/** The interposers of this transaction to finish and dispose when it closes, or null. */
	List<ITransactionStreamInterposer> getDecorator(BaseTransaction txn);
}
