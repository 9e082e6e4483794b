/*
 * Kinds of event; Event stores the constant's name under 'event_type'.
 */
package com.melvetia.eventmodel;

public enum EventType {
    METRIC, DEPLOYMENT, CONFIG_CHANGE, AUDIT_CHANGE, STATUS, STATUS_CHANGE, LOG_ENTRY, CONNECTION_ERROR, ERROR, OTHER
}
