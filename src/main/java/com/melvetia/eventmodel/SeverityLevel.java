/*
 * Three severity levels an event can carry: informational, error, warning.
 */
package com.melvetia.eventmodel;

public enum SeverityLevel {
    INFO, ERROR, WARNING
}
