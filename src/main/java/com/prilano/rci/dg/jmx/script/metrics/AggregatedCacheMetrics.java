/*
 * Accumulates per-member readings for one cache of one service into a single row of totals, maxima
 * and merged details. An instance is created from a cache's object name, which fixes the cache and
 * service names; only these two names decide equality, hashing and sort order. Each member's
 * CoherenceCache reading goes to update(CoherenceCache) for size, units and queue counts. Each
 * CoherenceStorage reading goes to update(CoherenceStorage) for query duration, event interceptor
 * details and index information. The two overloads write separate fields, so they can be called in
 * either order.
 */
package com.prilano.rci.dg.jmx.script.metrics;

import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceStorage;
import com.prilano.rci.dg.jmx.model.IndexInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class AggregatedCacheMetrics implements Comparable<AggregatedCacheMetrics> {

    /**
     * Compiled once and shared by all instances, then applied to the interceptor list on each
     * storage update.
     */
    private static final Pattern eventsHelperPattern = Pattern.compile("[, ]*\\bEventsHelper\\b[, ]*");
    
    String cacheName;
    String serviceName;

    long size;
    long units;
    int unitsFactor;
    long queueSize;

    /**
     * Event interceptor figures merged across members: the exception count is summed, the last
     * exception keeps the latest date seen, and the interceptor list holds the last one parsed.
     */
    int EventInterceptorInfo_ExceptionCount;
    Date EventInterceptorInfo_LastException;
    String EventInterceptorInfo_Interceptors;
    /**
     * Index details keyed by extractor text, with one entry per distinct extractor across all
     * members.
     */
    Map<String, IndexInfo> indexInfo = new HashMap<String, IndexInfo>();
    /**
     * Largest query duration seen across members; stays 0 until a reading carries a value.
     */
    long maxQueryDurationMillis;

    public AggregatedCacheMetrics(String cacheObjectName) {
        this.cacheName = CoherenceCache.extractCacheNameFromObjectName(cacheObjectName);
        this.serviceName = CoherenceCache.extractServiceNameFromObjectName(cacheObjectName);
    }
    
    /**
     * Adds one member's reading. A units factor of 0 means none is recorded yet, so the first
     * reading sets it. Every later reading must match it, or an IllegalStateException is thrown
     * before any total changes; for example, factors 1 then 1024 fail on the second call. Size and
     * units are summed, and queue size adds only positive values, so readings 4, -1 and 2 give 6.
     */
    public void update(CoherenceCache cacheMetrics) {

        if (unitsFactor != 0) {
            if (cacheMetrics.getUnitFactor().intValue() != unitsFactor)
                throw new IllegalStateException("[" + cacheMetrics.getName() + "] Inconsistent units factor between new entry (" + cacheMetrics.getUnitFactor()
                        + ") and previous one " + unitsFactor);
        } else {
            unitsFactor = cacheMetrics.getUnitFactor();
        }

        // Each reading is narrowed with intValue() before being added to the long total.
        units += cacheMetrics.getUnits().intValue();
        size += cacheMetrics.getSize().intValue();
        queueSize += (cacheMetrics.getQueueSize().intValue() > 0) ? cacheMetrics.getQueueSize().intValue() : 0L;
    }

    @Override
    public String toString() {
        return "AggregatedCacheMetrics: cacheName=" + cacheName + ", size=" + size + ", units=" + units + ", unitsFactor="
                + unitsFactor;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getUnits() {
        return units;
    }

    public void setUnits(long units) {
        this.units = units;
    }

    public int getUnitsFactor() {
        return unitsFactor;
    }

    public void setUnitsFactor(int unitsFactor) {
        this.unitsFactor = unitsFactor;
    }

    public String getServiceName() {
        return serviceName;
    }

    public long getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(long queueSize) {
        this.queueSize = queueSize;
    }

    public int getEventInterceptorInfo_ExceptionCount() {
        return EventInterceptorInfo_ExceptionCount;
    }

    public void setEventInterceptorInfo_ExceptionCount(int eventInterceptorInfo_ExceptionCount) {
        EventInterceptorInfo_ExceptionCount = eventInterceptorInfo_ExceptionCount;
    }

    public Date getEventInterceptorInfo_LastException() {
        return EventInterceptorInfo_LastException;
    }

    public void setEventInterceptorInfo_LastException(Date eventInterceptorInfo_LastException) {
        EventInterceptorInfo_LastException = eventInterceptorInfo_LastException;
    }

    public String getEventInterceptorInfo_Interceptors() {
        return EventInterceptorInfo_Interceptors;
    }

    public Map<String, IndexInfo> getIndexInfo() {
        return indexInfo;
    }

    public long getMaxQueryDurationMillis() {
        return maxQueryDurationMillis;
    }

    /**
     * Uses only the two names, matching equals, so two aggregates for the same cache and service
     * hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cacheName == null) ? 0 : cacheName.hashCode());
        result = prime * result + ((serviceName == null) ? 0 : serviceName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AggregatedCacheMetrics other = (AggregatedCacheMetrics) obj;
        if (cacheName == null) {
            if (other.cacheName != null)
                return false;
        } else if (!cacheName.equals(other.cacheName))
            return false;
        if (serviceName == null) {
            if (other.serviceName != null)
                return false;
        } else if (!serviceName.equals(other.serviceName))
            return false;
        return true;
    }

    /**
     * Sorts by service name, then by cache name within one service. A null argument, or one
     * without a service name, makes this instance come first.
     */
    @Override
    public int compareTo(AggregatedCacheMetrics o) {
        
        if (o == null || o.getServiceName() == null) {
            return -1;
        } 
        
        if ( o.getServiceName().equals(serviceName)) {
            return cacheName.compareTo(o.getCacheName());
        } else {
            return serviceName.compareTo(o.getServiceName());
        }
            
    }

    /**
     * Merges one member's storage reading by prefix-matching each event interceptor entry and
     * merging index entries by extractor.
     */
    public void update(CoherenceStorage coherenceStorage) {

        if (coherenceStorage.getMaxQueryDurationMillis() != null) {
            this.maxQueryDurationMillis = Math.max(maxQueryDurationMillis, coherenceStorage.getMaxQueryDurationMillis().longValue());
        }

        String[] eventInterceptorInfo = coherenceStorage.getEventInterceptorInfo();
        for (int i = 0; i < eventInterceptorInfo.length; i++) {
            // Only the text after the first colon is parsed, so the LastException date, which
            // itself contains colons, is kept whole. A count that is not a number makes parseInt
            // throw NumberFormatException.
            if (eventInterceptorInfo[i].startsWith("ExceptionCount")) {
                // ExceptionCount:0
                EventInterceptorInfo_ExceptionCount += Integer.parseInt(eventInterceptorInfo[i].substring(eventInterceptorInfo[i].indexOf(":") + 1)
                        .trim());
            } else if (eventInterceptorInfo[i].startsWith("LastException")) {
                // LastException:<date>
                String dateString = eventInterceptorInfo[i].substring(eventInterceptorInfo[i].indexOf(":") + 1).trim();
                if (dateString.length() > 0) {
                    // This expects the text form of Date.toString(), with English day and month
                    // names. A new formatter is built for each entry.
                    SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH);
                    Date date;
                    try {
                        // A parsed date replaces the stored one only if it is later. A parse
                        // failure prints the stack trace and leaves the stored date as it was.
                        date = formatter.parse(dateString);
                        if (EventInterceptorInfo_LastException == null || date.after(EventInterceptorInfo_LastException))
                            EventInterceptorInfo_LastException = date;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else if (eventInterceptorInfo[i].startsWith("Interceptors")) {
                // Interceptors:[EventsHelper,
                // MapEventsHelper]
                EventInterceptorInfo_Interceptors = eventInterceptorInfo[i].substring(eventInterceptorInfo[i].indexOf("[")).trim();
                // Removes every "EventsHelper" entry together with the commas and spaces around it.
                // A longer name such as "MapEventsHelper" stays.
                EventInterceptorInfo_Interceptors = eventsHelperPattern.matcher(EventInterceptorInfo_Interceptors).replaceAll("");
            }
        }
        
        String[] indexInfos = coherenceStorage.getIndexInfo();
        for (int i = 0; i < indexInfos.length; i++) {
            IndexInfo parsedIndexInfo = new IndexInfo(indexInfos[i]);
            // If the extractor was already seen, the new entry is passed to the existing
            // IndexInfo's update; otherwise it is stored as parsed.
            if (indexInfo.get(parsedIndexInfo.getExtractor()) != null) {
                indexInfo.get(parsedIndexInfo.getExtractor()).update(parsedIndexInfo);
            } else {
                indexInfo.put(parsedIndexInfo.getExtractor(), parsedIndexInfo);
            }
        }
                    
    }

}
