/*
 * Starts the framework in a fresh folder and checks that the transit components registered: the
 * gate manager, the interposer factory, the transitConfig configuration event, one transit guard
 * factory, an event handler for transaction config events and the JMX bean. It records the domain
 * and session ids, stops, restarts on the same folder, and expects the same domain id with a new
 * session id, so the domain id persists through the folder.
 */
package com.valbevan.apm.transit.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.guard.api.IGuardRuleSegmentFactory;
import com.valbevan.apm.host.Launcher;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.events.IConfigurationEvent;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposerFactory;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class StartIT {
	/**
	 * Per test, and reused by both starts, which lets the domain id carry over.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void componentsStartAndTheDomainSurvivesARestart() throws Exception {
		Framework framework = Launcher.start(folder.getRoot());
		BundleContext context = framework.getBundleContext();
		ITransit transit = context.getService(context.getServiceReference(ITransit.class));
		// the gate manager's interface is private to the bundle, so look it up by name
		assertNotNull(context.getAllServiceReferences("com.valbevan.apm.transit.impl.gate.ITransitGateManager", null));
		assertNotNull(context.getServiceReference(ITransactionStreamInterposerFactory.class));
		List<String> topics = new ArrayList<String>();
		// Collects every configuration event topic, so a failure message lists what was found.
		for (ServiceReference<IConfigurationEvent> ref : context.getServiceReferences(IConfigurationEvent.class, null)) {
			topics.add(context.getService(ref).getEventTopic());
		}
		assertTrue(topics.toString(), topics.contains("transitConfig"));
		// The filter must match exactly one factory.
		assertEquals(1, context.getServiceReferences(IGuardRuleSegmentFactory.class, "(provider=transit)").size());
		assertNotNull(context.getAllServiceReferences("org.osgi.service.event.EventHandler", "(event.topics=transactionConfigEvent)"));
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("com.valbevan.apm.transit:type=JMXTransitMBean")));
		UUID domain = transit.getDomainId();
		UUID session = transit.getSessionId();
		// The stop must finish before the second start reuses the same folder.
		framework.stop();
		framework.waitForStop(10000);

		framework = Launcher.start(folder.getRoot());
		context = framework.getBundleContext();
		transit = context.getService(context.getServiceReference(ITransit.class));
		assertEquals(domain, transit.getDomainId());
		// A new session id shows the second start is a new run, while the domain stays the same.
		assertNotEquals(session, transit.getSessionId());
		framework.stop();
		framework.waitForStop(10000);
	}
}
