package com.valbevan.apm.transit.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the services of one type, each carrying an RFC 1960 filter in its "filter" property, and
 * finds the service whose filter matches a set of properties. A service with a missing or bad
 * filter is logged and never matches.
 */
public class FilteredServiceTracker<T> extends ServiceTracker<T, T>
{
	private final LogService logger;
	/**
	 * Holds the parsed filter of each tracked reference. A reference with no entry, because its
	 * filter was missing or bad, is passed over by find.
	 */
	private final Map<ServiceReference<T>, Filter> filters = new ConcurrentHashMap<>();

	public FilteredServiceTracker( BundleContext context, LogService logger, Class<T> type )
	{
		// With a null customizer the tracker calls its own addingService, modifiedService and
		// removedService, which keep the filter map in step.
		super( context, type, null );
		this.logger = logger;
		// Opened here, so services registered before construction go through addingService before
		// the constructor returns.
		open();
	}

	@Override
	public T addingService( ServiceReference<T> reference ) {
		readFilter( reference );
		return super.addingService( reference );
	}

	@Override
	public void modifiedService( ServiceReference<T> reference, T service ) {
		// A changed filter property is parsed again. A new bad filter removes the old entry, so
		// the service stops matching.
		readFilter( reference );
		super.modifiedService( reference, service );
	}

	private void readFilter( ServiceReference<T> reference ) {
		final Object filter = reference.getProperty( "filter" );
		try
		{
			if ( !( filter instanceof String ) )
			{
				// A missing or non-string property is handled like a bad filter string: no entry
				// and one warning.
				throw new InvalidSyntaxException( "The service has no filter property", null );
			}
			filters.put( reference, context.createFilter( ( String ) filter ) );
		}
		catch ( InvalidSyntaxException e )
		{
			filters.remove( reference );
			logger.log( LogService.LOG_WARNING, "The service " + reference + " has an invalid filter '" + filter + "' and will never be used", e );
		}
	}

	@Override
	public void removedService( ServiceReference<T> reference, T service ) {
		filters.remove( reference );
		super.removedService( reference, service );
	}

	/**
	 * Returns the first service, in ranking order, whose filter matches the given properties, or
	 * null when none does.
	 */
	public T find( Dictionary<String, ?> properties ) {
		final ServiceReference<T>[] references = getServiceReferences();
		// getServiceReferences returns null, not an empty array, when nothing is tracked.
		if ( references == null )
		{
			return null;
		}
		// References order by ranking, then by id. Reversed, the highest ranking comes first, and
		// among equal rankings the lowest id comes first.
		Arrays.sort( references, Collections.reverseOrder() );
		for ( ServiceReference<T> reference : references )
		{
			final Filter filter = filters.get( reference );
			if ( filter != null && filter.match( properties ) )
			{
				return getService( reference );
			}
		}
		return null;
	}
}
