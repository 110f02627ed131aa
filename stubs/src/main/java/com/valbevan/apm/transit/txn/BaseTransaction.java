// Stand-in for the agent's transaction model: one tracked unit of work, its tree, links, properties and metrics.
package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.api.IVisitor;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseTransaction
{
	/** A property path that is empty or runs through a value that is not a map. */
	public static class PathException extends Exception
	{
		public PathException( String message ) {
			super( message );
		}
	}

	/** Called when the transaction closes. */
	public interface ITransactionCallback
	{
		void txnClose( BaseTransaction txn );
	}

	private final String flavor;
	private volatile String subFlavour;
	private final boolean tracked;
	private final boolean synthetic;
	private final boolean active;
	private final long threadId = Thread.currentThread().getId();

	private volatile ETransactionStatus status = ETransactionStatus.NASCENT;
	private volatile UUID domainId;
	private volatile UUID sessionId;
	private volatile long transactionId;
	private volatile long flavorTransactionId;
	private volatile long startTime;
	private volatile long endTime; // not 0 once closed
	private volatile boolean inError;

	private volatile ThreadMemorySnapshot memoryStart;
	private volatile ThreadMemorySnapshot memoryDelta;

	private volatile BaseTransaction parent;
	private volatile BaseTransaction master;
	private final List<BaseTransaction> children = new CopyOnWriteArrayList<>();
	private volatile BaseTransaction leadingLink;
	private final List<BaseTransaction> directLinks = new CopyOnWriteArrayList<>();

	// sub transactions opened below this master, per flavor and in all
	private final Map<String, AtomicInteger> subTransactionCounts = new ConcurrentHashMap<>();
	private final AtomicInteger subTransactionCount = new AtomicInteger();

	private final Map<String, Object> properties = new ConcurrentHashMap<>();
	private final Map<String, Context> contexts = new ConcurrentHashMap<>();
	private final Map<String, Aggregate> aggregates = new LinkedHashMap<>();
	private final Collection<ITransactionCallback> callbacks = new CopyOnWriteArraySet<>();
	private final List<String> metroSeries = new CopyOnWriteArrayList<>();

	private boolean apiTransaction;
	private boolean databaseTransaction;
	private long apiTime;
	private int apiTxnCount;
	private long databaseTime;
	private int databaseTxnCount;
	private volatile boolean inhibitExtendedMetrics;

	public BaseTransaction( String flavor, boolean tracked, boolean synthetic ) {
		this( flavor, tracked, synthetic, true );
	}

	BaseTransaction( String flavor, boolean tracked, boolean synthetic, boolean active ) {
		this.flavor = flavor;
		this.tracked = tracked;
		this.synthetic = synthetic;
		this.active = active;
	}

	// ** Life cycle

	public ITransit getTransit() {
		return AgentImplementationHook.getTransit();
	}

	public void open() {
		startTime = System.currentTimeMillis();
		final ITransit transit = getTransit();
		transit.txnOpen( this );

		final ITxnConfiguration config = transit.getConfiguration();
		if ( !config.isMemoryDisabled() && ( config.isMemoryTrackingAll() || isMasterTransaction() ) )
		{
			memoryStart = ThreadMemorySnapshot.take();
		}

		transit.fireTransactionOpenedEvent( this );
		for ( ITransactionLifecycleListener listener : transit._getTransactionLifecycleWhiteboardListeners() )
		{
			try
			{
				listener.transactionOpened( this );
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
		}
	}

	/** Closes once; later calls do nothing. */
	public void close( ETransactionStatus status ) {
		synchronized ( this )
		{
			if ( endTime != 0 )
			{
				return;
			}
			endTime = Math.max( System.currentTimeMillis(), 1 );
		}
		final ThreadMemorySnapshot start = memoryStart;
		if ( start != null )
		{
			memoryDelta = ThreadMemorySnapshot.take().since( start );
		}
		this.status = status;

		final ITransit transit = getTransit();
		transit.txnClose( this );
		for ( ITransactionCallback callback : callbacks )
		{
			try
			{
				callback.txnClose( this );
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
		}
		for ( ITransactionClosedListener listener : transit.getClosedListeners() )
		{
			try
			{
				listener.hasClosed( this );
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
		}
		for ( ITransactionLifecycleListener listener : transit._getTransactionLifecycleWhiteboardListeners() )
		{
			try
			{
				listener.transactionClosed( this );
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
		}
		transit.processTxnPostClosedEvent( this );
	}

	public void addCallback( ITransactionCallback callback ) {
		callbacks.add( callback );
	}

	/** Drops what a transaction handed over by txnAddChild no longer needs. */
	public void _clearForMaterialized() {
		callbacks.clear();
		memoryStart = null;
	}

	public void setTrappedThrowable( Throwable t, Object reason ) {
		inError = true;
		getTransit().fireTransactionErrorEvent( this, t, reason );
	}

	public boolean isInError() {
		return inError;
	}

	public ETransactionStatus getStatus() {
		return status;
	}

	public void _setStatus( ETransactionStatus status ) {
		this.status = status;
	}

	public boolean isFinished() {
		return endTime != 0;
	}

	public long getStartTime() {
		return startTime;
	}

	/** Milliseconds from open to close, or to now while open; 0 if never opened. */
	public long getDuration() {
		if ( startTime == 0 )
		{
			return 0;
		}
		return ( endTime == 0 ? System.currentTimeMillis() : endTime ) - startTime;
	}

	/** The bytes this transaction allocated, or null when no snapshot was taken or it is open. */
	public ThreadMemorySnapshot getThreadMemorySnapshotDelta() {
		return memoryDelta;
	}

	// ** Identity

	public String getFlavor() {
		return flavor;
	}

	public String getTransactionFlavor() {
		return flavor;
	}

	public String getSubFlavour() {
		return subFlavour;
	}

	public void setSubFlavour( String subFlavour ) {
		this.subFlavour = subFlavour;
	}

	public boolean isTracked() {
		return tracked;
	}

	public boolean isSynthetic() {
		return synthetic;
	}

	public boolean _isActive() {
		return active;
	}

	public long getThreadId() {
		return threadId;
	}

	public void _setTransactionIdentification( UUID domainId, UUID sessionId, long transactionId, long flavorTransactionId ) {
		this.domainId = domainId;
		this.sessionId = sessionId;
		this.transactionId = transactionId;
		this.flavorTransactionId = flavorTransactionId;
	}

	public long getTransactionId() {
		return transactionId;
	}

	/** The id counted per flavor. */
	public long getFlavorTransactionId() {
		return flavorTransactionId;
	}

	public String getFullTransactionId() {
		return domainId + ":" + sessionId + ":" + transactionId;
	}

	// ** Tree

	public BaseTransaction getParent() {
		return parent;
	}

	public void _setParentTransaction( BaseTransaction parent ) {
		this.parent = parent;
	}

	public void _setMasterTransaction( BaseTransaction master ) {
		this.master = master;
	}

	public boolean isMasterTransaction() {
		return parent == null;
	}

	private BaseTransaction root() {
		if ( master != null )
		{
			return master;
		}
		BaseTransaction root = this;
		while ( root.parent != null )
		{
			root = root.parent;
		}
		return root;
	}

	public void _addChildTransaction( BaseTransaction child ) {
		children.add( child );
	}

	public void _jettisonChild( BaseTransaction child ) {
		children.remove( child );
	}

	public List<BaseTransaction> getChildren() {
		return new ArrayList<>( children );
	}

	public List<BaseTransaction> getChildren( String flavor ) {
		return ofFlavor( children, flavor );
	}

	private static List<BaseTransaction> ofFlavor( List<BaseTransaction> txns, String flavor ) {
		final List<BaseTransaction> found = new ArrayList<>();
		for ( BaseTransaction txn : txns )
		{
			if ( txn.getFlavor().equals( flavor ) )
			{
				found.add( txn );
			}
		}
		return found;
	}

	/**
	 * Depth first: each level's children are visited as one list, then each child's own children.
	 * 
	 * @return false once the visitor answered false, which stops the walk
	 */
	public boolean visitChildrenRecursive( IVisitor<Collection<BaseTransaction>, ?> visitor ) {
		final List<BaseTransaction> level = getChildren();
		if ( level.isEmpty() )
		{
			return true;
		}
		if ( !visitor.visit( level ) )
		{
			return false;
		}
		for ( BaseTransaction child : level )
		{
			if ( !child.visitChildrenRecursive( visitor ) )
			{
				return false;
			}
		}
		return true;
	}

	/** Follows the latest open active child down; this transaction when it has none. */
	public BaseTransaction getDeepestActiveChild() {
		BaseTransaction current = this;
		for ( ;; )
		{
			BaseTransaction next = null;
			final List<BaseTransaction> level = current.getChildren();
			for ( int i = level.size() - 1; i >= 0 && next == null; i-- )
			{
				final BaseTransaction child = level.get( i );
				if ( child.endTime == 0 && child.active )
				{
					next = child;
				}
			}
			if ( next == null )
			{
				return current;
			}
			current = next;
		}
	}

	public void _incrementSubTransactionCount( String flavor ) {
		AtomicInteger count = subTransactionCounts.get( flavor );
		if ( count == null )
		{
			final AtomicInteger created = new AtomicInteger();
			count = subTransactionCounts.putIfAbsent( flavor, created );
			if ( count == null )
			{
				count = created;
			}
		}
		count.incrementAndGet();
		subTransactionCount.incrementAndGet();
	}

	/** How many sub transactions of this flavor were opened below this master. */
	public int getSubTransactionCount( String flavor ) {
		final AtomicInteger count = subTransactionCounts.get( flavor );
		return count == null ? 0 : count.get();
	}

	// ** Links

	/** Links this transaction to a leading one, which then lists it among its direct links. */
	public void linkTo( BaseTransaction leading ) {
		leadingLink = leading;
		leading.directLinks.add( this );
	}

	public BaseTransaction getLeadingLink() {
		return leadingLink;
	}

	public List<BaseTransaction> getDirectLinks( String flavor ) {
		return ofFlavor( directLinks, flavor );
	}

	public void jettisonLink( BaseTransaction link ) {
		directLinks.remove( link );
	}

	// ** Storage on close

	/** Leaves the parent when the master holds too many sub transactions or the flavor's strategy says no. */
	public void _checkIsStorableOnParent() {
		final BaseTransaction parent = this.parent;
		if ( parent != null && !isStorable( parent, false ) )
		{
			parent._jettisonChild( this );
		}
	}

	/** The same as {@link #_checkIsStorableOnParent()} for the leading link. */
	public void checkLinkIsStorableOnLeadingLink() {
		final BaseTransaction leading = leadingLink;
		if ( leading != null && !isStorable( leading, true ) )
		{
			leading.jettisonLink( this );
		}
	}

	private boolean isStorable( BaseTransaction holder, boolean link ) {
		final ITransit transit = getTransit();
		if ( holder.root().subTransactionCount.get() > transit.getPerMasterTxnLimit() )
		{
			return false;
		}
		return transit.getStorageStrategyForFlavour( flavor ).shouldStore( this, link );
	}

	public void _addToTransitHistory() {
		getTransit().addToHistory( this );
	}

	public void _removeFromHistory() {
		getTransit().removeFromHistory( this );
	}

	// ** Properties

	/** The live, nested property map. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	private static String[] segments( String path ) throws PathException {
		final List<String> segments = new ArrayList<>();
		if ( path != null )
		{
			for ( String segment : path.split( "/" ) )
			{
				if ( !segment.isEmpty() )
				{
					segments.add( segment );
				}
			}
		}
		if ( segments.isEmpty() )
		{
			throw new PathException( "Empty property path '" + path + "'." );
		}
		return segments.toArray( new String[0] );
	}

	/** Sets the value at a path such as "/_Guard/Status", making the nested maps on the way; null removes it. */
	@SuppressWarnings( "unchecked" )
	public void setProperty( String path, Object value ) throws PathException {
		final String[] segments = segments( path );
		Map<String, Object> map = properties;
		for ( int i = 0; i < segments.length - 1; i++ )
		{
			final Map<String, Object> created = new ConcurrentHashMap<>();
			final Object existing = map.putIfAbsent( segments[i], created );
			if ( existing == null )
			{
				map = created;
			}
			else if ( existing instanceof Map )
			{
				map = ( Map<String, Object> ) existing;
			}
			else
			{
				throw new PathException( "'" + segments[i] + "' of property path '" + path + "' holds a value, not a map." );
			}
		}
		final String key = segments[segments.length - 1];
		if ( value == null )
		{
			map.remove( key );
		}
		else
		{
			map.put( key, value );
		}
	}

	public void setPropertyUnsafe( String path, Object value ) {
		try
		{
			setProperty( path, value );
		}
		catch ( PathException e )
		{
			// ignored by contract
		}
	}

	/** The value at a path, or null when nothing is there. */
	public Object getProperty( String path ) throws PathException {
		Object current = properties;
		for ( String segment : segments( path ) )
		{
			if ( current == null )
			{
				return null;
			}
			if ( !( current instanceof Map ) )
			{
				throw new PathException( "Property path '" + path + "' runs through a value that is not a map." );
			}
			current = ( ( Map<?, ?> ) current ).get( segment );
		}
		return current;
	}

	// ** Contexts

	/** Replaces a context of the same id. */
	public void addContext( Context context ) {
		contexts.put( context.getId(), context );
	}

	public Context getContext( String id ) {
		return contexts.get( id );
	}

	public void removeContext( String id ) {
		contexts.remove( id );
	}

	public Collection<Context> getContexts() {
		return new ArrayList<>( contexts.values() );
	}

	// ** Aggregates, kept on the master

	public void addAggregate( String name, long value ) {
		final Aggregate aggregate = new Aggregate( name );
		aggregate.update( value );
		addAggregate( aggregate );
	}

	/** Folds the aggregate into the master's aggregate of the same name. */
	public void addAggregate( Aggregate aggregate ) {
		final Map<String, Aggregate> target = root().aggregates;
		synchronized ( target )
		{
			final Aggregate existing = target.get( aggregate.getName() );
			if ( existing == null )
			{
				target.put( aggregate.getName(), aggregate );
			}
			else
			{
				existing.merge( aggregate );
			}
		}
	}

	public Collection<Aggregate> getAggregates() {
		synchronized ( aggregates )
		{
			return new ArrayList<>( aggregates.values() );
		}
	}

	public Aggregate getAggregate( String name ) {
		synchronized ( aggregates )
		{
			return aggregates.get( name );
		}
	}

	// ** API and database time

	public synchronized boolean isApiTransaction() {
		return apiTransaction;
	}

	public synchronized void setApiTransaction( boolean apiTransaction ) {
		this.apiTransaction = apiTransaction;
	}

	public synchronized boolean isDatabaseTransaction() {
		return databaseTransaction;
	}

	public synchronized void setDatabaseTransaction( boolean databaseTransaction ) {
		this.databaseTransaction = databaseTransaction;
	}

	public synchronized long getApiTime() {
		return apiTime;
	}

	public synchronized void _updateApiTime( long time ) {
		apiTime += time;
	}

	public synchronized int getApiTxnCount() {
		return apiTxnCount;
	}

	public synchronized void _updateApiTxnCount( int count ) {
		apiTxnCount += count;
	}

	public synchronized long getDatabaseTime() {
		return databaseTime;
	}

	public synchronized void _updateDatabaseTime( long time ) {
		databaseTime += time;
	}

	public synchronized int getDatabaseTxnCount() {
		return databaseTxnCount;
	}

	public synchronized void _updateDatabaseTxnCount( int count ) {
		databaseTxnCount += count;
	}

	// ** Metrics store

	/** Ids of custom series this transaction is posted to on close. */
	public List<String> getMetroSeries() {
		return new ArrayList<>( metroSeries );
	}

	public void addMetroSeries( String seriesId ) {
		metroSeries.add( seriesId );
	}

	public boolean _getInhibitExtendedMetrics() {
		return inhibitExtendedMetrics;
	}

	public void setInhibitExtendedMetrics( boolean inhibit ) {
		inhibitExtendedMetrics = inhibit;
	}

	@Override
	public String toString() {
		return flavor + ( subFlavour != null ? "/" + subFlavour : "" ) + " #" + transactionId + " [" + status + ", " + getDuration() + " ms]";
	}
}
