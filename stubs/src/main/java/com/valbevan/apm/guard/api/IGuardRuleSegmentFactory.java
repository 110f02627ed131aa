// Stand-in for the crash-protection API: a service that supplies rule segments by identifier.
package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;

import java.util.List;

public interface IGuardRuleSegmentFactory {
	List<String> suppliedIdentifiers();

	IGuardRuleSegment supply(String identifier) throws GuardSegmentUnknownException;
}
