/*
 * Bundles three logging settings: a flag for logging info at warning level, a flag for prefixing
 * with the task name, and the text put before warnings. All are set only by the constructor, and
 * three shared presets cover the common setups.
 */
package com.melvetia.antutil;

public class LoggerConfiguration {

	/**
	 * The presets differ only in their arguments. Only the Ant preset turns on the task-name
	 * prefix, and only the Gradle one turns on info-at-warning.
	 */
	public final static LoggerConfiguration GRADLE_CONFIG =
			new LoggerConfiguration(true, false, "");
	
	public final static LoggerConfiguration ANT_CONFIG =
			new LoggerConfiguration(false, true, " WARNING: ");
	
	public final static LoggerConfiguration CLI_CONFIG =
			new LoggerConfiguration(false, false, "WARNING: ");	
	
	private boolean logInfoAtWarningLevel = false;
	
	private boolean prefixWithTaskName = true;
	
	private String warningPrefix;
	
	public LoggerConfiguration(boolean logInfoAtWarningLevel, 
			boolean prefixWithTaskName, String warningPrefix) {
		
		this.logInfoAtWarningLevel = logInfoAtWarningLevel;
		this.prefixWithTaskName = prefixWithTaskName;
		this.warningPrefix = warningPrefix;
	}

	public boolean isLogInfoAtWarningLevel() {
		return logInfoAtWarningLevel;
	}

	public boolean isPrefixWithTaskName() {
		return prefixWithTaskName;
	}

	public String getWarningPrefix() {
		return warningPrefix;
	}
	
	

}
