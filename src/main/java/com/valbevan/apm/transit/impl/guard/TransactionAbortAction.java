/*
 * Guard rule action that aborts the transactions a rule has selected. configure takes an optional
 * embedded action and pre-abort stage from its arguments, then looks up the ITransit and
 * IConfiguration services through the rule's bundle context, so setRule must come before
 * configure. execute reads the "TransactionList" payload entry and marks each unfinished
 * transaction kill-pending. It tags the transaction with guard properties and gives the embedded
 * action the first try. Only when there is no embedded action, or it returns false, does a
 * TransactionAssassin stop the transaction's thread.
 */
package com.valbevan.apm.transit.impl.guard;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.guard.ITransactionPreAbortStage;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class TransactionAbortAction implements IAction
{

	private static final String NO_TRANSIT_AVAIL = "Can't proceed without ITransit service.";
	private static final String NO_CONFIGURATION_AVAIL = "Can't proceed without IConfiguration service.";
	private IAction embeddedAction = null;
	private ITransit transit;
	private ITransactionPreAbortStage preAbortStage;
	private IConfiguration config;
	private GuardRule rule;
	
	@Override
	public RuleExecutionContext getRuleExecutionContext() {
		return this.rule.getRuleExecutionContext();
	}

	@Override
	public TransactionAbortAction clone() {
		TransactionAbortAction clone = new TransactionAbortAction();
		// The embedded action is cloned, so each copy has its own; services, stage, config and
		// rule are shared references.
		clone.embeddedAction = this.embeddedAction != null ? ( IAction ) this.embeddedAction.clone() : null;
		clone.transit = this.transit;
		clone.preAbortStage = this.preAbortStage;
		clone.rule = this.rule;
		clone.config = this.config;
		return clone;
	}

	@Override
	public void setRule(GuardRule rule) {
		this.rule = rule;
		// The embedded action gets the same rule, so its execution context and payload match this
		// one's.
		if ( embeddedAction != null ) {
			embeddedAction.setRule( rule );
		}
	}

	@Override
	public void configure(Object... args) throws GuardSegmentConfigurationException
	{
		if ( args != null && args.length > 0 ) {
			if ( args[ 0 ] instanceof IAction ) {
				this.embeddedAction = ( IAction ) args[0];
				// The embedded action receives the whole argument array, including itself as
				// args[0].
				this.embeddedAction.configure( args );
			}
			// A pre-abort stage is recognised only in second position; other arguments are
			// ignored.
			if ( args.length > 1 && (args[1] instanceof ITransactionPreAbortStage)) {
				preAbortStage = (ITransactionPreAbortStage) args[1];
			}
		}

		// Both lookups need the rule to be set already; a missing service ends configuration with
		// a GuardSegmentConfigurationException.
		this.transit = this.getService( ITransit.class.getName(), this.getRuleExecutionContext(), NO_TRANSIT_AVAIL );
		this.config = this.getService( IConfiguration.class.getName(), this.getRuleExecutionContext(),
				NO_CONFIGURATION_AVAIL );
	}

	@SuppressWarnings( "unchecked" )
	private < T > T getService( String className, RuleExecutionContext ruleExecContext, String exceptionText ) throws GuardSegmentConfigurationException
	{
		// Two failure points raise the same message: no registered reference, or a reference whose
		// service object cannot be obtained.
		ServiceReference sr = ( (BundleContext) ruleExecContext.getBundleContext() ).getServiceReference( className );
		if ( sr == null ) {
			throw new GuardSegmentConfigurationException( exceptionText );
		}
		T service = ( T ) ( ( BundleContext ) getRuleExecutionContext().getBundleContext() ).getService( sr );
		if ( service == null ) {
			throw new GuardSegmentConfigurationException( exceptionText );
		}
		return service;
	}


	@SuppressWarnings( "unchecked" )
	@Override
	public boolean execute() {
		// TransactionFilter removes entries from this same payload list, so when it runs earlier
		// in the rule, only its matches arrive here.
		List< BaseTransaction > txns = ( List< BaseTransaction > ) getRuleExecutionContext().getPayload().get( "TransactionList" );
		LogService log = (LogService) getRuleExecutionContext().getOsgiLogger();
		
		// A missing or empty list counts as success.
		if ( txns == null || txns.size() == 0 ) {
			log.log(LogService.LOG_DEBUG, "TransactionAbortAction -> nothing to do.");
			return true;
		}

		for ( BaseTransaction txn:txns )
		{
			log.log(LogService.LOG_DEBUG, "TransactionAbortAction -> processing " + txn.getFullTransactionId() + " -> Kill pending.");
			// Transactions that have already finished are left untouched.
			if ( txn.getStatus().isFinished() )
			{
				continue;
			}
			
			// The status is set before the embedded action runs, so that action sees the
			// transaction already marked.
			txn._setStatus( ETransactionStatus.KILL_PENDING );
			
			try {
				txn.setProperty( "/_Guard/RuleStatus", "Transaction Abort" );
				txn.setProperty( "/_Guard/AlreadyProcessed", "Abort" );
			} catch ( BaseTransaction.PathException e ) {
				e.printStackTrace();
			}
			if ( this.embeddedAction != null )
			{
				log.log(LogService.LOG_DEBUG, "TransactionAbortAction -> processing " + txn.getFullTransactionId() + " -> Calling embedded kill action.");
				
				// The embedded action finds its target under this key; the entry is overwritten
				// for each transaction and stays set after the loop.
				getRuleExecutionContext().getPayload().put("/_Transit/AbortCandidate", txn);
				boolean embeddedReturn = this.embeddedAction.execute();
				// True means the embedded action handled the abort, so the assassin is skipped for
				// this transaction.
				if ( embeddedReturn ) {
					log.log(LogService.LOG_DEBUG, "TransactionAbortAction -> processing " + txn.getFullTransactionId() + " -> Embedded kill -> ok");
					continue;
				}
				log.log(LogService.LOG_DEBUG, "TransactionAbortAction -> processing " + txn.getFullTransactionId() + " -> Embedded kill -> not ok -> Proceeding to TA kill");
			}
			else
				log.log(LogService.LOG_DEBUG, "TransactionAbortAction -> processing " + txn.getFullTransactionId() + " -> Proceeding to TA kill");
			
			// Built per transaction, with the services and stage obtained in configure.
			TransactionAssassin killer = new TransactionAssassin( txn, (LogService) getRuleExecutionContext().getOsgiLogger(), this.transit, preAbortStage, config);
			killer.kill();
		}
		
		// Reports success whatever happened to each transaction.
		return true;
	}

}
