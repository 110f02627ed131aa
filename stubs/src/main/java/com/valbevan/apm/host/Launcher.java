// Stand-in for the agent's OSGi host: embeds Felix, serves the stand-in services, runs the transit bundle and plays the agent in a short example.
package com.valbevan.apm.host;

import com.valbevan.apm.metro.api.MetroStore;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.metro.api.osgi.MetroServiceImpl;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ISystemLoad;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.events.IConfigurationEvent;
import com.valbevan.fusionreactor.config.osgi.HostConfiguration;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.JsonSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public class Launcher {
	/** The log and event API on the class path, shared with the served bundles through the system bundle. */
	private static final String OSGI_API = "org.osgi.service.log;version=1.5.0,org.osgi.service.log.admin;version=1.0.0,org.osgi.service.event;version=1.4.1";

	private static final String[] LEVELS = { "", "ERROR", "WARNING", "INFO" };

	/** Starts Felix on the storage folder (kept as it is), serves the stand-ins, starts the bundles and waits for ITransit. */
	public static Framework start(File storageDir) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, storageDir.getAbsolutePath());
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, standInPackages() + "," + OSGI_API);
		config.put("org.osgi.service.log.admin.loglevel", "INFO");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.init();
		MetroStore.get().clear();
		BundleContext context = framework.getBundleContext();

		// The served bundles, then the transit bundle; one whose jar changed since it was cached is updated.
		File[] jars = new File(System.getProperty("transit.bundles", "target/bundles")).listFiles();
		if (jars == null) {
			throw new IllegalStateException("No bundle folder; run the build first");
		}
		Arrays.sort(jars);
		List<Bundle> served = new ArrayList<Bundle>();
		List<Bundle> transit = new ArrayList<Bundle>();
		for (File jar : jars) {
			Bundle bundle = context.installBundle(jar.toURI().toString());
			if (jar.lastModified() > bundle.getLastModified()) {
				bundle.update();
			}
			(bundle.getSymbolicName().startsWith("com.valbevan") ? transit : served).add(bundle);
		}
		framework.start();
		for (Bundle bundle : served) {
			bundle.start();
		}
		LogReaderService logReader = context.getService(context.getServiceReference(LogReaderService.class));
		logReader.addLogListener(new LogListener() {
			@SuppressWarnings("deprecation")
			public void logged(LogEntry entry) {
				// the framework's own bundle and service events are left out
				if (entry.getLevel() <= LogService.LOG_INFO && !entry.getMessage().matches("(Bundle|Service|Framework)Event .*")) {
					System.out.println("[" + LEVELS[entry.getLevel()] + "] " + entry.getBundle().getSymbolicName() + ": " + entry.getMessage()
							+ (entry.getException() != null ? " " + entry.getException() : ""));
				}
			}
		});
		for (Bundle bundle : transit) {
			bundle.start();
		}

		// The transit activates once the host's services are there.
		context.registerService(IConfiguration.class, new HostConfiguration(context), null);
		context.registerService(IMetroService.class, new MetroServiceImpl(), null);
		context.registerService(IJsonSerializer.class, new JsonSerializer(), null);
		context.registerService(IConfigurationEvent.class, new IConfigurationEvent() {
			public List<String> buildWatcherKeys() {
				return Arrays.asList("transaction.tracking.cpu.time", "transaction.tracking.cpu.byte", "transaction.tracking.memory");
			}

			public String getEventTopic() {
				return "transactionConfigEvent";
			}
		}, null);

		ServiceTracker<ITransit, ITransit> tracker = new ServiceTracker<ITransit, ITransit>(context, ITransit.class, null);
		tracker.open();
		try {
			if (tracker.waitForService(10000) == null) {
				throw new IllegalStateException("ITransit did not start");
			}
		} finally {
			tracker.close();
		}
		return framework;
	}

	/** The packages of the stand-ins, from the jar or folder that holds this class. */
	private static String standInPackages() throws Exception {
		File where = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Set<String> packages = new TreeSet<String>();
		List<String> names = new ArrayList<String>();
		if (where.isDirectory()) {
			collect(where, "", names);
		} else {
			JarFile jar = new JarFile(where);
			try {
				for (Enumeration<? extends java.util.zip.ZipEntry> e = jar.entries(); e.hasMoreElements();) {
					names.add(e.nextElement().getName());
				}
			} finally {
				jar.close();
			}
		}
		for (String name : names) {
			if (name.startsWith("com/valbevan/") && name.endsWith(".class")) {
				packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
			}
		}
		StringBuilder list = new StringBuilder();
		for (String p : packages) {
			list.append(list.length() == 0 ? "" : ",").append(p);
		}
		return list.toString();
	}

	private static void collect(File dir, String prefix, List<String> names) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				collect(f, prefix + f.getName() + "/", names);
			} else {
				names.add(prefix + f.getName());
			}
		}
	}

	/** Plays the agent: a few web requests, each with a database call, then what the transit answers. */
	public static void main(String[] args) throws Exception {
		Framework framework = start(new File("target/felix-cache"));
		BundleContext context = framework.getBundleContext();
		ITransit transit = context.getService(context.getServiceReference(ITransit.class));

		for (int i = 0; i < 3; i++) {
			BaseTransaction web = new BaseTransaction("WebRequest", true, false);
			web.open();
			BaseTransaction jdbc = new BaseTransaction("JDBCRequest", true, false);
			jdbc.open();
			Thread.sleep(5);
			jdbc.close(ETransactionStatus.FINISHED);
			web.close(ETransactionStatus.FINISHED);
		}

		System.out.println("Flavors: " + new TreeSet<String>(transit.getFlavors((short) 12)));
		List<BaseTransaction> masters = transit.query((String) null, (short) 6);
		System.out.println("Historical masters: " + masters.size() + " " + ids(masters));
		Series<?> history = MetroStore.get().getSeries("/transit/txntracker/WebRequest/history");
		List<BaseTransaction> stored = new ArrayList<BaseTransaction>();
		for (Metric<?> metric : history.getDiscreteValues(0)) {
			stored.add((BaseTransaction) metric.getValue());
		}
		System.out.println("WebRequest history series: " + stored.size() + " " + ids(stored));
		ISystemLoad load = transit.getSystemLoad();
		System.out.println("System load: active " + load.getActiveCount() + ", finished " + load.getFinishedCount() + ", mean finished "
				+ load.getMeanFinishedDuration() + " ms");

		framework.stop();
		framework.waitForStop(10000);
		System.exit(0);
	}

	private static List<Long> ids(List<BaseTransaction> txns) {
		List<Long> ids = new ArrayList<Long>();
		for (BaseTransaction txn : txns) {
			ids.add(txn.getTransactionId());
		}
		return ids;
	}
}
