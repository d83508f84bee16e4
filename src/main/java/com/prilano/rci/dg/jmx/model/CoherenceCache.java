package com.prilano.rci.dg.jmx.model;

import com.prilano.rci.dg.jmx.collector.CollectorUtility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;

/**
 * Holds the back-tier Cache MBean attributes of one cache on one member. The attribute-list
 * constructor fills the fields by reflection, like CoherenceStorage.
 */
public class CoherenceCache {

	// Cache MBean attributes of interest
	public static final String[] CACHE_ATTRIBUTES = new String[] {
		"Size",
		"Units",
		"UnitFactor",
		"QueueSize"
	};

	public static final String CACHE_OBJECT_NAME_FORMAT = "Coherence:type=Cache,service=%s,name=%s,nodeId=*,tier=back";
	public static final String CACHE_OBJECT_NAME_FORMAT_CMS = "Coherence:type=Cache,service=%s,name=%s,cluster=*,member=*,nodeId=*,tier=back";

	/**
	 * Group 1 is the service and group 2 the cache name.
	 */
	public static final Pattern CACHE_NAME_PATTERN = Pattern.compile("Coherence:type=Cache,service=([\\w-:_\"]+),name=([\\w-:_.\"]+),nodeId=.*");
	public static final Pattern CACHE_NAME_PATTERN_CMS = Pattern.compile("Coherence:type=Cache,service=([\\w-:_\"]+),name=([\\w-:_.\"]+),cluster=.*,member=.*,nodeId=.*");

	private String name;

	private Integer size;
	private Integer units;
	private Integer unitFactor;
	private Integer queueSize;

	/**
	 * Every attribute name needs a setter "set" + name taking the attribute value's type.
	 */
	public CoherenceCache(String name, AttributeList attributeList) throws ReflectiveOperationException {
		this.name = name;
		for (Attribute attribute : attributeList.asList()) {
			CoherenceCache.class.getDeclaredMethod("set" + attribute.getName(), attribute.getValue().getClass()).invoke(this, attribute.getValue());
		}
	}

	public String getName() {
		return name;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public Integer getUnits() {
		return units;
	}

	public void setUnits(Integer units) {
		this.units = units;
	}

	public Integer getUnitFactor() {
		return unitFactor;
	}

	public void setUnitFactor(Integer unitFactor) {
		this.unitFactor = unitFactor;
	}

	public Integer getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(Integer queueSize) {
		this.queueSize = queueSize;
	}

	/**
	 * Extract cache name from cache objectName; a name that doesn't match comes back unchanged.
	 */
	public static String extractCacheNameFromObjectName(String cacheObjectName) {
		Matcher m = CollectorUtility.matcher(CACHE_NAME_PATTERN, CACHE_NAME_PATTERN_CMS, cacheObjectName);
		return m.matches() ? m.group(2) : cacheObjectName;
	}

	/**
	 * Extract service name from cache objectName; a name that doesn't match comes back unchanged.
	 */
	public static String extractServiceNameFromObjectName(String cacheObjectName) {
		Matcher m = CollectorUtility.matcher(CACHE_NAME_PATTERN, CACHE_NAME_PATTERN_CMS, cacheObjectName);
		return m.matches() ? m.group(1) : cacheObjectName;
	}

}
