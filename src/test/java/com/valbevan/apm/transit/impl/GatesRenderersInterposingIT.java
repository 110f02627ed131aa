/*
 * Integration tests that drive a running transit through its gate chain, its renderer lookup and
 * its interposed request and response streams. Gates are registered as OSGi services whose test
 * method appends their name to a shared list, so each test reads back which gates ran and in what
 * order. Renderers are registered with a filter property and looked up by transaction, by flavor
 * or by context. The stream tests switch JSON capture settings on, push bodies through the wrapped
 * streams and read the gzip-compressed payload left on the transaction's JSON context; each test
 * restores the settings it changed in a finally block.
 */
package com.valbevan.apm.transit.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.dataformat.smile.databind.SmileMapper;
import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.api.gate.ITransactionGate;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

public class GatesRenderersInterposingIT extends RunningTransit {
	// JSONInterposerFactory.JSONInterposer.CONTEXT_ID
	private static final String JSON_CONTEXT = "com.valbevan.fusionreactor.plugin.jsondatatracker.JsonDataContext";
	private static final String BODY = "{\"user\":\"ann\",\"items\":[1,2,3]}";
	/**
	 * A synchronized list shared by every Gate. runChain and the failure test clear it before each
	 * run, so it holds the names from one run only.
	 */
	private static final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

	/** Records its name when run, then throws the given failure (if any). */
	private static class Gate implements ITransactionGate {
		final String name;
		final boolean skip;
		/**
		 * Null for a gate that passes; the tests give only rejections, timeouts or runtime
		 * exceptions.
		 */
		final Exception failure;

		Gate(String name, boolean skip, Exception failure) {
			this.name = name;
			this.skip = skip;
			this.failure = failure;
		}

		public void test(BaseTransaction transaction) throws GateRejectionException, GateTimeoutException {
			// The name is recorded before any throw, so a failing gate still shows among the gates
			// that ran.
			ran.add(name);
			if (failure instanceof GateRejectionException) {
				throw (GateRejectionException) failure;
			}
			if (failure instanceof GateTimeoutException) {
				throw (GateTimeoutException) failure;
			}
			if (failure != null) {
				throw (RuntimeException) failure;
			}
		}

		/**
		 * True tells the chain to run no gate after this one, as the first test shows with the
		 * gate named skip.
		 */
		public boolean skipFurtherGates() {
			return skip;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Registers with no properties, so all gates share the default ranking; the first test expects
	 * them to run in the order they were registered.
	 */
	private static ServiceRegistration<ITransactionGate> gate(String name, boolean skip, Exception failure) {
		return context.registerService(ITransactionGate.class, new Gate(name, skip, failure), null);
	}

	/**
	 * Builds service properties holding only the "filter" text that a FilteredServiceTracker
	 * parses. The text is passed as is, so a malformed filter can be registered.
	 */
	private static Dictionary<String, Object> filter(String filter) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("filter", filter);
		return props;
	}

	/** Runs the chain on the transaction and returns the names of the gates that ran. */
	private static List<String> runChain(BaseTransaction txn) throws Exception {
		// Cleared first so names from earlier runs do not leak into the result.
		ran.clear();
		transit.runGateChain(txn);
		// Copied so that a later clear of the shared list cannot change what the caller asserts
		// on.
		return new ArrayList<String>(ran);
	}

	@Test
	public void gateChainRunsRegisteredGatesInOrderUntilOneSkipsTheRest() throws Exception {
		BaseTransaction txn = new BaseTransaction("WebRequest", true, false);
		ServiceRegistration<ITransactionGate> a = gate("a", false, null);
		ServiceRegistration<ITransactionGate> b = gate("b", false, null);
		ServiceRegistration<ITransactionGate> skip = gate("skip", true, null);
		ServiceRegistration<ITransactionGate> c = gate("c", false, null);
		try {
			// The gate named skip asks for no further gates, so c, registered after it, does not
			// run.
			assertEquals(Arrays.asList("a", "b", "skip"), runChain(txn));
			skip.unregister();
			b.unregister();
			// With skip and b gone, a and c run in registration order.
			assertEquals(Arrays.asList("a", "c"), runChain(txn));
		} finally {
			a.unregister();
			c.unregister();
		}
		// Once every gate is unregistered, the chain runs nothing and the result is an empty list.
		assertEquals(Collections.emptyList(), runChain(txn));

		// a gate registered before the gate manager starts is in the chain too
		Bundle bundle = FrameworkUtil.getBundle(transit.getClass());
		// Stopping the transit's own bundle, registering a gate and then restarting checks that
		// the gate manager picks up gates that already exist when it starts.
		bundle.stop();
		ServiceRegistration<ITransactionGate> early = gate("early", false, null);
		try {
			bundle.start();
			// The transit service from before the stop is gone, so the inherited transit field is
			// refreshed from the restarted bundle.
			transit = context.getService(context.getServiceReference(ITransit.class));
			assertEquals(Arrays.asList("early"), runChain(txn));
		} finally {
			early.unregister();
		}
	}

	@Test
	public void gateFailuresStopTheChainAndOnlyRejectionsAndTimeoutsReachTheCaller() throws Exception {
		BaseTransaction txn = new BaseTransaction("WebRequest", true, false);
		// Both checked failures are tried in turn, each with a gate named after registered behind
		// it. The same exception object must reach the caller, and after must not run.
		for (Exception failure : new Exception[] { new GateRejectionException("no"), new GateTimeoutException("late") }) {
			ServiceRegistration<ITransactionGate> failing = gate("failing", false, failure);
			ServiceRegistration<ITransactionGate> after = gate("after", false, null);
			ran.clear();
			try {
				transit.runGateChain(txn);
				fail("expected " + failure);
			} catch (Exception e) {
				assertSame(failure, e);
			} finally {
				failing.unregister();
				after.unregister();
			}
			// Only failing ran: a rejection or timeout stops the chain before the gate named
			// after.
			assertEquals(Collections.singletonList("failing"), ran);
		}
		// A runtime failure is not rethrown: runChain returns normally, and the transaction is
		// marked with the guard error status instead.
		ServiceRegistration<ITransactionGate> broken = gate("broken", false, new IllegalStateException("bug"));
		try {
			assertEquals(Collections.singletonList("broken"), runChain(txn));
			assertEquals(ETransactionGuardStatus.GD_ERROR, txn.getProperty("/_Guard/Status"));
		} finally {
			broken.unregister();
		}
	}

	@Test
	public void renderersAreFoundByTheirFilter() throws Exception {
		ITransactionRenderer renderer = new ITransactionRenderer() {
		};
		IContextRenderer contextRenderer = new IContextRenderer() {
		};
		// Both filters test the __transit_txn_flavor key. The context renderer's filter holds
		// "rendered.context", so a context lookup matches that key against the Context's first
		// constructor argument, not its second.
		ServiceRegistration<?> r = context.registerService(ITransactionRenderer.class, renderer, filter("(__transit_txn_flavor=Rendered)"));
		ServiceRegistration<?> cr = context.registerService(IContextRenderer.class, contextRenderer, filter("(__transit_txn_flavor=rendered.context)"));
		BaseTransaction txn = new BaseTransaction("Rendered", true, false);
		BaseTransaction other = new BaseTransaction("NotRendered", true, false);
		txn.open();
		other.open();
		try {
			assertSame(renderer, transit.getRenderer(txn));
			assertSame(renderer, transit.getRenderer("Rendered"));
			assertSame(contextRenderer, transit.getRenderer(new Context("rendered.context", "Rendered", new HashMap<Object, Object>())));
			assertNull(transit.getRenderer(other));
			assertNull(transit.getRenderer("NotRendered"));
			assertNull(transit.getRenderer(new Context("other.context", "Other", new HashMap<Object, Object>())));
			// a changed filter is followed; a bad new one is no longer matched
			r.setProperties(filter("(__transit_txn_flavor=NotRendered)"));
			assertSame(renderer, transit.getRenderer(other));
			assertNull(transit.getRenderer(txn));
			// Without its closing parenthesis the new filter cannot be parsed. The old parsed
			// filter is not kept, so the renderer matches nothing.
			r.setProperties(filter("(__transit_txn_flavor=NotRendered"));
			assertNull(transit.getRenderer(other));
		} finally {
			other.close(ETransactionStatus.FINISHED);
			txn.close(ETransactionStatus.FINISHED);
			r.unregister();
			cr.unregister();
		}
	}

	@Test
	public void aRendererWithABadFilterIsLoggedAndNeverMatches() throws Exception {
		// The filter lacks its closing parenthesis, so parsing fails when the service is added.
		ServiceRegistration<?> bad = context.registerService(ITransactionRenderer.class, new ITransactionRenderer() {
		}, filter("(__transit_txn_flavor=BadFilter"));
		try {
			assertNull(transit.getRenderer("BadFilter"));
			// Scans the whole log held by the LogReaderService for the warning that quotes the bad
			// filter text in single quotes.
			LogReaderService reader = context.getService(context.getServiceReference(LogReaderService.class));
			boolean logged = false;
			for (Enumeration<?> e = reader.getLog(); e.hasMoreElements();) {
				logged |= ((LogEntry) e.nextElement()).getMessage().contains("'(__transit_txn_flavor=BadFilter'");
			}
			assertTrue("the bad filter is logged", logged);
		} finally {
			bad.unregister();
		}
	}

	/** Passes the bodies through interposed streams of a new transaction, checks they pass unchanged, returns it closed. */
	private static BaseTransaction capture(String inType, byte[] in, String outType, byte[] out) throws Exception {
		BaseTransaction txn = new BaseTransaction("WebRequest", true, false);
		txn.open();
		try {
			// A null body skips that direction, as the smile case does for the output.
			if (in != null) {
				InputStream is = transit.getInterposedInputStream(new ByteArrayInputStream(in), inType);
				ByteArrayOutputStream read = new ByteArrayOutputStream();
				// Reading byte by byte goes through the interposed stream's single-byte read, and
				// the bytes must come out unchanged.
				for (int b; (b = is.read()) != -1;) {
					read.write(b);
				}
				assertArrayEquals(in, read.toByteArray());
			}
			if (out != null) {
				// the container's stream buffers, so the wrapper must pass flush and close on
				ByteArrayOutputStream written = new ByteArrayOutputStream();
				final boolean[] closed = { false };
				OutputStream sink = new BufferedOutputStream(written) {
					@Override
					public void close() throws IOException {
						super.close();
						closed[0] = true;
					}
				};
				OutputStream os = transit.getInterposedOutputStream(sink, outType);
				os.write(out);
				os.flush();
				// Before flush the bytes can still sit in the buffered sink, so equality here
				// shows that the wrapper's flush reached it.
				assertArrayEquals(out, written.toByteArray());
				os.close();
				assertTrue("closed", closed[0]);
			}
		} finally {
			// Closed in finally so a failed assertion still ends the transaction; callers read the
			// captured payload only after this close.
			txn.close(ETransactionStatus.FINISHED);
		}
		return txn;
	}

	/**
	 * Payload values arrive as gzip-compressed byte arrays; this inflates one and decodes it as
	 * UTF-8 for string comparison.
	 */
	private static String gunzip(Object data) throws Exception {
		InputStream in = new GZIPInputStream(new ByteArrayInputStream((byte[]) data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void interposedStreamsCaptureJsonBodiesIntoTheTransaction() throws Exception {
		// JSON capture is switched on only for this test and reset to false afterwards.
		settings.set("request.jsondata.enabled", "true");
		try {
			String response = "[{\"ok\":true}]";
			Map<Object, Object> data = capture("application/json", bytes(BODY), "application/json; charset=utf-8", bytes(response))
					.getContext(JSON_CONTEXT).getPayload();
			// The input and output bodies are stored gzip-compressed under separate keys, next to
			// the content types exactly as given, charset parameter included.
			assertEquals(BODY, gunzip(data.get("input_data")));
			assertEquals(response, gunzip(data.get("output_data")));
			assertEquals("application/json", data.get("input_type"));
			assertEquals("application/json; charset=utf-8", data.get("output_type"));
			assertEquals(IJsonSerializer.ECompression.GZIP, data.get("compress"));
		} finally {
			settings.set("request.jsondata.enabled", "false");
		}
	}

	/** The streams come back as they were, and no context is left on the transaction (if any). */
	private static void assertNotInterposed(String type, boolean inTransaction) {
		BaseTransaction txn = new BaseTransaction("WebRequest", true, false);
		if (inTransaction) {
			txn.open();
		}
		InputStream in = new ByteArrayInputStream(bytes(BODY));
		OutputStream out = new ByteArrayOutputStream();
		// assertSame proves that the very stream passed in came back, not a pass-through wrapper.
		assertSame(in, transit.getInterposedInputStream(in, type));
		assertSame(out, transit.getInterposedOutputStream(out, type));
		// Only with an opened transaction is there a transaction to inspect, so the context check
		// is made in that case alone.
		if (inTransaction) {
			txn.close(ETransactionStatus.FINISHED);
			assertNull(txn.getContext(JSON_CONTEXT));
		}
	}

	@Test
	public void captureDecompressesAndReadsSmileButLeavesOtherStreamsAlone() throws Exception {
		// The request body is gzip-framed and the response zlib-framed, so both decompressors are
		// exercised; both still come out gzip-compressed in the payload.
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		OutputStream gz = new GZIPOutputStream(gzip);
		gz.write(bytes(BODY));
		gz.close();
		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		OutputStream z = new DeflaterOutputStream(zlib);
		z.write(bytes(BODY));
		z.close();
		Map<String, Object> smileBody = new HashMap<String, Object>();
		smileBody.put("smile", "yes");
		// Smile is a binary JSON encoding; with smileenabled on, the capture stores its content as
		// the equivalent JSON text.
		byte[] smile = new SmileMapper().writeValueAsBytes(smileBody);

		settings.set("request.jsondata.enabled", "true");
		settings.set("request.jsondata.smileenabled", "true");
		try {
			Map<Object, Object> data = capture("application/json", gzip.toByteArray(), "application/json", zlib.toByteArray())
					.getContext(JSON_CONTEXT).getPayload();
			assertEquals(BODY, gunzip(data.get("input_data")));
			assertEquals(BODY, gunzip(data.get("output_data")));
			// Null output means only the request body of this transaction is captured.
			data = capture("application/smile", smile, null, null).getContext(JSON_CONTEXT).getPayload();
			assertEquals("{\"smile\":\"yes\"}", gunzip(data.get("input_data")));

			// Three cases return the streams unwrapped: a non-JSON content type, no open
			// transaction, and capture switched off.
			assertNotInterposed("text/plain", true);
			assertNotInterposed("application/json", false);
			settings.set("request.jsondata.enabled", "false");
			assertNotInterposed("application/json", true);
		} finally {
			settings.set("request.jsondata.enabled", "false");
			settings.set("request.jsondata.smileenabled", "false");
		}
	}

	@Test
	public void bodiesThatAreNotJsonAreDroppedAndLongOnesCut() throws Exception {
		settings.set("request.jsondata.enabled", "true");
		// With a limit of 10, longer JSON keeps its first 10 characters plus three dots; BODY
		// becomes {"user":"a followed by "...".
		settings.set("request.jsondata.limit", "10");
		try {
			// When neither body parses as JSON, no context is created at all.
			assertNull(capture("application/json", bytes("hello there"), "application/json", bytes("<html/>")).getContext(JSON_CONTEXT));
			Map<Object, Object> data = capture("application/json", bytes("not json"), "application/json", bytes(BODY))
					.getContext(JSON_CONTEXT).getPayload();
			// Here the output is JSON, so the context exists, but the non-JSON input leaves no
			// data entry.
			assertNull(data.get("input_data"));
			assertEquals(BODY.substring(0, 10) + "...", gunzip(data.get("output_data")));
		} finally {
			settings.set("request.jsondata.enabled", "false");
			// Resets the limit to 1024 for the tests that follow.
			settings.set("request.jsondata.limit", "1024");
		}
	}
}
