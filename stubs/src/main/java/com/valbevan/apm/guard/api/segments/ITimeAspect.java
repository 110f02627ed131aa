// Stand-in for the crash-protection API: a segment that filters by time and reports a status.
package com.valbevan.apm.guard.api.segments;

public interface ITimeAspect extends IGuardRuleSegment {
	short getStatus();
}
