package com.prilano.rci.dg.jmx.model;

import javax.management.Attribute;
import javax.management.AttributeList;

/**
 * Holds the Node MBean attributes of one member, in the order of NODE_ATTRIBUTES, and orders
 * members by Id.
 */
public class CoherenceNode implements Comparable<CoherenceNode> {

	// Node MBean attributes of interest, one column each in the member table
	public static final String[] NODE_ATTRIBUTES = new String[] {
		"Id",
		"RoleName",
		"MachineName",
		"UnicastAddress",
		"PublisherSuccessRate",
		"MemoryMaxMB",
		"MemoryAvailableMB",
		"ReceiverSuccessRate"
	};

	public static final String NODE_OBJECT_NAME = "Coherence:type=Node,nodeId=*";
	public static final String NODE_OBJECT_NAME_CMS = "Coherence:type=Node,cluster=*,member=*,nodeId=*";

	private AttributeList attributeList;

	private Integer id;

	public CoherenceNode(AttributeList attributeList) {
		this.attributeList = attributeList;
		for (Attribute attribute : attributeList.asList()) {
			if (attribute.getName().equals("Id")) {
				id = (Integer) attribute.getValue();
			}
		}
	}

	public AttributeList getAttributeList() {
		return attributeList;
	}

	@Override
	public int compareTo(CoherenceNode o) {
		return id.compareTo(o.id);
	}

}
