/*
 * Turns the attribute list read from one Service MBean into typed fields, and pulls the service
 * name and node id back out of the MBean's object name. The constructor finds a setter for each
 * attribute by reflection, so the requested attribute names must agree exactly with the setter
 * names and their parameter types. The collector fills the object-name formats with a service name
 * or *. The patterns, chosen through CollectorUtility according to the running script's name
 * layout, parse the names that come back.
 */
package com.prilano.rci.dg.jmx.model;

import com.prilano.rci.dg.jmx.collector.CollectorUtility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;

/**
 * Holds the Service MBean attributes of one service on one member. The attribute-list constructor
 * fills the fields by reflection, like CoherenceStorage.
 */
public class CoherenceService {

	// Service MBean attributes of interest
	public static final String[] SERVICE_ATTRIBUTES = new String[] {
		"TaskBacklog",
		"TaskCount",
		"TaskMaxBacklog",
		"ThreadCount",
		"EventBacklog",
		"EventCount",
		"RequestMaxDuration",
		"RequestAverageDuration",
		"RequestPendingCount",
		"StatusHA",
		"BackupCount",
		"PartitionsAll",
		"PartitionsUnbalanced"
	};

	/**
	 * %s takes the service name or *, and nodeId=* makes the pattern match the service on every
	 * member.
	 */
	public static final String SERVICE_OBJECT_NAME_FORMAT = "Coherence:type=Service,name=%s,nodeId=*";
	public static final String SERVICE_OBJECT_NAME_FORMAT_CMS = "Coherence:type=Service,name=%s,cluster=*,member=*,nodeId=*";

	/**
	 * Group 1 is the service name and group 2 the node id.
	 */
	public static final Pattern SERVICE_NAME_PATTERN = Pattern.compile("Coherence:type=Service,name=([\\w-:_\"]+),nodeId=(\\w+)");
	/**
	 * For example, Coherence:type=Service,name=PartitionedCache,cluster=c,member=m1,nodeId=1
	 * yields PartitionedCache and 1. Names whose keys come in another order don't match.
	 */
	public static final Pattern SERVICE_NAME_PATTERN_CMS = Pattern.compile("Coherence:type=Service,name=([\\w-:_\"]+),cluster=.*,member=.*,nodeId=(\\w+)");

	/**
	 * The MBean's full object name, not the bare service name, which getServiceName derives from
	 * it.
	 */
	private String name;

	/**
	 * Each field's type is the exact class of the attribute value its setter receives; an Integer
	 * value finds no setter taking Long.
	 */
	private Integer taskBacklog;
	private Long taskCount;
	private Integer taskMaxBacklog;
	private Integer threadCount;
	private Integer eventBacklog;
	private Long eventCount;
	private Long requestMaxDuration;
	private Float requestAverageDuration;
	private Long requestPendingCount;
	private String statusHA;
	private Integer backupCount;
	private Integer partitionsAll;
	private Integer partitionsUnbalanced;

	/**
	 * Every attribute name needs a setter "set" + name taking the attribute value's type.
	 */
	public CoherenceService(String name, AttributeList attributeList) throws ReflectiveOperationException {
		this.name = name;
		for (Attribute attribute : attributeList.asList()) {
			// getDeclaredMethod is looked up with the value's own class. An attribute without a
			// setter, or whose value is of another class, throws NoSuchMethodException, and a null
			// value fails on getClass.
			CoherenceService.class.getDeclaredMethod("set" + attribute.getName(), attribute.getValue().getClass()).invoke(this, attribute.getValue());
		}
	}

	/**
	 * The service's own name, the same on every member.
	 */
	public String getServiceName() {
		// Falls back to the full object name when it doesn't match the pattern of the current
		// layout.
		return extractServiceNameFromObjectName(name);
	}

	public Integer getTaskBacklog() {
		return taskBacklog;
	}

	public void setTaskBacklog(Integer taskBacklog) {
		this.taskBacklog = taskBacklog;
	}

	public Long getTaskCount() {
		return taskCount;
	}

	public void setTaskCount(Long taskCount) {
		this.taskCount = taskCount;
	}

	public Integer getTaskMaxBacklog() {
		return taskMaxBacklog;
	}

	public void setTaskMaxBacklog(Integer taskMaxBacklog) {
		this.taskMaxBacklog = taskMaxBacklog;
	}

	public Integer getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}

	public Integer getEventBacklog() {
		return eventBacklog;
	}

	public void setEventBacklog(Integer eventBacklog) {
		this.eventBacklog = eventBacklog;
	}

	public Long getEventCount() {
		return eventCount;
	}

	public void setEventCount(Long eventCount) {
		this.eventCount = eventCount;
	}

	public Long getRequestMaxDuration() {
		return requestMaxDuration;
	}

	public void setRequestMaxDuration(Long requestMaxDuration) {
		this.requestMaxDuration = requestMaxDuration;
	}

	public Float getRequestAverageDuration() {
		return requestAverageDuration;
	}

	public void setRequestAverageDuration(Float requestAverageDuration) {
		this.requestAverageDuration = requestAverageDuration;
	}

	public Long getRequestPendingCount() {
		return requestPendingCount;
	}

	public void setRequestPendingCount(Long requestPendingCount) {
		this.requestPendingCount = requestPendingCount;
	}

	public String getStatusHA() {
		return statusHA;
	}

	public void setStatusHA(String statusHA) {
		this.statusHA = statusHA;
	}

	public Integer getBackupCount() {
		return backupCount;
	}

	public void setBackupCount(Integer backupCount) {
		this.backupCount = backupCount;
	}

	public Integer getPartitionsAll() {
		return partitionsAll;
	}

	public void setPartitionsAll(Integer partitionsAll) {
		this.partitionsAll = partitionsAll;
	}

	public Integer getPartitionsUnbalanced() {
		return partitionsUnbalanced;
	}

	public void setPartitionsUnbalanced(Integer partitionsUnbalanced) {
		this.partitionsUnbalanced = partitionsUnbalanced;
	}

	/**
	 * Extract service name from service objectName; a name that doesn't match comes back unchanged.
	 */
	public static String extractServiceNameFromObjectName(String serviceObjectName) {
		Matcher m = CollectorUtility.matcher(SERVICE_NAME_PATTERN, SERVICE_NAME_PATTERN_CMS, serviceObjectName);
		// For example, Coherence:type=Service,name=PartitionedCache,nodeId=1 gives
		// PartitionedCache.
		return m.matches() ? m.group(1) : serviceObjectName;
	}

	/**
	 * Extract node id from service objectName; a name that doesn't match comes back unchanged.
	 */
	public static String extractNodeIdFromObjectName(String serviceObjectName) {
		Matcher m = CollectorUtility.matcher(SERVICE_NAME_PATTERN, SERVICE_NAME_PATTERN_CMS, serviceObjectName);
		// Returns the node id as text, e.g. "1", not as a number.
		return m.matches() ? m.group(2) : serviceObjectName;
	}

}
