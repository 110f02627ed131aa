/*
 * Starts one framework per test class with the launcher, in a class-scoped temporary folder, and
 * gives subclasses static handles to it, its bundle context, the transit service and the settings.
 * The handles are shared by every test in a subclass, so settings changes carry over between tests
 * unless restored.
 */
package com.valbevan.apm.transit.impl;

import com.valbevan.apm.host.Launcher;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.HostConfiguration;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/** Base of the integration tests: one framework started by the launcher for each test class. */
public abstract class RunningTransit {
	/**
	 * As a class rule, the folder exists before startFramework runs.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	protected static Framework framework;
	protected static BundleContext context;
	protected static ITransit transit;
	protected static HostConfiguration settings;

	@BeforeClass
	public static void startFramework() throws Exception {
		framework = Launcher.start(folder.getRoot());
		context = framework.getBundleContext();
		transit = context.getService(context.getServiceReference(ITransit.class));
		// Cast to HostConfiguration so tests can call set on it.
		settings = (HostConfiguration) context.getService(context.getServiceReference(IConfiguration.class));
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		// Waits up to 10 seconds for the stop to finish.
		framework.waitForStop(10000);
	}
}
