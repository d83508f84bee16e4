/*
 * Combines per-member readings of one service into a single row of totals, maxima and a combined
 * HA status. An instance is created from the service's object name, which sets the service name;
 * only that name decides equality, hashing and sort order. Each member's CoherenceService reading
 * is passed to update. Update adds counts, keeps maxima, takes some values from the latest reading
 * and folds the HA status through evalStatusHA.
 */
package com.prilano.rci.dg.jmx.script.metrics;

import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceService;

public class AggregatedServiceMetrics implements Comparable<AggregatedServiceMetrics> {

    private String serviceName;

    private long taskBacklog;
    private long taskCount;

    private long taskMaxBacklog;
    private long threadCount;

    private long eventBacklog;
    private long eventCount;

    private long requestMaxDuration;
    /**
     * Holds the largest per-member average seen, not an average of the averages.
     */
    private float requestAverageDuration;

    private long requestPendingCount;
    /**
     * Null until the first update, and after that the weakest status reported so far.
     */
    private String statusHA;
    private long backupCount;

    private long partitionsAll;
    private long partitionsUnbalanced;

    public AggregatedServiceMetrics(String serviceObjectName) {
        serviceName = CoherenceCache.extractServiceNameFromObjectName(serviceObjectName);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public long getTaskBacklog() {
        return taskBacklog;
    }

    public void setTaskBacklog(long taskBacklog) {
        this.taskBacklog = taskBacklog;
    }

    public long getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(long taskCount) {
        this.taskCount = taskCount;
    }

    public long getTaskMaxBacklog() {
        return taskMaxBacklog;
    }

    public void setTaskMaxBacklog(long taskMaxBacklog) {
        this.taskMaxBacklog = taskMaxBacklog;
    }

    public long getThreadCount() {
        return threadCount;
    }

    /**
     * Two setThreadCount overloads exist, one for int and one for long, and both store the value
     * as given.
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public long getEventBacklog() {
        return eventBacklog;
    }

    public void setEventBacklog(long eventBacklog) {
        this.eventBacklog = eventBacklog;
    }

    public long getEventCount() {
        return eventCount;
    }

    public void setEventCount(long eventCount) {
        this.eventCount = eventCount;
    }
    
    public long getRequestMaxDuration() {
        return requestMaxDuration;
    }

    public void setRequestMaxDuration(long requestMaxDuration) {
        this.requestMaxDuration = requestMaxDuration;
    }

    public float getRequestAverageDuration() {
        return requestAverageDuration;
    }

    public void setRequestAverageDuration(float requestAverageDuration) {
        this.requestAverageDuration = requestAverageDuration;
    }

    public long getRequestPendingCount() {
        return requestPendingCount;
    }

    public void setRequestPendingCount(long requestPendingCount) {
        this.requestPendingCount = requestPendingCount;
    }

    public String getStatusHA() {
        return statusHA;
    }

    public void setStatusHA(String statusHA) {
        this.statusHA = statusHA;
    }

    public long getBackupCount() {
        return backupCount;
    }

    public void setBackupCount(long backupCount) {
        this.backupCount = backupCount;
    }

    /**
     * Adds one member's reading. Task, thread, event, pending-request and unbalanced-partition
     * counts are summed. Task count, event count and event backlog skip negative readings, so
     * event counts 5, -1 and 3 give 8. Max backlog, max request duration and average duration keep
     * the largest value. Backup count and partition total are overwritten, so they hold the last
     * reading passed in.
     */
    public void update(CoherenceService serviceMetrics) {

        // Task backlog is added without a sign check, unlike the event backlog below.
        this.taskBacklog += serviceMetrics.getTaskBacklog().intValue();
        this.taskCount += (serviceMetrics.getTaskCount() >= 0L) ? serviceMetrics.getTaskCount() : 0;

        this.taskMaxBacklog = Math.max(taskMaxBacklog, serviceMetrics.getTaskMaxBacklog().intValue());
        this.threadCount += serviceMetrics.getThreadCount().intValue();

        this.eventBacklog += (serviceMetrics.getEventBacklog().intValue() >= 0) ? serviceMetrics.getEventBacklog().intValue() : 0;
        this.eventCount += (serviceMetrics.getEventCount() >= 0L) ? serviceMetrics.getEventCount() : 0;

        this.requestMaxDuration = Math.max(requestMaxDuration, serviceMetrics.getRequestMaxDuration().longValue());
        this.requestAverageDuration = Math.max(this.requestAverageDuration, serviceMetrics.getRequestAverageDuration().floatValue());
        this.requestPendingCount += serviceMetrics.getRequestPendingCount();
        this.statusHA = evalStatusHA(this.statusHA, serviceMetrics);
        this.backupCount = serviceMetrics.getBackupCount().intValue();

        this.partitionsAll = serviceMetrics.getPartitionsAll().intValue();
        this.partitionsUnbalanced += serviceMetrics.getPartitionsUnbalanced().intValue();
    }

    // Combines two HA statuses, keeping the weakest one
    private String evalStatusHA(String current, CoherenceService serviceMetrics) {
        // The first reading is taken as it is. After that the checks run from ENDANGERED through
        // NODE-SAFE and MACHINE-SAFE to n/a, and the first status held by either side wins; for
        // example, MACHINE-SAFE combined with NODE-SAFE gives NODE-SAFE.
        if ( current == null )
            return serviceMetrics.getStatusHA();
        
        if (current.equals("ENDANGERED") || serviceMetrics.getStatusHA().equals("ENDANGERED")) {
            return "ENDANGERED";
        } else if (current.equals("NODE-SAFE") || serviceMetrics.getStatusHA().equals("NODE-SAFE")) {
            return "NODE-SAFE";
        } else if (current.equals("MACHINE-SAFE") || serviceMetrics.getStatusHA().equals("MACHINE-SAFE")) {
            return "MACHINE-SAFE";
        } else if (current.equals("n/a") || serviceMetrics.getStatusHA().equals("n/a")) {
            return "n/a";
        }
        // Reached only when neither side holds one of the four known values.
        return "?????";
    }
    
    @Override
    public String toString() {
        return "AggregatedServiceMetrics: serviceName="+serviceName+", taskBacklog="+taskBacklog+", taskCount="+taskCount+", taskMaxBacklog="+taskMaxBacklog
                +", threadCount="+threadCount+", eventBacklog="+eventBacklog+", eventCount="+eventCount;
    }

    public long getPartitionsAll() {
        return partitionsAll;
    }

    public void setPartitionsAll(long partitionsAll) {
        this.partitionsAll = partitionsAll;
    }

    public long getPartitionsUnbalanced() {
        return partitionsUnbalanced;
    }

    public void setPartitionsUnbalanced(long partitionsUnbalanced) {
        this.partitionsUnbalanced = partitionsUnbalanced;
    }

    public void setThreadCount(long threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * Uses only the service name, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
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
        AggregatedServiceMetrics other = (AggregatedServiceMetrics) obj;
        if (serviceName == null) {
            if (other.serviceName != null)
                return false;
        } else if (!serviceName.equals(other.serviceName))
            return false;
        return true;
    }

    /**
     * Orders by service name alone, which agrees with equals; both names must be non-null for
     * String.compareTo to succeed.
     */
    @Override
    public int compareTo(AggregatedServiceMetrics obj) {
        return serviceName.compareTo(obj.serviceName);
    }

}
