/*
 * Checks that Dashboard and Alerting read the extended MBean name layout when given -cms, against
 * a member whose names carry cluster and member keys.
 */
package com.prilano.rci.dg.jmx.script;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.rci.dg.jmx.TestNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dashboard and Alerting with -cms, through main, against a storage member of this JVM whose MBean
 * names carry cluster and member keys.
 */
public class CmsTest {

	private static String port;

	@BeforeAll
	static void startNode() throws Exception {
		// true turns on extended MBean names, so only the CMS patterns and formats match them.
		TestNode.start("cms-test", true);
		port = String.valueOf(TestNode.jmxPort);
	}

	@Test
	void scriptsReadTheCmsLayout() {
		String out = TestNode.run(Dashboard::main, "-host", "127.0.0.1", "-jmxPort", port, "-cms");
		assertTrue(out.contains("| cms-test ") && out.contains("Number of proxies: 1"), out);
		assertTrue(out.matches("(?s).*\\|   1 \\| Proxy .*\\| +1 \\| cache-server .*"), out);
		assertTrue(out.matches("(?s).*\\| PartitionedCache +\\| .* ENDANGERED \\|.*"), out);
		assertTrue(out.contains("Number of caches: 2"), out);
		assertTrue(out.matches("(?s).*\\| eu +\\| PartitionedCache +\\| +1 \\|.*"), out);
		// orders shows its two entries, an empty interceptor list and a footprint for its index.
		assertTrue(out.matches("(?s).*\\| orders +\\| PartitionedCache +\\| +2 \\|.*\\| \\[\\] +\\| +[0-9.]+ (bytes|KB) \\|.*"), out);

		// With one storage member, -storage 1 is met, so every threshold column reads OK.
		out = TestNode.run(Alerting::main, "-host", "127.0.0.1", "-jmxPort", port, "-cms", "-storage", "1", "-successRate", ".5", "-memAvail", "10");
		assertTrue(out.matches("(?s).*\\| Status +\\| OK +\\| OK +\\| OK +\\|.*"), out);
	}

}
