package com.prilano.rci.dg.jmx.collector;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/**
	 * Matches an object name with the pattern of the running script's MBean name layout.
	 */
	public static Matcher matcher(Pattern pattern, Pattern cmsPattern, String objectName) {
		return (isCMS() ? cmsPattern : pattern).matcher(objectName);
	}

	/**
	 * The object name, or its format, of the running script's MBean name layout.
	 */
	public static String objectName(String objectName, String cmsObjectName) {
		return isCMS() ? cmsObjectName : objectName;
	}

}
