package com.prilano.rci.dg.jmx.model;

import com.prilano.rci.dg.jmx.collector.CollectorUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;

/**
 * Holds the StorageManager MBean attributes of one storage name. The attribute-list constructor
 * fills the fields by reflection, so field and setter names must stay in step with
 * STORAGE_ATTRIBUTES.
 */
public class CoherenceStorage {

	// Storage Manager MBean attributes of interest
	public static final String[] STORAGE_ATTRIBUTES = new String[] {
		"IndexInfo",
		"EventInterceptorInfo",
		"MaxQueryDescription",
		"NonOptimizedQueryCount",
		"OptimizedQueryCount",
		"MaxQueryDurationMillis"
	};
	
	/**
	 * Group 1 is the service and group 2 the name. Only object names that end in tier=back match.
	 */
	public static final Pattern STORAGE_NAME_PATTERN = Pattern.compile("Coherence:type=StorageManager,service=([\\w-:_\"]+),name=([\\w-._]+),.*,tier=back");
	public static final String STORAGE_NAME_FORMAT = "Coherence:type=StorageManager,service=%s,cache=%s,nodeId=%s";
	
	// location extracted from Coherence:type=StorageManager,Location=%LOCAL%,cache=ContextCache,node_id=1
	public static final Pattern STORAGE_LOCATION_PATTERN = Pattern.compile("Coherence:service=([\\w-:_\"]+),Location=([\\w-._]+),cache=([\\w-._]+),type=StorageManager,nodeId=([\\w]+)");

	/**
	 * Group 2 is the cache name. The keys must appear in exactly this order with nodeId last, or
	 * the name does not match.
	 */
	public static final Pattern STORAGE_CACHE_NAME_PATTERN = Pattern.compile("Coherence:type=StorageManager,service=([\\w-:_\"]+),cache=([\\w-:_.\"]+),nodeId=.*");
	/**
	 * CMS variant: cluster and member keys sit between cache and nodeId.
	 */
	public static final Pattern STORAGE_CACHE_NAME_PATTERN_CMS = Pattern.compile("Coherence:type=StorageManager,service=([\\w-:_\"]+),cache=([\\w-:_.\"]+),cluster=.*,member=.*,nodeId=.*");
	public static final Pattern STORAGE_CACHE_NAME_PATTERN_IIOP = null; // TODO: add pattern for IIOP when required.
	
	// pattern for parsing an IndexInfo entry of format: "SimpleMapIndex: Extractor=key, Ordered=true, Footprint=12.5KB, Content=0/0"
	public static final Pattern SIMPLE_MAP_INDEX_PATTERN = Pattern.compile("\\w+: Extractor=([\\w=., \\(\\)]+), Ordered=([\\w]+), Footprint=([\\w.]+), Content=([\\w]+).*");
	public static final String SIMPLE_MAP_INDEX_FORMAT = "SimpleMapIndex: Extractor=%s, Ordered=%s, Footprint=%s, Content=%s";
	
	/**
	 * nodeId=* makes this an ObjectName pattern over every node, e.g. service DistributedCache,
	 * cache orders gives
	 * "Coherence:type=StorageManager,service=DistributedCache,cache=orders,nodeId=*".
	 */
	public static final String STORAGE_OBJECT_NAME_FORMAT = "Coherence:type=StorageManager,service=%s,cache=%s,nodeId=*";
	public static final String STORAGE_OBJECT_NAME_FORMAT_CMS = "Coherence:type=StorageManager,service=%s,cache=%s,cluster=*,member=*,nodeId=*";

	private String storageName;
	
	private String[] indexInfo;
	private String[] eventInterceptorInfo;
	private String maxQueryDescription;
	
	private Long nonOptimizedQueryCount;
	private Long optimizedQueryCount;
	private Long maxQueryDurationMillis;

	public CoherenceStorage(String storageName) {
		this.storageName = storageName;
	}

	/**
	 * Every attribute name needs a setter "set" + name. An unlisted name throws
	 * NoSuchMethodException, and a value of the wrong type makes invoke throw
	 * IllegalArgumentException.
	 */
	public CoherenceStorage(String storageName, AttributeList attributeList) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException  {
		// Using reflection to set attributes. Uses attribute name to form setter, e.g. attribute NotNull => setNotNull
    	this.storageName = storageName;
    	
		Method setter;
    	for (Attribute attribute : attributeList.asList()) {
    		// The setter parameter type is chosen by name, so a new attribute that is neither
    		// String[], Long nor String needs its own branch here.
    		if (attribute.getName().equals("IndexInfo") || attribute.getName().equals("EventInterceptorInfo")) {
    			// setter with type array of String
    			setter = CoherenceStorage.class.getDeclaredMethod("set" + attribute.getName(), String[].class);
    		} else if(attribute.getName().equals("NonOptimizedQueryCount") ||
    					attribute.getName().equals("OptimizedQueryCount") ||
    					attribute.getName().equals("MaxQueryDurationMillis")) {
    			setter = CoherenceStorage.class.getDeclaredMethod("set" + attribute.getName(), Long.class);
    		} else {
    			// setter with type String
    			setter = CoherenceStorage.class.getDeclaredMethod("set" + attribute.getName(), String.class);
    		}
    		// A null attribute value leaves the field null.
    		setter.invoke(this, attribute.getValue());
    	}
	}
	
    public String getStorageName() {
		return storageName;
	}

	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}

	public String[] getIndexInfo() {
		return indexInfo;
	}

	public void setIndexInfo(String[] indexInfo) {
		this.indexInfo = indexInfo;
	}

	public String[] getEventInterceptorInfo() {
		return eventInterceptorInfo;
	}

	public void setEventInterceptorInfo(String[] eventInterceptorInfo) {
		this.eventInterceptorInfo = eventInterceptorInfo;
	}

	public String getMaxQueryDescription() {
		return maxQueryDescription;
	}

	public void setMaxQueryDescription(String maxQueryDescription) {
		this.maxQueryDescription = maxQueryDescription;
	}

	public Long getNonOptimizedQueryCount() {
		return nonOptimizedQueryCount;
	}

	public void setNonOptimizedQueryCount(Long nonOptimizedQueryCount) {
		this.nonOptimizedQueryCount = nonOptimizedQueryCount;
	}

	public Long getOptimizedQueryCount() {
		return optimizedQueryCount;
	}

	public void setOptimizedQueryCount(Long optimizedQueryCount) {
		this.optimizedQueryCount = optimizedQueryCount;
	}

	public Long getMaxQueryDurationMillis() {
		return maxQueryDurationMillis;
	}

	public void setMaxQueryDurationMillis(Long maxQueryDurationMillis) {
		this.maxQueryDurationMillis = maxQueryDurationMillis;
	}

	/**
	 * Extract cache name from storage manager objectName
	 */
	public static String extractCacheNameFromObjectName(String storageManagerObjectName) {
		
		Matcher m = null;
		// CMS is tested before IIOP. With neither, the plain pattern is used. Either way a
		// non-matching name comes back unchanged, e.g.
		// "...service=DistributedCache,cache=orders,nodeId=3" gives "orders".
		if (CollectorUtility.isCMS()) {
			m = STORAGE_CACHE_NAME_PATTERN_CMS.matcher(storageManagerObjectName);
			if (m.matches()) return m.group(2);
			else return storageManagerObjectName; // no match, return storageManager objectName
		} else if (CollectorUtility.isIIOP()) {
			// TODO: throw unsupported operation exception for the moment
			throw new UnsupportedOperationException("Pattern to extract cache name from Storage Manager MBean not yet implementd!");
		} else {
			m = STORAGE_CACHE_NAME_PATTERN.matcher(storageManagerObjectName);
			if (m.matches()) return m.group(2);
			else return storageManagerObjectName; // no match, return storageManager objectName
		}
		
	}
	
}
