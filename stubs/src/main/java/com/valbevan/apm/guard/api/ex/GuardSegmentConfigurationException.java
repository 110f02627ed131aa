// Stand-in for the crash-protection API: a segment's arguments or services are unusable.
package com.valbevan.apm.guard.api.ex;

public class GuardSegmentConfigurationException extends Exception {
	public GuardSegmentConfigurationException(String message) {
		super(message);
	}
}
