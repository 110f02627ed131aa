/*
 * Runs against the framework shared by this class and checks four things: how closing transactions
 * fills the metric series under the txntracker path, how settings resize those series and switch
 * storage and memory tracking, what the system load and naming services report, and how the slow,
 * slowest, memory and fastest series order and evict entries. Tests look series up in MetroStore
 * by id and change settings through the shared settings object. Tests that change settings restore
 * them in finally blocks, because later tests in the class run on the same framework.
 */
package com.valbevan.apm.transit.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.api.MetroStore;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.TransactionMetric;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ISystemLoad;
import com.valbevan.apm.transit.impl.metro.SwitchablePostSeries;
import com.valbevan.apm.transit.impl.metro.SwitchablePostSeries.SwitchType;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class MetricsAndSettingsIT extends RunningTransit {
	/**
	 * Every checked series id is this prefix plus a flavour, or the group names "All Transactions"
	 * or "Root Transactions", then a slash and the series kind.
	 */
	private static final String T = "/transit/txntracker/";
	/**
	 * Class name used as a context key: a closed transaction carrying a Context under it goes into
	 * the eventSnapshot series, and one without it does not, as the asserts show.
	 */
	private static final String SNAPSHOT = "com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.ThreadSnapshotContext";

	@Test
	public void closingFillsTheSeries() throws Exception {
		// web stays open while jdbc opens and closes, so jdbc runs under it; web is the root,
		// which is why only web reaches the Root Transactions series.
		BaseTransaction web = new BaseTransaction("WebRequest", true, false);
		web.open();
		web.addContext(new Context(SNAPSHOT, "snapshot", new HashMap<Object, Object>()));
		web.addMetroSeries("/it/custom5");
		BaseTransaction jdbc = new BaseTransaction("JDBCRequest", true, false);
		jdbc.open();
		// The trapped throwable puts jdbc in error, so it reaches the error series; web has none
		// and stays out of them.
		jdbc.setTrappedThrowable(new RuntimeException("boom"), "test");
		jdbc.close(ETransactionStatus.FINISHED);
		// The child closes before its master, so the master's close already sees the JDBC
		// aggregate checked below.
		web.close(ETransactionStatus.FINISHED);
		// A uem- flavour must leave no series at all, which the loop over every stored series
		// checks.
		BaseTransaction uem = new BaseTransaction("uem-page5", true, false);
		uem.open();
		uem.close(ETransactionStatus.FINISHED);
		BaseTransaction inhibited = new BaseTransaction("WebRequest", true, false);
		inhibited.open();
		// Set before close, so this close skips extended metrics and the transaction reaches
		// neither history nor slowest.
		inhibited.setInhibitExtendedMetrics(true);
		inhibited.close(ETransactionStatus.FINISHED);
		// a flavor ending in a slash closes into series without it
		BaseTransaction trailing = new BaseTransaction("Trailing5/", true, false);
		trailing.open();
		trailing.addContext(new Context(SNAPSHOT, "snapshot", new HashMap<Object, Object>()));
		trailing.close(ETransactionStatus.FINISHED);
		assertTrue(holds(T + "Trailing5/slowest", trailing));
		assertTrue(holds(T + "Trailing5/eventSnapshot", trailing));
		assertTrue(holds(T + "Trailing5/history", trailing));

		assertTrue(holds(T + "WebRequest/history", web));
		assertTrue(holds(T + "JDBCRequest/history", jdbc));
		assertTrue(holds(T + "Root Transactions/history", web));
		assertFalse(holds(T + "Root Transactions/history", jdbc));
		assertTrue(holds(T + "All Transactions/history", web));
		assertTrue(holds(T + "All Transactions/history", jdbc));
		// only transactions in error
		assertTrue(holds(T + "JDBCRequest/error", jdbc));
		assertTrue(holds(T + "All Transactions/error", jdbc));
		assertFalse(holds(T + "Root Transactions/error", jdbc));
		assertFalse(holds(T + "WebRequest/error", web));
		// slowest keeps them all so far; slow stays empty under the 8 s threshold
		assertTrue(holds(T + "WebRequest/slowest", web));
		assertTrue(holds(T + "JDBCRequest/slowest", jdbc));
		assertTrue(holds(T + "Root Transactions/slowest", web));
		assertFalse(holds(T + "WebRequest/slow", web));
		// memory tracked for masters by default
		assertTrue(holds(T + "WebRequest/memory", web));
		assertTrue(holds(T + "Root Transactions/memory", web));
		assertFalse(holds(T + "JDBCRequest/memory", jdbc));
		// event snapshots only with the snapshot context
		assertTrue(holds(T + "WebRequest/eventSnapshot", web));
		assertTrue(holds(T + "Root Transactions/eventSnapshot", web));
		assertFalse(holds(T + "JDBCRequest/eventSnapshot", jdbc));
		assertTrue(holds("/it/custom5", web));
		// the JDBC aggregate folds into the master
		assertEquals(jdbc.getDuration(), web.getAggregate("jdbc.total.time").getTotal());
		// Scans every series rather than named ones, since any id containing uem- would fail.
		for (Series<?> s : MetroStore.get().getAllSeries()) {
			assertFalse(s.getId(), s.getId().contains("uem-"));
		}
		assertFalse(holds(T + "All Transactions/history", uem));
		assertFalse(holds(T + "WebRequest/history", inhibited));
		assertFalse(holds(T + "WebRequest/slowest", inhibited));
	}

	@Test
	public void settingsResizeSeriesAndSwitchTracking() throws Exception {
		// The finally block puts back the values the other tests run under: sizes of 100 and 30,
		// FIRST storage, a sub limit of 500, thresholds of 8 s and 3 s, and memory tracking on
		// top.
		try {
			set("request.history", "7", "metrics.longest_queue_size", "4", "jdbc.history.size", "6", "metrics.longest_jdbc_queue_size", "5",
					"transaction.history.limit", "9", "transaction.history.slow.limit", "3", "transit.sub_storage_method", "SUMMARY",
					"transaction.sub.limit", "2", "metrics.slow_threshold", "0", "jdbc.slow.threshold", "0");
			// size reads the maximum size, so these check capacity, not content: request.history
			// gives 7, longest_queue_size sizes WebRequest slowest and error at 4, and the JDBC
			// keys give 6 and 5.
			assertEquals(7, size(T + "WebRequest/history"));
			assertEquals(4, size(T + "WebRequest/slowest"));
			assertEquals(4, size(T + "WebRequest/error"));
			assertEquals(6, size(T + "JDBCRequest/history"));
			assertEquals(5, size(T + "JDBCRequest/slow"));
			// The group series follow transaction.history.limit (9) for history and
			// transaction.history.slow.limit (3) for slowest and memory.
			assertEquals(9, size(T + "All Transactions/history"));
			assertEquals(9, size(T + "Root Transactions/history"));
			assertEquals(3, size(T + "All Transactions/slowest"));
			assertEquals(3, size(T + "Root Transactions/memory"));
			// SUMMARY applies to WebRequest, while JDBCRequest still reports FirstStrategy under
			// these settings.
			assertEquals("SummaryStrategy", transit.getStorageStrategyForFlavour("WebRequest").getClass().getSimpleName());
			assertEquals("FirstStrategy", transit.getStorageStrategyForFlavour("JDBCRequest").getClass().getSimpleName());
			// transaction.sub.limit becomes the per-master limit on sub transactions.
			assertEquals(2, transit.getPerMasterTxnLimit());

			// With memory tracking off, the master closes with no memory delta.
			settings.set("transaction.tracking.memory", "none");
			assertTrue(transit.getConfiguration().isMemoryDisabled());
			BaseTransaction[] none = webWithJdbc();
			// thresholds of 0 s take every transaction
			assertTrue(holds(T + "WebRequest/slow", none[0]));
			assertTrue(holds(T + "JDBCRequest/slow", none[1]));
			assertNull(none[0].getThreadMemorySnapshotDelta());

			// With "all", the JDBC child also gets a delta and reaches its memory series.
			settings.set("transaction.tracking.memory", "all");
			assertTrue(transit.getConfiguration().isMemoryTrackingAll());
			BaseTransaction[] all = webWithJdbc();
			assertNotNull(all[0].getThreadMemorySnapshotDelta());
			assertTrue(holds(T + "JDBCRequest/memory", all[1]));

			// With "top", only the master gets a delta; the child's stays null.
			settings.set("transaction.tracking.memory", "top");
			assertFalse(transit.getConfiguration().isMemoryTrackingAll() || transit.getConfiguration().isMemoryDisabled());
			BaseTransaction[] top = webWithJdbc();
			assertNotNull(top[0].getThreadMemorySnapshotDelta());
			assertNull(top[1].getThreadMemorySnapshotDelta());
		} finally {
			set("request.history", "100", "metrics.longest_queue_size", "30", "jdbc.history.size", "100", "metrics.longest_jdbc_queue_size", "30",
					"transaction.history.limit", "100", "transaction.history.slow.limit", "30", "transit.sub_storage_method", "FIRST",
					"transaction.sub.limit", "500", "metrics.slow_threshold", "8", "jdbc.slow.threshold", "3", "transaction.tracking.memory", "top");
		}
	}

	@Test
	public void systemLoadAndNaming() throws Exception {
		// closedAfter sleeps between open and close, so these durations are at least 30 and 10 ms;
		// the mean is checked against the integer average of the two measured ones.
		BaseTransaction a = closedAfter(30);
		BaseTransaction b = closedAfter(10);
		// open stays open during the checks, and sub, opened while it is active, runs under it.
		BaseTransaction open = new BaseTransaction("LoadIT", true, false);
		open.open();
		BaseTransaction sub = new BaseTransaction("LoadSubIT", true, false);
		sub.open();
		// The sleep makes the open master's active time reach at least 20 ms for the mean active
		// duration check.
		Thread.sleep(20);
		try {
			// With mask 3 the LoadIT counts cover masters only: open is active, and a and b are
			// finished.
			ISystemLoad load = transit.getSystemLoad("LoadIT", (short) 3);
			assertEquals(1, load.getActiveCount());
			assertEquals(2, load.getFinishedCount());
			assertEquals((a.getDuration() + b.getDuration()) / 2, load.getMeanFinishedDuration());
			assertTrue(load.getMeanActiveDuration() >= 20);
			// without the master or sub bits masters are meant
			assertEquals(0, transit.getSystemLoad("LoadSubIT", (short) 3).getActiveCount());
			// Only mask 11 counts the open LoadSubIT sub transaction.
			assertEquals(1, transit.getSystemLoad("LoadSubIT", (short) 11).getActiveCount());
			// The no-argument load covers the whole system and must match the active master count
			// and the finished transactions query(null, 6) returns.
			ISystemLoad whole = transit.getSystemLoad();
			assertEquals(transit.getCurrentActiveMasterCount(), whole.getActiveCount());
			assertEquals(transit.query((String) null, (short) 6).size(), whole.getFinishedCount());
		} finally {
			// Closed in finally, sub before its master, so no open transactions leak into later
			// tests on the shared framework.
			sub.close(ETransactionStatus.FINISHED);
			open.close(ETransactionStatus.FINISHED);
		}

		// With auto naming on, the given name passes through unchanged.
		assertEquals("found", transit.getApplicationNamingService().getApplicationName("found"));
		assertEquals("found", transit.getTransactionNamingService().getTransactionName("found"));
		try {
			set("application.name", "ShopIT", "application.auto_naming", "false", "transaction.name", "CheckoutIT", "transaction.auto_naming", "false");
			assertEquals("ShopIT", transit.getApplicationNamingService().getApplicationName("found"));
			assertEquals("CheckoutIT", transit.getTransactionNamingService().getTransactionName("found"));
		} finally {
			set("application.name", "", "application.auto_naming", "true", "transaction.name", "", "transaction.auto_naming", "true");
		}
	}

	@Test
	public void slowSlowestAndMemorySeriesRules() throws Exception {
		// Opening and closing one RulesIT transaction creates its series, so series() below finds
		// them instead of returning null.
		BaseTransaction seed = new BaseTransaction("RulesIT", true, false);
		seed.open();
		seed.close(ETransactionStatus.FINISHED);
		Series<BaseTransaction> slow = series(T + "RulesIT/slow");

		// the threshold (seconds in the settings) is inclusive
		Fake under = new Fake(999), at = new Fake(1000);
		// The setting is in seconds: 1 means 1000 ms, so under (999) is refused and at (1000) is
		// stored.
		settings.set("transaction.history.slow.threshold", "1");
		try {
			slow.post(metric(under));
			slow.post(metric(at));
		} finally {
			settings.set("transaction.history.slow.threshold", "8");
		}
		assertEquals(Arrays.asList(1000L), values(slow));

		// the slowest series (durations) and the memory series (bytes) keep the n largest in ascending order
		for (String id : new String[] { T + "RulesIT/slowest", T + "RulesIT/memory" }) {
			Series<BaseTransaction> s = series(id);
			// With size 0 the post is still counted, but nothing is stored and the history hook is
			// not called.
			s.setSize(0);
			long posts = s.getPostCount();
			Fake zero = new Fake(50);
			s.post(metric(zero));
			assertEquals(id, posts + 1, s.getPostCount());
			assertEquals(id, 0, zero.added);
			assertTrue(id, s.getDiscreteValues(0).isEmpty());

			s.setSize(3);
			// Each Fake serves as both duration and byte count, so the same values and
			// expectations hold for the slowest and memory series.
			Fake f40 = new Fake(40), f10 = new Fake(10), f25 = new Fake(25), f60 = new Fake(60), f5 = new Fake(5), inhibited = new Fake(1000);
			inhibited.setInhibitExtendedMetrics(true);
			for (Fake f : new Fake[] { f40, f10, f25 }) {
				s.post(metric(f));
			}
			// Posted as 40, 10, 25 but read back in ascending order.
			assertEquals(id, Arrays.asList(10L, 25L, 40L), values(s));
			// a full series drops its head and releases its history reference
			s.post(metric(f60));
			assertEquals(id, Arrays.asList(25L, 40L, 60L), values(s));
			// The series calls the removal hook on the evicted entry and the add hook on the new
			// one, which the Fake counters record.
			assertEquals(id, 1, f10.removed);
			assertEquals(id, 1, f60.added);
			// below every stored one when full, or inhibited: not stored
			s.post(metric(f5));
			s.post(metric(inhibited));
			assertEquals(id, Arrays.asList(25L, 40L, 60L), values(s));
			assertEquals(id, 0, f5.added + inhibited.added);
		}

		// a full fastest series drops its slowest, at the tail, for a faster one
		Series<BaseTransaction> fastest = new SwitchablePostSeries(T + "RulesIT/fastest", "f", "f", "f", "ms", 2, SwitchType.FASTEST_N);
		Fake f30 = new Fake(30), f20 = new Fake(20), f15 = new Fake(15);
		for (Fake f : new Fake[] { f30, f20, f15 }) {
			fastest.post(metric(f));
		}
		assertEquals(Arrays.asList(15L, 20L), values(fastest));
		assertEquals(1, f30.removed);
	}

	/** A transaction whose duration and allocated bytes are both value; it counts its history calls. */
	private static class Fake extends BaseTransaction {
		/**
		 * Stands for the duration and, through bytes, for the allocated memory.
		 */
		final long value;
		final ThreadMemorySnapshot bytes;
		/**
		 * Counts of calls to the add and remove history hooks.
		 */
		int added, removed;

		/**
		 * ThreadMemorySnapshot is built through its declared long constructor via reflection with
		 * setAccessible, so its byte count is value.
		 */
		Fake(long value) throws Exception {
			super("RulesIT", true, false);
			this.value = value;
			Constructor<ThreadMemorySnapshot> c = ThreadMemorySnapshot.class.getDeclaredConstructor(long.class);
			c.setAccessible(true);
			bytes = c.newInstance(value);
		}

		@Override
		public long getDuration() {
			return value;
		}

		@Override
		public ThreadMemorySnapshot getThreadMemorySnapshotDelta() {
			return bytes;
		}

		/**
		 * These two overrides replace history bookkeeping with counters, so tests can see what a
		 * series did on post and eviction.
		 */
		@Override
		public void _addToTransitHistory() {
			added++;
		}

		@Override
		public void _removeFromHistory() {
			removed++;
		}
	}

	/**
	 * Same nesting as the first test: the child closes inside the open master, and index 0 is the
	 * master, 1 the child.
	 */
	private static BaseTransaction[] webWithJdbc() {
		BaseTransaction web = new BaseTransaction("WebRequest", true, false);
		web.open();
		BaseTransaction jdbc = new BaseTransaction("JDBCRequest", true, false);
		jdbc.open();
		jdbc.close(ETransactionStatus.FINISHED);
		web.close(ETransactionStatus.FINISHED);
		return new BaseTransaction[] { web, jdbc };
	}

	private static BaseTransaction closedAfter(long millis) throws InterruptedException {
		BaseTransaction txn = new BaseTransaction("LoadIT", true, false);
		txn.open();
		Thread.sleep(millis);
		txn.close(ETransactionStatus.FINISHED);
		return txn;
	}

	/**
	 * Reads arguments as key, value pairs; an odd count throws on the last key.
	 */
	private static void set(String... keysAndValues) throws Exception {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			settings.set(keysAndValues[i], keysAndValues[i + 1]);
		}
	}

	@SuppressWarnings("unchecked")
	private static Series<BaseTransaction> series(String id) {
		return (Series<BaseTransaction>) MetroStore.get().getSeries(id);
	}

	private static int size(String id) {
		return series(id).getMaximumSize();
	}

	/**
	 * Matches by identity against the metric values from getDiscreteValues(0); a missing series
	 * gives false.
	 */
	private static boolean holds(String id, BaseTransaction txn) {
		Series<BaseTransaction> s = series(id);
		if (s == null) {
			return false;
		}
		for (Metric<? extends BaseTransaction> m : s.getDiscreteValues(0)) {
			if (m.getValue() == txn) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Casts each value to Fake, so it works only on series posted with Fakes.
	 */
	private static List<Long> values(Series<BaseTransaction> s) {
		List<Long> values = new ArrayList<Long>();
		for (Metric<? extends BaseTransaction> m : s.getDiscreteValues(0)) {
			values.add(((Fake) m.getValue()).value);
		}
		return values;
	}

	private static TransactionMetric<BaseTransaction> metric(BaseTransaction txn) {
		return new TransactionMetric<BaseTransaction>(txn);
	}
}
