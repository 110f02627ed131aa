// Stand-in for the agent's transit API: the tracking flags built from the settings.
package com.valbevan.apm.transit.api;

public interface ITxnConfiguration
{
	boolean isCPUByteTrackingAll();

	boolean isCPUByteDisabled();

	boolean isCPUTimeTrackingAll();

	boolean isCPUTimeDisabled();

	boolean isMemoryTrackingAll();

	boolean isMemoryDisabled();
}
