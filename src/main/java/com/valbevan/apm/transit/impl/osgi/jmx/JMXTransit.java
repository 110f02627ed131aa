package com.valbevan.apm.transit.impl.osgi.jmx;

/**
 * The standard MBean registered by the transit under com.valbevan.apm.transit:type=JMXTransitMBean.
 */
public class JMXTransit implements JMXTransitMBean {
}
