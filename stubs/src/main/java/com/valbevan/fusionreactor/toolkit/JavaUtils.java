// Stand-in for the agent's toolkit: Java version checks.
package com.valbevan.fusionreactor.toolkit;

public final class JavaUtils {
	private JavaUtils() {
	}

	/** Reads java.specification.version, "1.6" style or "17" style. */
	public static boolean isAtLeastJava7() {
		String[] parts = System.getProperty("java.specification.version", "0").split("\\.");
		int major = Integer.parseInt(parts[0]);
		if (major == 1 && parts.length > 1) {
			major = Integer.parseInt(parts[1]);
		}
		return major >= 7;
	}
}
