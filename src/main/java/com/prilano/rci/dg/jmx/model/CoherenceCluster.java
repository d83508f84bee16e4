package com.prilano.rci.dg.jmx.model;

/**
 * The Cluster MBean: its object name and the four attributes of the cluster table.
 */
public class CoherenceCluster {

	public static final String[] CLUSTER_ATTRIBUTES = new String[] {
		"ClusterName",
		"ClusterSize",
		"LicenseMode",
		"Version"
	};

	public static final String CLUSTER_OBJECT_NAME = "Coherence:type=Cluster";
	public static final String CLUSTER_OBJECT_NAME_CMS = "Coherence:type=Cluster,cluster=*";

}
