/*
 * Integration tests that build guard rules from the segments that a transit-provided factory
 * supplies, and run those rules against live transactions. Each segment is supplied, given a
 * shared rule and then configured. The rule's payload map is how segments hand work on: the
 * subject fills a TransactionList, the time and transaction filters narrow it, and the mail and
 * abort actions consume it. Busy Worker threads stand in for requests held open inside a
 * transaction. Log entries are captured through a LogReaderService listener, and the After method
 * ends every worker and removes that listener.
 */
package com.valbevan.apm.transit.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.IGuardRuleSegmentFactory;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.api.segments.ISubjectProperty;
import com.valbevan.apm.guard.api.segments.ITimeAspect;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.guard.ITransactionPreAbortStage;
import com.valbevan.apm.transit.impl.guard.TransactionMetaPropetiesMap;
import com.valbevan.apm.transit.impl.guard.Utils;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

public class GuardSegmentsIT extends RunningTransit {
	private IGuardRuleSegmentFactory factory;
	/**
	 * The same map the rule's execution context carries, so tests can read and seed
	 * TransactionList directly.
	 */
	private final Map<String, Object> payload = new HashMap<String, Object>();
	private GuardRule rule;
	private LogReaderService logReader;
	/**
	 * Copy-on-write so the listener can append while countLogged iterates.
	 */
	private final List<String> logged = new CopyOnWriteArrayList<String>();
	private final LogListener listener = new LogListener() {
		@SuppressWarnings("deprecation")
		public void logged(LogEntry entry) {
			// Each entry is stored as its numeric level, a space, then the message, which is the
			// form the tests search for.
			logged.add(entry.getLevel() + " " + entry.getMessage());
		}
	};
	private final List<Worker> workers = new ArrayList<Worker>();
	/** What the pre-abort stage saw: each transaction and its status at the call. */
	private final List<Object> preAborted = new CopyOnWriteArrayList<Object>();
	/**
	 * Always allows the abort, and records what it saw for later assertions.
	 */
	private final ITransactionPreAbortStage stage = new ITransactionPreAbortStage() {
		public boolean preAbort(BaseTransaction txn) {
			preAborted.add(txn);
			preAborted.add(txn.getStatus());
			return true;
		}
	};

	/** A request thread: opens a master (holding the lock first, if given) and stays busy inside it. */
	private static class Worker extends Thread {
		final String flavor;
		final ReentrantLock lock;
		/**
		 * Released once the transaction is open, so the test never reads txn before it exists.
		 */
		final CountDownLatch opened = new CountDownLatch(1);
		/**
		 * Volatile because the test thread reads and sets these fields while the worker runs.
		 */
		volatile BaseTransaction txn;
		volatile boolean stopped;
		volatile boolean done;

		Worker(String flavor, ReentrantLock lock) {
			this.flavor = flavor;
			this.lock = lock;
		}

		@Override
		public void run() {
			if (lock != null) {
				// The lock is taken before the transaction opens, so the abort action meets a
				// thread that already owns a lock.
				lock.lock();
			}
			txn = new BaseTransaction(flavor, true, false);
			txn.open();
			opened.countDown();
			try {
				// not the interrupt flag: Thread.stop sets it too, before the ThreadDeath arrives
				while (!done) {
					// Spinning keeps the thread runnable inside the open transaction until done is
					// set or the thread is stopped.
					Thread.yield();
				}
			} catch (ThreadDeath death) {
				// ThreadDeath is what Thread.stop raises in the target, so this flag records that
				// the abort action really stopped the thread.
				stopped = true;
			} finally {
				// The transaction is closed and any lock released even after a stop, so later
				// tests start without leftovers.
				txn.close(ETransactionStatus.FINISHED);
				if (lock != null) {
					lock.unlock();
				}
			}
		}
	}

	@Before
	public void buildRule() throws Exception {
		// Takes the first factory registered with provider=transit; the setup fails if there is
		// none.
		factory = context.getService(context.getServiceReferences(IGuardRuleSegmentFactory.class, "(provider=transit)").iterator().next());
		LogService log = context.getService(context.getServiceReference(LogService.class));
		// The rule gets this test's payload map, which is how the segments pass the transaction
		// list to each other.
		rule = new GuardRule(new RuleExecutionContext(context, log, payload));
		logReader = context.getService(context.getServiceReference(LogReaderService.class));
		logReader.addLogListener(listener);
	}

	@After
	public void endWorkers() throws Exception {
		logReader.removeLogListener(listener);
		for (Worker worker : workers) {
			// Setting done and interrupting asks the worker to leave; stop is used only for a
			// worker still alive after two seconds.
			worker.done = true;
			worker.interrupt();
			worker.join(2000);
			if (worker.isAlive()) {
				worker.stop();
			}
		}
	}

	/** A segment as the guard engine makes it: supplied, given the rule, then configured. */
	private IGuardRuleSegment segment(String id, Object... args) throws Exception {
		IGuardRuleSegment segment = factory.supply(id);
		segment.setRule(rule);
		segment.configure(args);
		return segment;
	}

	private Worker busyWorker(String flavor, ReentrantLock lock) throws Exception {
		Worker worker = new Worker(flavor, lock);
		workers.add(worker);
		worker.start();
		// Waits up to five seconds for the worker's transaction to open, failing the test
		// otherwise.
		assertTrue(worker.opened.await(5, TimeUnit.SECONDS));
		return worker;
	}

	/** The entries logged so far that contain the text, after waiting for the first one. */
	private int countLogged(String text) throws Exception {
		int count = 0;
		// Polls every 20 ms for up to five seconds until at least one entry matches, then returns
		// the number matched in that pass; zero means none matched in time.
		for (long end = System.currentTimeMillis() + 5000; count == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (String entry : logged) {
				count += entry.contains(text) ? 1 : 0;
			}
		}
		return count;
	}

	@SuppressWarnings("unchecked")
	private List<BaseTransaction> list() {
		// The list the segments share through the payload; it is null until a subject runs or a
		// test puts one in.
		return (List<BaseTransaction>) payload.get("TransactionList");
	}

	@Test
	public void aRuleMailsTheLongRunningTransactionsOfAFlavor() throws Exception {
		// The factory must offer at least these five identifiers, and an unknown identifier
		// throws.
		assertTrue(factory.suppliedIdentifiers().containsAll(Arrays.asList("Transaction", "TransactionTimeFilter",
				"TransactionListMailAction", "TransactionFilter", "TransactionAbortAction")));
		try {
			factory.supply("NoSuchSegment");
			fail("unknown identifier supplied");
		} catch (GuardSegmentUnknownException expected) {
		}

		Worker other = busyWorker("GuardOther", null);
		BaseTransaction mine = new BaseTransaction("GuardMail", true, false);
		mine.open();
		try {
			// Lets both transactions run longer than the limit of 50 given to the time filter.
			Thread.sleep(100);
			IGuardRuleSegment subject = segment("Transaction");
			ITimeAspect time = (ITimeAspect) segment("TransactionTimeFilter", 50L);
			IGuardRuleSegment filter = segment("TransactionFilter", "flavor=GuardMail");
			IGuardRuleSegment mail = segment("TransactionListMailAction");

			// The subject lists the live transactions, including the worker's. The time filter
			// then answers 10 for a list it kept, and the flavor filter narrows the list to mine
			// alone.
			assertTrue(subject.execute());
			assertTrue(list().containsAll(Arrays.asList(mine, other.txn)));
			assertEquals(10, time.getStatus());
			assertTrue(filter.execute());
			assertEquals(Arrays.asList(mine), list());
			assertTrue(mail.execute());

			// After mailing, mine is marked processed, and exactly one info entry names it by
			// flavor and id, while the other flavor's transaction is never mentioned.
			assertEquals("true", mine.getProperty("/_Guard/AlreadyProcessed"));
			assertEquals(1, countLogged(LogService.LOG_INFO + " Crash Protection alert: transaction GuardMail #" + mine.getTransactionId() + " "));
			assertFalse(logged.toString().contains("transaction GuardOther #"));
		} finally {
			mine.close(ETransactionStatus.FINISHED);
		}
	}

	@Test
	public void aRuleAbortsABusyWebRequest() throws Exception {
		Worker worker = busyWorker("WebRequest", null);
		Thread.sleep(100);
		IGuardRuleSegment subject = segment("Transaction");
		ITimeAspect time = (ITimeAspect) segment("TransactionTimeFilter", 50L);
		IGuardRuleSegment filter = segment("TransactionFilter", "flavor=WebRequest");
		IGuardRuleSegment abort = segment("TransactionAbortAction", null, stage);

		assertTrue(subject.execute());
		assertEquals(10, time.getStatus());
		assertTrue(filter.execute());
		assertEquals(Arrays.asList(worker.txn), list());
		assertTrue(abort.execute());

		// The abort stops the worker's thread: it ends within two seconds through ThreadDeath, and
		// the stage saw the transaction while its status was KILL_PENDING.
		worker.join(2000);
		assertFalse(worker.isAlive());
		assertTrue(worker.stopped);
		assertEquals(Arrays.<Object>asList(worker.txn, ETransactionStatus.KILL_PENDING), preAborted);
		assertEquals("Transaction Abort", worker.txn.getProperty("/_Guard/RuleStatus"));

		// a pre-abort stage that throws leaves the thread running, not suspended
		Worker survivor = busyWorker("GuardThrows", null);
		// The list is put in by hand, so the abort acts on this transaction without rerunning the
		// subject and filters.
		payload.put("TransactionList", Arrays.asList(survivor.txn));
		segment("TransactionAbortAction", null, new ITransactionPreAbortStage() {
			public boolean preAbort(BaseTransaction txn) {
				throw new IllegalStateException("stage");
			}
		}).execute();
		// Had the throwing stage left the thread suspended, setting done would not end it and the
		// join would time out.
		survivor.done = true;
		survivor.join(2000);
		assertFalse("resumed", survivor.isAlive());
	}

	/** What the subject's two property views run through, over a live transaction. */
	@Test
	public void aTransactionsPropertiesAreSeenFlattenedAndByGetter() throws Exception {
		BaseTransaction txn = new BaseTransaction("GuardProps", true, false);
		txn.open();
		try {
			txn.setProperty("/top", "t");
			txn.setProperty("/_Guard/Status", 3L);
			txn.setProperty("/a/b/c", "deep");
			Map<String, ISubjectProperty> flat = new HashMap<String, ISubjectProperty>();
			// Flattening joins nested path parts with slashes and drops the leading slash. Only
			// leaves get keys, and numbers are typed NUMERIC.
			Utils.flattenProperties(txn.getProperties(), flat, null);
			assertEquals("t", flat.get("top").getValue());
			assertEquals(3L, flat.get("_Guard/Status").getValue());
			assertEquals(ISubjectProperty.Type.NUMERIC, flat.get("_Guard/Status").getType());
			assertEquals("deep", flat.get("a/b/c").getValue());
			assertFalse(flat.containsKey("a") || flat.containsKey("a/b"));

			// The meta view exposes the transaction's getters by method name; setters and unknown
			// names are absent.
			Map<String, ISubjectProperty> meta = new TransactionMetaPropetiesMap(txn);
			assertEquals("GuardProps", meta.get("getFlavor").getValue());
			assertEquals(ETransactionStatus.OPEN, meta.get("getStatus").getValue());
			assertFalse(meta.containsKey("setProperty"));
			assertNull(meta.get("noSuchGetter"));
		} finally {
			txn.close(ETransactionStatus.FINISHED);
		}
	}

	@Test
	public void theTimeFilterAnswersItsStatuses() throws Exception {
		ITimeAspect time = (ITimeAspect) segment("TransactionTimeFilter", 50L);
		// With no list, and later with an empty one, the filter answers 9.
		assertEquals("no list", 9, time.getStatus());
		// With no list, the mail action logs a warning but still returns true.
		assertTrue("the mail warns and carries on", segment("TransactionListMailAction").execute());
		assertTrue(countLogged(LogService.LOG_WARNING + " TransactionListMailAction -> couldn't locate") > 0);
		payload.put("TransactionList", new ArrayList<BaseTransaction>());
		assertEquals("empty list", 9, time.getStatus());

		BaseTransaction old = new BaseTransaction("GuardTime", true, false);
		old.open();
		try {
			Thread.sleep(100);
			BaseTransaction young = new BaseTransaction("GuardTimeChild", true, false);
			young.open();
			try {
				payload.put("TransactionList", new ArrayList<BaseTransaction>(Arrays.asList(old, young)));
				// Only old has run longer than 50: it stays in the list and is marked
				// Pre-Processed, while young is dropped and left unmarked.
				assertEquals(10, time.getStatus());
				assertEquals(Arrays.asList(old), list());
				assertEquals("Pre-Processed", old.getProperty("/_Guard/AlreadyProcessed"));
				assertNull(young.getProperty("/_Guard/AlreadyProcessed"));

				payload.put("TransactionList", new ArrayList<BaseTransaction>(Arrays.asList(old, young)));
				// A second pass drops old because it is already marked and young because it is
				// still too young, leaving an empty list and status 1.
				assertEquals("processed and too young ones are dropped", 1, time.getStatus());
				assertTrue(list().isEmpty());

				// A per-transaction time of 0 under this property replaces the rule's 50, so even
				// young qualifies.
				young.setProperty("/_Guard/APITimout", 0L);
				payload.put("TransactionList", new ArrayList<BaseTransaction>(Arrays.asList(young)));
				assertEquals("its own time overrides the rule's", 10, time.getStatus());
				assertEquals(Arrays.asList(young), list());
			} finally {
				young.close(ETransactionStatus.FINISHED);
			}
		} finally {
			old.close(ETransactionStatus.FINISHED);
		}

		// Configuring with no argument, or with a string where a number is expected, throws a
		// configuration error.
		for (Object[] args : new Object[][] { {}, { "50" } }) {
			try {
				segment("TransactionTimeFilter", args);
				fail("configured with " + Arrays.toString(args));
			} catch (GuardSegmentConfigurationException expected) {
			}
		}
	}

	@Test
	public void aThreadHoldingALockIsStoppedOnlyWhenTheSettingAllows() throws Exception {
		Worker worker = busyWorker("GuardLocked", new ReentrantLock());
		IGuardRuleSegment abort = segment("TransactionAbortAction", null, stage);
		payload.put("TransactionList", Arrays.asList(worker.txn));

		// While the worker holds a lock, the abort does not stop it: the status becomes
		// KILL_FAILED, the audit context names the locks, and the stage is never called.
		assertTrue(abort.execute());
		assertEquals(ETransactionStatus.KILL_FAILED, worker.txn.getStatus());
		assertTrue(worker.txn.getContext("TRANSIT_AUDIT").toString().contains("Transit - Locks"));
		assertTrue(preAborted.isEmpty());
		Thread.sleep(50);
		// A short wait shows that the thread was left running and was not stopped.
		assertTrue("resumed", worker.isAlive() && !worker.stopped);

		// With guard.ownables.kill on, the same action stops the lock-holding thread, and the
		// stage is called while the status is KILL_PENDING.
		settings.set("guard.ownables.kill", "true");
		try {
			assertTrue(abort.execute());
			worker.join(2000);
			assertTrue(worker.stopped);
			assertEquals(Arrays.<Object>asList(worker.txn, ETransactionStatus.KILL_PENDING), preAborted);
		} finally {
			settings.set("guard.ownables.kill", "false");
		}
	}
}
