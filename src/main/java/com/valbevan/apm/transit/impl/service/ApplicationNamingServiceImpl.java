package com.valbevan.apm.transit.impl.service;

import com.valbevan.apm.transit.service.IApplicationNamingService;

/**
 * Names applications: the detected name while auto naming is on, the configured name otherwise.
 */
public class ApplicationNamingServiceImpl implements IApplicationNamingService {

	private final boolean autoNaming;
	private final String name;

	public ApplicationNamingServiceImpl( boolean autoNaming, String name ) {
		this.autoNaming = autoNaming;
		this.name = name;
	}

	@Override
	public String getApplicationName( String detected ) {
		// With auto naming on, a null detected name is returned as null. The configured name is
		// not used as a fallback.
		return autoNaming ? detected : name;
	}
}
