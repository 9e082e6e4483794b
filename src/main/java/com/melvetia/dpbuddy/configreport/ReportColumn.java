/*
 * Holds one named column of a report row as a single value, a single nested row, or a list of
 * nested rows. The first value or row sits in a single field. A second add moves both into a list
 * and clears that field. ReportRow's flattening reads the is-methods to decide how to expand the
 * column.
 */
package com.melvetia.dpbuddy.configreport;

import java.util.ArrayList;
import java.util.List;

public class ReportColumn {
    private String header;
    private Object val;
    private ReportRow row;
    private List<Object> vals = new ArrayList<Object>();
    private List<ReportRow> rows = new ArrayList<ReportRow>();

    public static ReportColumn valCol(String header, Object value) {
        ReportColumn column = new ReportColumn();
        column.header = header;
        column.val = value;
        return column;
    }

    public static ReportColumn rowCol(String header, ReportRow row) {
        ReportColumn column = new ReportColumn();
        column.header = header;
        column.row = row;
        return column;
    }

    /**
     * A column created with a null value does not count as a value column.
     */
    public boolean isValue() {
        return val != null;
    }

    public boolean isRow() {
        return row != null;
    }

    public boolean isRowList() {
        return !rows.isEmpty();
    }

    /**
     * Example: valCol("a","x") followed by addValue("y") gives vals [x, y] and a null val, so
     * isValue turns false.
     */
    public void addValue(Object newValue) {
        if(val != null) {
            vals.add(val);
            val = null;
        }
        vals.add(newValue);
    }

    /**
     * Example: rowCol with r1 followed by addRow(r2) gives rows [r1, r2] and a null row, so isRow
     * is false and isRowList is true.
     */
    public void addRow(ReportRow newRow) {
        if(row != null) {
            rows.add(row);
            row = null;
        }
        rows.add(newRow);
    }

    public String header() {
        return header;
    }

    public Object value() {
        return val;
    }

    public ReportRow row() {
        return row;
    }

    public List<ReportRow> rows() {
        return rows;
    }

}
