// Stand-in for the agent's transit API: counts and mean durations (ms) of active and finished transactions.
package com.valbevan.apm.transit.api;

public interface ISystemLoad
{
	int getActiveCount();

	int getFinishedCount();

	long getMeanActiveDuration();

	long getMeanFinishedDuration();
}
