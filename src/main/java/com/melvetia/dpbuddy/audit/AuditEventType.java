package com.melvetia.dpbuddy.audit;

/**
 * Types of audited device management events.
 *
 */
	public enum AuditEventType {
	IMPORT,
	DELETE_CONFIG, 
	COPY_FILES
	}
