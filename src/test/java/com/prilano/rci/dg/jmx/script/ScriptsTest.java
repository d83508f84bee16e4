/*
 * Runs Dashboard and Alerting end to end against a member of this JVM with plain MBean names,
 * capturing what main prints. startNode serves the member twice, once without authentication and
 * once behind an authenticator, so tests can cover connection modes, credentials and failures.
 * Assertions match table rows by regex over the whole output, so spacing in the printed tables
 * matters.
 */
package com.prilano.rci.dg.jmx.script;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.rci.dg.jmx.TestNode;

import java.util.Arrays;
import java.util.Map;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dashboard and Alerting, through main, against a storage member of this JVM with plain MBean
 * names.
 */
public class ScriptsTest {

	private static String port;

	// a JMX server of the same member that asks for admin / secret
	private static String securePort;

	@BeforeAll
	static void startNode() throws Exception {
		TestNode.start("scripts-test", false);
		port = String.valueOf(TestNode.jmxPort);
		// Accepts only the exact array admin, secret; anything else throws SecurityException,
		// which the collector catches and prints.
		JMXAuthenticator authenticator = credentials -> {
			if (Arrays.equals((String[]) credentials, new String[] { "admin", "secret" })) {
				return new Subject();
			}
			throw new SecurityException("Invalid credentials");
		};
		int secure = TestNode.freePort();
		// A second registry and connector over the same platform MBean server, so both ports
		// expose the same MBeans.
		TestNode.serve(secure, TestNode.freePort(), Map.of(JMXConnectorServer.AUTHENTICATOR, authenticator));
		securePort = String.valueOf(secure);
	}

	@Test
	void dashboardPrintsEveryTable() {
		String out = TestNode.run(Dashboard::main, "-host", "127.0.0.1", "-jmxPort", port);
		assertTrue(out.contains("| scripts-test "), out);
		assertTrue(out.contains("Number of proxies: 1"), out);
		assertTrue(out.matches("(?s).*\\| +1 \\| cache-server .*"), out);
		assertTrue(out.matches("(?s).*\\| PartitionedCache +\\| .* ENDANGERED \\|.*"), out);
		assertTrue(out.contains("Number of caches: 2"), out);
		// short names, the entry count, the interceptors and the index footprint
		assertTrue(out.matches("(?s).*\\| eu +\\| PartitionedCache +\\| +1 \\|.*"), out);
		assertTrue(out.matches("(?s).*\\| orders +\\| PartitionedCache +\\| +2 \\|.*\\| \\[\\] +\\| +[0-9.]+ (bytes|KB) \\|.*"), out);
		assertTrue(out.contains("Total size of cluster (primary data): "), out);

		// With -detail, the full cache name customers.eu appears where the default run shows eu.
		out = TestNode.run(Dashboard::main, "-host", "127.0.0.1", "-jmxPort", port, "-detail");
		assertTrue(out.contains("| customers.eu "), out);
	}

	@Test
	void alertingComparesThresholds() {
		// The node has one storage member: -storage 1 is met, while -storage 2 yields WARNING! in
		// the first status column.
		String out = TestNode.run(Alerting::main, "-host", "127.0.0.1", "-jmxPort", port, "-storage", "1", "-successRate", ".5", "-memAvail", "10");
		assertTrue(out.matches("(?s).*\\| Status +\\| OK +\\| OK +\\| OK +\\|.*"), out);

		out = TestNode.run(Alerting::main, "-host", "127.0.0.1", "-jmxPort", port, "-storage", "2", "-successRate", ".5", "-memAvail", "10");
		assertTrue(out.matches("(?s).*\\| Collected +\\| 1 .*\\| Status +\\| WARNING! +\\| OK +\\| OK +\\|.*"), out);
	}

	@Test
	void missingOptionsPrintUsage() {
		// Without -host, the script prints the missing option and its usage line.
		String out = TestNode.run(Dashboard::main, "-jmxPort", port);
		assertTrue(out.contains("Missing option: host") && out.contains("usage: java " + Dashboard.class.getName()), out);

		out = TestNode.run(Alerting::main, "-host", "127.0.0.1", "-jmxPort", port, "-storage", "1", "-memAvail", "10");
		assertTrue(out.contains("Missing option: successRate") && out.contains("usage: java " + Alerting.class.getName()), out);
	}

	@Test
	void unreachableNodeIsReported() throws Exception {
		// A fresh free port has nothing listening, so connecting throws IOException; the run still
		// prints a table with zero collected and a warning.
		String out = TestNode.run(Alerting::main, "-host", "127.0.0.1", "-jmxPort", String.valueOf(TestNode.freePort()), "-storage", "1", "-successRate", ".5", "-memAvail", "10");
		assertTrue(out.contains("Failed to collect metrics: java.io.IOException"), out);
		assertTrue(out.matches("(?s).*\\| Collected +\\| 0 .*\\| Status +\\| WARNING! .*"), out);
	}

	@Test
	void rmiPortSelectsRmiMode() {
		// The run given -rmiPort, which the rmi URL form uses, is expected to reach the same
		// cluster and caches.
		String out = TestNode.run(Dashboard::main, "-host", "127.0.0.1", "-jmxPort", port, "-rmiPort", String.valueOf(TestNode.rmiPort));
		assertTrue(out.contains("| scripts-test ") && out.contains("Number of caches: 2"), out);
	}

	@Test
	void credentialsAreSent() {
		String out = TestNode.run(Alerting::main, "-host", "127.0.0.1", "-jmxPort", securePort, "-username", "admin", "-password", "secret",
				"-storage", "1", "-successRate", ".5", "-memAvail", "10");
		assertTrue(out.matches("(?s).*\\| Status +\\| OK +\\| OK +\\| OK +\\|.*"), out);

		// A wrong password is rejected by the authenticator, and its SecurityException message
		// reaches the output.
		out = TestNode.run(Alerting::main, "-host", "127.0.0.1", "-jmxPort", securePort, "-username", "admin", "-password", "wrong",
				"-storage", "1", "-successRate", ".5", "-memAvail", "10");
		assertTrue(out.contains("Failed to collect metrics: java.lang.SecurityException: Invalid credentials"), out);
	}

	@Test
	void iiopModeThroughTheStandIn() {
		// Runs with mode iiop against the authenticating server and expects every status to be OK.
		String out = TestNode.run(Alerting::main, "-mode", "iiop", "-host", "127.0.0.1", "-jmxPort", securePort, "-username", "admin",
				"-password", "secret", "-storage", "1", "-successRate", ".5", "-memAvail", "10");
		assertTrue(out.matches("(?s).*\\| Status +\\| OK +\\| OK +\\| OK +\\|.*"), out);
	}

}
