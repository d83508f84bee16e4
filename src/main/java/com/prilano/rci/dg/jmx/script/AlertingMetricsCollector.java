package com.prilano.rci.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CacheServiceProvider;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
import com.prilano.rci.dg.jmx.model.CoherenceCluster;
import com.prilano.rci.dg.jmx.model.CoherenceNode;

import java.io.IOException;
import java.util.Collection;

/**
 * Collects only cluster and node metrics, which is all Alerting reads.
 */
public class AlertingMetricsCollector extends CoherenceMetricsCollector {

	private Collection<String> cacheServices;
	
	public AlertingMetricsCollector(JMXConnectionProvider jmxProvider, CacheServiceProvider cacheServiceProvider) {
		super(jmxProvider);
		// Service names are read once, when the collector is built.
		this.cacheServices = cacheServiceProvider.getDistributedServiceNames();
	}

	@Override
	public void collectCoherenceMetrics(BatchRun batchRun) throws IOException {
		collectClusterMetrics(batchRun, CoherenceCluster.CLUSTER_ATTRIBUTES);
        collectNodeMetrics(batchRun, CoherenceNode.NODE_ATTRIBUTES);
	}

	
}
