/*
 * Builds a console report of a Coherence cluster from a single JMX metrics collection. main parses
 * the command line into the shared properties field, a DashboardMetricsCollector then gathers one
 * BatchRun through getConnection, and show prints tables for the cluster, proxies, members,
 * services and caches in that order. The properties must be filled before collection, because
 * getConnection hands them to JMXConnectionFactory and the cache table reads the "detail" flag
 * from them. Service and cache tables merge per-node MBean entries by name before printing, while
 * the proxy, member and cluster tables print one row per entry.
 */
package com.prilano.rci.dg.jmx.script;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.jmx.collector.CacheServiceProvider;
import com.prilano.rci.dg.jmx.collector.CoherenceMetricsCollector;
import com.prilano.rci.dg.jmx.collector.CollectorProperties;
import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceNode;
import com.prilano.rci.dg.jmx.model.CoherenceService;
import com.prilano.rci.dg.jmx.model.CoherenceStorage;
import com.prilano.rci.dg.jmx.model.IndexInfo;
import com.prilano.rci.dg.jmx.script.display.Table;
import com.prilano.rci.dg.jmx.script.metrics.AggregatedCacheMetrics;
import com.prilano.rci.dg.jmx.script.metrics.AggregatedServiceMetrics;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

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
 * Dashboard class for Oracle Coherence JMX Metrics
 *
 *         The main method displays Coherence metrics according to options
 *         specified in the command line - see addOptions method.
 *         
 *         Tool is compatible with both Coherence standalone servers and Coherence Managed Servers (CMS).
 */
public class Dashboard implements JMXConnectionProvider, CacheServiceProvider {

	/**
	 * Shared option store, filled only by setApplicationProperties and read through
	 * getApplicationProperties by getConnection and by the cache table's "detail" checks.
	 */
	private CollectorProperties properties = new CollectorProperties();

	/**
	 * Only ParseException is caught, whether it comes from the parser or from the host and jmxPort
	 * checks in setApplicationProperties, and either way the message and the usage text are
	 * printed.
	 */
	public static void main(String[] args) {
		Options options = addOptions();
		CommandLineParser parser = new DefaultParser();
		try {
			CommandLine cmdLine = parser.parse(options, args);
			Dashboard dashboard = new Dashboard();
			// Must run before collectMetrics, since the collector reaches JMX through
			// getConnection, which reads these properties.
			dashboard.setApplicationProperties(cmdLine);
			BatchRun data = dashboard.collectMetrics();
			dashboard.show(data);
		} catch (ParseException exp) {
			System.err.println(exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java " + Dashboard.class.getCanonicalName(), options);
		}
	}

	@Override
	/**
	 * 
	 * @return list of services names to extract metrics from
	 * 		we use wildcard to extract metrics from all distributed services
	 */
	public Collection<String> getDistributedServiceNames() {
		// DashboardMetricsCollector copies this list in its constructor and loops over it, so this
		// single "*" entry makes each per-service collect call run exactly once.
		List<String> list = new ArrayList<String>();
		list.add("*");
		return list;
	}

	/**
	 * "detail" and "cms" are value-less flags, while the rest take an argument; the presence of
	 * host and jmxPort is enforced later in setApplicationProperties, not here.
	 */
	private static Options addOptions() {
		Options options = new Options();
		options.addOption("detail", false, "display detailed cache names");
		options.addOption("mode", true, "choose connection mode to manager node: "
				+ "\"basic\", \"rmi\" or \"iiop\"");
		options.addOption("host", true, "host of manager node");
		options.addOption("jmxPort", true,
				"jmx connection port (if mode = \"iiop\", "
						+ "port is WLS AmdinServer connection port");
		options.addOption("rmiPort", true,
				"rmi connection port (required if mode = \"rmi\")");
		options.addOption("username", true,
				"username, if access is protected");
		options.addOption("password", true,
				"password, if access is protected");
		options.addOption("cms", false,
				"\"true\" if target Coherence cluster is Coherence Managed Server (CMS), not standalone.  Default is \"false\"");
		return options;
	}

	private BatchRun collectMetrics() {
		// The dashboard is passed as both connection provider and service-name provider, and
		// call() runs the whole collection before returning the BatchRun.
		CoherenceMetricsCollector collector = new DashboardMetricsCollector(this, this);
		return collector.call();
	}

	private void show(BatchRun data) {
		// Update and print information for different MBean types
		long start = System.currentTimeMillis();
		displayClusterDashboard(data.getClusterMetrics());
		displayProxyMetrics(data.getProxyServiceMetrics());
		displayNodeDashboard(data.getNodeMetrics());
		displayServiceDashboard(data.getServiceMetrics());
		displayCacheDashboard(data.getCacheMetrics(), data.getStorageMetrics());
		System.out.println(String.format("Metrics collected in %d ms", System.currentTimeMillis() - start));
	}

	/**
	 * Keys are MBean object names, one per service per member; they are parsed into
	 * CoherenceService objects and folded into one AggregatedServiceMetrics per service name.
	 */
	private void displayServiceDashboard(HashMap<String, AttributeList> serviceMetrics) {
		// Widths, formats and headers each hold thirteen entries that match the thirteen values
		// added to each row below, index by index; the "d" columns need integer values, so a
		// column change means editing all four places together.
		int[] widths = { 30, 11, 11, 11, 14, 11, 11, 12, 10, 12, 11, 11, 11 };
		String[] formats = { "-30s", "11s", "11s", "11d", "14d", "11d", "11d", "12d", "10d", "12s", "11d", "11d",
		"11d" };
		String[] headers = {"Name", "RequestAvg", "RequestMax", "TaskBacklog", "TaskMaxBacklog", "TaskCount",
				"ThreadCount", "EventBacklog", "EventCount", "StatusHA", "BackupCount", "Partitions", "Unbalanced"};
		Table table = new Table(headers, widths, formats);

		// The batch run call gives aggregated response from all members in the
		// cluster. We need to aggregate further by service name across all
		// nodes.

		// Aggregate list of services
		Map<String, AggregatedServiceMetrics> aggregatedServiceMetricsMap = new HashMap<>();
		try {
			for (String objectServiceName : serviceMetrics.keySet()) {
				AttributeList attributeList = serviceMetrics.get(objectServiceName);
				CoherenceService service = new CoherenceService(objectServiceName, attributeList);
				AggregatedServiceMetrics aggregatedServiceMetrics;

				// Get-or-create: the first member's entry for a service creates its aggregate and
				// later members update the same one, so "DistributedCache" reported by two nodes
				// gives one aggregate updated twice.
				if (aggregatedServiceMetricsMap.get(service.getServiceName()) != null) {
					aggregatedServiceMetrics = aggregatedServiceMetricsMap.get(
							service.getServiceName());
				} else {
					aggregatedServiceMetrics = new AggregatedServiceMetrics(service.getServiceName());
					aggregatedServiceMetricsMap.put(service.getServiceName(), aggregatedServiceMetrics);
				}
				aggregatedServiceMetrics.update(service);
			}
			// Counts distinct service names, not MBean entries.
			System.out.println("Number of services: " + aggregatedServiceMetricsMap.size());
			List<String> serviceNames = new ArrayList<>(aggregatedServiceMetricsMap.keySet());
			// Sorting gives a stable alphabetical row order, which the HashMap key order would
			// not.
			Collections.sort(serviceNames);
			for(String serviceName: serviceNames){
				AggregatedServiceMetrics aggregatedServiceMetrics = aggregatedServiceMetricsMap.get(serviceName);
				List<Object> row = new ArrayList<>();
				// Name of the service
				row.add(aggregatedServiceMetrics.getServiceName());
				// Calculated average request duration for the service aggregated over
				// all servers
				row.add(aggregatedServiceMetrics.getRequestAverageDuration());
				// Max request duration from all servers
				row.add(aggregatedServiceMetrics.getRequestMaxDuration());
				row.add(aggregatedServiceMetrics.getTaskBacklog());
				row.add(aggregatedServiceMetrics.getTaskMaxBacklog());
				row.add(aggregatedServiceMetrics.getTaskCount());
				row.add(aggregatedServiceMetrics.getThreadCount());
				row.add(aggregatedServiceMetrics.getEventBacklog());
				row.add(aggregatedServiceMetrics.getEventCount());
				// Cache service high availability status
				row.add(aggregatedServiceMetrics.getStatusHA());
				row.add(aggregatedServiceMetrics.getBackupCount());
				row.add(aggregatedServiceMetrics.getPartitionsAll());
				row.add(aggregatedServiceMetrics.getPartitionsUnbalanced());
				table.addRow(row);
			}
		} catch (Exception e) {
			// A failure stops aggregation or row building at that point, but the table is still
			// printed with the rows added so far.
			e.printStackTrace();
		}
		table.print();
	}

	/**
	 * Only the inner maps' object-name keys and attribute lists are used, so the outer keys of
	 * both arguments are ignored; the name column is 48 wide, or 85 in detail mode, to fit full
	 * names.
	 */
	private void displayCacheDashboard(HashMap<String, HashMap<String, AttributeList>> cacheResults, HashMap<String, HashMap<String, AttributeList>> storageResults) {
		int cacheNameMaxLength = 48;
		// setApplicationProperties always stores "true" or "false" here, and the Boolean
		// constructor maps only "true" (ignoring case) to true.
		Boolean b = new Boolean(getApplicationProperties().getProperty("detail"));
		if(b) {
			cacheNameMaxLength = 85;
		}
		int serviceNameMaxLength = 28;
				
		//list of resultMap for each get[Member|Storage]CacheMetrics call 
		List<HashMap<String, AttributeList>> cacheLists = new ArrayList<>();
		
		List<CoherenceCache> caches = new ArrayList<>();
		List<CoherenceStorage> storages = new ArrayList<>();

		try{
			// An exception while building caches skips the rest of the cache entries, but the
			// storage loop below still runs.
			for(HashMap<String, AttributeList> maps: cacheResults.values()){
				Set<String> keys = maps.keySet();
				for(String key: keys){
					CoherenceCache cache = new CoherenceCache(key, maps.get(key));
					caches.add(cache);
				}
			}
		}
		catch(Exception excpt){
			excpt.printStackTrace();
		}

		try{			
			for(HashMap<String, AttributeList> maps: storageResults.values()){
				Set<String> keys = maps.keySet();
				for(String key: keys){
					CoherenceStorage storage = new CoherenceStorage(key, maps.get(key));
					storages.add(storage);
				}
			}
		}
		catch(Exception excpt){
			excpt.printStackTrace();
		}
		long totalSize = 0;
		Map<String, AggregatedCacheMetrics> aggregatedCacheMetrics = new HashMap<>();
		// Aggregate Cache metrics
		for (CoherenceCache coherenceCache : caches) {
			// The lookup key comes from CoherenceCache.extractCacheNameFromObjectName while the
			// stored key is the aggregate's getCacheName, so per-node entries merge only when
			// those two names match.
			AggregatedCacheMetrics aggregatedCacheMetric = aggregatedCacheMetrics.get(CoherenceCache.extractCacheNameFromObjectName(coherenceCache.getName()));
			if (aggregatedCacheMetric == null) {
				aggregatedCacheMetric = new AggregatedCacheMetrics(coherenceCache.getName());
			}
			aggregatedCacheMetric.update(coherenceCache);
			// The total counts primary data from every per-node entry in bytes, for example units
			// 2048 with unit factor 1024 adds 2,097,152, which printClusterTotalSize shows as 2.00
			// MB.
			totalSize += coherenceCache.getUnits() * coherenceCache.getUnitFactor();
			aggregatedCacheMetrics.put(aggregatedCacheMetric.getCacheName(), aggregatedCacheMetric);
		}
		
		// Aggregate Storage metrics
		for (CoherenceStorage coherenceStorage : storages) {
			AggregatedCacheMetrics aggregatedCacheMetric = aggregatedCacheMetrics.get(CoherenceStorage.extractCacheNameFromObjectName(coherenceStorage.getStorageName()));
			// Storage entries only enrich caches already found in the cache pass; storage without
			// a matching cache never creates a row.
			if (aggregatedCacheMetric != null) {
				aggregatedCacheMetric.update(coherenceStorage);
				aggregatedCacheMetrics.put(aggregatedCacheMetric.getCacheName(), aggregatedCacheMetric);
			}
		}
		
		// The interceptors column starts at 12 characters and widens to the longest interceptor
		// string, so long values are not cut off.
		int maxInterceptorsStringLength = getMaxInterceptorsStringLength(aggregatedCacheMetrics);
		System.out.println("Number of caches: " + aggregatedCacheMetrics.size());
		int[] widths = { cacheNameMaxLength, serviceNameMaxLength, 8, 10, 10, 10, 10, 20, maxInterceptorsStringLength, 12};
		String[] formats = { "-" + cacheNameMaxLength + "s", "-" + serviceNameMaxLength + "s", "8d", "10s", "10s", "10d", "10s",
				"20s", "-" + Integer.toString(maxInterceptorsStringLength) + "s", "12s" };
		String[] headers = {"Name", "Service", "Count", "Size (MB)", "Size (KB)", "MaxQuery", "Exceptions", "Last Exception", "Interceptors", "Indexes size"};

		Table table = new Table(headers, widths, formats);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Sort rowValues
		List<AggregatedCacheMetrics>  rowValues = new ArrayList<>(aggregatedCacheMetrics.values());
		// Ordering comes from the natural ordering of AggregatedCacheMetrics.
		Collections.sort(rowValues);
		for (AggregatedCacheMetrics cache : rowValues) {
			List<Object> row = new ArrayList<Object>();
			String cacheName = cache.getCacheName();
			row.add(extractShortName(cache.getCacheName()));
			row.add(cache.getServiceName());
			row.add(cache.getSize());
			// Units go under "Size (MB)" when the unit factor is above 1 and under "Size (KB)"
			// when it is exactly 1, with "-" in the other column; a factor below 1 puts "-" in
			// both.
			row.add(cache.getUnitsFactor() > 1 ? cache.getUnits() : "-");
			row.add(cache.getUnitsFactor() == 1 ? cache.getUnits() : "-");
			row.add(cache.getMaxQueryDurationMillis());
			row.add(cache.getEventInterceptorInfo_ExceptionCount());
			row.add(cache.getEventInterceptorInfo_LastException() != null ? sdf.format(cache.getEventInterceptorInfo_LastException()) : "");
			row.add(cache.getEventInterceptorInfo_Interceptors() != null ? cache.getEventInterceptorInfo_Interceptors() : "");
			// The index footprint is summed over every IndexInfo of the cache, and a sum of zero
			// or less prints "-" through getFloatSizeAsString.
			row.add(cache.getIndexInfo() != null ? getFloatSizeAsString(IndexInfo.sumFootprint(cache.getIndexInfo().values()).floatValue()) : "");
			table.addRow(row);
		}
		table.print();
		printClusterTotalSize(totalSize);
	}

	/**
	 * Without detail mode the name is cut after its last dot, so "a.b.orders" becomes "orders";
	 * with no dot, lastIndexOf gives -1 and the whole name is kept.
	 */
	private Object extractShortName(String cacheName) {
		Boolean b = new Boolean(getApplicationProperties().getProperty("detail"));
		if(b) {
			return cacheName;
		}
		return cacheName.substring(cacheName.lastIndexOf(".") + 1);
	}

	private int getMaxInterceptorsStringLength(
			Map<String, AggregatedCacheMetrics> aggregatedCacheMetrics) {
		// Twelve is the minimum width, matching the length of the "Interceptors" header.
		int maxInterceptorsStringLength = 12;
		try{
			for(String key: aggregatedCacheMetrics.keySet()){
				AggregatedCacheMetrics metrics = aggregatedCacheMetrics.get(key);
				if(metrics.getEventInterceptorInfo_Interceptors() != null) {
					maxInterceptorsStringLength = Math.max(maxInterceptorsStringLength, metrics.getEventInterceptorInfo_Interceptors().length());
				}
			}
		}
		catch(Exception e){
			// On failure the widest length found so far is returned.
			e.printStackTrace();
		}
		return maxInterceptorsStringLength;
	}

	/**
	 * The thresholds use a strict greater-than, so exactly 1024 prints "1024 bytes" and exactly
	 * 1,073,741,824 prints "1024.00 MB".
	 */
	private void printClusterTotalSize(long totalSize) {
		if(totalSize > 1024 * 1024 * 1024){
			System.out.println(String.format("Total size of cluster (primary data): %6.2f GB", totalSize / (1024 * 1024 * 1024f)));
		}
		else if(totalSize > 1024 * 1024){
			System.out.println(String.format("Total size of cluster (primary data): %6.2f MB", totalSize / (1024 * 1024f)));
		}
		else if(totalSize > 1024){
			System.out.println(String.format("Total size of cluster (primary data): %6.2f KB", totalSize / (1024f)));
		}
		else{
			System.out.println("Total size of cluster (primary data): " + totalSize + " bytes");
		}
		
	}
	
	/**
	 * Uses the same unit steps as printClusterTotalSize but for a float, so small values print
	 * with a decimal, such as "512.0 bytes".
	 */
	private String getFloatSizeAsString(float totalSize) {
		if(totalSize <= 0){
			//-1, meaning this information is not available
			return "-";
		}
		if(totalSize > 1024 * 1024 * 1024){
			return String.format("%5.2f GB", totalSize / (1024 * 1024 * 1024f));
		}
		else if(totalSize > 1024 * 1024){
			return String.format("%5.2f MB", totalSize / (1024 * 1024f));
		}
		else if(totalSize > 1024){
			return String.format("%5.2f KB", totalSize / (1024f));
		}
		else{
			return totalSize + " bytes";
		}
	}
	
	/**
	 * Rows follow HashMap key order with no sorting, and the header row is built from the first
	 * entry's attribute names, capped at eight columns: Id, service name and six attributes, which
	 * is the number of proxy attributes the collector requests.
	 */
	private void displayProxyMetrics(HashMap<String, AttributeList> proxyServiceMetrics) {
		int[] widths = { 3, 20, 22, 18, 20, 15, 12, 12};
		String[] formats = { "3s", "-20s", "22s", "18s", "20s", "15s", "12s", "12s"};

		List<Object> headers = new ArrayList<>();
		List<List<Object>> rows = new ArrayList<List<Object>>();
		headers.add("Id");
		headers.add("Service name");
		for (String proxyServiceName : proxyServiceMetrics.keySet()) {
			List<Object> row = new ArrayList<Object>();
			// Node id and service name are parsed from the object-name key, not read from the
			// attributes.
			row.add(CoherenceService.extractNodeIdFromObjectName(proxyServiceName));
			row.add(CoherenceService.extractServiceNameFromObjectName(proxyServiceName));
			
			AttributeList attributeList = proxyServiceMetrics.get(proxyServiceName);
			for (Attribute attribute : attributeList.asList()) {
				
				// Once the first entry has filled all eight headers this check stops adding more,
				// so later rows are assumed to carry the same attributes in the same order.
				if (headers.size() < formats.length) {
					headers.add(attribute.getName());
				}
				row.add(attribute.getValue());

			}
			rows.add(row);
		}
		// The table is created only after the loop, because the header names are not known until
		// the attributes have been read.
		Table table = new Table(headers.toArray(new String[0]), widths, formats);
		for(List<Object> row: rows){
			table.addRow(row);
		}
		System.out.println("Number of proxies: " + proxyServiceMetrics.size());
		table.print();
	}

	private void displayNodeDashboard(HashMap<String, AttributeList> nodeMetrics) {
		int[] widths = { 3, 30, 15, 15, 20, 12, 18, 30 };
		String[] formats = { "3s", "-30s", "-15s", "-15s", "-20s", "-12s", "-18s", "-30s" };

		List<Object> headers = new ArrayList<>();
		List<List<Object>> rows = new ArrayList<List<Object>>();
		List<CoherenceNode> rowValues = new ArrayList<CoherenceNode>();
		// A parsing failure leaves out the remaining members, so the printed member count can be
		// lower than the number of map entries.
		try{
			for(AttributeList attributeList: nodeMetrics.values()){
				CoherenceNode node = new CoherenceNode(attributeList);
				rowValues.add(node);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Sort rowValues
		Collections.sort(rowValues);
		for (CoherenceNode coherenceNode : rowValues) {
			List<Object> row = new ArrayList<Object>();
			for (Attribute attribute : coherenceNode.getAttributeList().asList()) {
				if (headers.size() < formats.length) {
					headers.add(attribute.getName());
				}
				row.add(attribute.getValue());
			}
			rows.add(row);
		}
		Table table = new Table(headers.toArray(new String[0]), widths, formats);
		for(List<Object> row: rows){
			table.addRow(row);
		}
		System.out.println("Number of members: " + rowValues.size());
		table.print();
	}

	private void displayClusterDashboard(AttributeList clusterMetrics) {
		int[] widths = { 27, 12, 15, 12 };
		String[] formats = { "-27s", "-12s", "-15s", "-12s" };

		List<String> headers = new ArrayList<>();
		List<Object> row = new ArrayList<Object>();

		// Every cluster attribute becomes a header and a single-row value with no cap, while
		// widths and formats hold four entries.
		for (Attribute attribute : clusterMetrics.asList()) {
			headers.add(attribute.getName());
			row.add(attribute.getValue().toString());
		}

		Table table = new Table(headers.toArray(new String[] {}), widths, formats);
		table.addRow(row);
		table.print();
	}

	private void setApplicationProperties(CommandLine cmdLine) throws ParseException {
		// The mode defaults to "basic" and may be replaced below by "rmi" whenever rmiPort is
		// given, overriding any -mode value.
		properties.put("mode", cmdLine.hasOption("mode") ? cmdLine.getOptionValue("mode") : "basic");
		if(cmdLine.hasOption("detail")) {
			properties.put("detail","true");
		}
		else{
			properties.put("detail","false");
		}
		if (cmdLine.hasOption("host")) {
			properties.put("host", cmdLine.getOptionValue("host"));
			if (cmdLine.hasOption("jmxPort")) {
				properties.put("jmxPort", cmdLine.getOptionValue("jmxPort"));
				if (cmdLine.hasOption("rmiPort")) {
					properties.put("rmiPort", cmdLine.getOptionValue("rmiPort"));
					properties.put("mode", "rmi");
				}
				// cms, username and password are stored only after host and jmxPort have both been
				// found; a missing host or jmxPort throws a ParseException that main turns into
				// the usage text.
				properties.put("cms", cmdLine.hasOption("cms") ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
				if (cmdLine.hasOption("username")) {
					properties.put("username", cmdLine.getOptionValue("username"));
				}
				if (cmdLine.hasOption("password")) {
					properties.put("password", cmdLine.getOptionValue("password"));
				}
			} else {
				throw new ParseException("Missing option: jmxPort");
			}
		} else {
			throw new ParseException("Missing option: host");
		}
	}

	@Override
	public MBeanServerConnection getConnection() throws IOException {
		// Hands the properties filled by setApplicationProperties to JMXConnectionFactory, which
		// uses mode, host and ports to open the connection.
		return JMXConnectionFactory.getConnection(getApplicationProperties());
	}

	@Override
	public Properties getApplicationProperties() {
		// Returns the live field rather than a copy, so changes made by a caller are seen by the
		// dashboard.
		return properties;
	}
	
}
