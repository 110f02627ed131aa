// Stand-in for the crash-protection mail action: logs the alert at INFO instead of sending mail.
package com.valbevan.apm.guard.rules.api_internal.segments.std;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.segments.IAction;

import java.util.Map;

import org.osgi.service.log.LogService;

public class MailAction implements IAction {
	private GuardRule rule;

	public MailAction() {
	}

	protected MailAction(MailAction toCopy) {
		this.rule = toCopy.rule;
	}

	public RuleExecutionContext getRuleExecutionContext() {
		return rule.getRuleExecutionContext();
	}

	public void setRule(GuardRule rule) {
		this.rule = rule;
	}

	@Override
	public MailAction clone() {
		return new MailAction(this);
	}

	public void configure(Object... args) {
	}

	/** The mail: the payload's "transaction" and "alert_date" (a Date), logged at INFO. */
	public boolean execute() {
		Map<String, Object> payload = getRuleExecutionContext().getPayload();
		String message = String.format("Crash Protection alert: transaction %s, alert at %tF %<tT", payload.get("transaction"), payload.get("alert_date"));
		((LogService) getRuleExecutionContext().getOsgiLogger()).log(LogService.LOG_INFO, message);
		return true;
	}
}
