/*
 * Starts one Coherence storage member inside the test JVM, loads two caches, and serves the JVM's
 * platform MBeans over JMX/RMI on 127.0.0.1. It can also run a script's main and capture what it
 * prints. start must run before any script, so that jmxPort and rmiPort hold the ports the server
 * listens on.
 */
package com.prilano.rci.dg.jmx;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.DefaultCacheServer;
import com.tangosol.net.NamedCache;
import com.tangosol.util.extractor.ReflectionExtractor;

/**
 * Starts a Coherence storage member in the test JVM, loads two caches, one of them indexed, and
 * serves the JVM's MBeans over JMX on this machine; runs a script's main and returns what it
 * printed.
 */
public class TestNode {

	public static int jmxPort;
	public static int rmiPort;

	public static void start(String cluster, boolean extendedNames) throws Exception {
		// Coherence reads these properties when its services start, so all of them must be set
		// before startServerDaemon.
		System.setProperty("coherence.cluster", cluster);
		System.setProperty("coherence.role", "cache-server");
		System.setProperty("coherence.management", "all");
		System.setProperty("coherence.distributed.localstorage", "true");
		System.setProperty("coherence.wka", "127.0.0.1");
		System.setProperty("coherence.localhost", "127.0.0.1");
		System.setProperty("coherence.log.level", "1");
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// Adds cluster and member keys to MBean names, the layout the scripts read with -cms.
		if (extendedNames) {
			System.setProperty("coherence.management.extendedmbeanname", "true");
			System.setProperty("coherence.member", "m1");
		}
		DefaultCacheServer.startServerDaemon().waitForServiceStart();
		NamedCache<Object, Object> orders = CacheFactory.getCache("orders");
		orders.put(1, "one");
		orders.put(2, "two");
		// orders gets two entries and an ordered index on toString; customers.eu gets one entry.
		orders.addIndex(new ReflectionExtractor<>("toString"), true, null);
		CacheFactory.getCache("customers.eu").put("a", "alpha");

		jmxPort = freePort();
		rmiPort = freePort();
		serve(jmxPort, rmiPort, new HashMap<>());
	}

	public static void serve(int port, int rmi, Map<String, Object> environment) throws Exception {
		// The registry on port answers the JNDI lookup in the URL, while the connector's RMI
		// objects are exported on rmi. This is the URL form that rmi mode builds.
		LocateRegistry.createRegistry(port);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://127.0.0.1:" + rmi + "/jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
		JMXConnectorServerFactory.newJMXConnectorServer(url, environment, ManagementFactory.getPlatformMBeanServer()).start();
	}

	public static int freePort() throws Exception {
		// Port 0 asks the system for a free port; the socket closes on return so the caller can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static String run(Consumer<String[]> main, String... args) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream print = new PrintStream(buffer, true);
		System.setOut(print);
		// Both streams write to one buffer, so usage text and error reports land in the returned
		// string; finally restores them even if main throws.
		System.setErr(print);
		try {
			main.accept(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}

}
