package com.valbevan.apm.transit.impl.osgi.jmx;

/**
 * The management interface of the transit; it has no attributes or operations.
 */
public interface JMXTransitMBean {
}
