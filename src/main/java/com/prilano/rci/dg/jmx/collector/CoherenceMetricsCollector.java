/*
 * Runs as a Callable that opens one JMX connection, lets a subclass pick what to gather, and
 * returns a BatchRun holding whatever was gathered. call first hands the provider's properties to
 * CollectorUtility, whose static state chooses between the plain and the cluster/member MBean name
 * layouts, then opens the connection that every collect method queries through query. Each collect
 * method formats an object-name pattern, optionally filters by the MBean's Type attribute, and
 * stores the requested attributes of each match in the matching BatchRun map. Query failures
 * surface as IOException, which call reports before it stops.
 */
package com.prilano.rci.dg.jmx.collector;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceCluster;
import com.prilano.rci.dg.jmx.model.CoherenceNode;
import com.prilano.rci.dg.jmx.model.CoherenceService;
import com.prilano.rci.dg.jmx.model.CoherenceStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

/**
 * Collects Coherence metrics over JMX into a BatchRun. Subclasses choose what to collect in
 * collectCoherenceMetrics, through the collect methods, which keep the attributes the caller
 * names of every MBean that matches.
 */
public abstract class CoherenceMetricsCollector implements Callable<BatchRun> {

	/**
	 * Filters Service MBeans by their Type attribute, since the name pattern alone matches every
	 * service type.
	 */
	private static final QueryExp DISTRIBUTED_SERVICE = Query.eq(Query.attr("Type"), Query.value("DistributedCache"));
	private static final QueryExp PROXY_SERVICE = Query.eq(Query.attr("Type"), Query.value("Proxy"));

	private JMXConnectionProvider jmxProvider;

	/**
	 * Set only in call and read by query, so the collect methods work only when reached from
	 * collectCoherenceMetrics.
	 */
	private MBeanServerConnection connection;

	public CoherenceMetricsCollector(JMXConnectionProvider jmxProvider) {
		this.jmxProvider = jmxProvider;
	}

	public abstract void collectCoherenceMetrics(BatchRun batchRun) throws IOException;

	/**
	 * A failed or refused connection, or a failed query, is reported on stderr; what was gathered until then is returned.
	 */
	@Override
	public BatchRun call() {
		BatchRun batchRun = new BatchRun();
		// Must come before any collect method, because objectName and matcher in CollectorUtility
		// read these properties to pick the name layout.
		CollectorUtility.setProperties(jmxProvider.getApplicationProperties());
		try {
			connection = jmxProvider.getConnection();
			collectCoherenceMetrics(batchRun);
		} catch (IOException | SecurityException e) {
			System.err.println("Failed to collect metrics: " + e);
		}
		// Partial results survive a failure because each collect method writes into batchRun as it
		// goes; an unreachable node yields an empty run.
		return batchRun;
	}

	protected void collectClusterMetrics(BatchRun batchRun, String[] attributes) throws IOException {
		for (AttributeList attributeList : query(CollectorUtility.objectName(CoherenceCluster.CLUSTER_OBJECT_NAME, CoherenceCluster.CLUSTER_OBJECT_NAME_CMS), null, attributes).values()) {
			batchRun.getClusterMetrics().addAll(attributeList);
		}
	}

	protected void collectNodeMetrics(BatchRun batchRun, String[] attributes) throws IOException {
		batchRun.getNodeMetrics().putAll(query(CollectorUtility.objectName(CoherenceNode.NODE_OBJECT_NAME, CoherenceNode.NODE_OBJECT_NAME_CMS), null, attributes));
	}

	protected void collectCacheMetrics(String serviceName, String cacheName, BatchRun batchRun, String[] attributes) throws IOException {
		// For example, service PartitionedCache and cache orders give
		// Coherence:type=Cache,service=PartitionedCache,name=orders,nodeId=*,tier=back. Collecting
		// the same cache twice replaces its entry.
		String objectName = String.format(CollectorUtility.objectName(CoherenceCache.CACHE_OBJECT_NAME_FORMAT, CoherenceCache.CACHE_OBJECT_NAME_FORMAT_CMS), serviceName, cacheName);
		batchRun.getCacheMetrics().put(objectName, query(objectName, null, attributes));
	}

	protected void collectStorageMetrics(String serviceName, String cacheName, BatchRun batchRun, String[] attributes) throws IOException {
		String objectName = String.format(CollectorUtility.objectName(CoherenceStorage.STORAGE_OBJECT_NAME_FORMAT, CoherenceStorage.STORAGE_OBJECT_NAME_FORMAT_CMS), serviceName, cacheName);
		batchRun.getStorageMetrics().put(objectName, query(objectName, null, attributes));
	}

	protected void collectServiceMetrics(String serviceName, BatchRun batchRun, String[] attributes) throws IOException {
		batchRun.getServiceMetrics().putAll(query(String.format(serviceObjectNameFormat(), serviceName), DISTRIBUTED_SERVICE, attributes));
	}

	protected void collectProxyServiceMetrics(BatchRun batchRun, String[] attributes) throws IOException {
		batchRun.getProxyServiceMetrics().putAll(query(String.format(serviceObjectNameFormat(), "*"), PROXY_SERVICE, attributes));
	}

	protected void collectDistributedServiceMetrics(BatchRun batchRun, String[] attributes) throws IOException {
		batchRun.getDistributedServiceMetrics().putAll(query(String.format(serviceObjectNameFormat(), "*"), DISTRIBUTED_SERVICE, attributes));
	}

	private static String serviceObjectNameFormat() {
		return CollectorUtility.objectName(CoherenceService.SERVICE_OBJECT_NAME_FORMAT, CoherenceService.SERVICE_OBJECT_NAME_FORMAT_CMS);
	}

	private HashMap<String, AttributeList> query(String objectName, QueryExp queryExp, String[] attributes) throws IOException {
		HashMap<String, AttributeList> result = new HashMap<>();
		try {
			// A null queryExp applies no filter, and the pattern's * values match one MBean per
			// member. A JMException from a malformed name or a failed lookup is wrapped, so
			// callers see only IOException.
			for (ObjectName name : connection.queryNames(new ObjectName(objectName), queryExp)) {
				result.put(name.toString(), connection.getAttributes(name, attributes));
			}
		} catch (JMException e) {
			throw new IOException(e);
		}
		return result;
	}

}
