// Stand-in for the crash-protection API: the bundle context, OSGi logger and payload one rule run shares.
package com.valbevan.apm.guard.api;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

public class RuleExecutionContext {
	private final BundleContext bundleContext;
	private final LogService osgiLogger;
	private final Map<String, Object> payload;

	/** The payload map is used as given, so segments see each other's entries. */
	public RuleExecutionContext(BundleContext bundleContext, LogService osgiLogger, Map<String, Object> payload) {
		this.bundleContext = bundleContext;
		this.osgiLogger = osgiLogger;
		this.payload = payload;
	}

	public Object getBundleContext() {
		return bundleContext;
	}

	public Object getOsgiLogger() {
		return osgiLogger;
	}

	public Map<String, Object> getPayload() {
		return payload;
	}
}
