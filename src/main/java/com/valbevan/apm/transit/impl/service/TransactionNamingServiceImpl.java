package com.valbevan.apm.transit.impl.service;

import com.valbevan.apm.transit.service.ITransactionNamingService;

/**
 * Names transactions: the detected name while auto naming is on, the configured name otherwise.
 */
public class TransactionNamingServiceImpl implements ITransactionNamingService {

	private final boolean autoNaming;
	private final String name;

	public TransactionNamingServiceImpl( boolean autoNaming, String name ) {
		this.autoNaming = autoNaming;
		this.name = name;
	}

	@Override
	public String getTransactionName( String detected ) {
		// With auto naming off, every transaction gets the one configured name, whatever was
		// detected.
		return autoNaming ? detected : name;
	}
}
