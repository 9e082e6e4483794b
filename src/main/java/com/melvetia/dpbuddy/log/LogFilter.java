package com.melvetia.dpbuddy.log;

/**
 * Selects the log entries to show.
 */
public interface LogFilter {
	boolean matches(LogEntry logEntry);
}
