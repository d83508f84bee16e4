package com.prilano.rci.dg.jmx.collector;

import java.util.Collection;

/**
 * Supplies the names of the distributed services to collect metrics from; "*" matches them all.
 */
public interface CacheServiceProvider {

	Collection<String> getDistributedServiceNames();

}
