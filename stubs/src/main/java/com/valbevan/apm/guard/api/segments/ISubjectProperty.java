// Stand-in for the crash-protection API: a named value of a subject.
package com.valbevan.apm.guard.api.segments;

public interface ISubjectProperty extends IGuardRuleSegment {
	enum Type { NUMERIC, STRING }

	String getName();

	String getDescription();

	Object getValue();

	Type getType();
}
