package com.prilano.rci.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CacheServiceProvider;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceCluster;
import com.prilano.rci.dg.jmx.model.CoherenceNode;
import com.prilano.rci.dg.jmx.model.CoherenceService;
import com.prilano.rci.dg.jmx.model.CoherenceStorage;

import java.io.IOException;
import java.util.Collection;

/**
 * MetricsCollector for Dashboard tool
 *
 *         This implementation collects metrics from all members (node, service
 *         and cache) of caches services specified as parameter. 
 *         For details see {@link CoherenceMetricsCollector} 
 */
public class DashboardMetricsCollector extends CoherenceMetricsCollector {

	/**
	 * Captured once in the constructor; later changes on the provider side are not seen.
	 */
	private Collection<String> cacheServices;
	
	public DashboardMetricsCollector(JMXConnectionProvider jmxProvider, 
			CacheServiceProvider cacheServiceProvider) {
		super(jmxProvider);
		this.cacheServices = cacheServiceProvider.getDistributedServiceNames();
	}

	/**
	 * Each category is collected for every service name before the next category starts. All
	 * results accumulate in the same BatchRun read by Dashboard.show.
	 */
	@Override
	public void collectCoherenceMetrics(BatchRun batchRun) throws IOException {
		
		// Collect Cluster metrics.
		collectClusterMetrics(batchRun, CoherenceCluster.CLUSTER_ATTRIBUTES);

		// Collect cache member metrics.
		collectNodeMetrics(batchRun, CoherenceNode.NODE_ATTRIBUTES);

		// Cache metrics.
		for (String serviceName : cacheServices) {
			// Get access to all of the cache mbeans. 
			collectCacheMetrics(serviceName, "*", batchRun, CoherenceCache.CACHE_ATTRIBUTES);
		}
		
		for (String serviceName : cacheServices) {
			// Get access to the storage mbeans. 
			collectStorageMetrics(serviceName, "*", batchRun, CoherenceStorage.STORAGE_ATTRIBUTES);
		}

		// Cache service metrics on storage side
		for (String serviceName : cacheServices) {
			// Get access to all of the cache service mbeans. 
			collectServiceMetrics(serviceName, batchRun, CoherenceService.SERVICE_ATTRIBUTES);
		}

		// These six names plus Id and Service name make the eight proxy columns in Dashboard.
		// Adding a name needs matching widths and formats there.
		collectProxyServiceMetrics(batchRun,
				new String[] { "RequestAverageDuration", "RequestMaxDuration",
				"TaskAverageDuration", "TaskMaxBacklog",
				"TaskBacklog", "ThreadCount" });

		// JMX attribute names are case-sensitive, so each name must match the MBean attribute
		// exactly.
		collectDistributedServiceMetrics(batchRun,
				new String[]{"StatusHA", "BackupCount", "BackupCountAfterWritebehind", "PartitionsEndangered", 
				"PartitionsAll"});

	}

}
