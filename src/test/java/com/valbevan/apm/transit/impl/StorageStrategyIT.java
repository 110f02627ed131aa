package com.valbevan.apm.transit.impl;

import static com.valbevan.apm.transit.api.ETransactionStatus.FINISHED;
import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test changes the KEYS settings on the shared framework; they are saved before and restored
 * after every test.
 */
public class StorageStrategyIT extends RunningTransit {
	private static final String[] KEYS = { "transit.sub_storage_method", "transit.jdbc.sub_storage_method",
			"transaction.sub.flavor.limit", "transaction.jdbc.sub.flavor.limit", "transaction.sub.limit", "metrics.slow_threshold" };
	private final Map<String, String> saved = new HashMap<String, String>();

	/** A transaction with a fixed duration, so the strategies compare known values (ties included) without sleeping. */
	static class Timed extends BaseTransaction {
		private final long ms;

		Timed(String flavor, long ms) {
			super(flavor, true, false);
			this.ms = ms;
		}

		@Override
		public long getDuration() {
			return ms;
		}
	}

	@Before
	public void saveSettings() {
		for (String key : KEYS) {
			saved.put(key, settings.getStringValue(key));
		}
	}

	@After
	public void restoreSettings() throws Exception {
		for (String key : KEYS) {
			settings.set(key, saved.get(key));
		}
	}

	/** Opens and closes one child per duration, one after another, under this thread's open master. */
	private static List<BaseTransaction> children(String flavor, long... durations) {
		List<BaseTransaction> made = new ArrayList<BaseTransaction>();
		for (long duration : durations) {
			Timed child = new Timed(flavor, duration);
			// The sub flavour q is what the frsummary2.S6Call/q aggregate counts by.
			child.setSubFlavour("q");
			child.open();
			child.close(FINISHED);
			made.add(child);
		}
		return made;
	}

	private static List<Long> durations(List<BaseTransaction> txns) {
		List<Long> durations = new ArrayList<Long>();
		for (BaseTransaction txn : txns) {
			durations.add(txn.getDuration());
		}
		return durations;
	}

	private static BaseTransaction master() {
		BaseTransaction master = new BaseTransaction("WebRequest", true, false);
		master.open();
		return master;
	}

	@Test
	public void eachStrategyKeepsItsChildrenJdbcFollowsItsOwnAndTheMasterLimitCaps() throws Exception {
		settings.set("transaction.sub.flavor.limit", "2");
		settings.set("metrics.slow_threshold", "1"); // SLOWER's threshold for the default flavors: 1000 ms
		settings.set("transaction.jdbc.sub.flavor.limit", "1");
		settings.set("transit.jdbc.sub_storage_method", "SLOWEST");
		// Each step pairs a strategy with the S6Call durations it keeps at limit 2. SUMMARY stores
		// none, FIRST the first two, and an unknown id gives the same result as FIRST.
		String[][] walk = { { "SUMMARY", "[]" }, { "FIRST", "[1000, 3000]" }, { "SLOWEST", "[3000, 4000]" },
				// 1000 is not over the threshold; 4000 pushes out 2000 once the list is full
				{ "SLOWER", "[3000, 4000]" }, { "NO-SUCH-ID", "[1000, 3000]" } };
		for (String[] step : walk) {
			settings.set("transit.sub_storage_method", step[0]);
			BaseTransaction master = master();
			children("S6Call", 1000, 3000, 2000, 4000, 500);
			children("JDBCRequest", 1000, 3000, 2000);
			master.close(FINISHED);
			assertEquals(step[0], step[1], durations(master.getChildren("S6Call")).toString());
			// JDBCRequest keeps the slowest one whatever the default strategy (FIRST would keep 1000)
			assertEquals(step[0], Arrays.asList(3000L), durations(master.getChildren("JDBCRequest")));
			// every strategy leaves the summary of all five on the master, stored or not
			Aggregate summary = master.getAggregate("frsummary.S6Call.duration");
			// 1000 + 3000 + 2000 + 4000 + 500 = 10500, with min 500 and max 4000.
			assertEquals(step[0], "5 10500 500 4000",
					summary.getCount() + " " + summary.getTotal() + " " + summary.getMin() + " " + summary.getMax());
			assertEquals(step[0], 5, master.getAggregate("frsummary2.S6Call/q").getCount());
		}

		// the per-master limit drops the fourth and fifth sub transaction before any strategy is asked
		settings.set("transaction.sub.flavor.limit", "50");
		settings.set("transaction.sub.limit", "3");
		settings.set("transit.sub_storage_method", "SLOWEST");
		BaseTransaction master = master();
		// With the flavour limit at 50, only the per-master limit of 3 applies, so SLOWEST still
		// keeps the first three.
		children("S6Call", 2000, 3000, 4000, 5000, 6000);
		master.close(FINISHED);
		assertEquals(Arrays.asList(2000L, 3000L, 4000L), durations(master.getChildren("S6Call")));
	}

	@Test
	public void linkedTransactionsAreKeptOrDroppedOnTheirLeadingLink() throws Exception {
		settings.set("transaction.sub.flavor.limit", "2");
		settings.set("transit.sub_storage_method", "SLOWEST");
		// The leading master is closed before any link is made to it.
		BaseTransaction leading = master();
		leading.close(FINISHED);
		// each linked one is a master of its own on this thread, linked before it closes
		for (long duration : new long[] { 1000, 3000, 2000, 4000, 500 }) {
			Timed linked = new Timed("S6Link", duration);
			linked.open();
			// The link is made before the linked transaction closes, so the strategy sees it at
			// close.
			linked.linkTo(leading);
			linked.close(FINISHED);
		}
		// 2000 pushes out 1000 and 4000 pushes out 2000 (the strategy drops the link); 500 drops itself
		assertEquals(Arrays.asList(3000L, 4000L), durations(leading.getDirectLinks("S6Link")));
	}

	@Test
	public void slowestAndSlowerDecideTiesAndFullListsAsWritten() throws Exception {
		settings.set("transaction.sub.flavor.limit", "2");
		settings.set("metrics.slow_threshold", "1");

		settings.set("transit.sub_storage_method", "SLOWEST");
		BaseTransaction master = master();
		List<BaseTransaction> c = children("S6Call", 2000, 3000, 3000, 3000, 1000, 4000);
		master.close(FINISHED);
		// c2 replaces c0: an equal duration (c1) never counts as slower. c3 only ties the fastest stored: dropped.
		// c4 has the limit of stored ones slower than it: dropped. c5 replaces the first of the fastest, c1.
		assertEquals(Arrays.asList(c.get(2), c.get(5)), master.getChildren("S6Call"));
		// a limit lowered to 1 under an open master leaves the list over-full: c2 ties c1, which does not count as
		// slower, so c2 replaces the fastest, c0, and only that one (two stay)
		master = master();
		c = children("S6Call", 3000, 4000);
		settings.set("transaction.sub.flavor.limit", "1");
		c.addAll(children("S6Call", 4000));
		master.close(FINISHED);
		assertEquals(Arrays.asList(c.get(1), c.get(2)), master.getChildren("S6Call"));

		settings.set("transaction.sub.flavor.limit", "2");
		settings.set("transit.sub_storage_method", "SLOWER");
		master = master();
		c = children("S6Call", 1000, 2000, 3000, 4000, 2500, 3000);
		master.close(FINISHED);
		// c0 is at the threshold: dropped with room left. c1 and c2 fill the list. With the list full the rank
		// counts from the slowest: c3 (rank 0) pushes out the fastest, c1; c4 (rank 2, not under the limit) is
		// refused; c5 ties c2 at rank 1 but, sorted after it, is itself the fastest, so it drops itself.
		assertEquals(Arrays.asList(c.get(2), c.get(3)), master.getChildren("S6Call"));
		// over-full (limit 1): c2 ties c1, found at rank 1, which is not under the limit, so c2 is refused
		master = master();
		c = children("S6Call", 2000, 3000);
		settings.set("transaction.sub.flavor.limit", "1");
		c.addAll(children("S6Call", 3000));
		master.close(FINISHED);
		assertEquals(Arrays.asList(c.get(0), c.get(1)), master.getChildren("S6Call"));
	}
}
