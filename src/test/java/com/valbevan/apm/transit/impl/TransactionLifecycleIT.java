/*
 * Drives the running transit through one thread's nested transactions, a second thread's master,
 * hand-added children, listener callbacks, history retention, queries by flavor and flags,
 * property lookups and the filter cache, checking ids, roll-ups and the order of callbacks. All
 * tests share the transit and metrics store from RunningTransit, so ids and history carry over
 * from one test to the next. Each test closes every transaction it opens, innermost first.
 * Transactions come from open(), which nests each new one under the thread's active transaction.
 */
package com.valbevan.apm.transit.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.apm.metro.api.MetroStore;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionErrorListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransactionOpenedListener;
import com.valbevan.apm.transit.api.ex.TransitFilterSyntaxException;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/** Jobs 2 and 4: the lifecycle runs first, so its transactions take the session's first ids. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransactionLifecycleIT extends RunningTransit {
	/**
	 * Bit flags for query, locateByProperty, getFlavors and getSubFlavors. A transaction is
	 * selected only when both a state bit (ACTIVE, HISTORICAL) and a kind bit (MASTERS, SUBS) are
	 * set, so 15 selects everything and 6 (HISTORICAL | MASTERS) selects only closed masters.
	 */
	private static final short ACTIVE = 1, HISTORICAL = 2, MASTERS = 4, SUBS = 8;
	private static final ETransactionStatus FINISHED = ETransactionStatus.FINISHED;
	private static final String INNER = "LifecycleIT.Inner";

	private final List<ServiceRegistration<?>> registrations = new ArrayList<ServiceRegistration<?>>();
	/**
	 * Copy-on-write because listeners may run on a thread other than the test's, as when the
	 * executor thread closes its master.
	 */
	private final List<String> log = new CopyOnWriteArrayList<String>();

	/**
	 * Runs after every test, so the listeners and event handler of one test never see the next
	 * test's transactions.
	 */
	@After
	public void unregister() {
		for (ServiceRegistration<?> registration : registrations) {
			registration.unregister();
		}
	}

	@Test
	public void aThreadsTransactionsNestCountRollUpAndLeaveTheHistory() throws Exception {
		// each kind of listener with one that throws first
		register(ITransactionOpenedListener.class, t -> { throw new IllegalStateException(); });
		// The throwing listener registered just above does not stop this one: the expected log has
		// an opened entry for each of ids 1 to 4.
		register(ITransactionOpenedListener.class, t -> log.add("opened " + t.getTransactionId()));
		// These are registered out of priority order, yet the expected log has priority 0 before
		// priority 2 on each close. There is no entry from priority 1, which throws without
		// stopping priority 2.
		register(ITransactionClosedListener.class, new Recorder(2));
		register(ITransactionClosedListener.class, new Recorder(1));
		register(ITransactionClosedListener.class, new Recorder(0));
		register(ITransactionErrorListener.class, (t, e, r) -> { throw new IllegalStateException(); });
		register(ITransactionErrorListener.class, (t, e, r) -> log.add("error " + t.getTransactionId() + " " + e.getMessage() + " " + r));
		// Each Recorder gets only the callbacks of the interface it is registered under, so the
		// log holds one lifecycle entry per open and per close, from priority 0.
		register(ITransactionLifecycleListener.class, new Recorder(1));
		register(ITransactionLifecycleListener.class, new Recorder(0));
		final List<Object> announced = new CopyOnWriteArrayList<Object>();
		Hashtable<String, Object> topic = new Hashtable<String, Object>();
		topic.put(EventConstants.EVENT_TOPIC, "com/valbevan/apm/transit/NEW_TRANSACTION_TYPE");
		// Collects the flavor of each new-transaction-type event. The handler may run on another
		// thread, so the test polls for its results further down.
		registrations.add(context.registerService(EventHandler.class, e -> announced.add(e.getProperty("flavor")), topic));

		BaseTransaction web = open("WebRequest");
		BaseTransaction jdbc = open("JDBCRequest");
		BaseTransaction inner = open(INNER);
		assertSame(inner, transit.getActiveTransaction());
		assertSame(web, transit.getActiveMasterTransaction(Thread.currentThread()));
		assertTrue(inner.getParent() == jdbc && jdbc.getParent() == web);
		// Transaction ids count across all flavors (1, 2, 3), while flavor ids count within each
		// flavor, so each first of its flavor gets 1.
		assertEquals(Arrays.asList(1L, 2L, 3L, 1L, 1L, 1L), Arrays.asList(web.getTransactionId(), jdbc.getTransactionId(),
				inner.getTransactionId(), web.getFlavorTransactionId(), jdbc.getFlavorTransactionId(), inner.getFlavorTransactionId()));

		// a master of another thread stands apart
		ExecutorService second = Executors.newSingleThreadExecutor();
		// No transaction is active on the executor's thread, so this one becomes a master with no
		// parent. It gets global id 4 and flavor id 2, as the second WebRequest.
		final BaseTransaction other = second.submit(() -> open("WebRequest")).get();
		// Masters are looked up by thread, so the executor's thread object is fetched through the
		// executor itself.
		assertSame(other, transit.getActiveMasterTransaction(second.submit(Thread::currentThread).get()));
		assertEquals(Arrays.asList(null, 4L, 2L), Arrays.asList(other.getParent(), other.getTransactionId(), other.getFlavorTransactionId()));
		assertEquals(2, transit.getCurrentActiveMasterCount());
		assertEquals(new HashSet<BaseTransaction>(Arrays.asList(web, other)), new HashSet<BaseTransaction>(transit.getAllActiveMasterTransactions()));
		// Closed on the thread that opened it. This is the first close in the expected log (id 4).
		second.submit(() -> other.close(FINISHED)).get();
		second.shutdown();
		assertEquals(Collections.singletonList(web), transit.getAllActiveMasterTransactions());

		Object key = new Object();
		transit.addAsyncTransaction(key, jdbc);
		assertSame(jdbc, transit.getAsyncTransaction(key));
		// getAsyncTransaction hands the transaction out once and then forgets the key.
		assertNull(transit.getAsyncTransaction(key));

		BaseTransaction handed = new BaseTransaction(INNER, true, false);
		// Adding a never-opened transaction under web's id gives it the next id (5) and its
		// flavor's next id (2). It is attached after jdbc and finished there, without becoming the
		// active transaction.
		transit.txnAddChild(web.getTransactionId(), handed);
		assertEquals(Arrays.asList(jdbc, handed), web.getChildren());
		assertEquals(Arrays.asList(5L, 2L), Arrays.asList(handed.getTransactionId(), handed.getFlavorTransactionId()));
		assertTrue(handed.getParent() == web && handed.isFinished() && handed.getStatus() == FINISHED);
		BaseTransaction stray = new BaseTransaction(INNER, true, false);
		// An id that names no transaction changes nothing: the stray keeps id 0, no parent and its
		// unfinished state.
		transit.txnAddChild(Long.MAX_VALUE, stray);
		assertEquals(Arrays.asList(jdbc, handed), web.getChildren());
		assertTrue(stray.getParent() == null && stray.getTransactionId() == 0 && !stray.isFinished());
		assertSame(inner, transit.getActiveTransaction());

		// the first tracked transaction of a flavor is announced once; events come in the order posted
		transit.buildTransaction("LifecycleIT.Untracked", null, false);
		// Untracked, built with false, is left out of the announcements. WebRequest and INNER
		// appear only once although each has two transactions.
		transit.buildTransaction("LifecycleIT.Last", null, true);
		// Polls up to 100 times 50 ms, 5 s in all, for the announcement of Last. Since events
		// arrive in the order posted, the earlier ones are in by then.
		for (int i = 0; i < 100 && !announced.contains("LifecycleIT.Last"); i++) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("WebRequest", "JDBCRequest", INNER, "LifecycleIT.Last"), announced);

		inner.setTrappedThrowable(new RuntimeException("boom"), "reason");
		jdbc.setDatabaseTransaction(true);
		inner.setApiTransaction(true);
		// The two 20 ms pauses make inner last at least 20 ms and jdbc outlast inner by at least
		// 20 ms, which the database-time check below relies on.
		Thread.sleep(20);
		inner.close(FINISHED);
		Thread.sleep(20);
		jdbc.close(FINISHED);
		web.close(FINISHED);
		// web rolls up its descendants: inner counts as one API transaction and jdbc as one
		// database transaction.
		assertEquals(Arrays.asList(1, 1), Arrays.asList(web.getApiTxnCount(), web.getDatabaseTxnCount()));
		assertEquals(inner.getDuration(), web.getApiTime());
		// Time in a nested API transaction is taken out of the enclosing database time. With inner
		// at 20 ms and jdbc at 41 ms, web gets 20 ms of API time and 21 ms of database time.
		assertEquals(jdbc.getDuration() - inner.getDuration(), web.getDatabaseTime());
		assertTrue(web.getDatabaseTime() >= 20);
		assertEquals(0, transit.getCurrentActiveMasterCount());

		List<String> expected = new ArrayList<String>();
		for (long id = 1; id <= 4; id++) {
			expected.addAll(Arrays.asList("opened " + id, "lifecycle opened " + id));
		}
		// Closes appear in log order: 4 on the executor thread, then 5 when it was handed over,
		// then inner's error entry (marked by -1) ahead of inner's own close, then jdbc and web.
		// Id 5 closes without ever having been opened, so only ids 1 to 4 have open entries.
		for (long id : new long[] { 4, 5, -1, 3, 2, 1 }) {
			expected.addAll(id < 0 ? Arrays.asList("error 3 boom reason")
					: Arrays.asList("closed 0 " + id, "closed 2 " + id, "lifecycle closed " + id));
		}
		assertEquals(expected, log);

		// the closed master stays found while some series holds it
		long id = web.getTransactionId();
		int holding = 0;
		// Each series holding web first proves the id still resolves. The series is then emptied
		// by shrinking it to 0 and restored to its old size so later tests still record into it.
		// Once the last one lets go, the id no longer resolves.
		for (Series<?> series : MetroStore.get().getAllSeries()) {
			for (Metric<?> metric : series.getDiscreteValues(0)) {
				if (metric.getValue() == web) {
					assertSame(web, transit.getTransaction(id));
					int size = series.getMaximumSize();
					series.setSize(0);
					series.setSize(size);
					holding++;
					break;
				}
			}
		}
		assertTrue(holding >= 3); // its flavor's, the roots' and the all series at least
		assertNull(transit.getTransaction(id));
	}

	@Test
	public void queriesSelectSortFilterAndLocate() throws Exception {
		// open() nests ann and bob under root, making root the master and them subs. ann is closed
		// before bob opens, which makes her historical.
		BaseTransaction root = open("QueryIT.Root");
		root.setSubFlavour("r1");
		BaseTransaction ann = open("QueryIT.Sub");
		ann.setSubFlavour("alpha");
		ann.setProperty("/user/name", "ann");
		ann.setProperty("/user/age", 41);
		ann.close(FINISHED);
		BaseTransaction bob = open("QueryIT.Sub");
		bob.setSubFlavour("beta");
		bob.setProperty("/user/name", "bob");
		assertEquals(Arrays.asList(bob), transit.query("QueryIT.Sub", (short) (ACTIVE | SUBS)));
		// Results come in id order, ann before bob.
		assertEquals(Arrays.asList(ann, bob), transit.query("QueryIT.Sub", (short) (ACTIVE | HISTORICAL | SUBS)));
		assertEquals(Arrays.asList(root), transit.query("QueryIT.Root", (short) (ACTIVE | MASTERS)));
		bob.close(FINISHED);
		root.close(FINISHED);

		short subs = HISTORICAL | SUBS;
		assertEquals(Arrays.asList(root), transit.query("QueryIT.Root", (short) (HISTORICAL | MASTERS)));
		assertEquals(Arrays.asList(ann, bob), transit.query("QueryIT.Sub", subs));
		// A comparator replaces the id order. The null predicate filters nothing out.
		assertEquals(Arrays.asList(bob, ann), transit.query("QueryIT.Sub", subs, (a, b) -> Long.compare(b.getTransactionId(), a.getTransactionId()), null));
		assertEquals(Arrays.asList(ann), transit.query("QueryIT.Sub", subs, null, t -> "alpha".equals(t.getSubFlavour())));
		assertEquals(Arrays.asList(ann), transit.locateByProperty("/user/name", "ann", subs));
		// Here the filter attributes name and age reach the properties /user/name and /user/age.
		assertEquals(Arrays.asList(ann), transit.locateByProperty("(&(name=ann)(age>=40))", subs));
		try {
			transit.locateByProperty("(name=ann", subs);
			fail();
		} catch (TransitFilterSyntaxException expected) {
		}

		// Built is never opened yet still counts as a flavor. All Transactions and Root
		// Transactions are listed beside the real flavors.
		transit.buildTransaction("QueryIT.Built", null, false);
		assertTrue(transit.getFlavors((short) (MASTERS | SUBS)).containsAll(
				Arrays.asList("QueryIT.Root", "QueryIT.Sub", "QueryIT.Built", "All Transactions", "Root Transactions")));
		assertTrue(transit.getFlavors((short) (HISTORICAL | MASTERS)).containsAll(Arrays.asList("QueryIT.Root", "All Transactions", "Root Transactions")));
		// Every QueryIT.Sub transaction is a child, so that flavor has no historical masters.
		assertFalse(transit.getFlavors((short) (HISTORICAL | MASTERS)).contains("QueryIT.Sub"));
		short all = HISTORICAL | MASTERS | SUBS;
		assertEquals(new HashSet<String>(Arrays.asList("alpha", "beta")), transit.getSubFlavors(all, "QueryIT.Sub"));
		// Root Transactions gathers the subflavors of masters only, All Transactions those of
		// every transaction.
		Set<String> roots = transit.getSubFlavors(all, "Root Transactions");
		assertTrue(roots.contains("r1") && !roots.contains("alpha") && !roots.contains("beta"));
		assertTrue(transit.getSubFlavors(all, "All Transactions").containsAll(Arrays.asList("r1", "alpha", "beta")));
	}

	@Test
	public void historyCountsReferences() {
		BaseTransaction txn = transit.buildTransaction("HistoryIT", null, true);
		long id = txn.getTransactionId();
		transit.addToHistory(txn);
		transit.addToHistory(txn);
		transit.removeFromHistory(txn);
		assertSame(txn, transit.getTransaction(id));
		transit.removeFromHistory(txn);
		assertNull(transit.getTransaction(id));
		transit.removeFromHistory(txn); // one too many changes nothing
		transit.addToHistory(txn);
		assertSame(txn, transit.getTransaction(id));
		transit.removeFromHistory(txn);
		assertNull(transit.getTransaction(id));
	}

	@Test
	public void flagsWithoutAStateOrAKindSelectNothing() throws Exception {
		List<BaseTransaction> made = new ArrayList<BaseTransaction>();
		// Each pass opens a pair on this thread, the second nested in the first, so made ends up
		// holding a master and a sub in each state. Pass 0 closes its pair, child first, making it
		// historical. Pass 1 leaves its pair active.
		for (int i = 0; i < 2; i++) {
			made.add(open("FlagsIT"));
			made.add(open("FlagsIT"));
			for (BaseTransaction txn : made.subList(2 * i, 2 * i + 2)) {
				txn.setProperty("/k/v", "x");
				txn.setSubFlavour("s");
			}
			if (i == 0) {
				made.get(1).close(FINISHED);
				made.get(0).close(FINISHED);
			}
		}
		assertEquals(new HashSet<BaseTransaction>(made), new HashSet<BaseTransaction>(transit.query("FlagsIT", (short) 15)));
		// None of these sets has both a state bit and a kind bit. So every query, lookup and
		// subflavor list comes back empty, and getFlavors gives only the two aggregate names.
		for (short flags : new short[] { 0, ACTIVE, HISTORICAL, ACTIVE | HISTORICAL, MASTERS, SUBS, MASTERS | SUBS }) {
			assertEquals(Collections.emptyList(), transit.query("FlagsIT", flags));
			assertEquals(Collections.emptyList(), transit.locateByProperty("/k/v", "x", flags));
			assertEquals(Collections.emptyList(), transit.locateByProperty("(v=x)", flags));
			assertEquals(Collections.emptySet(), transit.getSubFlavors(flags, "All Transactions"));
			// MASTERS | SUBS lists the real flavors too, as the getFlavors check in the query test
			// shows, so it is left out here.
			if (flags != (MASTERS | SUBS)) {
				assertEquals(new HashSet<String>(Arrays.asList("All Transactions", "Root Transactions")), transit.getFlavors(flags));
			}
		}
		// Child before parent, leaving no active transaction on this thread for the next test.
		made.get(3).close(FINISHED);
		made.get(2).close(FINISHED);
	}

	@Test
	public void filterCacheGivesTheSameAnswers() throws Exception {
		BaseTransaction txn = open("CacheIT");
		txn.setProperty("/who/name", "cat");
		txn.close(FINISHED);
		short flags = HISTORICAL | MASTERS;
		List<BaseTransaction> cat = Arrays.asList(txn);
		assertEquals(cat, transit.locateByProperty("(name=cat)", flags));
		// The repeat is answered from the filter cache and must match the first call.
		assertEquals(cat, transit.locateByProperty("(name=cat)", flags));
		// In filter syntax \a is an escaped a, so this text parses to the same filter as
		// (name=cat).
		assertEquals(cat, transit.locateByProperty("(name=c\\at)", flags)); // another text of the same filter
		for (int i = 0; i <= 200; i++) { // more than the cache holds
			transit.locateByProperty("(name=cat" + i + ")", flags);
		}
		// After 201 other filters have gone through the cache, (name=cat) is parsed again and
		// still gives the same answer.
		assertEquals(cat, transit.locateByProperty("(name=cat)", flags));
		txn.setProperty("/who/name", "dog"); // answers follow the properties, only filters are kept
		assertEquals(Collections.emptyList(), transit.locateByProperty("(name=cat)", flags));
	}

	/**
	 * The new transaction becomes the calling thread's active transaction: a child of the one
	 * active before, or a master when none is.
	 */
	private static BaseTransaction open(String flavor) {
		BaseTransaction txn = new BaseTransaction(flavor, true, false);
		txn.open();
		return txn;
	}

	/**
	 * Registers with no service properties and keeps the registration so unregister() can take it
	 * down.
	 */
	private <T> void register(Class<T> type, T service) {
		registrations.add(context.registerService(type, service, null));
	}

	/** Records closes in priority order and lifecycle calls; priority 1 throws instead. */
	private class Recorder implements ITransactionClosedListener, ITransactionLifecycleListener {
		private final int priority;

		Recorder(int priority) {
			this.priority = priority;
		}

		public void hasClosed(BaseTransaction txn) {
			record("closed " + priority, txn);
		}

		/**
		 * Orders this listener among the closed listeners, lowest first.
		 */
		public int priority() {
			return priority;
		}

		public void transactionOpened(BaseTransaction txn) {
			record("lifecycle opened", txn);
		}

		public void transactionClosed(BaseTransaction txn) {
			record("lifecycle closed", txn);
		}

		private void record(String what, BaseTransaction txn) {
			// Because record is shared, priority 1 throws from hasClosed and from both lifecycle
			// methods, so no log entry ever comes from it.
			if (priority == 1) {
				throw new IllegalStateException();
			}
			log.add(what + " " + txn.getTransactionId());
		}
	}
}
