// Stand-in for the agent's settings: defaults from transit-defaults.properties, a system property of the same name overrides,
// set() stores a value and sends it to the watchers of that key through Event Admin.
package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.events.IConfigurationEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class HostConfiguration implements IConfiguration {
	private final BundleContext context;
	private final Properties defaults = new Properties();
	private final Map<String, String> values = new ConcurrentHashMap<String, String>();

	public HostConfiguration(BundleContext context) throws IOException {
		this.context = context;
		InputStream in = HostConfiguration.class.getResourceAsStream("/transit-defaults.properties");
		try {
			defaults.load(in);
		} finally {
			in.close();
		}
	}

	public String getStringValue(String key) {
		String value = values.get(key);
		return value != null ? value : System.getProperty(key, defaults.getProperty(key));
	}

	public String getStringValue(String key, String defaultValue) {
		String value = getStringValue(key);
		return value != null ? value : defaultValue;
	}

	public int getIntValue(String key) {
		return Integer.parseInt(getStringValue(key).trim());
	}

	public int getIntValue(String key, int defaultValue) {
		String value = getStringValue(key);
		return value != null ? Integer.parseInt(value.trim()) : defaultValue;
	}

	public boolean getBooleanValue(String key) {
		return Boolean.parseBoolean(getStringValue(key));
	}

	/** Stores the value, then sends (synchronously) an event to every watcher of the key, the key and value as a String property. */
	public void set(String key, String value) throws InvalidSyntaxException {
		values.put(key, value);
		ServiceReference<EventAdmin> adminRef = context.getServiceReference(EventAdmin.class);
		if (adminRef == null) {
			return;
		}
		EventAdmin admin = context.getService(adminRef);
		try {
			for (ServiceReference<IConfigurationEvent> ref : context.getServiceReferences(IConfigurationEvent.class, null)) {
				IConfigurationEvent watcher = context.getService(ref);
				try {
					if (watcher != null && watcher.buildWatcherKeys().contains(key)) {
						admin.sendEvent(new Event(watcher.getEventTopic(), Collections.singletonMap(key, value)));
					}
				} finally {
					context.ungetService(ref);
				}
			}
		} finally {
			context.ungetService(adminRef);
		}
	}
}
