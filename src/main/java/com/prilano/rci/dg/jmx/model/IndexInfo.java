package com.prilano.rci.dg.jmx.model;

import java.util.Collection;
import java.util.regex.Matcher;

/**
 * One index of a cache, parsed from a StorageManager IndexInfo entry with
 * CoherenceStorage.SIMPLE_MAP_INDEX_PATTERN, e.g.
 * "SimpleMapIndex: Extractor=.toString(), Ordered=true, Footprint=30.6KB, Content=200".
 */
public class IndexInfo {

	// Size units of a footprint, each 1024 times the one before it
	private static final String UNITS = "BKMGT";

	private String extractor;

	// Footprint in bytes
	private long footprint;

	public IndexInfo(String indexInfo) {
		Matcher m = CoherenceStorage.SIMPLE_MAP_INDEX_PATTERN.matcher(indexInfo);
		if (!m.matches()) {
			throw new IllegalArgumentException("Unknown index info: " + indexInfo);
		}
		extractor = m.group(1);
		// e.g. 30.6KB: the number, then the unit
		String size = m.group(3);
		String number = size.replaceAll("[A-Za-z]", "");
		String unit = size.substring(number.length());
		footprint = (long) (Double.parseDouble(number) * Math.pow(1024, unit.isEmpty() ? 0 : UNITS.indexOf(unit.charAt(0))));
	}

	public String getExtractor() {
		return extractor;
	}

	/**
	 * Folds in the same index as reported by another member.
	 */
	public void update(IndexInfo other) {
		footprint += other.footprint;
	}

	/**
	 * Footprint of all the given indexes, in bytes.
	 */
	public static Long sumFootprint(Collection<IndexInfo> indexInfos) {
		long sum = 0;
		for (IndexInfo indexInfo : indexInfos) {
			sum += indexInfo.footprint;
		}
		return sum;
	}

}
