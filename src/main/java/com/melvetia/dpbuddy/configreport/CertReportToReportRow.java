/*
 * Declares a public class in the config report package with no members.
 */
package com.melvetia.dpbuddy.configreport;

public class CertReportToReportRow {
}
