/*
 * Collects registered ITransactionGate services and runs them in order against a transaction. On
 * activation it listens for OSGi service events on the gate interface and also picks up gates that
 * were already registered, so the list covers gates that arrive before or after it. Registration
 * events add gates and unregistration events remove them. runGateChain calls each gate's test in
 * list order; an exception thrown by a gate ends the chain and reaches the caller, and a gate can
 * also end the chain early by asking to skip further gates. Debug logging is switched on by the
 * fr.txn.gate.logging.enabled system property.
 */
package com.valbevan.apm.transit.impl.gate;

import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.api.gate.ITransactionGate;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * <p>The role of the gate manager is to keep track of attached transaction gates, and
 * to then process these gates in sequence to determine whether a particular
 * transaction should be accepted or rejected.</p>
 *
 *  @see ITransactionGate
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class TransitGateManager implements ITransitGateManager, ServiceListener
{
    @Reference ( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private LogService log;
	private ComponentContext context;
	/**
	 * Copy-on-write lets runGateChain iterate while service events add or remove gates on other
	 * threads; each loop sees a fixed snapshot of the list.
	 */
	private final List<ITransactionGate> txnGates = new CopyOnWriteArrayList<>();
	/**
	 * Read once, when the class loads; changing the property afterwards has no effect.
	 */
	private static final boolean GATE_LOGGING_ENABLED = Boolean.parseBoolean( System.getProperty("fr.txn.gate.logging.enabled", "false")); 
	
	protected void activate( ComponentContext context ) {
		// Stored before startTracker, which reads it.
		this.context = context;
		startTracker();
	}
	
	protected void deactivate( ComponentContext context ) {
		stopTracker();
	}
	
	@Override
	public void runGateChain(BaseTransaction transaction) throws GateRejectionException, GateTimeoutException {
		if (GATE_LOGGING_ENABLED && log != null)
			log.log( LogService.LOG_DEBUG, "Running gate chain.");
		
		// With no gates, every transaction is accepted.
		if (this.txnGates.isEmpty())
			return;
		
		for ( ITransactionGate gate:this.txnGates ) {
			if (GATE_LOGGING_ENABLED && log != null)
				log.log( LogService.LOG_DEBUG, "  Testing gate " + gate.getName());
			
			// Exceptions from test propagate unchanged, so no later gate is tested.
			gate.test( transaction );
			
			// A gate that passes and asks to skip ends the chain with acceptance; otherwise the
			// next gate is tested.
			if ( gate.skipFurtherGates() )
				break;
			else  if (GATE_LOGGING_ENABLED && log != null)
				log.log( LogService.LOG_DEBUG, "  ... ok." );
		}
		
		if (GATE_LOGGING_ENABLED && log != null)
			log.log( LogService.LOG_DEBUG, "Running gate chain... complete." );
	}
	
	private void startTracker() {
		this.log.log(LogService.LOG_DEBUG, "Starting transaction gate contribution tracker.");

		// Add a listener for this classes interface and bind to compatible ones.
		try {	this.context.getBundleContext().addServiceListener(
				     this, "(objectclass=com.valbevan.apm.transit.api.gate.ITransactionGate)" );
			// Gates registered before this component started send no event, so they are added here.
			ServiceReference<?>[] existing = this.context.getBundleContext().getServiceReferences( ITransactionGate.class.getName(), null );
			// getServiceReferences returns null when nothing matches, hence the null check in the
			// loop condition.
			for ( int i = 0; existing != null && i < existing.length; i++ ) {
				ITransactionGate transactionGate = ( ITransactionGate ) this.context.getBundleContext().getService( existing[i] );
				// The listener is added before this scan, so a gate may already have arrived by
				// event; the contains check prevents a second copy.
				if ( transactionGate != null && !txnGates.contains( transactionGate ) )
					txnGates.add( transactionGate );
			}
		} catch (InvalidSyntaxException e) {
			if (log != null)
				log.log(LogService.LOG_ERROR, "Failed to create gate filter", e);
			e.printStackTrace();
		}
	}

	private void stopTracker() {
		this.log.log(LogService.LOG_DEBUG, "Stopping transaction gate contribution tracker.");
		this.context.getBundleContext().removeServiceListener(this);
	}


	@Override
	public void serviceChanged(ServiceEvent event) {
		// Decide to add/remove gate store based on event type.
		ServiceReference<?> srv = event.getServiceReference();
		// Only REGISTERED and UNREGISTERING are handled; other types such as MODIFIED are ignored.
		// The service is fetched through the registering bundle's context.
		if ( event.getType() == ServiceEvent.REGISTERED ) {
			ITransactionGate transactionGate = ( ITransactionGate ) srv.getBundle()
		                                                           .getBundleContext()
										  						   .getService( srv );
			txnGates.add( transactionGate );
		}
		else if ( event.getType() == ServiceEvent.UNREGISTERING ) {
			ITransactionGate transactionGate = ( ITransactionGate ) srv.getBundle()
					.getBundleContext()
					.getService( srv );
			// The service object is fetched again to find the matching entry; remove drops only
			// the first equal element.
			txnGates.remove( transactionGate );
		}
	}

	protected void bindLog( LogService logService ) {
		this.log = logService;
	}

	protected void unbindLog( LogService service ) {
		// Cleared only when the departing service is the one held, so runGateChain's null checks
		// skip logging after an unbind.
		if ( this.log == service ) this.log = null;
	}

}
