// Stand-in for the agent's settings service.
package com.valbevan.fusionreactor.config.osgi;

public interface IConfiguration {
	String getStringValue(String key);

	String getStringValue(String key, String defaultValue);

	int getIntValue(String key);

	int getIntValue(String key, int defaultValue);

	boolean getBooleanValue(String key);
}
