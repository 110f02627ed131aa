/*
 * Guard rule action that narrows the shared "TransactionList" payload to transactions of one
 * flavor. It removes all others in place, so later segments of the same rule see only the matches.
 * The flavor comes from a "flavor=<value>" string passed to configure; setRule must come before
 * configure, which logs through the rule's context.
 */
package com.valbevan.apm.transit.impl.guard;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Iterator;
import java.util.List;

import org.osgi.service.log.LogService;

public class TransactionFilter implements IAction {

	private String logPrefix = "TransactionFilter" + " -> ";
	private String flavor;
	private GuardRule rule;
	
	@Override
	public RuleExecutionContext getRuleExecutionContext() {
		return this.rule.getRuleExecutionContext();
	}

	@Override
	public TransactionFilter clone() {
		TransactionFilter clone = new TransactionFilter();
		clone.flavor = this.flavor;
		clone.rule = this.rule;
		return clone;
	}

	@Override
	public void setRule(GuardRule rule) {
		this.rule = rule;
	}

	@Override
	public void configure(Object... args) throws GuardSegmentConfigurationException {
		// Non-string arguments are skipped, and a later flavor argument overrides an earlier one.
		// If none is given, flavor stays null, which no non-null flavor equals, so every such
		// transaction is removed.
		for ( Object arg : args ) {
			if ( !( arg instanceof String) )
				continue;
			
			// Exactly one "=" is needed: "flavor=web" selects web, while "flavor=a=b" and
			// "flavor=" (split drops the trailing empty part) leave the flavor unchanged.
			String[] splits = ((String) arg).split("=");
			if ( splits.length == 2 && splits[0].equals( "flavor" ) )
				this.flavor = splits[1];
		}
		
		((LogService) getRuleExecutionContext().getOsgiLogger()).log( LogService.LOG_DEBUG, logPrefix + "selected flavor: " + this.flavor );		
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public boolean execute() {
		List< BaseTransaction > txns = ( List< BaseTransaction > ) getRuleExecutionContext().getPayload().get( "TransactionList" );
		((LogService) getRuleExecutionContext().getOsgiLogger()).log( LogService.LOG_DEBUG, logPrefix + "Checking list for flavor: " + this.flavor);
		if ( txns == null || txns.size() == 0 ) {
			((LogService) getRuleExecutionContext().getOsgiLogger()).log( LogService.LOG_DEBUG, logPrefix + "No transaction list or empty list." );
			return true;
		}
		
		for ( Iterator< BaseTransaction > i = txns.iterator(); i.hasNext(); )
		{
			BaseTransaction baseTransaction = i.next();
			// The match is exact and case-sensitive.
			if ( baseTransaction.getTransactionFlavor().equals( flavor ) ) {
				continue;
			}
			else
			{
				((LogService) getRuleExecutionContext().getOsgiLogger()).log( LogService.LOG_DEBUG, logPrefix + "Transaction flavor unmatched: " );
				// Removal goes through the iterator and changes the payload list itself, so that
				// list must support removal.
				i.remove( );
			}
		}
		
		// Returns true even when the list ends up empty.
		return true;
	}
}
