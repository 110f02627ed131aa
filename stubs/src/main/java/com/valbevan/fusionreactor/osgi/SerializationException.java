// Stand-in for the agent's JSON serializer failure.
package com.valbevan.fusionreactor.osgi;

public class SerializationException extends Exception {
	public SerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
