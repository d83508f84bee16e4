/*
 * Holds the results of one collector run, filled in place by CoherenceMetricsCollector through
 * these getters, which hand out the live maps rather than copies. Every collection starts empty,
 * so a run that fails early still yields empty but non-null results.
 */
package com.prilano.rci.dg.jmx.collector;

import java.util.HashMap;

import javax.management.AttributeList;

/**
 * What one collector run gathered. Maps are keyed by MBean object name; cache and storage metrics
 * hold one such map per query.
 */
public class BatchRun {

	/**
	 * One flat list: the attributes of every matching Cluster MBean are appended here together.
	 */
	private AttributeList clusterMetrics = new AttributeList();
	private HashMap<String, AttributeList> nodeMetrics = new HashMap<>();
	private HashMap<String, AttributeList> proxyServiceMetrics = new HashMap<>();
	private HashMap<String, AttributeList> serviceMetrics = new HashMap<>();
	private HashMap<String, AttributeList> distributedServiceMetrics = new HashMap<>();
	/**
	 * The outer key is the object-name pattern queried for one service and cache, and the inner
	 * key is each matching member's object name.
	 */
	private HashMap<String, HashMap<String, AttributeList>> cacheMetrics = new HashMap<>();
	private HashMap<String, HashMap<String, AttributeList>> storageMetrics = new HashMap<>();

	public AttributeList getClusterMetrics() {
		return clusterMetrics;
	}

	public HashMap<String, AttributeList> getNodeMetrics() {
		return nodeMetrics;
	}

	public HashMap<String, AttributeList> getProxyServiceMetrics() {
		return proxyServiceMetrics;
	}

	public HashMap<String, AttributeList> getServiceMetrics() {
		return serviceMetrics;
	}

	public HashMap<String, AttributeList> getDistributedServiceMetrics() {
		return distributedServiceMetrics;
	}

	public HashMap<String, HashMap<String, AttributeList>> getCacheMetrics() {
		return cacheMetrics;
	}

	public HashMap<String, HashMap<String, AttributeList>> getStorageMetrics() {
		return storageMetrics;
	}

}
