package com.melvetia.dpbuddy.status;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for status classes.
 */
public class StatusUtils {

	/**
	 * The status class as shown to the user; a class that is not given shows as "all".
	 */
	public static String getDisplayClass(String statusClass) {
		return StringUtils.defaultIfBlank(statusClass, "all");
	}
}
