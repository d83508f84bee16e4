/*
 * Feeds hand-built model objects from several members into AggregatedCacheMetrics and
 * AggregatedServiceMetrics, and checks the combined values. It covers indexes merged by extractor,
 * interceptor info, sizes with the unit factor, and the weakest HA status. attributes builds the
 * lists from which the model constructors fill their fields by reflection.
 */
package com.prilano.rci.dg.jmx.script.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceService;
import com.prilano.rci.dg.jmx.model.CoherenceStorage;
import com.prilano.rci.dg.jmx.model.IndexInfo;

import java.util.Date;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.junit.jupiter.api.Test;

/**
 * The rules by which one cache's or service's metrics from several members make one row.
 */
public class MetricsRulesTest {

	private static final String ORDERS = "Coherence:type=Cache,service=PartitionedCache,name=orders,nodeId=1,tier=back";

	/**
	 * Takes alternating names and values; an odd count fails on the missing last value.
	 */
	private static AttributeList attributes(Object... namesAndValues) {
		AttributeList list = new AttributeList();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			list.add(new Attribute((String) namesAndValues[i], namesAndValues[i + 1]));
		}
		return list;
	}

	private static CoherenceStorage storage(String[] indexInfo, String... eventInterceptorInfo) throws Exception {
		return new CoherenceStorage("Coherence:type=StorageManager,service=PartitionedCache,cache=orders,nodeId=1",
				attributes("IndexInfo", indexInfo, "EventInterceptorInfo", eventInterceptorInfo));
	}

	/**
	 * Value classes must match the setters exactly, hence 0L for Long fields and 0f for the Float
	 * field.
	 */
	private static CoherenceService service(String statusHA) throws Exception {
		return new CoherenceService("Coherence:type=Service,name=PartitionedCache,nodeId=1", attributes("TaskBacklog", 0,
				"TaskCount", 0L, "TaskMaxBacklog", 0, "ThreadCount", 1, "EventBacklog", 0, "EventCount", 0L, "RequestMaxDuration", 0L,
				"RequestAverageDuration", 0f, "RequestPendingCount", 0L, "StatusHA", statusHA, "BackupCount", 1, "PartitionsAll", 257,
				"PartitionsUnbalanced", 0));
	}

	@Test
	void indexesAreParsedAndMergedByExtractor() throws Exception {
		AggregatedCacheMetrics metrics = new AggregatedCacheMetrics(ORDERS);
		metrics.update(storage(new String[] {
				"SimpleMapIndex: Extractor=.toString(), Ordered=true, Footprint=30.6KB, Content=200",
				"SimpleMapIndex: Extractor=.getId(), Ordered=false, Footprint=512, Content=10" }));
		// The second member reports .toString() again, so it merges into the first entry instead
		// of adding one.
		metrics.update(storage(new String[] { "SimpleMapIndex: Extractor=.toString(), Ordered=true, Footprint=1.5MB, Content=300" }));

		assertEquals(2, metrics.getIndexInfo().size());
		// 30.6KB is 30.6 × 1024 = 31334.4, cut to 31334; 512 has no unit, so it stays 512; 1.5MB
		// is 1.5 × 1024² = 1572864.
		assertEquals(31334L + 512L + 1572864L, IndexInfo.sumFootprint(metrics.getIndexInfo().values()));
		// This entry doesn't match the pattern IndexInfo parses with, so its constructor throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new IndexInfo("PartitionedIndex: Extractor=.toString(), Footprint=81.7KB"));
	}

	@Test
	void interceptorInfoIsParsed() throws Exception {
		Date lastException = new Date(1700000000000L);
		AggregatedCacheMetrics metrics = new AggregatedCacheMetrics(ORDERS);
		metrics.update(storage(new String[0], "Interceptors: [EventsHelper]", "ExceptionCount: 3", "LastException: "));
		metrics.update(storage(new String[0], "Interceptors: [EventsHelper, Audit]", "ExceptionCount: 2", "LastException: " + lastException));

		// Expected results: interceptors [Audit], exception counts 3 + 2 = 5, and the only
		// non-empty last exception.
		assertEquals("[Audit]", metrics.getEventInterceptorInfo_Interceptors());
		assertEquals(5, metrics.getEventInterceptorInfo_ExceptionCount());
		assertEquals(lastException, metrics.getEventInterceptorInfo_LastException());
	}

	@Test
	void unitFactorMustAgreeAcrossMembers() throws Exception {
		AggregatedCacheMetrics metrics = new AggregatedCacheMetrics(ORDERS);
		metrics.update(new CoherenceCache(ORDERS, attributes("Size", 2, "Units", 320, "UnitFactor", 1, "QueueSize", -1)));
		metrics.update(new CoherenceCache(ORDERS, attributes("Size", 1, "Units", 160, "UnitFactor", 1, "QueueSize", 4)));
		assertEquals(3, metrics.getSize());
		assertEquals(480, metrics.getUnits());
		// Size 2 + 1 = 3 and units 320 + 160 = 480 add up, but queue size is 4, the larger of -1
		// and 4, not their sum 3.
		assertEquals(4, metrics.getQueueSize());

		CoherenceCache otherFactor = new CoherenceCache(ORDERS, attributes("Size", 1, "Units", 1, "UnitFactor", 1024, "QueueSize", 0));
		// A member with unit factor 1024 disagrees with the earlier 1, so update throws.
		assertThrows(IllegalStateException.class, () -> metrics.update(otherFactor));
	}

	@Test
	void statusHAKeepsTheWeakest() throws Exception {
		AggregatedServiceMetrics metrics = new AggregatedServiceMetrics("PartitionedCache");
		metrics.update(service("MACHINE-SAFE"));
		assertEquals("MACHINE-SAFE", metrics.getStatusHA());
		metrics.update(service("NODE-SAFE"));
		assertEquals("NODE-SAFE", metrics.getStatusHA());
		metrics.update(service("ENDANGERED"));
		metrics.update(service("MACHINE-SAFE"));
		// Once ENDANGERED is seen, a later MACHINE-SAFE doesn't raise the status; thread counts of
		// 1 from four updates sum to 4.
		assertEquals("ENDANGERED", metrics.getStatusHA());
		assertEquals(4, metrics.getThreadCount());
	}

}
