/*
 * Groups report rows by configuration object type. The first row of a type creates its
 * ConfObjReport, which gets the shared identifying header list. Because a TreeMap holds them,
 * confObjReports returns the per-type reports ordered by type name.
 */
package com.melvetia.dpbuddy.configreport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class ConfReport {
    private TreeMap<String, ConfObjReport> confObjReports = new TreeMap<String, ConfObjReport>();

    private List<String> identifyingHeaders = new ArrayList<String>();

    /**
     * The list is stored as given; each ConfObjReport copies it into its own set.
     */
    public ConfReport(List<String> identifyingHeaders) {
        this.identifyingHeaders = identifyingHeaders;
    }

    public void addConfObjRow(String type, ReportRow row) {
        ConfObjReport confObjReport = confObjReports.get(type);
        if(confObjReport == null) {
            confObjReport = new ConfObjReport(type, identifyingHeaders);
            confObjReports.put(type, confObjReport);
        }
        confObjReport.addRow(row);

    }

    public Collection<ConfObjReport> confObjReports() {
        return confObjReports.values();
    }
}
