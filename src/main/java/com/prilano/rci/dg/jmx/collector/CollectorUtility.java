package com.prilano.rci.dg.jmx.collector;

import java.util.Properties;

/**
 * Answers questions about the running script's properties, which the collector hands on here.
 */
public class CollectorUtility {

	private static Properties properties = new Properties();

	public static void setProperties(Properties applicationProperties) {
		properties = applicationProperties;
	}

	public static boolean isCMS() {
		return "true".equals(properties.getProperty("cms"));
	}

	public static boolean isIIOP() {
		return "iiop".equals(properties.getProperty("mode"));
	}

}
