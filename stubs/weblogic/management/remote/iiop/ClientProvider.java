/*
 * Stand-in for the WebLogic Server IIOP JMX client, which can't be had here (and Java 17 has no
 * IIOP): a JMX connector provider for the "iiop" protocol that forwards to the JMX RMI server at the
 * same host and port, service:jmx:rmi:///jndi/rmi://<host>:<port>/jmxrmi, handing on the JNDI
 * security principal and credentials as JMX credentials. It lets the scripts' iiop mode run against
 * a Coherence node; it is no part of the programs' jar.
 */
package weblogic.management.remote.iiop;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider {

	@Override
	public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException {
		Map<String, Object> forwarded = new HashMap<>();
		if (environment.get(Context.SECURITY_PRINCIPAL) != null) {
			forwarded.put(JMXConnector.CREDENTIALS, new String[] { (String) environment.get(Context.SECURITY_PRINCIPAL),
					(String) environment.get(Context.SECURITY_CREDENTIALS) });
		}
		JMXServiceURL rmi = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + serviceURL.getHost() + ":" + serviceURL.getPort() + "/jmxrmi");
		return JMXConnectorFactory.newJMXConnector(rmi, forwarded);
	}

}
