// Stand-in for the agent's stream-interposer capability: watches one transaction's request and response streams.
package com.valbevan.fusionreactor.plugin.caps.interposer;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.io.InputStream;
import java.io.OutputStream;

public interface ITransactionStreamInterposer {
	interface IWrappedIO {
		InputStream getWrappedInputStream();

		OutputStream getWrappedOutputStream();
	}

	void starting(BaseTransaction txn, InputStream inStream, String mimeType);

	void starting(BaseTransaction txn, OutputStream outStream, String mimeType);

	IWrappedIO getWrappedIO(BaseTransaction txn);

	void finishing(BaseTransaction txn);

	void dispose(BaseTransaction txn);
}
