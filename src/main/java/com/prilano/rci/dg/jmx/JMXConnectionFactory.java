package com.prilano.rci.dg.jmx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/**
 * Opens the JMX connection to the manager node from the properties set by a script: mode (basic,
 * rmi or iiop), host, jmxPort, rmiPort, username and password.
 */
public class JMXConnectionFactory {

	public static MBeanServerConnection getConnection(Properties properties) throws IOException {
		String host = properties.getProperty("host");
		String jmxPort = properties.getProperty("jmxPort");
		String mode = properties.getProperty("mode");
		String username = properties.getProperty("username");
		String password = properties.getProperty("password");
		Map<String, Object> environment = new HashMap<>();
		JMXServiceURL url;
		if ("iiop".equals(mode)) {
			// jmxPort is the WLS AdminServer's; connect to its domain runtime MBean server
			url = new JMXServiceURL("service:jmx:iiop://" + host + ":" + jmxPort + "/jndi/weblogic.management.mbeanservers.domainruntime");
			environment.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
			if (username != null) {
				environment.put(Context.SECURITY_PRINCIPAL, username);
				environment.put(Context.SECURITY_CREDENTIALS, password);
			}
		} else {
			if ("rmi".equals(mode)) {
				url = new JMXServiceURL("service:jmx:rmi://" + host + ":" + properties.getProperty("rmiPort") + "/jndi/rmi://" + host + ":" + jmxPort + "/jmxrmi");
			} else {
				url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + jmxPort + "/jmxrmi");
			}
			if (username != null) {
				environment.put(JMXConnector.CREDENTIALS, new String[] { username, password });
			}
		}
		return JMXConnectorFactory.connect(url, environment).getMBeanServerConnection();
	}

}
