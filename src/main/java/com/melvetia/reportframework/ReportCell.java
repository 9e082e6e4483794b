/*
 * Holds one cell of a report row, identified by a header and a camel-case name derived from it. A
 * cell holds either a single value or a nested row. addValue and addRow turn it into a list of
 * values or rows, moving the single one into the list first. The type deduced at construction
 * tells the renderers whether to write the value as text, number or date, and any attached
 * violations mark the cell for highlighting.
 */
package com.melvetia.reportframework;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.CaseFormat;
import com.melvetia.secshared.policy.Violation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReportCell {

    public static enum Type {
        STRING, INT, DATE_TIME, DATE
    }

    private String header;
    private String name;
    /**
     * Defaults to STRING; type() also maps null to STRING, since setType accepts null.
     */
    private Type type = Type.STRING;
    private Object val;
    private ReportRow row;
    private final List<Object> vals = new ArrayList<Object>();
    private final List<ReportRow> rows = new ArrayList<ReportRow>();
    private final List<Violation> violations = new ArrayList<Violation>();

    public static ReportCell valCol(String header, Object value) {
        return valCol(headerToName(header), header, value);
    }

    public static ReportCell valCol(String name, String header, Object value) {
        ReportCell column = new ReportCell();
        column.header = header;
        column.val = value;
        column.name = name;

        column.type = deduceType(value);

        return column;
    }

    /**
     * Integer and Long map to INT, any Date to DATE_TIME, and everything else, null included, to
     * STRING; DATE is reached only through setType.
     */
    private static Type deduceType(Object value) {
        Type t = Type.STRING;
        if ((value instanceof Integer) || (value instanceof Long)) {
            t = Type.INT;
        } else if (value instanceof Date) {
            t = Type.DATE_TIME;
        }
        return t;
    }

    /**
     * Spaces become underscores and the result is read as upper underscore, e.g. Object Name
     * becomes objectName.
     */
    public static String headerToName(String header) {
        String name = StringUtils.replace(header, " ", "_");
        name = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name);
        return name;
    }

    public static ReportCell rowCol(String header, ReportRow row) {
        ReportCell column = new ReportCell();
        column.header = header;
        column.row = row;
        column.name = headerToName(header);
        return column;
    }

    @JsonIgnore
    public boolean isValue() {
        return val != null;
    }

    public boolean isValueList() {
        return vals.size() > 0;
    }

    @JsonIgnore
    public boolean isRow() {
        return row != null;
    }

    @JsonIgnore
    public boolean isRowList() {
        return rows.size() > 0;
    }

    /**
     * The first addValue moves a held single value into the list, so after valCol(h, 1) and
     * addValue(2), values() is [1, 2] and value() is null.
     */
    public void addValue(Object newValue) {
        if (val != null) {
            vals.add(val);
            val = null;
        }
        vals.add(newValue);
    }

    /**
     * Mirrors addValue for nested rows: a held single row moves into rows before the new one is
     * added.
     */
    public void addRow(ReportRow newRow) {
        if (row != null) {
            rows.add(row);
            row = null;
        }
        rows.add(newRow);
    }

    @JsonGetter
    public String header() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type type() {
        if (type == null) {
            return Type.STRING;
        }
        return type;
    }

    public String name() {
        return name;
    }

    @JsonGetter
    public Object value() {
        return val;
    }

    public List<Object> values() {
        return vals;
    }

    public ReportRow row() {
        return row;
    }

    public List<ReportRow> rows() {
        return rows;
    }

    @Override
    public String toString() {
        // A trailing X marks a cell with violations, e.g. count: 3 X.
        return name + ": " + val + (isViolation() ? " X" : "");
    }

    public void addViolation(Violation viol) {
        violations.add(viol);
    }

    public boolean isViolation() {
        return !violations.isEmpty();
    }

    /**
     * Returns cell value as string. Empty string (text) is returned if null.
     */
    public String getStringVal() {
        String val = "";
        if (value() != null) {
            val = value().toString();
        }
        return val;
    }

}
