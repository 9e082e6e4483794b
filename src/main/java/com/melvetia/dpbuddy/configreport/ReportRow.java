/*
 * Builds one report row as a tree of named columns, each holding a value, a nested row or a list
 * of nested rows. It then flattens that tree into columns named by path. Columns are added by
 * header, and adding again to an existing header turns that column into a list. flatten joins
 * nested headers with "/" and numbers list items from 1. The results go into the map that getVal
 * and toStingsByFlatHeaders read. Identifying columns live in a separate list that flattening does
 * not read.
 */
package com.melvetia.dpbuddy.configreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ReportRow {
    private List<ReportColumn> identifyingColumns = new ArrayList<ReportColumn>();
    private List<ReportColumn> columns = new ArrayList<ReportColumn>();
    /**
     * headersAndColumns indexes the unflattened top-level columns; flatHeadersAndColumns stays
     * empty until flatten runs.
     */
    private Map<String, ReportColumn> headersAndColumns = new HashMap<String, ReportColumn>();
    private Map<String, ReportColumn> flatHeadersAndColumns = new HashMap<String, ReportColumn>();

    public ReportColumn getByFlatHeader(String header) {
        return flatHeadersAndColumns.get(header);
    }

    public List<String> toStingsByFlatHeaders(Set<String> headers) {
        List<String> strs = new ArrayList<String>();
        for(String header: headers ) {
            strs.add(getVal(header));
        }
        return strs;
    }

    /**
     * Returns "" for an unknown header and for any header before flatten has run. Flat columns are
     * built only from value columns, so value() is non-null here.
     */
    public String getVal(String header) {
        ReportColumn col = flatHeadersAndColumns.get(header);
        String val = "";
        if(col != null) {
            val = col.value().toString();
        }
        return val;
    }

    /**
     * Only the other row's top-level columns are taken; its identifying columns are not merged.
     */
    public void merge(ReportRow anotherRow) {
        for(ReportColumn col: anotherRow.columns) {
            addOrOverrideColumn(col);
        }
    }

    /**
     * For a header already present, the column is replaced in the map and in the columns list,
     * which flattening reads, keeping the earlier column's place. New headers are appended.
     */
    private void addOrOverrideColumn(ReportColumn colToAdd) {
        ReportColumn col = headersAndColumns.get(colToAdd.header());
        headersAndColumns.put(colToAdd.header(), colToAdd);
        if(col == null) {
            columns.add(colToAdd);
        } else {
            // ReportColumn does not override equals, so indexOf finds the exact column object that
            // was held in the map.
            columns.set(columns.indexOf(col), colToAdd);
        }
    }

    public void addIdentifyingColumn(String header, String val) {
        identifyingColumns.add(ReportColumn.valCol(header, val));
    }


    /**
     * Example: adding "port" with 80 and then 443 turns the existing column into a two-element
     * value list instead of replacing it.
     */
    public void addValueColumn(String header, Object value) {
        ReportColumn col = headersAndColumns.get(header);
        if(col != null) {
            col.addValue(value);
        } else {
            col = ReportColumn.valCol(header, value);
            headersAndColumns.put(header, col);
            columns.add(col);
        }
    }

    public void addRowColumn(String header, ReportRow value) {
        ReportColumn col = headersAndColumns.get(header);
        if(col != null) {
            col.addRow(value);
        } else {
            col = ReportColumn.rowCol(header, value);
            headersAndColumns.put(header, col);
            columns.add(col);
        }
    }

    public List<ReportColumn> getIdentifyingColumns() {
        return identifyingColumns;
    }

    public Set<String> getFlatHeaders() {
        return flatHeadersAndColumns.keySet();
    }

    /**
     * Each call adds to the map without clearing it; a later column with the same flat header
     * replaces an earlier one.
     */
    public void flatten() {
        List<ReportColumn> columns = getFlattenColumns();
        for(ReportColumn column: columns) {
            flatHeadersAndColumns.put(column.header(), column);
        }
    }

    public List<ReportColumn> getFlattenColumns() {
        return flattenRow(null, this);
    }

    /**
     * Example: a row with name="a" and a row list "ports" of two rows, each with "num", flattens
     * to name, ports/1/num and ports/2/num. A nested row "cfg" holding "x" gives cfg/x. The path
     * is null at the top level, so no leading slash appears.
     */
    private List<ReportColumn> flattenRow(String path, ReportRow row) {
        List<ReportColumn> flattenColumns = new ArrayList<ReportColumn>();
        List<ReportColumn> cols = row.columns;
        for(ReportColumn col : cols) {
            if(col.isValue()) {
                String headerPath = concatHeaderPath(path, col.header());
                flattenColumns.add(ReportColumn.valCol(headerPath, col.value()));
            } else if(col.isRow()) {
                String headerPath = concatHeaderPath(path, col.header());
                List<ReportColumn> colsFromNested = flattenRow(headerPath, col.row());
                flattenColumns.addAll(colsFromNested);
            } else if(col.isRowList()) {
                String headerPath = concatHeaderPath(path, col.header());
                int i = 1;
                for(ReportRow rowFromList: col.rows()) {
                    String indexedPath = concatHeaderIndex(headerPath, i);
                    List<ReportColumn> colsFromNested = flattenRow(indexedPath, rowFromList);
                    flattenColumns.addAll(colsFromNested);
                    i++;
                }
            }
        }
        return flattenColumns;
    }

    /**
     * A null or empty path adds no separator, so top-level headers keep their plain names.
     */
    private String concatHeaderPath(String curPath, String colHeader) {
        String name = "";
        if(!StringUtils.isEmpty(curPath)) {
            name = curPath + "/";
        }
        name = name + colHeader;
        return name;
    }

    /**
     * List positions are numbered from 1 and added to the path like a header segment.
     */
    private String concatHeaderIndex(String curPath, int i) {
        String name = "";
        if(!StringUtils.isEmpty(curPath)) {
            name = curPath + "/";
        }
        name = name + i;
        return name;
    }

}
