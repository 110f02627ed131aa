// Stand-in for the agent's transit API: the transaction tracker service, as the transit bundle offers it.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.api.ex.TransitFilterSyntaxException;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface ITransit
{
	// listeners
	List<ITransactionClosedListener> getClosedListeners();

	Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners();

	void fireTransactionErrorEvent( BaseTransaction txn, Throwable t, Object reason );

	void fireTransactionOpenedEvent( BaseTransaction baseTransaction );

	void processTxnPostClosedEvent( BaseTransaction transaction );

	// building, opening and closing
	BaseTransaction buildTransaction( String flavour, String subflavour, boolean tracked );

	TracingTransaction buildTracingTransaction( String flavour, String subFlavour, boolean tracked, boolean setActive );

	void _setId( BaseTransaction transaction );

	void txnOpen( BaseTransaction transaction );

	void txnOpen( BaseTransaction transaction, ETransactionStatus initialStatus );

	void txnClose( BaseTransaction transaction );

	void txnAddChild( long pid, BaseTransaction child );

	void addAsyncTransaction( Object key, BaseTransaction baseTransaction );

	BaseTransaction getAsyncTransaction( Object key );

	// identity
	UUID getDomainId();

	UUID getSessionId();

	// look-ups and queries
	BaseTransaction getActiveMasterTransaction( Thread forThread );

	BaseTransaction getActiveMasterTransaction();

	List<BaseTransaction> getAllActiveMasterTransactions();

	BaseTransaction getTransaction( long id );

	BaseTransaction getActiveTransaction();

	int getCurrentActiveMasterCount();

	List<BaseTransaction> locateByProperty( String idPath, Object value, short flags );

	List<BaseTransaction> locateByProperty( String query, short flags ) throws TransitFilterSyntaxException;

	List<BaseTransaction> query( String flavor, short queryFlags );

	List<BaseTransaction> query( String flavor, short queryFlags, Comparator<BaseTransaction> comparator, IVisitorCustomizer customizer );

	Set<String> getFlavors( short queryFlags );

	Set<String> getSubFlavors( short queryFlags, String flavor );

	// history
	void addToHistory( BaseTransaction transaction );

	void removeFromHistory( BaseTransaction transaction );

	// storage limits and strategies
	void setPerMasterTransactionLimit( int subTransactions );

	void setPerMasterTransactionLimit( String flavor, int storedTransactions );

	int getPerMasterTxnFlavorLimit( String flavor );

	int getPerFlavorSlowThreshold( String flavor );

	int getPerMasterTxnLimit();

	IStorageStrategy getStorageStrategyFromId( String id );

	IStorageStrategy getStorageStrategyForFlavour( String flavor );

	// renderers, streams, gates
	ITransactionRenderer getRenderer( BaseTransaction transaction );

	ITransactionRenderer getRenderer( String flavour );

	IContextRenderer getRenderer( Context context );

	InputStream getInterposedInputStream( InputStream inputStream, String mimeType );

	OutputStream getInterposedOutputStream( OutputStream outputStream, String mimeType );

	void runGateChain( BaseTransaction transaction ) throws GateRejectionException, GateTimeoutException;

	// load, naming, configuration
	ISystemLoad getSystemLoad();

	ISystemLoad getSystemLoad( String flavor, short flags );

	IApplicationNamingService getApplicationNamingService();

	ITransactionNamingService getTransactionNamingService();

	ITxnConfiguration getConfiguration();
}
