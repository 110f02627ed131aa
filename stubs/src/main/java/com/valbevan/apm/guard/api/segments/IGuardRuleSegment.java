// Stand-in for the crash-protection API: one segment of a rule.
package com.valbevan.apm.guard.api.segments;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;

public interface IGuardRuleSegment {
	RuleExecutionContext getRuleExecutionContext();

	void setRule(GuardRule rule);

	void configure(Object... args) throws GuardSegmentConfigurationException;

	boolean execute();

	IGuardRuleSegment clone();
}
