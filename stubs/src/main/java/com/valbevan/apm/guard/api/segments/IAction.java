// Stand-in for the crash-protection API: a segment that acts.
package com.valbevan.apm.guard.api.segments;

public interface IAction extends IGuardRuleSegment {
}
