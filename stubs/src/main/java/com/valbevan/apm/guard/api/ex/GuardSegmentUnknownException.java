// Stand-in for the crash-protection API: no segment of that identifier.
package com.valbevan.apm.guard.api.ex;

public class GuardSegmentUnknownException extends Exception {
	public GuardSegmentUnknownException(String message) {
		super(message);
	}
}
