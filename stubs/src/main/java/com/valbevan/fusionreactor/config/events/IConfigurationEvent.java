// Stand-in for the agent's configuration events: a service naming the settings it watches and the event topic for their changes.
package com.valbevan.fusionreactor.config.events;

import java.util.List;

public interface IConfigurationEvent {
	List<String> buildWatcherKeys();

	String getEventTopic();
}
