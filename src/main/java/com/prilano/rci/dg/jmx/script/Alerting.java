package com.prilano.rci.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CacheServiceProvider;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
import com.prilano.rci.dg.jmx.collector.CollectorProperties;
import com.prilano.rci.dg.jmx.script.display.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command-line check that compares collected cluster metrics with thresholds and prints a table of
 * OK or WARNING! per metric.
 */
public class Alerting implements JMXConnectionProvider, CacheServiceProvider {

	private static final String storage = "storage";
	private static final String successRate = "successRate";
	private static final String memAvail = "memAvail";

	private static final String OK = "OK";
	private static final String WARNING = "WARNING!";
	
	private CollectorProperties properties = new CollectorProperties();
	
	/**
	 * A ParseException, from parsing or from a missing required option, prints the message and the
	 * option help. No metrics are collected then.
	 */
	public static void main(String[] args) { 

		Options options = addOptions();
		    
		CommandLineParser parser = new DefaultParser();
		try {
			CommandLine cmdLine = parser.parse(options, args);
			
			Alerting alerting = new Alerting();
			alerting.setApplicationProperties(cmdLine); // sets and validates application properties, eventually passed on to JMXConnectionFactory
			
			BatchRun data = alerting.collectMetrics();
			alerting.displayAlerts(data);
			
		} catch (ParseException exp) {
		  System.err.println(exp.getMessage());
	     HelpFormatter formatter = new HelpFormatter();
	     formatter.printHelp("java " + Alerting.class.getCanonicalName(), options); 
		}
		
	}


	private void displayAlerts(BatchRun data) {
		data.getClusterMetrics();
		HashMap<String, AttributeList> nodeMetrics = data.getNodeMetrics();
		
		// One width and one format per column; they must line up with the four headers and the
		// four cells of every row.
		int[] widths = {10, 13, 20, 18};
		String[] formats = {"-10s", "-13s", "-20s", "-18s"};
		
		List<String> headers = new ArrayList<>();
		List<Object> row1 = new ArrayList<>();
		List<Object> row2 = new ArrayList<>();
		List<Object> row3 = new ArrayList<>();
		
		headers.add("");
		headers.add("Storage nodes");
		headers.add("PublisherSuccessRate");
		headers.add("MemoryAvailableMB");
		
		// Thresholds are stored as strings. A non-numeric value throws NumberFormatException,
		// which main does not catch.
		int targetStorage = Integer.parseInt((String) properties.get(storage));
		float targetSuccessRate = Float.parseFloat((String) properties.get(successRate));
		int targetMemAvail = Integer.parseInt((String) properties.get(memAvail));
		row1.add("Threshold");
		row1.add(targetStorage);
		row1.add(targetSuccessRate);
		row1.add(targetMemAvail);
		
		row2.add("Collected");
		int clusterSize = collectStorageNodesCount(nodeMetrics);
		row2.add(clusterSize);
		
		float successRate = collectPublishSuccessRate(nodeMetrics);
		row2.add(successRate);
		
		long memAvail = collectMemoryAvailable(nodeMetrics);
		row2.add(memAvail);

		row3.add("Status");
		row3.add(checkStorage(targetStorage, clusterSize));
		row3.add(checkSuccessRate(targetSuccessRate, successRate));
		row3.add(checkMemAvail(targetMemAvail, memAvail));
		
		Table table = new Table(headers.toArray(new String[0]), widths, formats);
		table.addRow(row1);
		table.addRow(row2);
		table.addRow(row3);
		table.print();
		
	}

	// TODO: below methods can make use of functional interface for checking (lambda)

	private Object checkMemAvail(long targetMemAvail, long memAvail) {
		// WARNING only when strictly below the threshold; an equal value is OK. The same holds for
		// the other checks.
		return memAvail < targetMemAvail ? WARNING : OK;
	}


	private Object checkSuccessRate(float targetSuccessRate, float collectedSuccessRate) {
		return collectedSuccessRate < targetSuccessRate ? WARNING : OK;
	}


	private long collectMemoryAvailable(HashMap<String, AttributeList> nodeMetrics) {
		// Starts at 999999, so with no cache-server node the result is 999999 and the memory check
		// passes.
		long mem = 999999;
		
		for (String key : nodeMetrics.keySet()) {
			AttributeList attributes = nodeMetrics.get(key);
			boolean isStorageNode = false;
			long nodeMem = 0;
			for (Attribute attribute : attributes.asList()) {
				if (attribute.getName().equals("MemoryAvailableMB")) {
					// Expects an Integer; any other value type throws ClassCastException. A
					// storage node without this attribute counts as 0.
					nodeMem = (int) attribute.getValue();
				}
				// Only nodes whose RoleName is "cache-server" take part in the minimum.
				if (attribute.getName().equals("RoleName") && attribute.getValue().equals("cache-server")) {
					isStorageNode = true;
				}

			}
			if (isStorageNode)
				mem = Math.min(mem, nodeMem);
		}
		
		return mem;
	}

	private float collectPublishSuccessRate(HashMap<String, AttributeList> nodeMetrics) {
		// Starts at 1, so no storage node gives 1.0. Nodes at 0.99 and 0.97 give 0.97, which is a
		// WARNING against 0.98.
		float rate = 1;
		
		for (String key : nodeMetrics.keySet()) {
			AttributeList attributes = nodeMetrics.get(key);
			boolean isStorageNode = false;
			float nodeRate = 0;
			for (Attribute attribute : attributes.asList()) {
				if (attribute.getName().equals("PublisherSuccessRate")) {
					// Expects a Float value; any other type throws ClassCastException.
					nodeRate = (float) attribute.getValue();
				}
				if (attribute.getName().equals("RoleName") && attribute.getValue().equals("cache-server")) {
					isStorageNode = true;
				}

			}
			if (isStorageNode)
				rate = Math.min(rate, nodeRate);
		}
		
		return rate;
	}

	/**
	 * Counts nodes whose RoleName is "cache-server"; other roles are ignored.
	 */
	private int collectStorageNodesCount(HashMap<String, AttributeList> nodeMetrics) {
		
		int count = 0;
		
		for (String key : nodeMetrics.keySet()) {
			AttributeList attributes = nodeMetrics.get(key);
			for (Attribute attribute : attributes.asList()) {
				if (attribute.getName().equals("RoleName") && attribute.getValue().equals("cache-server")) {
					count++;
				}
			}
		}
		
		return count;
	}

	private String checkStorage(int storage, int clusterSize) {
		return clusterSize < storage ? WARNING : OK;
	}

	private BatchRun collectMetrics() {
		CoherenceMetricsCollector collector = new AlertingMetricsCollector(this, this);
		return collector.call();
	}

	@Override
	public Collection<String> getDistributedServiceNames() {
		List<String> list = new ArrayList<>();
		// A single "*" entry matches every distributed service.
		list.add("*"); // exploit wildcard
		return list;
	}

	@Override
	public MBeanServerConnection getConnection() throws IOException {
		return JMXConnectionFactory.getConnection(getApplicationProperties());
	}

	@Override
	public Properties getApplicationProperties() {
		return properties;
	}

	//TODO: refactor, super class for scripts
	private static Options addOptions() {
		Options options = new Options();
		options.addOption("mode",true,"choose connection mode to manager node: \"basic\", \"rmi\" or \"iiop\"");
		options.addOption("host",true,"host of manager node");
		options.addOption("jmxPort",true,"jmx connection port (if mode = \"iiop\", port is WLS AmdinServer connection port");
		options.addOption("rmiPort",true,"rmi connection port (required if mode = \"rmi\")");
		options.addOption("username",true,"username, if access is protected");
		options.addOption("password",true,"password, if access is protected");
		options.addOption("cms",false,"\"true\" if target Coherence cluster is Coherence Managed Server (CMS), not standalone.  Default is \"false\"");
		options.addOption("storage",true,"storage node count (# of storage nodes must be > than this value)");
		options.addOption("successRate",true,"publish success rate (rate must be > than this value) - decimal .98");
		options.addOption("memAvail",true,"memory available (node heap should be above this value)");
		return options;
	}

	private void setApplicationProperties(CommandLine cmdLine) throws ParseException {
		// Mode defaults to basic. A given rmiPort later forces rmi whatever mode was passed.
		properties.put("mode", cmdLine.hasOption("mode") ? cmdLine.getOptionValue("mode") : "basic");
		
		if (cmdLine.hasOption("host")) properties.put("host", cmdLine.getOptionValue("host"));
		else {
			throw new ParseException("Missing option: host");
		}
		
		if (cmdLine.hasOption("jmxPort")) properties.put("jmxPort", cmdLine.getOptionValue("jmxPort"));
		else {
			throw new ParseException("Missing option: jmxPort");
		}
		
		if (cmdLine.hasOption("rmiPort")) {
			properties.put("rmiPort", cmdLine.getOptionValue("rmiPort"));
			properties.put("mode", "rmi");
		}
		
		// Stored as the string "true" or "false", never a Boolean.
		properties.put("cms", cmdLine.hasOption("cms") ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		
		if (cmdLine.hasOption("username")) properties.put("username", cmdLine.getOptionValue("username"));
		if (cmdLine.hasOption("password")) properties.put("password", cmdLine.getOptionValue("password"));
			
		// storage, memAvail and successRate are required, so displayAlerts can parse them without
		// null checks.
		if (cmdLine.hasOption("storage")) properties.put(storage, cmdLine.getOptionValue("storage"));
		else {
			throw new ParseException("Missing option: storage");
		}
		
		if (cmdLine.hasOption("memAvail")) properties.put(memAvail, cmdLine.getOptionValue("memAvail"));
		else {
			throw new ParseException("Missing option: memAvail");
		}

		if (cmdLine.hasOption("successRate")) properties.put(successRate, cmdLine.getOptionValue("successRate"));
		else {
			throw new ParseException("Missing option: successRate");
		}

	}


}
