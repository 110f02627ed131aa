// Stand-in for the crash-protection API: a rule, holding the context its segments share.
package com.valbevan.apm.guard.api;

public class GuardRule {
	private final RuleExecutionContext ruleExecutionContext;

	public GuardRule(RuleExecutionContext ruleExecutionContext) {
		this.ruleExecutionContext = ruleExecutionContext;
	}

	public RuleExecutionContext getRuleExecutionContext() {
		return ruleExecutionContext;
	}
}
