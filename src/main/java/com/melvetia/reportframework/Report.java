/*
 * Groups report rows into named subreports, kept in a TreeMap so they are iterated in type-name
 * order. Rows are added through addConfObjRow, which creates a subreport on first use with the
 * report's identifying headers and row comparator. It then passes the row on with its include and
 * exclude header sets. The subreport lookups do the same lazy creation but attach no comparator,
 * and isEmpty and allViolations look through every subreport.
 */
package com.melvetia.reportframework;

import com.melvetia.secshared.policy.Violation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

public class Report {
    private final TreeMap<String, Subreport> subreports = new TreeMap<String, Subreport>();
    private final List<String> identifyingHeaders;
    private final Comparator<ReportRow> comparator;

    public Report(List<String> identifyingHeaders) {
        // Without an explicit comparator, rows are ordered by the text of their identifying-header
        // values.
        this(identifyingHeaders, new IdentifyingHeadersComparator(identifyingHeaders));
    }

    public Report(List<String> identifyingHeaders, Comparator<ReportRow> comparator) {
        this.identifyingHeaders = identifyingHeaders;
        this.comparator = comparator;
    }

    public void addConfObjRow(String type, ReportRow row) {
        addConfObjRow(type, row, new HashSet<String>(), new HashSet<String>());
    }

    public void addConfObjRow(String type, ReportRow row, Set<String> includeHeaders, Set<String> excludeHeaders) {
        Subreport subreport = subreports.get(type);
        if (subreport == null) {
            subreport = new Subreport(type, identifyingHeaders);
            subreport.setComparator(comparator);
            subreports.put(type, subreport);
        }

        subreport.addRow(row, includeHeaders, excludeHeaders);
    }

    public boolean isEmpty() {
        for (Subreport subreport : subreports.values()) {
            if (!subreport.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public List<Violation> allViolations() {
        List<Violation> viols = new ArrayList<Violation>();
        for (Subreport subreport : subreports.values()) {
            viols.addAll(subreport.violations());
        }
        return viols;
    }

    public Subreport subreport(String name) {
        Subreport subreport = subreports.get(name);
        if (subreport == null) {
            subreport = new Subreport(name, identifyingHeaders);
            subreports.put(name, subreport);
        }
        return subreport;
    }

    /**
     * The given headers are used only when the subreport does not exist yet; an existing one is
     * returned unchanged.
     */
    public Subreport subreport(String name, List<String> identifyingHeaders) {
        Subreport subreport = subreports.get(name);
        if (subreport == null) {
            subreport = new Subreport(name, identifyingHeaders);
            subreports.put(name, subreport);
        }
        return subreport;
    }

    public Collection<Subreport> subreports() {
        // A live view of the map's values in type-name order; later changes to the report show
        // through it.
        return subreports.values();
    }

    @Data
    @Accessors(fluent = true)
    static class IdentifyingHeadersComparator implements Comparator<ReportRow> {
        private Set<String> identifyingHeaders;
        private boolean sortByCertId = true;

        IdentifyingHeadersComparator(List<String> identifyingHeaders) {
            // A LinkedHashSet keeps the given header order while dropping duplicates.
            this.identifyingHeaders = new LinkedHashSet<String>(identifyingHeaders);
        }

        @Override
        public int compare(ReportRow row1, ReportRow row2) {
            String cryptoIdPref = "";
            if (sortByCertId && row1.cert() != null) {
                cryptoIdPref = row1.cert().id();
            }
            String identifyingStr1 = cryptoIdPref + concatByHeaders(row1, identifyingHeaders);

            cryptoIdPref = "";
            if (sortByCertId && row2.cert() != null) {
                cryptoIdPref = row2.cert().id();
            }
            String identifyingStr2 = cryptoIdPref + concatByHeaders(row2, identifyingHeaders);

            // Keys compare as plain case-sensitive strings; for example, values a and bc give the
            // same key abc as ab and c, so such rows compare equal.
            return identifyingStr1.compareTo(identifyingStr2);
        }

        private String concatByHeaders(ReportRow row, Set<String> headers) {
            return StringUtils.join(row.toStingsByFlatHeaders(headers), "");
        }
    }

}
