// Stand-in for the crash-protection API: a segment that picks what a rule looks at.
package com.valbevan.apm.guard.api.segments;

import java.util.Map;

public interface ISubject extends IGuardRuleSegment {
	Map<String, ISubjectProperty> getGuardMetaProperties();

	Map<String, ISubjectProperty> getGuardProperties();
}
