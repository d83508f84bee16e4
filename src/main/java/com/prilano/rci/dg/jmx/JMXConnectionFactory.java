package com.prilano.rci.dg.jmx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Opens the JMX connection to the manager node from the properties set by a script: host and
 * jmxPort.
 */
public class JMXConnectionFactory {

	public static MBeanServerConnection getConnection(Properties properties) throws IOException {
		String host = properties.getProperty("host");
		String jmxPort = properties.getProperty("jmxPort");
		Map<String, Object> environment = new HashMap<>();
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + jmxPort + "/jmxrmi");
		return JMXConnectorFactory.connect(url, environment).getMBeanServerConnection();
	}

}
