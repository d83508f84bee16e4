package com.prilano.rci.dg.jmx;

import java.io.IOException;
import java.util.Properties;

import javax.management.MBeanServerConnection;

/**
 * Supplies the JMX connection to the manager node and the properties it was opened from.
 */
public interface JMXConnectionProvider {

	MBeanServerConnection getConnection() throws IOException;

	Properties getApplicationProperties();

}
