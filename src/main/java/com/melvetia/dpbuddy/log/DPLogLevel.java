package com.melvetia.dpbuddy.log;

import com.melvetia.dpbuddy.DPBuddyException;

/**
 * DataPower log levels, most severe first.
 */
public enum DPLogLevel {
	EMERG("EMRG"), ALERT("ALRT"), CRITIC("CRIT"), ERROR("ERRR"), WARN("WARN"), NOTICE("NOTC"), INFO("INFO"), DEBUG("DEBG");

	private final String abbreviation;

	DPLogLevel(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public String getAbbreviatedString() {
		return abbreviation;
	}

	/**
	 * Error and anything more severe.
	 */
	public boolean isError() {
		return compareTo(ERROR) <= 0;
	}

	/**
	 * Takes a level name in any case; the device may write the longer
	 * "warning", "critical" or "emergency" in its log.
	 */
	public static DPLogLevel fromString(String level) {
		String name = level == null ? "" : level.trim().toUpperCase();
		for (DPLogLevel logLevel : values()) {
			if (logLevel.name().equals(name) || name.startsWith(logLevel.name())) {
				return logLevel;
			}
		}
		throw new DPBuddyException("Invalid log level '%s'. Valid levels: EMERG, ALERT, CRITIC, ERROR, WARN, NOTICE, INFO, DEBUG", level);
	}
}
