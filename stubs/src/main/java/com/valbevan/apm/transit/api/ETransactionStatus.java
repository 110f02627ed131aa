// Stand-in for the agent's transit API: the life states of a transaction.
package com.valbevan.apm.transit.api;

public enum ETransactionStatus
{
	NASCENT, OPEN, FINISHED, KILL_PENDING, KILL_FAILED;

	public boolean isFinished() {
		return this == FINISHED;
	}
}
