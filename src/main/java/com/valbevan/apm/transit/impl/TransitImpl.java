/*
 * Tracks transactions at runtime. It assigns each transaction identifiers, keeps one master
 * transaction per thread with nested children under it, and holds a reference-counted history of
 * finished ones. When a transaction closes, its API and database timings roll up to its parent and
 * it is posted into metric series: history, error, slow, slowest, memory, event snapshot and
 * custom. Activation reads the configuration, loads or creates a persistent domain id plus a fresh
 * session id, and builds the fixed WebRequest, JDBCRequest, Root and All series and the storage
 * strategies. It also opens trackers for renderers, lifecycle listeners and stream interposer
 * factories, and a "transitConfig" event re-reads the same settings. Queries walk the active
 * masters and the history through visitors chosen by a bit mask.
 */
package com.valbevan.apm.transit.impl;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.TransactionMetric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.IStorageStrategy;
import com.valbevan.apm.transit.api.ISystemLoad;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionErrorListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransactionOpenedListener;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.api.IVisitor;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.api.ex.TransitFilterSyntaxException;
import com.valbevan.apm.transit.api.ex.TransitUnavailableException;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.config.TxnConfigurationFactory;
import com.valbevan.apm.transit.impl.gate.ITransitGateManager;
import com.valbevan.apm.transit.impl.metro.MemoryPostSeries;
import com.valbevan.apm.transit.impl.metro.SlowPostSeries;
import com.valbevan.apm.transit.impl.metro.SlowestPostSeries;
import com.valbevan.apm.transit.impl.osgi.jmx.JMXTransit;
import com.valbevan.apm.transit.impl.service.ApplicationNamingServiceImpl;
import com.valbevan.apm.transit.impl.service.TransactionNamingServiceImpl;
import com.valbevan.apm.transit.impl.storage.FirstStrategy;
import com.valbevan.apm.transit.impl.storage.SlowerStrategy;
import com.valbevan.apm.transit.impl.storage.SlowestStrategy;
import com.valbevan.apm.transit.impl.storage.SummaryStrategy;
import com.valbevan.apm.transit.impl.visitors.CollectFlavoredTransactionsVisitor;
import com.valbevan.apm.transit.impl.visitors.FindTransactionIdVisitor;
import com.valbevan.apm.transit.impl.visitors.FlavorVisitor;
import com.valbevan.apm.transit.impl.visitors.RFC1960PropertiesFilterVisitor;
import com.valbevan.apm.transit.impl.visitors.SimplePropertiesVisitor;
import com.valbevan.apm.transit.impl.visitors.SubFlavorVisitor;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposer;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposerFactory;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Registered as an immediate service, so it is activated as soon as its mandatory references are
 * bound. ConfigurationPolicy.IGNORE means component properties do not come from Configuration
 * Admin; _startup fetches its own Configuration object instead.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class TransitImpl implements ITransit, EventHandler, ServiceTrackerCustomizer
{

	/**
	 * Set at the start of activate and cleared first in deactivate; removedService checks it for
	 * null so that a tracker closed during deactivation does not touch the bundle context.
	 */
	ComponentContext context;

	/**
	 * Each MANDATORY_UNARY reference must be bound before activate runs, and the matching unbind
	 * method nulls the field only when the same instance is being removed.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected LogService logger;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ConfigurationAdmin configAdmin;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IMetroService metroService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected EventAdmin eventAdmin;

	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	private ITransitGateManager gateManager;

	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	private IConfiguration configuration;

	/**
	 * Resolved lazily from metroService the first time a close path or a getOrCreate helper needs
	 * it, then cached for later calls.
	 */
	protected IMetro metro;

	/**
	 * Dynamic optional-multiple reference, so error listeners come and go while the component is
	 * live; the copy-on-write list lets fireTransactionErrorEvent iterate without locking while
	 * binds happen.
	 */
	@Reference(
			name = "errorListener",
			referenceInterface = ITransactionErrorListener.class,
			cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
			policy = ReferencePolicy.DYNAMIC,
			bind = "bindErrorListener",
			unbind = "unbindErrorListener"
	)
	private final List<ITransactionErrorListener> errorListener = new CopyOnWriteArrayList<>();

	/**
	 * Volatile because bindClosedListener swaps in a whole new sorted list, and readers calling
	 * getClosedListeners must see the latest reference.
	 */
	@Reference(
			name = "closedListeners",
			referenceInterface = ITransactionClosedListener.class,
			cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
			policy = ReferencePolicy.DYNAMIC,
			bind = "bindClosedListener",
			unbind = "unbindClosedListener"
	)
	private volatile List<ITransactionClosedListener> closedListeners = new CopyOnWriteArrayList<>();

	/**
	 * Removes the listener from the current list in place; it is synchronized with bind so that a
	 * removal cannot be lost when bind replaces the list with a sorted copy.
	 */
	protected synchronized void unbindClosedListener( ITransactionClosedListener listener ) {
		this.closedListeners.remove( listener );
	}

	/**
	 * Builds a copy with the new listener, sorts it by priority() ascending (lower values first)
	 * and publishes it as a new copy-on-write list, so the order always reflects every bound
	 * listener. For example, priorities 5 and 1 end up ordered 1, 5.
	 */
	protected synchronized void bindClosedListener( ITransactionClosedListener listener ) {

		List<ITransactionClosedListener> newList = new ArrayList<>( closedListeners );
		newList.add( listener );

		Collections.sort( newList, new Comparator<ITransactionClosedListener>()
		{
			public int compare( ITransactionClosedListener o1, ITransactionClosedListener o2 ) {
				int x = o1.priority();
				int y = o2.priority();
				return (x < y) ? -1 : ((x == y) ? 0 : 1);
			}
		} );

		closedListeners = new CopyOnWriteArrayList<>( newList );
	}

	/**
	 * Returns the live list reference; a later bind replaces the field, so a caller holding an
	 * older reference keeps the old ordering.
	 */
	public List<ITransactionClosedListener> getClosedListeners() {
		return this.closedListeners;
	}

	protected void unbindErrorListener( ITransactionErrorListener listener ) {
		this.errorListener.remove( listener );
	}

	protected void bindErrorListener( ITransactionErrorListener listener ) {
		errorListener.add( listener );
	}

	@Reference(
			name = "openedListeners",
			referenceInterface = ITransactionOpenedListener.class,
			cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
			policy = ReferencePolicy.DYNAMIC,
			bind = "bindOpenedListener",
			unbind = "unbindOpenedListener"
	)
	private final List<ITransactionOpenedListener> openedListeners = new CopyOnWriteArrayList<>();

	protected void unbindOpenedListener( ITransactionOpenedListener listener ) {
		this.openedListeners.remove( listener );
	}

	protected void bindOpenedListener( ITransactionOpenedListener listener ) {
		openedListeners.add( listener );
	}

	/**
	 * Calls every bound error listener in turn; a Throwable from one listener is printed to stderr
	 * and does not stop the others from being notified.
	 */
	public void fireTransactionErrorEvent( BaseTransaction txn, Throwable t, Object reason ) {
		for ( ITransactionErrorListener listener : errorListener )
		{
			try
			{
				listener.setTrappedThrowable( txn, t, reason );
			}
			catch ( Throwable t2 )
			{
				t2.printStackTrace();
			}
		}
	}

	/**
	 * Notifies each opened listener; a failure is logged through the LogService and the loop
	 * continues with the next listener.
	 */
	public void fireTransactionOpenedEvent( BaseTransaction baseTransaction ) {
		for ( ITransactionOpenedListener listener : openedListeners )
		{
			try
			{
				listener.hasOpened( baseTransaction );
			}
			catch ( Throwable t )
			{
				if ( listener != null )
				{
					logger.log( LogService.LOG_ERROR, "Error calling hasOpened on listener " + listener.getClass().getName(), t );
				}
			}
		}
	}

	/**
	 * Fallback sizes and limits, used when configuration is not yet read or lacks a key;
	 * DEFAULT_SLOW_THRESHOLD_LIMIT becomes globalSlowThresholdLimit, which the close path
	 * multiplies by 1000.
	 */
	public static final int DEFAULT_MASTER_TX_HISTORY_LIMIT = 100;

	public static final int DEFAULT_PER_MASTER_TX_LIMIT = 100;

	public static final int DEFAULT_PER_MASTER_FLAVOR_LIMIT = 30;

	public static final int PER_FLAVOR_TRACKER_SERIES_LIMIT = 30;

	public static final int GLOBAL_TRACKER_SERIES_LIMIT = 30;

	public static final int DEFAULT_SLOW_THRESHOLD_LIMIT = 8;

	// Active master transactions, keyed by thread id
	private final Map<Long, BaseTransaction> activeMasters = new ConcurrentHashMap<>( 16, 0.75f, 1 );
	/**
	 * One counter per flavor for the per-flavor ids. The key set also serves as the list of every
	 * flavor seen since start, which getFlavors returns when both master and sub bits are set.
	 */
	private final ConcurrentHashMap<String, IncrementingLong> perFlavorTransactionIds = new ConcurrentHashMap<>( 16, 0.75f, 1 );

	/**
	 * Holds a "default" strategy and one for "JDBCRequest", rebuilt by setupStrategies on
	 * activation and on each "transitConfig" event.
	 */
	private final Map<String,IStorageStrategy> storageStrategy = new HashMap<>();

	/**
	 * Is a map of TXN's Id to a counter and the Transaction. The counter is how many threads this
	 * TXN is used inside.
	 */
	private final ConcurrentHashMap<Long, TransactionCount> historicalTransactionsMap = new ConcurrentHashMap<>( 256, 0.75f, 1 );
	/**
	 * One-shot hand-off of transactions between threads: addAsyncTransaction stores under a caller
	 * key and getAsyncTransaction removes as it reads.
	 */
	private final ConcurrentHashMap<Object, BaseTransaction> asyncTransactions = new ConcurrentHashMap<>( 0, 0.75f, 1 );


	/**
	 * How many master transactions we store.
	 */
	private int masterTxHistoryLimit = DEFAULT_MASTER_TX_HISTORY_LIMIT;

	/**
	 * How many children each master may store.
	 */
	private int perMasterTxLimit = DEFAULT_PER_MASTER_TX_LIMIT;

	/**
	 * How many txn for each master per flavor.
	 */
	private final ConcurrentHashMap<String, Integer> perMasterTxFlavorLimitMap = new ConcurrentHashMap<>();

	/**
	 * The threshold for each flavor
	 */
	private final HashMap<String, Integer> perFlavorThresholdLimitMap = new HashMap<>();

	/**
	 * What every threshold is by default
	 */
	private int defaultSlowThresholdLimit = DEFAULT_SLOW_THRESHOLD_LIMIT;

	/**
	 * How many of each flavor per master to store
	 */
	private int defaultTxFlavourLimit = DEFAULT_PER_MASTER_FLAVOR_LIMIT;

	/**
	 * Created in _startup and closed in _shutdown; getRenderer resolves renderers by matching a
	 * transaction's property dictionary against each service's filter.
	 */
	private FilteredServiceTracker<ITransactionRenderer> rendererTracker;
	private FilteredServiceTracker<IContextRenderer> contextRendererTracker;

	private boolean autoApplicationNaming = true;
	private boolean autoTransactionNaming = true;

	private IApplicationNamingService applicationNamingService;
	private ITransactionNamingService transactionNamingService;


	/**
	 * Registration of this component as an EventHandler for the "transitConfig" topic, kept so
	 * deactivate can unregister it.
	 */
	private ServiceRegistration eventListener;

	/**
	 * Fixed WebRequest and JDBCRequest series built in setupOurSeries; handleEvent later resizes
	 * them and updates their slow thresholds from the current configuration.
	 */
	private Series fusionRequestHistorySeries;
	private SlowPostSeries slowFusionRequest;
	private SlowestPostSeries slowestFusionRequest;
	private TransactionSeries errorFusionRequest;
	private TransactionSeries threadSnapshotFusionRequest;

	private Series jdbcRequestHistorySeries;
	private SlowPostSeries slowJdbcRequest;
	private TransactionSeries errorJdbcRequest;
	private TransactionSeries threadSnapshotJdbcRequest;
	private SlowestPostSeries slowestJdbcRequest;
	/**
	 * Aggregate series for all master transactions and for all transactions. The close paths post
	 * to each of them only when it is non-null, so they are skipped until setupOurSeries has run.
	 */
	private TransactionSeries allMasters;
	private TransactionSeries allMastersErrors;
	private TransactionSeries allMastersThreadSnapshots;
	private SlowestPostSeries allMastersSlowest;
	private SlowPostSeries allMastersSlow;
	private MemoryPostSeries allMastersMemory;
	private TransactionSeries all;
	private TransactionSeries allErrors;
	private TransactionSeries allThreadSnapshots;
	private SlowestPostSeries allSlowest;
	private SlowPostSeries allSlow;
	private MemoryPostSeries allMemory;
	/**
	 * Size and threshold used for the per-flavor slow, slowest, memory and event snapshot series
	 * created while transactions close; the threshold is multiplied by 1000 where it is applied.
	 */
	private int globalTrackerSeriesLimit = GLOBAL_TRACKER_SERIES_LIMIT;
	private int globalSlowThresholdLimit = DEFAULT_SLOW_THRESHOLD_LIMIT;

	/**
	 * Both trackers are opened in activate and closed in deactivate. The lifecycle tracker uses
	 * this class as its customizer, while the interposer tracker uses the default behaviour.
	 */
	private ServiceTracker txnLifecycleListenerServiceTracker;
	private ServiceTracker interposerFactoryTracker;

	/**
	 * The order of steps matters here: context must be set before _startup uses the bundle
	 * context, and _startup must produce txDomainId and txSessionId before the ready message
	 * formats them. The interposer tracker must exist before the finisher that wraps it, and the
	 * transit instance is handed to the hook last.
	 */
	@SuppressWarnings( "unchecked" )
	protected void activate( ComponentContext context ) throws TransitUnavailableException
	{
		logger.log( LogService.LOG_DEBUG, "Component activated" );
		this.context = context;

		// The three history limits are read with defaults here, whereas updateTransactionSeries
		// reads the same keys without defaults.
		masterTxHistoryLimit = configuration.getIntValue( "transaction.history.limit", DEFAULT_MASTER_TX_HISTORY_LIMIT );
		globalTrackerSeriesLimit = configuration.getIntValue( "transaction.history.slow.limit", GLOBAL_TRACKER_SERIES_LIMIT );
		globalSlowThresholdLimit = configuration.getIntValue( "transaction.history.slow.threshold", DEFAULT_SLOW_THRESHOLD_LIMIT );

		// Perform a local startup
		_startup();

		// Complete the start up
		logger.log( LogService.LOG_INFO, String.format( "Transit Implementation (%s) v%s (Domain: %s, Session: %s) Ready", this.context.getBundleContext().getBundle().getSymbolicName(), this.context.getBundleContext().getBundle().getVersion().toString(), this.txDomainId.toString(), this.txSessionId.toString() ) );

		// Subscribes this instance to "transitConfig" events so that handleEvent can re-apply
		// configuration at runtime.
		Dictionary<String, Object> props = new java.util.Hashtable<String, Object>();
		props.put( EventConstants.EVENT_TOPIC, "transitConfig" );
		eventListener = context.getBundleContext().registerService( EventHandler.class.getName(), this, props );

		// Series are built before the strategies and before the transit instance is published to
		// the hook, so the close path finds the fixed series and strategies already in place.
		setupOurSeries();
		setupStrategies();

		registerMBeans();

		txnLifecycleListenerServiceTracker = new ServiceTracker( context.getBundleContext(), ITransactionLifecycleListener.class.getName(), this );
		txnLifecycleListenerServiceTracker.open();

		// The naming services are built from the current configuration and are replaced wholesale,
		// not mutated, when handleEvent runs.
		applicationNamingService = new ApplicationNamingServiceImpl( configuration.getBooleanValue( "application.auto_naming" ), configuration.getStringValue( "application.name" ) );
		transactionNamingService = new TransactionNamingServiceImpl( configuration.getBooleanValue( "transaction.auto_naming" ), configuration.getStringValue( "transaction.name" ) );

		// Tracks every ITransactionStreamInterposerFactory; the interposed stream methods read its
		// current services on each call.
		interposerFactoryTracker = new ServiceTracker( context.getBundleContext(), ITransactionStreamInterposerFactory.class, null );
		interposerFactoryTracker.open();

		// The finisher shares the interposer tracker and is attached as a callback to transactions
		// whose streams get wrapped.
		finisher = new TransactionStreamInterposerFinisher( interposerFactoryTracker );

		// Publishes this instance through the static hook; deactivate sets it back to null.
		AgentImplementationHook.setTransit( this );
	}

	/**
	 * Builds the fixed series groups, each stored under "/transit/txntracker/<group>/<kind>".
	 * Settings are read in seconds and converted to milliseconds, so metrics.slow_threshold 8
	 * gives 8000. The Root Transactions and All Transactions groups are built after the JDBC
	 * settings are read, so they take the JDBC history size, queue size and threshold.
	 */
	private void setupOurSeries() {
		// int multiplied by 1000, then widened into the long slowThreshold.
		long slowThreshold = configuration.getIntValue( "metrics.slow_threshold" ) * 1000;
		int historySize = configuration.getIntValue( "request.history" );
		int slowLongSize = configuration.getIntValue( "metrics.longest_queue_size" );
		String base = "/transit/txntracker/";
		String baseSeriesId = base + "WebRequest" + "/history";
		fusionRequestHistorySeries = new TransactionSeries( baseSeriesId, "WebRequest", "WebRequest", "The historic WebRequest.", "transactions", historySize );
		( ( TransactionSeries ) fusionRequestHistorySeries ).setHonorInhibited( true );
		baseSeriesId = base + "WebRequest" + "/error";
		errorFusionRequest = getOrCreateErrorPostSeries( slowLongSize, baseSeriesId, "WebRequest", "WebRequest" );
		baseSeriesId = base + "WebRequest" + "/eventSnapshot";
		threadSnapshotFusionRequest = getOrCreateThreadSnapshotSeries( slowLongSize, baseSeriesId, "WebRequest", "WebRequest" );
		baseSeriesId = base + "WebRequest" + "/slowest";
		slowestFusionRequest = getOrCreateSlowestPostSeries( slowLongSize, baseSeriesId, "WebRequest", "WebRequest" );
		baseSeriesId = base + "WebRequest" + "/slow";
		slowFusionRequest = getOrCreateSlowPostSeries( slowLongSize, baseSeriesId, "WebRequest", "WebRequest", slowThreshold );

		// These three local variables are overwritten with the JDBC settings, and the later Root
		// and All groups reuse them.
		slowThreshold = configuration.getIntValue( "jdbc.slow.threshold" ) * 1000;
		historySize = configuration.getIntValue( "jdbc.history.size" );
		slowLongSize = configuration.getIntValue( "metrics.longest_jdbc_queue_size" );
		baseSeriesId = base + "JDBCRequest" + "/history";
		jdbcRequestHistorySeries = new TransactionSeries( baseSeriesId, "JDBCRequest", "JDBCRequest", "The historic JDBC transactions.", "transactions", historySize );
		( ( TransactionSeries ) jdbcRequestHistorySeries ).setHonorInhibited( true );
		baseSeriesId = base + "JDBCRequest" + "/error";
		errorJdbcRequest = getOrCreateErrorPostSeries( slowLongSize, baseSeriesId, "JDBCRequest", "JDBCRequest" );
		baseSeriesId = base + "JDBCRequest" + "/eventSnapshot";
		threadSnapshotJdbcRequest = getOrCreateThreadSnapshotSeries( slowLongSize, baseSeriesId, "JDBCRequest", "JDBCRequest" );
		baseSeriesId = base + "JDBCRequest" + "/slowest";
		slowestJdbcRequest = getOrCreateSlowestPostSeries( slowLongSize, baseSeriesId, "JDBCRequest", "JDBCRequest" );
		baseSeriesId = base + "JDBCRequest" + "/slow";
		slowJdbcRequest = getOrCreateSlowPostSeries( slowLongSize, baseSeriesId, "JDBCRequest", "JDBCRequest", slowThreshold );


		// Only the Root and All groups get a memory series; WebRequest and JDBCRequest do not.
		baseSeriesId = base + "Root Transactions" + "/history";
		allMasters = new TransactionSeries( baseSeriesId, "Root Transactions", "Root Transactions", "The historic masters.", "transactions", historySize );
		allMasters.setHonorInhibited( true );
		baseSeriesId = base + "Root Transactions" + "/error";
		allMastersErrors = getOrCreateErrorPostSeries( slowLongSize, baseSeriesId, "Root Transactions", "Root Transactions" );
		baseSeriesId = base + "Root Transactions" + "/eventSnapshot";
		allMastersThreadSnapshots = getOrCreateThreadSnapshotSeries( slowLongSize, baseSeriesId, "Root Transactions", "Root Transactions" );
		baseSeriesId = base + "Root Transactions" + "/slowest";
		allMastersSlowest = getOrCreateSlowestPostSeries( slowLongSize, baseSeriesId, "Root Transactions", "Root Transactions" );
		baseSeriesId = base + "Root Transactions" + "/slow";
		allMastersSlow = getOrCreateSlowPostSeries( slowLongSize, baseSeriesId, "Root Transactions", "Root Transactions", slowThreshold );
		baseSeriesId = base + "Root Transactions" + "/memory";
		allMastersMemory = getOrCreateMemoryPostSeries( slowLongSize, baseSeriesId, "Root Transactions", "Root Transactions" );

		baseSeriesId = base + "All Transactions" + "/history";
		all = new TransactionSeries( baseSeriesId, "All Transactions", "All Transactions", "The transactions", "transactions", historySize );
		all.setHonorInhibited( true );
		baseSeriesId = base + "All Transactions" + "/error";
		allErrors = getOrCreateErrorPostSeries( slowLongSize, baseSeriesId, "All Transactions", "All Transactions" );
		baseSeriesId = base + "All Transactions" + "/eventSnapshot";
		allThreadSnapshots = getOrCreateThreadSnapshotSeries( slowLongSize, baseSeriesId, "All Transactions", "All Transactions" );
		baseSeriesId = base + "All Transactions" + "/slowest";
		allSlowest = getOrCreateSlowestPostSeries( slowLongSize, baseSeriesId, "All Transactions", "All Transactions" );
		baseSeriesId = base + "All Transactions" + "/slow";
		allSlow = getOrCreateSlowPostSeries( slowLongSize, baseSeriesId, "All Transactions", "All Transactions", slowThreshold );
		baseSeriesId = base + "All Transactions" + "/memory";
		allMemory = getOrCreateMemoryPostSeries( slowLongSize, baseSeriesId, "All Transactions", "All Transactions" );

	}

	/**
	 * Rebuilds the strategy map and the per-flavor limits. Only JDBCRequest gets its own storage
	 * strategy, flavor limit and slow threshold; every other flavor falls back to the default
	 * values set here.
	 */
	private void setupStrategies() {

		// The configuration value is an id such as "SUMMARY"; getStorageStrategyFromId maps it to
		// a strategy instance.
		String stringValue = configuration.getStringValue( "transit.sub_storage_method" );
		storageStrategy.put( "default", getStorageStrategyFromId( stringValue ) );

		stringValue = configuration.getStringValue( "transit.jdbc.sub_storage_method" );
		storageStrategy.put( "JDBCRequest", getStorageStrategyFromId( stringValue ) );
		// Per-flavor override read back by getPerMasterTxnFlavorLimit; flavors without an entry
		// get defaultTxFlavourLimit.
		perMasterTxFlavorLimitMap.put( "JDBCRequest", configuration.getIntValue( "transaction.jdbc.sub.flavor.limit" ) );


		defaultTxFlavourLimit = configuration.getIntValue( "transaction.sub.flavor.limit" );
		/* Setup the threshold for each of the flavors */
		perFlavorThresholdLimitMap.put( "JDBCRequest", configuration.getIntValue( "jdbc.slow.threshold" ) * 1000 );

		// Stored in milliseconds, so a configured 8 becomes 8000; this is the value returned by
		// getPerFlavorSlowThreshold for any flavor other than JDBCRequest.
		defaultSlowThresholdLimit = configuration.getIntValue( "metrics.slow_threshold" ) * 1000;

		/* Set the limit for flavors under each master. */
		perMasterTxLimit = configuration.getIntValue( "transaction.sub.limit" );

	}

	/**
	 * Maps an exact, case-sensitive id to a new strategy instance, so each call returns a fresh
	 * object. Any unmatched id, including "first" in lower case, falls through to FirstStrategy.
	 */
	public IStorageStrategy getStorageStrategyFromId( String id ) {

		if ( id.equals( "SUMMARY" ) )
		{
			return new SummaryStrategy();
		}
		else if ( id.equals( "FIRST" ) )
		{
			return new FirstStrategy();
		}
		else if ( id.equals( "SLOWEST" ) )
		{
			return new SlowestStrategy();
		}
		else if ( id.equals( "SLOWER" ) )
		{
			return new SlowerStrategy();
		}
		else
		{
			return new FirstStrategy(); // default
		}
	}

	/**
	 * Tears down roughly in reverse of activate, but clears context first so that removedService,
	 * triggered by closing the lifecycle tracker, skips ungetService.
	 */
	protected void deactivate( ComponentContext context ) {
		logger.log( LogService.LOG_DEBUG, "Component deactivated" );
		this.context = null;
		_shutdown();
		AgentImplementationHook.setTransit( null );
		logger.log( LogService.LOG_INFO, "Transit Implementation - Stopped." );
		// unregister throws IllegalStateException if the registration is already gone, for example
		// when the bundle is stopping; that case is ignored so teardown can continue.
		try
		{
			if ( eventListener != null )
			{
				eventListener.unregister();
			}
		}
		catch ( IllegalStateException e )
		{
		}

		deregisterMBeans();
		txnLifecycleListenerServiceTracker.close();
		interposerFactoryTracker.close();
	}

	/**
	 * Attaches an already-finished child to the transaction with id pid, found through
	 * getTransaction, which searches active and historical trees. The child gets fresh identifiers
	 * and is then finished, closed and cleared. If no transaction has that id, nothing is changed.
	 */
	public void txnAddChild( long pid, BaseTransaction child ) {
		final BaseTransaction parent = getTransaction( pid );
		if ( parent != null )
		{
			parent._addChildTransaction( child );
			child._setParentTransaction( parent );

			// We have been offloaded (probably), so just add this to the parent (which now owns us) and tidy up ourself
			child._setTransactionIdentification( getDomainId(), getSessionId(), _generateId(), _generatePerFlavorId( child.getFlavor(), child.isTracked() ) );
			// The status is set before close so the child is closed as FINISHED;
			// _clearForMaterialized runs last, after close has used the child's data.
			child._setStatus( ETransactionStatus.FINISHED );
			child.close( ETransactionStatus.FINISHED );
			child._clearForMaterialized();
		}
	}

	public UUID getDomainId() {
		return txDomainId;
	}

	public UUID getSessionId() {
		return txSessionId;
	}

	// ** Transaction Retrieval

	@Override
	public BaseTransaction getActiveMasterTransaction( final Thread forThread ) {
		// Looks up by thread id, so it finds only the master registered when a transaction was
		// opened on that thread and not yet closed.
		return activeMasters.get( forThread.getId() );
	}

	public BaseTransaction getActiveMasterTransaction() {
		return activeMasters.get( Thread.currentThread().getId() );
	}

	/**
	 * Returns a snapshot copy, so callers can iterate while masters open and close concurrently.
	 */
	public List<BaseTransaction> getAllActiveMasterTransactions() {
		return new ArrayList<BaseTransaction>( activeMasters.values() );
	}

	/**
	 * Searches in four passes and returns the first match, or null: active masters by id, then
	 * descendants of active masters, then history entries keyed by id, then descendants of
	 * historical transactions. The cost is linear in the size of the trees.
	 */
	@Override
	public BaseTransaction getTransaction( final long id ) {

		for ( BaseTransaction txn : activeMasters.values() )
		{
			if ( txn.getTransactionId() == id )
			{
				return txn;
			}
		}

		// go digging through the transaction tree
		final FindTransactionIdVisitor visitor = new FindTransactionIdVisitor( id );
		// A single FindTransactionIdVisitor is reused across every tree; retrieve is checked after
		// each tree so the search stops at the first hit.
		for ( BaseTransaction activeMaster : activeMasters.values() )
		{
			activeMaster.visitChildrenRecursive( visitor );
			final BaseTransaction found = visitor.retrieve();
			if ( found != null )
			{
				return found;
			}
		}

		// The history map is keyed by transaction id, so this direct lookup finds historical
		// masters and any other transaction added to history in one step.
		final TransactionCount histTxn = historicalTransactionsMap.get( id );
		if ( histTxn != null )
		{
			return histTxn.getTransaction();
		}

		for ( TransactionCount wrapped : historicalTransactionsMap.values() )
		{
			final BaseTransaction transaction = wrapped.getTransaction();

			transaction.visitChildrenRecursive( visitor );
			final BaseTransaction found = visitor.retrieve();

			if ( found != null )
			{
				return found;
			}
		}

		return null;
	}

	/**
	 * Resolves the innermost active transaction on the calling thread by descending from that
	 * thread's master; it returns null when the thread has no master.
	 */
	@Override
	public BaseTransaction getActiveTransaction() {

		final BaseTransaction activeMaster = getActiveMasterTransaction();

		if ( activeMaster == null )
		{
			return null;
		}

		return activeMaster.getDeepestActiveChild();
	}

	public int getCurrentActiveMasterCount() {
		return activeMasters.size();
	}

	/**
	 * Overall child limit per master, returned by getPerMasterTxnLimit; it is overwritten by
	 * setupStrategies and handleEvent on reconfiguration.
	 */
	public void setPerMasterTransactionLimit( int subTransactions ) {
		perMasterTxLimit = subTransactions;
	}

	/**
	 * Sets a per-flavor override read by getPerMasterTxnFlavorLimit; the next setupStrategies call
	 * rewrites only the JDBCRequest entry.
	 */
	public void setPerMasterTransactionLimit( String flavor, int storedTransactions ) {
		synchronized ( perMasterTxFlavorLimitMap )
		{
			perMasterTxFlavorLimitMap.put( flavor, storedTransactions );
		}
	}

	/**
	 * Exact-match lookup: the visitor compares the value found at idPath on each transaction
	 * within the scope chosen by flags.
	 */
	public List<BaseTransaction> locateByProperty( final String idPath, Object value, short flags ) {
		return _locateByProperty( idPath, value, flags );
	}

	/**
	 * The query is an RFC 1960 LDAP-style filter string, compiled and cached by _locateByProperty;
	 * a bad syntax surfaces as TransitFilterSyntaxException.
	 */
	public List<BaseTransaction> locateByProperty( final String query, short flags ) throws TransitFilterSyntaxException {
		return _locateByProperty( query, flags );
	}

	/**
	 * Delegates with no comparator or customizer; see _query for how the flag bits select the
	 * scope.
	 */
	@Override
	public List<BaseTransaction> query( String flavor, short queryFlags ) {
		return _query( flavor, queryFlags, null, null );
	}

	public List<BaseTransaction> query( String flavor, short queryFlags, Comparator<BaseTransaction> comparator, IVisitorCustomizer customizer ) {
		return _query( flavor, queryFlags, comparator, customizer );
	}

	/**
	 * Opens the transaction with OPEN status; see _txnOpen for how it becomes a thread master or a
	 * child.
	 */
	public void txnOpen( BaseTransaction transaction ) {
		_txnOpen( transaction );
	}

	public void txnOpen( BaseTransaction transaction, ETransactionStatus initialStatus ) {
		_txnOpen( transaction, initialStatus );
	}

	/**
	 * Creates a transaction and assigns ids, but does not register it as a master or a child.
	 * Opening it later through txnOpen assigns a second set of ids, consuming another value from
	 * each counter.
	 */
	public BaseTransaction buildTransaction( String flavour, String subflavour, boolean tracked ) {
		final BaseTransaction transaction = new BaseTransaction( flavour, tracked, false );
		transaction.setSubFlavour( subflavour );
		_setId( transaction );
		return transaction;
	}

	/**
	 * Same as buildTransaction but for a TracingTransaction, whose constructor takes the
	 * subflavour and setActive flag directly.
	 */
	public TracingTransaction buildTracingTransaction( String flavour, String subFlavour, boolean tracked, boolean setActive ) {
		final TracingTransaction transaction = new TracingTransaction( flavour, subFlavour, false, tracked, setActive );
		_setId( transaction );
		return transaction;
	}

	public void txnClose( BaseTransaction transaction ) {
		_txnClose( transaction );
	}

	/**
	 * Lock-free decrement of the history reference count. An entry with count 1 is removed; a
	 * higher count is replaced with its decremented value. If another thread changed the entry
	 * between get and remove or replace, the conditional call fails and the loop rereads. For
	 * example, count 2 drops to 1, and the next call removes the entry.
	 */
	public void removeFromHistory( BaseTransaction transaction ) {
		final long id = transaction.getTransactionId();

		// try and grab the txn from the historical set
		for ( ;; )
		{

			final TransactionCount existing = historicalTransactionsMap.get( id );

			if ( existing == null )
			{
				// A missing entry is reported both to the log and to stderr, and the method
				// returns without changing anything.
				logger.log( LogService.LOG_WARNING, "Transit removeFromHistory failed for txn='" + id + "'" );
				System.err.println( "INFO FusionReactor Transit : removeFromHistory failed for txn='" + id + "'" );
				return;
			}

			if ( existing.getCount() == 1 )
			{

				if ( historicalTransactionsMap.remove( id, existing ) )
				{
					return;
				}
				else
				{
					// try again
					continue;
				}


			}
			else
			{

				if ( historicalTransactionsMap.replace( id, existing, existing.decrement() ) )
				{
					return;
				}
				else
				{
					// try again
					continue;
				}

			}

		}
	}

	/**
	 * Lock-free increment matching removeFromHistory. An absent id gets a new TransactionCount
	 * through putIfAbsent; an existing entry is replaced with its incremented value. A lost race
	 * on either path retries from a fresh get.
	 */
	public void addToHistory( BaseTransaction transaction ) {
		final long id = transaction.getTransactionId();

		for ( ;; )
		{
			final TransactionCount existing = historicalTransactionsMap.get( id );

			if ( existing == null )
			{
				// try adding
				final TransactionCount prev = historicalTransactionsMap.putIfAbsent( id, new TransactionCount( transaction ) );

				// A non-null prev means another thread inserted first, so the loop retries and
				// takes the increment path.
				if ( prev == null )
					break;
				else
					continue;

			}
			else
			{
				if ( historicalTransactionsMap.replace( id, existing, existing.increment() ) )
				{
					break;
				}
				else
				{
					// try again
					continue;
				}
			}

		}
	}

	/**
	 * Matches the transaction's full property set against each renderer's filter; _txnOpen
	 * guarantees that "__transit_txn_flavor" is among those properties.
	 */
	public ITransactionRenderer getRenderer( BaseTransaction transaction ) {
		return rendererTracker.find( new DictionaryWrapper( transaction.getProperties() ) );
	}

	/**
	 * Builds a one-entry dictionary under the same key that _txnOpen sets, so a renderer filtered
	 * on flavor matches both this lookup and a lookup by transaction.
	 */
	public ITransactionRenderer getRenderer( String flavour ) {
		final Map props = new HashMap();
		props.put( "__transit_txn_flavor", flavour );
		return rendererTracker.find( new DictionaryWrapper( props ) );
	}

	/**
	 * Uses the context id in place of a flavor, under the same key, to select a context renderer.
	 */
	public IContextRenderer getRenderer( Context context ) {
		final Map map = new HashMap();
		map.put( "__transit_txn_flavor", context.getId() );
		return contextRendererTracker.find( new DictionaryWrapper( map ) );
	}

	/**
	 * Returns the configured per-flavor value where one exists; otherwise defaultTxFlavourLimit.
	 * After setupStrategies, only "JDBCRequest" has its own entry unless
	 * setPerMasterTransactionLimit added others.
	 */
	@Override
	public int getPerMasterTxnFlavorLimit( String flavor ) {
		final Integer limit = perMasterTxFlavorLimitMap.get( flavor );

		if ( limit == null ) return defaultTxFlavourLimit;

		return limit;

	}

	/**
	 * Returns the threshold in milliseconds: JDBCRequest gets jdbc.slow.threshold times 1000, and
	 * every other flavor gets defaultSlowThresholdLimit.
	 */
	@Override
	public int getPerFlavorSlowThreshold( String flavor ) {

		final Integer threshold = perFlavorThresholdLimitMap.get( flavor );

		if ( threshold == null ) return defaultSlowThresholdLimit;

		return threshold;
	}

	public int getPerMasterTxnLimit() {
		return perMasterTxLimit;
	}

	/**
	 * Wraps the stream through every tracked interposer factory; see _getInterposedInputStream.
	 */
	public InputStream getInterposedInputStream( InputStream inputStream, String mimeType ) {
		return _getInterposedInputStream( inputStream, mimeType );
	}

	public OutputStream getInterposedOutputStream( OutputStream outputStream, String mimeType ) {
		return _getInterposedOutputStream( outputStream, mimeType );
	}

	// / ** END TRANSACTION RETRIEVAL ** \\

	// ** LOCAL METHODS ** \\

	private static final String CK_TX_DOMAIN_KEY = "transit.tx.domain.id";

	/**
	 * Starts-up this transaction service.
	 * 
	 * @throws TransitUnavailableException
	 *             if the service cannot identify itself with Configuration Admin
	 */
	@SuppressWarnings( "unchecked" )
	private void _startup() throws TransitUnavailableException {

		// Obtain/create a config object for ourself.
		final String configPid = this.getClass().getName().replace( ".", "/" );

		// The PID is the class name with each '.' replaced by '/'. If Configuration Admin cannot
		// supply an object for it, activation fails with TransitUnavailableException.
		try
		{
			config = configAdmin.getConfiguration( configPid, null );
		}
		catch ( IOException e )
		{
			throw new TransitUnavailableException( "The OSGi Configuration Admin service was not able to obtain a configuration object for this service (PID " + configPid + ").", e );
		}

		// Grab the domain id
		doStartupIdentifiers();

		// Get ready to receive our providers
		rendererTracker = new FilteredServiceTracker<ITransactionRenderer>( context.getBundleContext(), logger, ITransactionRenderer.class );
		contextRendererTracker = new FilteredServiceTracker<IContextRenderer>( context.getBundleContext(), logger, IContextRenderer.class );

	}

	/**
	 * Loads the persistent domain id from this component's Configuration Admin record, generating
	 * and saving one on first run. It then starts a new session and resets the id counter, so ids
	 * are unique only within a domain and session pair.
	 */
	private void doStartupIdentifiers() throws TransitUnavailableException {
		Dictionary<String,Object> props = config.getProperties();

		// getProperties returns null for a configuration that has never been updated, so an empty
		// table stands in until the first save.
		if ( props == null )
		{
			props = new Hashtable<String, Object>();
		}

		// Do we have a transaction domain id yet?
		if ( props.get( CK_TX_DOMAIN_KEY ) == null )
		{
			txDomainId = UUID.randomUUID();

			logger.log( LogService.LOG_INFO, "A new Transaction Domain ID has been created for this installation: " + txDomainId.toString() );

			props.put( CK_TX_DOMAIN_KEY, txDomainId.toString() );

			try
			{
				// Persisting the new id means later restarts reuse it; if the save fails,
				// activation aborts with TransitUnavailableException.
				config.update( props );
			}
			catch ( IOException e )
			{
				throw new TransitUnavailableException( "The OSGi Configuration Admin service could not create a new configuration for this service." );
			}
		}
		else
		{
			// The stored value must be a String in UUID form, or the cast or UUID.fromString
			// throws and activation fails.
			txDomainId = UUID.fromString( ( String ) props.get( CK_TX_DOMAIN_KEY ) );
		}

		// Always create a new session id
		txSessionId = UUID.randomUUID();
		// Resetting to 0 makes the first _generateId call in each session return 1.
		transactionId = 0;
	}

	/**
	 * Shuts-down this service. This is used internally by the {@link #deactivate(ComponentContext)} method.
	 */
	private void _shutdown() {
		// Clear things
		transactionId = 0;

		// Close the renderer trackers
		rendererTracker.close();
		// Trackers are closed so renderer lookups stop tracking services; a later activation opens
		// new ones in _startup.
		contextRendererTracker.close();
	}

	/**
	 * Drops elements from the head until the size is at most maxSize; for example, a list of 5
	 * with maxSize 3 loses its first two elements.
	 */
	private static void trim( final LinkedList<?> list, final int maxSize ) {
		while ( list.size() > maxSize )
		{
			list.removeFirst();
		}
	}

	private void _txnOpen( BaseTransaction transaction ) {
		_txnOpen( transaction, ETransactionStatus.OPEN );
	}

	/**
	 * Stamps the flavor property used by renderer filters, assigns ids and sets the status. Then,
	 * on the calling thread, the transaction either becomes the master, when none exists and it is
	 * active, or becomes a child of the deepest active transaction under the existing master. An
	 * inactive transaction opened with no master present is left unregistered.
	 */
	private void _txnOpen( BaseTransaction transaction, ETransactionStatus status ) {

		try
		{
			// A PathException from setProperty is swallowed, so opening still proceeds when the
			// property cannot be set.
			transaction.setProperty( "__transit_txn_flavor", transaction.getFlavor() );
		}
		catch ( BaseTransaction.PathException e )
		{
		}

		// Ids are assigned before the master check, so a transaction has its ids even when it is
		// not registered anywhere.
		transaction._setTransactionIdentification( txDomainId, txSessionId, _generateId(), _generatePerFlavorId( transaction.getFlavor(), transaction.isTracked() ) );
		transaction._setStatus( status );
		final BaseTransaction currentMaster = getActiveMasterTransaction();

		if ( currentMaster == null && transaction._isActive() )
		{
			// no master on this thread yet, so this transaction becomes the thread's master
			activeMasters.put( Thread.currentThread().getId(), transaction );

		}
		else if ( currentMaster != null )
		{
			// the txn is already being managed by another transaction (probably thread bound)

			final BaseTransaction activeTxn = getActiveTransaction();


			// The new transaction is linked under the innermost active one, not directly under the
			// master, so nested opens form a chain. The master's per-flavor sub-transaction count
			// is still incremented.
			activeTxn._addChildTransaction( transaction );
			transaction._setParentTransaction( activeTxn );
			transaction._setMasterTransaction( currentMaster );
			currentMaster._incrementSubTransactionCount( transaction.getFlavor() );
		}
	}

	/**
	 * Assigns fresh identifiers to the given transaction.
	 * 
	 * @param transaction
	 *            the transaction to set the ID's on
	 */
	public void _setId( final BaseTransaction transaction ) {
		// Takes one value from the global counter and one from the flavor's counter, stamped with
		// the current domain and session.
		transaction._setTransactionIdentification( txDomainId, txSessionId, _generateId(), _generatePerFlavorId( transaction.getFlavor(), transaction.isTracked() ) );
	}

	/**
	 * Returns an ever increasing long for the given flavor.
	 * 
	 * @param flavor the transactions flavor
	 * @return the ID (never zero)
	 */
	private long _generatePerFlavorId( final String flavor, boolean isTracked ) {

		// Fast path: reuses the counter when the flavor has been seen before.
		IncrementingLong currentCounter = perFlavorTransactionIds.get( flavor );

		if ( currentCounter == null )
		{

			final IncrementingLong newCounter = new IncrementingLong();

			// putIfAbsent decides the race between threads seeing a new flavor: only the thread
			// whose insert wins gets null back. That thread alone posts the new-type event, and
			// only when the transaction is tracked.
			currentCounter = perFlavorTransactionIds.putIfAbsent( flavor, newCounter );
			// announce a newly seen flavor, but only for tracked transactions
			if ( isTracked && currentCounter == null )
			{
				eventAdmin.postEvent( NewTransactionTypeEvent.newEvent( flavor ) );
			}

			// On a lost race, the winner's counter is kept and this thread's new counter is
			// discarded.
			if ( currentCounter == null )
			{
				currentCounter = newCounter;
			}

		}

		// Each flavor has its own sequence, so two flavors can hand out equal per-flavor ids.
		return currentCounter.incrementAndGet();
	}

	/**
	 * Generates the next long ID. We will not return zero and the sequence will loop around once it reaches the maximum. A new session ID is created whenever we loop around.
	 * 
	 * @return the ID (never zero)
	 */
	private long _generateId() {
		// Locks on txDomainId, which is replaced only during startup, so every id request in a
		// session shares one lock.
		synchronized ( txDomainId )
		{
			// At Long.MAX_VALUE the counter restarts and a new session id is created. The pair of
			// session id and counter therefore stays unique, and the next value returned is 1.
			if ( transactionId == Long.MAX_VALUE )
			{
				txSessionId = UUID.randomUUID();
				transactionId = 0;
			}
			return ++transactionId;
		}
	}

	/**
	 * Gets the storage strategy for a given flavour
	 * 
	 * @param flavor The flavor
	 * @return The storage strategy associated, if no strategy found, the default is used
	 */
	public IStorageStrategy getStorageStrategyForFlavour( String flavor ) {
		// Falls back to the "default" entry for any flavor without its own strategy; it returns
		// null only before setupStrategies has run.
		IStorageStrategy strategy = storageStrategy.get( flavor );

		if ( strategy == null )
		{
			strategy = storageStrategy.get( "default" );
		}

		return strategy;

	}

	/**
	 * Closes the transaction and sends it to metro
	 * 
	 * @param transaction - BaseTransaction
	 */
	private void _txnClose( BaseTransaction transaction ) {


		// An API transaction counts its own duration and one call toward its API totals before
		// those totals are rolled up.
		if ( transaction.isApiTransaction() )
		{
			transaction._updateApiTime( transaction.getDuration() );
			transaction._updateApiTxnCount( 1 );
		}

		if ( transaction.isDatabaseTransaction() )
		{
			// Database time excludes time already counted as API time. For example, duration 50
			// with API time 20 records database time 30.
			transaction._updateDatabaseTime( transaction.getDuration() - transaction.getApiTime() );
			transaction._updateDatabaseTxnCount( 1 );
		}

		if ( transaction.isMasterTransaction() )
		{
			if ( !transaction.isSynthetic() )
			{
				// Only logged: a master closed on another thread is still removed under its own
				// thread id.
				if ( transaction.getThreadId() != Thread.currentThread().getId() )
				{
					// Transaction thread id and current thread are not the same - problem!
					logger.log( LogService.LOG_ERROR, "Closing transaction on different thread. txn=" + transaction.getTransactionId() + " txnThread=" + transaction.getThreadId() + " currentThread=" + Thread.currentThread().getId() );
				}

				// Removal uses the thread id stored on the transaction, so the thread's slot is
				// freed even when close runs elsewhere.
				final BaseTransaction removedTxn = activeMasters.remove( transaction.getThreadId() );
				// A missing entry is reported only for an active transaction, since inactive ones
				// were never put in the map by _txnOpen.
				if ( removedTxn == null && transaction._isActive() )
				{
					logger.log( LogService.LOG_ERROR, "Closing transaction. ActiveMasterTransaction txn=" + transaction.getTransactionId() + " was NOT removed from the activeMastersMap." );
				}
			}
		}
		else
		{
			// parent is not an API transaction, so roll this transaction's API times/counters up into it
			if ( !transaction.getParent().isApiTransaction() )
			{
				transaction.getParent()._updateApiTime( transaction.getApiTime() );
				transaction.getParent()._updateApiTxnCount( transaction.getApiTxnCount() );
			}

			// parent is not a Database transaction, so roll this transaction's database times/counters up into it
			if ( !transaction.getParent().isDatabaseTransaction() )
			{
				transaction.getParent()._updateDatabaseTime( transaction.getDatabaseTime() );
				transaction.getParent()._updateDatabaseTxnCount( transaction.getDatabaseTxnCount() );
			}

			// Rollup happens only when the parent is not itself an API or database transaction;
			// such a parent's own duration already covers the child's time. This avoids counting
			// the same time twice.
			transaction._checkIsStorableOnParent();
		}

		// A transaction with a leading link is checked against that link the same way a child is
		// checked against its parent.
		if ( transaction.getLeadingLink() != null )
		{
			transaction.checkLinkIsStorableOnLeadingLink();
		}

		// trim strips leading and trailing '/' and appends one, so "/uem-x/" becomes "uem-x/" and
		// matches the prefix check. The timing rollups above still apply to these flavors; only
		// the series posting is skipped.
		final String trim = trim( transaction.getFlavor() );
		if ( trim.startsWith( "uem-" ) )
		{
			// short circuit this process
			return;
		}

		// With no Metro service bound, closing stops before any series posting.
		if ( metro == null )
		{
			if(metroService == null) return;
			metro = metroService.service();
		}

		// Error history relies on the history step having resolved metro first, since it uses
		// metro without checking for null.
		_txnClose_TransitHistory( transaction );
		_txnClose_TransitErrorHistory( transaction );
		_txnClose_MetroLink( transaction );
		_txnClose_MetroLink_Custom( transaction );

		// The aggregate is added after the series have been posted, and for any flavor containing
		// "JDBCRequest", not only that exact name.
		if ( transaction.getFlavor().contains( "JDBCRequest" ) )
		{
			transaction.addAggregate( "jdbc.total.time", transaction.getDuration() );
		}

	}

	/**
	 * Posts the transaction to its per-flavor history series, then to the Root series for masters
	 * and to the All series.
	 */
	private void _txnClose_TransitHistory( final BaseTransaction transaction ) {

		if ( metro == null )
		{
			if(metroService == null) return;
			metro = metroService.service();
		}

		String txFlavor = transaction.getFlavor();
		txFlavor = trim( txFlavor );

		// trim leaves a trailing '/', so flavor "WebRequest" yields
		// "/transit/txntracker/WebRequest/history", the same id setupOurSeries uses.
		String baseSeriesId = "/transit/txntracker/" + txFlavor + "history";
		Series series = metro.getSeries( baseSeriesId );
		if ( series == null )
		{
			// Short name is the part after the last '.', so "a.b.Servlet" becomes "Servlet"; a
			// flavor without a dot is used whole.
			String shortName = transaction.getFlavor();
			if ( shortName.contains( "." ) )
			{
				shortName = shortName.substring( shortName.lastIndexOf( "." ) + 1 );
			}

			series = new TransactionSeries( baseSeriesId, transaction.getFlavor(), shortName, transaction.getFlavor(), "transactions", masterTxHistoryLimit );
			( ( TransactionSeries ) series ).setHonorInhibited( true );
		}

		// Only a TransactionSeries receives the metric; a different series type under the same id
		// is logged and skipped.
		if ( series instanceof TransactionSeries )
		{
			series.post( new TransactionMetric( transaction ) );
		}
		else
		{
			logger.log( LogService.LOG_ERROR, "The series found for " + baseSeriesId + " was not of the correct type. Wanted: TransactionSeries, Found: " + series.getClass().getSimpleName() );
		}

		// re-post to all_masters (is honor inhibited here too?)
		if ( allMasters != null && transaction.isMasterTransaction() )
		{
			allMasters.post( new TransactionMetric( transaction ) );
		}
		if ( all != null )
		{
			all.post( new TransactionMetric( transaction ) );
		}

	}

	/**
	 * Runs only for transactions flagged in error, and posts them to per-flavor, Root and All
	 * error series in the same way as the history step.
	 */
	private void _txnClose_TransitErrorHistory( final BaseTransaction transaction ) {

		// is error flag set on transaction object
		if ( !transaction.isInError() )
		{
			return;
		}

		String txFlavor = transaction.getFlavor();
		txFlavor = trim( txFlavor );

		String baseSeriesId = "/transit/txntracker/" + txFlavor + "error";
		Series series = metro.getSeries( baseSeriesId );
		if ( series == null )
		{
			String shortName = transaction.getFlavor();
			if ( shortName.contains( "." ) )
			{
				shortName = shortName.substring( shortName.lastIndexOf( "." ) + 1 );
			}

			// New per-flavor error series take masterTxHistoryLimit as their size.
			series = new TransactionSeries( baseSeriesId, transaction.getFlavor(), "errorTransaction", transaction.getFlavor(), "transactions", masterTxHistoryLimit );
			( ( TransactionSeries ) series ).setHonorInhibited( true );
		}

		if ( series instanceof TransactionSeries )
		{
			series.post( new TransactionMetric( transaction ) );
		}
		else
		{
			logger.log( LogService.LOG_ERROR, "The series found for " + baseSeriesId + " was not of the correct type. Wanted: TransactionSeries, Found: " + series.getClass().getSimpleName() );
		}

		// re-post to all_master_errors (is honor inhibited here too?)
		if ( allMastersErrors != null && transaction.isMasterTransaction() )
		{
			allMastersErrors.post( new TransactionMetric( transaction ) );
		}
		if ( allErrors != null )
		{
			allErrors.post( new TransactionMetric( transaction ) );
		}

	}

	/**
	 * Acts only on transactions that carry the thread snapshot context. Each one is posted to a
	 * per-flavor "eventSnapshot" series sized by globalTrackerSeriesLimit, and then to the All and
	 * Root event snapshot series.
	 */
	public void processTxnPostClosedEvent( final BaseTransaction transaction ) {
		if ( transaction.getContext( "com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.ThreadSnapshotContext" ) == null )
		{
			return;
		}

		final String flavor = transaction.getFlavor();
		String baseSeriesId = "/transit/txntracker/" + flavor;
		// Only trailing slashes are stripped here, so "JDBCRequest/" gives
		// "/transit/txntracker/JDBCRequest/eventSnapshot".
		while ( baseSeriesId.endsWith( "/" ) )
		{
			baseSeriesId = baseSeriesId.substring( 0, baseSeriesId.length() - 1 );
		}

		String threadSnapshot = baseSeriesId + "/eventSnapshot";
		String shortName = flavor;
		if ( shortName.contains( "." ) )
		{
			shortName = shortName.substring( shortName.lastIndexOf( "." ) + 1 );
		}
		TransactionSeries globalThreadSnapshot = getOrCreateThreadSnapshotSeries( globalTrackerSeriesLimit, threadSnapshot, shortName, flavor );

		// The same metric object is posted to every series.
		TransactionMetric<BaseTransaction> metric = new TransactionMetric<BaseTransaction>( transaction );
		globalThreadSnapshot.post( metric );
		if ( allThreadSnapshots != null )
		{
			allThreadSnapshots.post( metric );
		}
		if ( allMastersThreadSnapshots != null && transaction.isMasterTransaction() )
		{
			allMastersThreadSnapshots.post( metric );
		}
	}

	/**
	 * Normalizes a flavor for use as a path segment: leading and trailing '/' are removed and
	 * exactly one is appended. "/a/b/" becomes "a/b/", and an empty or all-slash string becomes
	 * "/".
	 */
	private String trim( String string ) {
		String ret = string;
		while ( ret.startsWith( "/" ) )
		{
			ret = ret.substring( 1 );
		}
		while ( ret.endsWith( "/" ) )
		{
			ret = ret.substring( 0, ret.length() - 1 );
		}
		return ret + "/";
	}

	/**
	 * Evaluated once at class load; the memory series are fed only when this is true.
	 */
	private static final boolean isAtLeastJava7 = JavaUtils.isAtLeastJava7();

	/**
	 * Posts every closed transaction to its per-flavor slow and slowest series and to the All slow
	 * and slowest series, and masters also to the Root ones. A memory delta, when present, is
	 * posted to the memory series as well.
	 */
	private void _txnClose_MetroLink( final BaseTransaction transaction ) {

		if ( metro == null )
		{
			if(metroService == null) return;
			metro = metroService.service();
		}

		String flavor = transaction.getFlavor();
		String baseSeriesId = "/transit/txntracker/" + flavor;
		// Trailing '/' is stripped so the "/slow" and "/slowest" suffixes do not produce a double
		// slash.
		while ( baseSeriesId.endsWith( "/" ) )
		{
			baseSeriesId = baseSeriesId.substring( 0, baseSeriesId.length() - 1 );
		}

		String slow = baseSeriesId + "/slow";
		String slowest = baseSeriesId + "/slowest";

		String shortName = flavor;
		if ( shortName.contains( "." ) )
		{
			shortName = shortName.substring( shortName.lastIndexOf( "." ) + 1 );
		}

		// Grab the slowest (global)
		SlowestPostSeries globalSlowest = getOrCreateSlowestPostSeries( globalTrackerSeriesLimit, slowest, shortName, flavor );

		// Grab the slow (global)
		SlowPostSeries globalSlow = getOrCreateSlowPostSeries( globalTrackerSeriesLimit, slow, shortName, flavor, globalSlowThresholdLimit * 1000 );

		// The slow threshold applies only when a per-flavor series is first created; for example,
		// globalSlowThresholdLimit 8 gives 8000. After that, updateTransactionSeries resets it.
		TransactionMetric<BaseTransaction> metric = new TransactionMetric<BaseTransaction>( transaction );
		globalSlow.post( metric );
		globalSlowest.post( metric );


		if ( allSlow != null )
		{
			allSlow.post( metric );
		}
		if ( allSlowest != null )
		{
			allSlowest.post( metric );
		}

		if ( transaction.isMasterTransaction() )
		{
			if ( allMastersSlow != null )
			{
				allMastersSlow.post( metric );
			}
			if ( allMastersSlowest != null )
			{
				allMastersSlowest.post( metric );
			}
		}


		ThreadMemorySnapshot tmsd = transaction.getThreadMemorySnapshotDelta();

		// A missing delta or a negative allocated byte count skips every memory series for this
		// transaction.
		if ( isAtLeastJava7 && tmsd != null && tmsd.getAllocatedBytes() >= 0 )
		{
			MemoryPostSeries memorySeries = getOrCreateMemoryPostSeries( globalTrackerSeriesLimit, baseSeriesId + "/memory", shortName, flavor );

			memorySeries.post( metric );

			if ( allMemory != null )
			{
				allMemory.post( metric );
			}

			if ( transaction.isMasterTransaction() && allMastersMemory != null )
			{
				allMastersMemory.post( metric );
			}
		}

	}

	/**
	 * Returns the Metro series with this id if one exists, else constructs a new one labelled
	 * "<short> - Memory". An existing series under the id must be a MemoryPostSeries, or the cast
	 * throws ClassCastException.
	 */
	private MemoryPostSeries getOrCreateMemoryPostSeries( int limit, String id, String shortFlavour, String flavour ) {

		if ( metro == null )
			metro = metroService.service();

		MemoryPostSeries series = ( MemoryPostSeries ) metro.getSeries( id );
		if ( series != null )
		{
			return series;
		}

		series = new MemoryPostSeries( id, shortFlavour + " - Memory", shortFlavour + " - Memory", "This series tracks transactions of flavor " + flavour + " where the memory usage is greater than previously run.", "Txns", limit );

		return series;
	}

	/**
	 * Posts the transaction to every series name it carries. A name with no existing series gets a
	 * new TransactionSeries of size 30 with unit "ms" and numeric aggregators enabled.
	 */
	private void _txnClose_MetroLink_Custom( final BaseTransaction transaction ) {

		// the transaction can name one or more custom series to be posted to; these are created if
		// they are not there.
		List<String> metroSeriesNames = transaction.getMetroSeries();
		for ( String seriesStem : metroSeriesNames )
		{
			// Uses metro without a null check; _txnClose resolves it before calling this method.
			Series<BaseTransaction> globalSeries = ( Series<BaseTransaction> ) metro.getSeries( seriesStem );
			if ( globalSeries == null )
			{
				globalSeries = new TransactionSeries( seriesStem, seriesStem, seriesStem, seriesStem, "ms", 30 );
				( ( TransactionSeries ) globalSeries ).enableNumericAggregators();
			}

			globalSeries.post( new TransactionMetric<BaseTransaction>( transaction ) );

		}



	}



	/**
	 * Same lookup-or-construct pattern as the memory helper, with "<short> - Slowest" labels; the
	 * id must not already belong to a different series type.
	 */
	private SlowestPostSeries getOrCreateSlowestPostSeries( int seriesLimit, String seriesId, String shortFlavour, String flavour ) {
		if ( metro == null )
			metro = metroService.service();

		SlowestPostSeries series = ( SlowestPostSeries ) metro.getSeries( seriesId );
		if ( series != null )
		{
			return series;
		}
		series = new SlowestPostSeries( seriesId, shortFlavour + " - Slowest", shortFlavour + " - Slowest", "This series tracks transactions of flavor " + flavour + " whose duration is longer than that of previously-run transactions.", "Txns", seriesLimit );

		return series;

	}

	/**
	 * The threshold is passed only to a newly constructed series; an existing series is returned
	 * with its current threshold.
	 */
	private SlowPostSeries getOrCreateSlowPostSeries( int seriesLimit, String seriesId, String shortFlavour, String flavour, long threshold ) {
		if ( metro == null )
			metro = metroService.service();

		SlowPostSeries series = ( SlowPostSeries ) metro.getSeries( seriesId );
		if ( series != null )
		{
			return series;
		}
		series = new SlowPostSeries( seriesId, shortFlavour + " Slow", shortFlavour + " Slow", "This series tracks transactions of flavor " + flavour + " whose duration is longer than a given threshold value.", "Txns", seriesLimit, threshold );

		return series;

	}

	/**
	 * Error series are plain TransactionSeries labelled "<short> - Error"; the same cast rule
	 * applies to an existing id.
	 */
	private TransactionSeries getOrCreateErrorPostSeries( int seriesLimit, String seriesId, String shortFlavour, String flavour ) {
		if ( metro == null )
			metro = metroService.service();

		TransactionSeries series = ( TransactionSeries ) metro.getSeries( seriesId );
		if ( series != null )
		{
			return series;
		}
		series = new TransactionSeries( seriesId, shortFlavour + " - Error", shortFlavour + " - Error", "This series tracks transactions of flavor " + flavour + " who is responsible for throwing an unhandled exception.", "Txns", seriesLimit );

		return series;

	}

	/**
	 * Event snapshot series are plain TransactionSeries labelled "<short> - Event Snapshot".
	 */
	private TransactionSeries getOrCreateThreadSnapshotSeries( int seriesLimit, String seriesId, String shortFlavour, String flavour ) {
		if ( metro == null )
			metro = metroService.service();

		TransactionSeries series = ( TransactionSeries ) metro.getSeries( seriesId );
		if ( series != null )
		{
			return series;
		}
		series = new TransactionSeries( seriesId, shortFlavour + " - Event Snapshot", shortFlavour + " - Event Snapshot", "This series tracks transactions of flavor " + flavour + " that have an event snapshot.", "Txns", seriesLimit );

		return series;

	}

	/**
	 * Recency order for compiled filters, oldest at the head; it is kept in step with filterCache
	 * under the filterCache lock.
	 */
	private LinkedList<Filter> filterLru = new LinkedList<Filter>();

	private HashMap<String, Filter> filterCache = new HashMap<String, Filter>();

	/**
	 * Upper bound on cached compiled filters before the oldest are evicted.
	 */
	private static final int filterCacheMax = 200;
	/**
	 * Built at the end of activate; the interposed stream methods add it at most once per call to
	 * the transaction being wrapped.
	 */
	private TransactionStreamInterposerFinisher finisher;

	/**
	 * Compiles the LDAP-style query once and caches it. A hit moves the filter to the tail of the
	 * LRU list; a miss compiles, stores and evicts from the head past 200 entries. The filter then
	 * drives a visitor over the transactions selected by flags.
	 */
	private List<BaseTransaction> _locateByProperty( final String query, short flags ) throws TransitFilterSyntaxException {
		Filter filter;
		// Both the map and the list are plain collections, so every read and update happens inside
		// this block.
		synchronized ( filterCache )
		{
			if ( filterCache.containsKey( query ) )
			{
				filter = filterCache.get( query );
				filterLru.remove( filter );
				filterLru.addLast( filter );
			}
			else
			{
				try
				{
					// createFilter parses RFC 1960 syntax; invalid text becomes
					// TransitFilterSyntaxException, carrying the query.
					filter = context.getBundleContext().createFilter( query );
				}
				catch ( InvalidSyntaxException e )
				{
					throw new TransitFilterSyntaxException( "Syntax incorrect for query '" + query + "'.", e );
				}
				// The entry is stored under the compiled filter's string form, and eviction
				// removes by that same string.
				filterCache.put( filter.toString(), filter );
				filterLru.addLast( filter );
				if ( filterLru.size() > filterCacheMax )
				{
					while ( filterLru.size() > filterCacheMax )
					{
						Filter removed = filterLru.removeFirst();
						filterCache.remove( removed.toString() );
					}
				}
			}
		}

		final RFC1960PropertiesFilterVisitor visitor = new RFC1960PropertiesFilterVisitor( filter );
		universalQuery( visitor, flags );
		return visitor.retrieve();
	}

	/**
	 * Bits 1 and 2 tell the visitor to collect active and historical transactions of the flavor;
	 * the full flags also go to universalQuery, which needs bit 4 or 8 to visit anything.
	 */
	private List<BaseTransaction> _query( String flavor, short queryFlags, Comparator<BaseTransaction> comparator, IVisitorCustomizer customizer ) {

		// bit 1 = active, bit 2 = historical
		boolean active = ( queryFlags & 1 ) == 1;
		boolean historical = ( queryFlags & 2 ) == 2;

		final CollectFlavoredTransactionsVisitor visitor = new CollectFlavoredTransactionsVisitor( flavor, active, historical );

		if ( customizer != null )
		{
			visitor.setCustomizer( customizer );
		}

		universalQuery( visitor, queryFlags );

		// A supplied comparator sorts the list returned by the visitor in place.
		if ( comparator != null )
		{
			List<BaseTransaction> list = visitor.retrieve();
			Collections.sort( list, comparator );
			return list;
		}
		else
		{
			return visitor.retrieve();
		}
	}

	private List<BaseTransaction> _locateByProperty( final String idPath, Object value, short queryFlags ) {

		final SimplePropertiesVisitor visitor = new SimplePropertiesVisitor( idPath, value );
		universalQuery( visitor, queryFlags );
		return visitor.retrieve();

	}

	/**
	 * With both master (4) and sub (8) bits set, it returns every flavor ever assigned an id,
	 * ignoring the active and historical bits. Otherwise it collects flavors from the visited
	 * transactions. Either way the two aggregate names are added.
	 */
	public Set<String> getFlavors( short queryFlags ) {

		// bit 4 = master transactions, bit 8 = sub transactions
		final boolean B_MASTER = ( queryFlags & 4 ) == 4;
		final boolean B_SUB = ( queryFlags & 8 ) == 8;

		if ( B_MASTER && B_SUB )
		{
			final Set<String> flavors = new HashSet<String>( perFlavorTransactionIds.keySet() );
			flavors.add( "All Transactions" );
			flavors.add( "Root Transactions" );
			return flavors;
		}

		// The visitor's result set is mutated directly to add the two aggregate names.
		final FlavorVisitor flavorVisitor = new FlavorVisitor();
		universalQuery( flavorVisitor, queryFlags );
		final Set flavors = flavorVisitor.retrieve();
		flavors.add( "All Transactions" );
		flavors.add( "Root Transactions" );
		return flavors;

	}

	/**
	 * Collects the subflavors of transactions matching flavor within the scope chosen by
	 * queryFlags.
	 */
	public Set<String> getSubFlavors( short queryFlags, final String flavor ) {
		final SubFlavorVisitor flavorTypeVisitor = new SubFlavorVisitor();

		// "All Transactions" admits every transaction, and "Root Transactions" admits masters. Any
		// other name admits only an exact flavor match, so a non-master under "Root Transactions"
		// is rejected unless its flavor equals that name.
		flavorTypeVisitor.setCustomizer( new IVisitorCustomizer()
		{
			public boolean allow( BaseTransaction txn ) {
				if ( flavor.equals( "All Transactions" ) )
				{
					return true;
				}
				if ( flavor.equals( "Root Transactions" ) && txn.isMasterTransaction() )
				{
					return true;
				}
				return txn.getFlavor().equals( flavor );
			}
		} );

		universalQuery( flavorTypeVisitor, queryFlags );

		return flavorTypeVisitor.retrieve();
	}

	/**
	 * The flags must select at least one of active (1) or historical (2) and at least one of
	 * masters (4) or subs (8), otherwise the visitor is never called. For example, 5 (1|4) visits
	 * only active masters, and 10 (2|8) visits the descendants of historical entries.
	 */
	private void universalQuery( final IVisitor<Collection<BaseTransaction>, ?> visitor, short queryFlags ) {

		// bits: 1 = active, 2 = historical, 4 = masters, 8 = subs
		boolean historical = ( queryFlags & 2 ) == 2;
		boolean active = ( queryFlags & 1 ) == 1;

		boolean masters = ( queryFlags & 4 ) == 4;
		boolean subs = ( queryFlags & 8 ) == 8;

		if ( !historical && !active )
		{
			return;
		}
		if ( !masters && !subs )
		{
			return;
		}

		if ( active )
		{

			if ( masters )
			{
				// Active masters are handed over as one collection, while subs are reached by
				// walking each master's children recursively.
				visitor.visit( activeMasters.values() );
			}

			if ( subs )
			{
				for ( BaseTransaction txn : activeMasters.values() )
				{
					txn.visitChildrenRecursive( visitor );
				}
			}

		}

		if ( historical )
		{

			// master
			if ( masters )
			{
				// History holds wrapped counts, so masters are unwrapped into a temporary list
				// before a single visit.
				final Collection<BaseTransaction> tempHistoryList = new LinkedList<BaseTransaction>();
				for ( TransactionCount wrapper : historicalTransactionsMap.values() )
				{
					if ( wrapper.getTransaction().isMasterTransaction() )
					{
						tempHistoryList.add( wrapper.getTransaction() );
					}
				}
				visitor.visit( tempHistoryList );
			}

			// sub
			if ( subs )
			{
				// Children are walked from every history entry, master or not, so a transaction
				// held as a child of more than one entry can be visited more than once.
				for ( TransactionCount wrapper : historicalTransactionsMap.values() )
				{
					wrapper.getTransaction().visitChildrenRecursive( visitor );
				}
			}
		}
	}

	/**
	 * Gets the interposed output stream.
	 * 
	 * @param outputStream - the {@link OutputStream}
	 * @param mimeType - the mime type of the stream
	 * @return the interposed output stream
	 */
	private OutputStream _getInterposedOutputStream( OutputStream outputStream, String mimeType ) {
		// Each factory sees the stream returned by the previous one, so the final stream is
		// wrapped by every interposer that accepted it, in tracker order.
		OutputStream currentOs = outputStream;
		try
		{
			final BaseTransaction currentTxn = getActiveTransaction();
			final Object[] serviceObjects = interposerFactoryTracker.getServices();
			// No tracked factories means the original stream is returned unchanged.
			if ( serviceObjects == null ) return outputStream;
			boolean finisherAdded = false;
			for ( Object serviceObject : serviceObjects )
			{
				final ITransactionStreamInterposer interposer = ( ( ITransactionStreamInterposerFactory ) serviceObject ).getOutputInterposer( currentTxn, currentOs, mimeType );
				if ( interposer != null )
				{
					// The finisher is attached once, and only when at least one interposer accepts
					// the stream.
					if ( !finisherAdded )
					{
						currentTxn.addCallback( finisher );
						finisherAdded = true;
					}
					interposer.starting( currentTxn, currentOs, mimeType );
					ITransactionStreamInterposer.IWrappedIO ws = interposer.getWrappedIO( currentTxn );

					// An interposer that returns no wrapped IO leaves the current stream as it is,
					// but its starting call has already run.
					if ( ws != null )
					{
						currentOs = ws.getWrappedOutputStream();
					}
				}
			}
		}
		catch ( Throwable t )
		{
			// Any failure during chaining discards all wrapping and returns the caller's original
			// stream.
			logger.log( LogService.LOG_WARNING, "While getting interposed output streams", t );
			return outputStream;
		}

		return currentOs;
	}

	/**
	 * Gets the interposed input stream.
	 * 
	 * @param inputStream - the {@link InputStream}
	 * @param mimeType - the mime type of the stream
	 * @return the interposed input stream
	 */
	private InputStream _getInterposedInputStream( InputStream inputStream, String mimeType ) {
		// Same chaining as the output variant, but with no active transaction on the thread the
		// original stream is returned before any factory is consulted.
		InputStream currentIs = inputStream;
		try
		{
			final BaseTransaction txn = getActiveTransaction();
			if ( txn != null )
			{
				final Object[] serviceObjects = interposerFactoryTracker.getServices();
				if ( serviceObjects == null ) return inputStream;
				boolean finisherAdded = false;
				for ( Object serviceObject : serviceObjects )
				{
					final ITransactionStreamInterposer interposer = ( ( ITransactionStreamInterposerFactory ) serviceObject ).getInputInterposer( txn, currentIs, mimeType );
					if ( interposer != null )
					{
						if ( !finisherAdded )
						{
							txn.addCallback( finisher );
							finisherAdded = true;
						}
						interposer.starting( txn, currentIs, mimeType );
						final ITransactionStreamInterposer.IWrappedIO ws = interposer.getWrappedIO( txn );

						if ( ws != null )
						{
							currentIs = ws.getWrappedInputStream();
						}
					}
				}
			}
		}
		catch ( Throwable t )
		{
			logger.log( LogService.LOG_WARNING, "While getting interposed input streams", t );
			return inputStream;
		}

		return currentIs;
	}

	// ** MBean Registration ** \\
	private ObjectInstance mbean = null;

	/**
	 * Registers a JMXTransit MBean on the platform server; any failure is ignored and leaves mbean
	 * null, so deregisterMBeans does nothing.
	 */
	private void registerMBeans() {
		try
		{
			// Get the MBeanServer
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

			ObjectName name = new ObjectName( "com.valbevan.apm.transit:type=JMXTransitMBean" );

			mbean = mbs.registerMBean( new JMXTransit(), name );
		}
		catch ( Exception e )
		{

		}
	}

	/**
	 * Unregisters by the ObjectName captured at registration; errors are ignored so deactivation
	 * can continue.
	 */
	private void deregisterMBeans() {
		if ( mbean != null )
		{
			try
			{
				// Get the MBeanServer
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				mbs.unregisterMBean( mbean.getObjectName() );
			}
			catch ( Exception e )
			{
			}
		}

	}

	/**
	 * Gate rejections and timeouts propagate to the caller. Any other failure is logged, the
	 * transaction is marked GD_ERROR under "/_Guard/Status", and the method returns normally so
	 * the transaction is let through.
	 */
	public void runGateChain( BaseTransaction transaction ) throws GateRejectionException, GateTimeoutException {

		try
		{
			gateManager.runGateChain( transaction );
		}
		catch ( GateTimeoutException e )
		{
			throw e;
		}
		catch ( GateRejectionException e )
		{
			throw e;
		}
		catch ( Throwable t )
		{
			// The logger is copied to a local first because unbindLogger can null the field
			// concurrently.
			LogService logger = this.logger;
			if ( logger != null )
			{
				logger.log( LogService.LOG_ERROR, "An error has occurred while processing the Crash Protection rules, the request will bypass Crash Protection.", t );
			}
			try
			{
				transaction.setProperty( "/_Guard/Status", ETransactionGuardStatus.GD_ERROR );
			}
			catch ( Throwable e )
			{
				// suppressed
			}
		}

	}


	/**
	 * Synchronized so that two configuration events cannot interleave their resizing. Events on
	 * other topics are ignored.
	 */
	@Override
	public synchronized void handleEvent( Event event ) {

		if ( event.getTopic().equals( "transitConfig" ) )
		{

			/* First do the request series as they are not created using a common method */
			long slowThreshold = configuration.getIntValue( "metrics.slow_threshold" ) * 1000;
			// These are the same settings setupOurSeries read, applied here to the existing series
			// objects instead of building new ones.
			int historySize = configuration.getIntValue( "request.history" );
			int slowLongSize = configuration.getIntValue( "metrics.longest_queue_size" );

			fusionRequestHistorySeries.setSize( historySize );
			slowFusionRequest.setSize( slowLongSize );
			slowFusionRequest._setThreshold( slowThreshold );
			slowestFusionRequest.setSize( slowLongSize );
			errorFusionRequest.setSize( slowLongSize );
			threadSnapshotFusionRequest.setSize( slowLongSize );

			/* Repeat for jdbc */
			slowThreshold = configuration.getIntValue( "jdbc.slow.threshold" ) * 1000;
			historySize = configuration.getIntValue( "jdbc.history.size" );
			slowLongSize = configuration.getIntValue( "metrics.longest_jdbc_queue_size" );

			jdbcRequestHistorySeries.setSize( historySize );
			slowJdbcRequest.setSize( slowLongSize );
			slowJdbcRequest._setThreshold( slowThreshold );
			slowestJdbcRequest.setSize( slowLongSize );
			errorJdbcRequest.setSize( slowLongSize );
			threadSnapshotJdbcRequest.setSize( slowLongSize );

			// As in setupOurSeries, the Root and All groups take the JDBC history and queue sizes
			// held in the reused variables.
			allMasters.setSize( historySize );
			allMastersErrors.setSize( slowLongSize );
			allMastersThreadSnapshots.setSize( slowLongSize );
			allMastersMemory.setSize( slowLongSize );
			allMastersSlow.setSize( slowLongSize );
			allMastersSlowest.setSize( slowLongSize );

			all.setSize( historySize );
			allErrors.setSize( slowLongSize );
			allThreadSnapshots.setSize( slowLongSize );
			allMemory.setSize( slowLongSize );
			allSlow.setSize( slowLongSize );
			allSlowest.setSize( slowLongSize );

			// The per-master limit is set here and again by setupStrategies just below.
			perMasterTxLimit = configuration.getIntValue( "transaction.sub.limit" );

			// Both naming services are replaced with new instances, so callers holding an old
			// reference keep the previous settings.
			autoApplicationNaming = configuration.getBooleanValue( "application.auto_naming" );
			applicationNamingService = new ApplicationNamingServiceImpl( configuration.getBooleanValue( "application.auto_naming" ), configuration.getStringValue( "application.name" ) );
			autoTransactionNaming = configuration.getBooleanValue( "transaction.auto_naming" );
			transactionNamingService = new TransactionNamingServiceImpl( autoTransactionNaming, configuration.getStringValue( "transaction.name" ) );

			// Setup the Strategies
			setupStrategies();


			// Runs last so the new history limits also reach the series that were created on the
			// close path.
			updateTransactionSeries();

		}
	}

	/**
	 * Re-reads the global limits and applies them to every Metro TransactionSeries under
	 * "/transit/txntracker/" except those whose id starts with the WebRequest or JDBCRequest
	 * prefix. Slow, slowest and memory series get the tracker limit, and slow series also get the
	 * new threshold in milliseconds. Every other series gets the history limit.
	 */
	private void updateTransactionSeries() {
		masterTxHistoryLimit = configuration.getIntValue( "transaction.history.limit" );
		globalTrackerSeriesLimit = configuration.getIntValue( "transaction.history.slow.limit" );
		globalSlowThresholdLimit = configuration.getIntValue( "transaction.history.slow.threshold" );

		String webRequestKey = "/transit/txntracker/WebRequest";
		String jdbcRequest = "/transit/txntracker/JDBCRequest";
		IMetro service = metroService.service();
		List<Series<?>> allSeries = service.getAllSeries();
		for ( Series<?> series : allSeries )
		{
			if ( !( series instanceof TransactionSeries ) )
			{
				continue;
			}
			String id = series.getId();
			// The prefix test also excludes any flavor whose id merely begins with those strings,
			// for example "/transit/txntracker/WebRequestX".
			if ( !id.startsWith( "/transit/txntracker/" ) || id.startsWith( webRequestKey ) || id.startsWith( jdbcRequest ) )
			{
				continue;
			}

			// the stats series {slowest, slow and memory} use the tracker limit, the rest the history limit
			if ( ( series instanceof SlowestPostSeries || series instanceof SlowPostSeries || series instanceof MemoryPostSeries ) )
			{
				series.setSize( globalTrackerSeriesLimit );

				if ( series instanceof SlowPostSeries )
				{
					SlowPostSeries sps = ( SlowPostSeries ) series;
					sps._setThreshold( globalSlowThresholdLimit * 1000 );
				}

			}
			else
			{
				// History, error and event snapshot series all land here and share
				// masterTxHistoryLimit.
				series.setSize( masterTxHistoryLimit );
			}

		}
	}


	/**
	 * Flags 3 selects both active (1) and historical (2) transactions, with no flavor restriction.
	 */
	public ISystemLoad getSystemLoad() {
		return new SystemLoadComputer( this, null, ( short ) 3 ).compute();
	}


	public ISystemLoad getSystemLoad( String flavor, short flags ) {
		return new SystemLoadComputer( this, flavor, flags ).compute();
	}

	public IApplicationNamingService getApplicationNamingService() {
		return applicationNamingService;
	}

	public ITransactionNamingService getTransactionNamingService() {
		return transactionNamingService;
	}

	/**
	 * A copy-on-write set, so duplicate listeners are stored once and readers can iterate while
	 * the tracker adds or removes entries.
	 */
	private final Collection<ITransactionLifecycleListener> listeners = new CopyOnWriteArraySet<ITransactionLifecycleListener>();

	/**
	 * Returns the live set, not a copy.
	 */
	public Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners() {
		return listeners;
	}

	/**
	 * Returning null tells the ServiceTracker not to track the reference, so a service that cannot
	 * be obtained is neither added nor later removed.
	 */
	public synchronized Object addingService( ServiceReference reference ) {
		final ITransactionLifecycleListener object = ( ITransactionLifecycleListener ) context.getBundleContext().getService( reference );

		if ( object == null )
		{
			return object;
		}

		listeners.add( object );

		return object;
	}

	public void modifiedService( ServiceReference reference, Object service ) {
	}

	/**
	 * Synchronized with addingService so that adding and removing the same listener cannot
	 * interleave.
	 */
	public synchronized void removedService( ServiceReference reference, Object service ) {
		listeners.remove( service );
		// On deactivation the context is already cleared; the framework releases those at bundle stop.
		if ( context != null ) context.getBundleContext().ungetService( reference );
	}

	public void addAsyncTransaction( Object key, BaseTransaction baseTransaction ) {
		asyncTransactions.put( key, baseTransaction );
	}

	/**
	 * Removes as it returns, so a second call with the same key yields null.
	 */
	public BaseTransaction getAsyncTransaction( Object key ) {
		return asyncTransactions.remove( key );
	}

	/**
	 * Returns a new configuration object on each call.
	 */
	public ITxnConfiguration getConfiguration() {

		return TxnConfigurationFactory.getNewConfiguration();
	}


	// / ** END LOCAL STUFF ** \\

	// ** LOCAL PROPERTIES ** \\

	private Configuration config;
	/**
	 * Also serves as the lock object for _generateId; it is replaced only in doStartupIdentifiers.
	 */
	protected UUID txDomainId;
	private UUID txSessionId;
	/**
	 * Last id handed out in the current session; it is reset to 0 on startup, on shutdown and when
	 * it reaches Long.MAX_VALUE.
	 */
	private long transactionId;

	/* Bundle service binding methods */

	protected void bindLogger( final LogService logger ) {
		this.logger = logger;
	}

	protected void unbindLogger( final LogService service ) {
		// Clears the field only when the departing service is the one held, so a replacement bound
		// first is not lost.
		if ( this.logger == service )
		{
			logger = null;
		}
	}

	protected void bindConfigAdmin( final ConfigurationAdmin configAdmin ) {
		this.configAdmin = configAdmin;
	}

	protected void unbindConfigAdmin( final ConfigurationAdmin admin ) {
		if ( configAdmin == admin )
		{
			configAdmin = null;
		}
	}

	protected void bindMetroService( final IMetroService metroService ) {
		this.metroService = metroService;
	}

	protected void unbindMetroService( final IMetroService service ) {
		if ( metroService == service )
		{
			metroService = null;
		}
	}

	protected void bindEventAdmin( final EventAdmin eventAdmin ) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin( final EventAdmin admin ) {
		if ( eventAdmin == admin )
		{
			eventAdmin = null;
		}
	}

	protected void bindGateManager( final ITransitGateManager gateManager ) {
		this.gateManager = gateManager;
	}

	protected void unbindGateManager( final ITransitGateManager manager ) {
		if ( this.gateManager == manager )
		{
			this.gateManager = null;
		}
	}

	protected void bindConfiguration( final IConfiguration configuration ) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration( final IConfiguration configuration ) {
		if ( this.configuration == configuration )
		{
			this.configuration = null;
		}
	}

	/* End of bind methods */
}
