package com.prilano.rci.dg.jmx.collector;

import java.util.Properties;

/**
 * The properties a script fills from its command line (mode, host, jmxPort, cms, ...) and hands to
 * the JMXConnectionFactory and, through the collector, to CollectorUtility.
 */
public class CollectorProperties extends Properties {

	private static final long serialVersionUID = 1L;

}
