// Stand-in for the agent's transit API: the "top" default configuration, every flag false.
package com.valbevan.apm.transit.api;

public class DefaultTxnConfigurationImpl implements ITxnConfiguration
{
	public boolean isCPUByteTrackingAll() {
		return false;
	}

	public boolean isCPUByteDisabled() {
		return false;
	}

	public boolean isCPUTimeTrackingAll() {
		return false;
	}

	public boolean isCPUTimeDisabled() {
		return false;
	}

	public boolean isMemoryTrackingAll() {
		return false;
	}

	public boolean isMemoryDisabled() {
		return false;
	}
}
