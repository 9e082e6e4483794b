/*
 * Collects the flattened rows for one configuration object type and decides which columns a report
 * shows for it. addRow flattens each row and adds its flat headers to a sorted set shared by all
 * rows. In diff mode, only non-identifying headers whose values differ between rows are kept.
 * Identifying headers lead the column order whenever any columns are returned. getRows sorts the
 * shared row list in place by the joined identifying values before returning it.
 */
package com.melvetia.dpbuddy.configreport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class ConfObjReport {
    private String type;
    /**
     * Copying the list into a LinkedHashSet keeps the constructor's order for the leading columns
     * and drops duplicate names.
     */
    private Set<String> identifyingHeaders;
    private List<ReportRow> rows = new ArrayList<ReportRow>();
    /**
     * Sorted union of the flat headers of every added row, so content columns appear
     * alphabetically.
     */
    private Set<String> headers = new TreeSet<String>();

    private Comparator<ReportRow> identifyingHeadersComparator = new IndentifyingHeadersComparator();

    public ConfObjReport(String type, List<String> identifyingHeaders) {
        this.type = type;
        this.identifyingHeaders = new LinkedHashSet<String>(identifyingHeaders);
    }

    /**
     * flatten must run before getFlatHeaders, because that method reads the map flatten fills;
     * without it, no headers would be collected.
     */
    public void addRow(ReportRow row) {
        row.flatten();
        rows.add(row);
        headers.addAll(row.getFlatHeaders());
    }

    public Set<String> getHeaders() {
        return headers;
    }

    public Set<String> getDiffHeaders() {
        Set<String> contentHeaders = findHeadersForDiffColumns();
        return contentHeaders;
    }

    public Set<String> getIdentifyingHeaders() {
        return identifyingHeaders;
    }

    /**
     * Returns an empty set only in diff mode when no column differs, and renderers use that to
     * skip the type. Otherwise identifying headers come first, and a content header with the same
     * name is not repeated.
     */
    public Set<String> getAllHeadersOrEmptyIfNoDiff(boolean isDiffMode) {
        Set<String> identifyingHeaders = getIdentifyingHeaders();
        Set<String> contentHeaders;
        if(isDiffMode) {
            contentHeaders = getDiffHeaders();
            if(contentHeaders.size() == 0) {
                return contentHeaders;
            }
        } else {
            contentHeaders = getHeaders();
        }
        Set<String> allHeaders = new LinkedHashSet<String>();
        allHeaders.addAll(identifyingHeaders);
        allHeaders.addAll(contentHeaders);
        return allHeaders;

    }

    /**
     * Example: three rows with port values 80, 80 and 443 give {80, 443}, which has size 2, so
     * port is kept; all 80 would drop it. A row lacking the header adds "" through getVal, and
     * with a single row no header is kept.
     */
    private Set<String> findHeadersForDiffColumns() {
        Set<String> diffHeaders = new LinkedHashSet<String>();
        for(String header: headers) {
            if(isIdentifyingHeader(header)) {
                continue;
            }
            Set<String> colVals = new HashSet<String>();
            for(ReportRow row: rows) {
                colVals.add(row.getVal(header));
            }
            if(colVals.size() > 1) {
                diffHeaders.add(header);
            }
        }
        return diffHeaders;
    }

    private boolean isIdentifyingHeader(String header) {
        return identifyingHeaders.contains(header);
    }

    public String type() {
        return type;
    }

    public List<ReportRow> getRows() {
        // Sorts the internal list in place on every call, so callers get the same list object the
        // report holds.
        Collections.sort(rows, identifyingHeadersComparator);
        return rows;
    }

    /**
     * Orders rows by their identifying values joined with no separator, and a missing header
     * contributes "". Example: values "a","bc" and "ab","c" both become "abc" and compare as
     * equal.
     */
    private class IndentifyingHeadersComparator implements Comparator<ReportRow> {
        @Override
        public int compare(ReportRow row1, ReportRow row2) {
            String identifyingStr1 = concatByHeaders(row1, identifyingHeaders);
            String identifyingStr2 = concatByHeaders(row2, identifyingHeaders);
            return identifyingStr1.compareTo(identifyingStr2);
        }

        private String concatByHeaders(ReportRow row, Set<String> headers) {
            return StringUtils.join(row.toStingsByFlatHeaders(headers), "");
        }
    }
}
