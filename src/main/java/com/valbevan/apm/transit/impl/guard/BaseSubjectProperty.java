/*
 * Wraps a named value as a guard subject property the rule engine can read. It does no work of its
 * own: configure ignores its arguments and execute always returns true. The rule is attached after
 * construction through setRule and must be set before getRuleExecutionContext is called.
 */
package com.valbevan.apm.transit.impl.guard;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.segments.ISubjectProperty;

class BaseSubjectProperty implements ISubjectProperty {
	
	private Object value;
	private String name;
	private GuardRule rule;
	public BaseSubjectProperty( String name, Object value ) {
		this.name = name;
		this.value = value;
	}
	
	@Override
	public RuleExecutionContext getRuleExecutionContext( )
	{
		return this.rule.getRuleExecutionContext( );
	}

	@Override
	public void setRule(GuardRule rule) {
		this.rule = rule;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return "A Transaction Property";
	}

	@Override
	public Object getValue() {
		return this.value;
	}
	

	@Override
	public Type getType() {
		// Numeric for any Number subtype (Integer, Long, Double and so on), otherwise string; a
		// null value throws here.
		return Number.class.isAssignableFrom( value.getClass() ) ? ISubjectProperty.Type.NUMERIC : ISubjectProperty.Type.STRING;
	}

	@Override
	public void configure(Object... args) {
	}

	@Override
	public boolean execute() {
		return true;
	}
	
	/*
	 * The clone shares the rule with the original.
	 */
	@Override
	public BaseSubjectProperty clone( )
	{
		BaseSubjectProperty clone = new BaseSubjectProperty( this.name, this.value );
		clone.rule = this.rule;
		return clone;
	}

}
