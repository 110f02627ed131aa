/*
 * Keeps one shared transaction-configuration snapshot in a static field. The snapshot is built
 * from the injected configuration service when the component activates, and rebuilt whenever an
 * event on the "transactionConfigEvent" topic arrives. Activation also registers this object as an
 * OSGi event handler for that topic, and deactivation unregisters it. Callers read the snapshot
 * through getNewConfiguration, which falls back to a default object until activation has run.
 */
package com.valbevan.apm.transit.impl.config;

import com.valbevan.apm.transit.api.DefaultTxnConfigurationImpl;
import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * typical OSGi factory method for {@link ITxnConfiguration}.
 *
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE )
public class TxnConfigurationFactory implements EventHandler {
	
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	// @formatter:off
	IConfiguration configuration;

	// @formatter:on
	private static ITxnConfiguration current;
	/**
	 * Handle returned when activate registers this object as an event handler; deactivate uses it
	 * to unregister, so deactivate depends on activate having run first.
	 */
	private ServiceRegistration<EventHandler> eventListener;

	@Activate
	public void activate( ComponentContext context ) {
		// The snapshot is built before the handler is registered, so a configuration exists before
		// any event can replace it.
		TxnConfigurationFactory.current = new TxnConfigurationImpl( configuration );

		Dictionary< String, Object > props = new Hashtable<>( 1 );
		// Delivery is limited to this one topic by the registration properties.
		props.put( EventConstants.EVENT_TOPIC, new String[] { "transactionConfigEvent" } );
		eventListener = context.getBundleContext()
				.registerService( EventHandler.class, this, props );
	}

	protected void deactivate( ComponentContext context ) {
		eventListener.unregister();
	}

	/**
	 * Get a new configuration based on TxnConfigurationFactory.current that might have been updated.
	 * If current is not specified make a default one.
	 * 
	 * @return ITxnConfiguration A ITxnConfiguration object with current configuration.
	 */	
	public static ITxnConfiguration getNewConfiguration() {
		// Before activate runs, each call returns a freshly made default object; afterwards every
		// caller shares the same snapshot object until the next config event replaces it.
		if (current == null) {
			return new DefaultTxnConfigurationImpl();
		}
		return current;
	}
	
	@Override
	public void handleEvent( Event event ) {
		String topic = event.getTopic();
		if (!topic.equals("transactionConfigEvent")) {
			return;
		}
			
		// Rebuilding reads the current configuration values again; callers holding the previous
		// snapshot keep the old values.
		TxnConfigurationFactory.current = new TxnConfigurationImpl( configuration );
	}

	protected void bindConfiguration( IConfiguration configuration ) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration( IConfiguration configuration ) {
		// The field is cleared only when the service being unbound is the one currently held, so a
		// late unbind of an older service does not drop a newer binding.
		if ( this.configuration == configuration  )
		{
			this.configuration = null;
		}
	}

}
