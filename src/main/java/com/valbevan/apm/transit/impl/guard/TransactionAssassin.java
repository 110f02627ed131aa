/*
 * Forcibly ends the thread running a given transaction. kill finds the live thread by the
 * transaction's thread id and checks that the thread still runs that same transaction as its
 * active master, then suspends it. If the thread holds ownable synchronizers and configuration
 * forbids killing in that case, it is resumed untouched; otherwise the optional pre-abort stage
 * runs and the thread is stopped with Thread.stop. Held locks are recorded on the transaction as a
 * context whichever way that decision goes. The outcome shows in the transaction status and the
 * debug log.
 */
package com.valbevan.apm.transit.impl.guard;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.guard.ITransactionPreAbortStage;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;
import org.osgi.service.log.LogService;

public class TransactionAssassin {

	private final BaseTransaction txn;
	private static final long THREAD_INTURRUPT_WAIT_TIME = 1000;
	/**
	 * Id of the context added to the transaction when its thread holds locks.
	 */
	private static final String LOCKS = "TRANSIT_AUDIT";
	private LogService log;
	private ITransit transit;
	private ITransactionPreAbortStage preAbortStage = null;
	private IConfiguration config;

	public TransactionAssassin( BaseTransaction txn, LogService log, ITransit transit, ITransactionPreAbortStage preAbortStage, IConfiguration config)
	{
		this.txn = txn;
		this.log = log;
		this.transit = transit;
		this.preAbortStage = preAbortStage;
		this.config = config;
	}


	public void kill()
	{
		this.log.log(LogService.LOG_DEBUG, "TransactionAssassin -> " + this.txn.getFullTransactionId() + " -> Killing.");
		// Linear scan over all live threads; null means the thread has already ended.
		final Thread thread = findThreadById( this.txn.getThreadId() );
		if ( thread == null ) {
			this.log.log(LogService.LOG_DEBUG, "TransactionAssassin -> " + this.txn.getFullTransactionId() + " -> Thread gone.");
			return;
		}
		BaseTransaction txnOnThread = transit.getActiveMasterTransaction( thread );
		// Identity comparison: the thread is stopped only while it still runs this exact
		// transaction object, so a later transaction reusing the thread is not killed.
		if ( txnOnThread != txn ) {
			// The thread in question has already been recycled to a different transaction.
			this.log.log(LogService.LOG_DEBUG, "TransactionAssassin -> " + this.txn.getFullTransactionId() + " -> Thread already recycled to a new transaction."); 
			return;
		}
		this.txn._setStatus( ETransactionStatus.KILL_PENDING );
		boolean suspended = false;
		
		try
		{
			// Suspending freezes the thread so the lock check and the stop act on a stable state;
			// suspended records whether a resume is owed on failure.
			thread.suspend();
			suspended = true;

			// Ownable synchronizers are java.util.concurrent locks such as ReentrantLock; a
			// stopped thread does not release them the way it releases monitors.
			if ( hasOwnableSynchronizers( thread, txnOnThread) ){
				this.log.log(LogService.LOG_DEBUG, "TransactionAssassin -> " + this.txn.getFullTransactionId() + " -> Thread owns one or more Lock objects - can't kill."); 
				this.txn._setStatus( ETransactionStatus.KILL_FAILED );
				thread.resume();
			}
			else
			{
				// The stage's return value is ignored; the thread is stopped either way.
				this.doCustomPreAbortStage();
				thread.stop();
				
				try {
					// Waits at most 500 ms; the alive check below reports the result either way.
					thread.join(500); // Give the thread a moment to die.
				} catch ( InterruptedException e2 ) {
					// we already know if we have been killed or not.
				}
			}
			
		} catch ( Exception ex )
		{
			// Any failure is logged. If it happened after suspend, the thread is resumed so it does
			// not stay suspended holding its monitors.
			this.log.log(LogService.LOG_DEBUG, "TransactionAssassin -> " + this.txn.getFullTransactionId() + " " + (ex.getMessage()), ex );
			if ( suspended )
				thread.resume();
		}
		
		// Reached on every path except the two early returns above.
		if ( !thread.isAlive() )
		{
			this.log.log(LogService.LOG_DEBUG, "TransactionAssassin stop txn=" + this.txn.getTransactionId() + " thread=" + thread.getId() + " alive=" + thread.isAlive() );
		}
		else
		{
			this.log.log(LogService.LOG_DEBUG, "TransactionAssassin stop txn=" + this.txn.getTransactionId() + " thread=" + thread.getId() + " alive=" + thread.isAlive() );
		}
	}
	
	@IgnoreJRERequirement
	private boolean hasOwnableSynchronizers( Thread t , BaseTransaction txn)
	{
		// Read on each call; true means the thread is killed even when it holds locks.
		boolean killWithSyncs = this.config.getBooleanValue( "guard.ownables.kill" );
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean( );
		ThreadInfo[] infos;
		try
		{
			// Requests locked synchronizers only; the false flag skips monitor details.
			infos = threadMXBean.getThreadInfo( new long[] { t.getId( ) }, false, true );
		}
		catch ( java.lang.NoSuchMethodError nsme )
		{
			// On a JVM without this overload the thread is treated as holding no locks, so it will
			// be stopped.
			return false;
		}
		if ( infos == null || infos.length != 1 )
			return false;

		// Each held lock becomes a numbered entry after the explanation entry; two locks give
		// "Lock 0" and "Lock 1", and LinkedHashMap keeps that order.
		LockInfo[] locks = infos[ 0 ].getLockedSynchronizers( );
		if ( locks.length > 0 )
		{
			Map<Object, Object> payload = new LinkedHashMap<>();
			
			if ( killWithSyncs )
			{
				payload.put("Transaction Kill Attempted With Ownable Synchronizers", "Although this thread held ownable synchronizers, Transit attempted to kill it." );
			}
			else
			{
				payload.put("Transaction Kill Not Attempted", "Transit did not attempt to kill this thread because it owns synchronizers which would not automatically be released." );
			}
			for ( int i = 0; i < locks.length; i++ )
			{
				LockInfo lock = locks[ i ];
				payload.put("Lock " + i, lock.toString() );

			}
		
			Context lockContext = new Context(LOCKS,"Transit - Locks", payload);
			lockContext.setShortDecoration(null);
			txn.addContext(lockContext);

			// Returns true, meaning do not kill, only when locks exist and killing with them is
			// off.
			return !killWithSyncs;
		}
		return false;
	}
	
	private boolean doCustomPreAbortStage() {
		// Without a stage nothing runs.
		if (preAbortStage == null)
			return false;
		
		return this.preAbortStage.preAbort(this.txn);
	}
	
	private static Thread findThreadById( long threadId )
	{
		// getAllStackTraces is used only for its key set of live threads.
		for ( Thread thread : Thread.getAllStackTraces( ).keySet( ) )
		{
			if ( thread.getId( ) == threadId )
			{
				return thread;
			}
		}
		return null;
	}
}
