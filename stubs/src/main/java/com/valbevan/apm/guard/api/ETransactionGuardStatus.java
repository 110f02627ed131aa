// Stand-in for the crash-protection API: the guard status stored on a transaction.
package com.valbevan.apm.guard.api;

public enum ETransactionGuardStatus {
	GD_ERROR
}
