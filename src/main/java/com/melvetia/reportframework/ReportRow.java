/*
 * Holds one report row as cells keyed by header and turns nested rows and repeated values into
 * flat, path-named columns. Cells are kept three ways: columns keeps insertion order,
 * headersAndColumns finds a cell by the header it was added under, and flatHeadersAndColumns,
 * sorted by header, is what lookups, filter and the string accessors read. Plain value cells enter
 * the flat map at once, while nested rows and repeated headers reach it only when flatten walks
 * columns and writes path headers such as "Owner/Name" or "Tags/01". Filtering and setViolations
 * read the flat map, so they see nested data only after flatten.
 */
package com.melvetia.reportframework;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.policy.Violation;
import com.melvetia.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportRow {

	private final Log logger = LogFactory.getLog(getClass());
	
	// TODO: also allow tree structure
	// TODO: add hierarchical names: display name, logical name (with . notation)
	private Cert cert;
	
	/**
	 * Top-level cells in insertion order, nested-row cells included; flatten and toString walk it,
	 * and merge replaces entries in place.
	 */
	private final List<ReportCell> columns = new ArrayList<>();
	
	/**
	 * Keyed by the header a cell was added under, row cells included; a repeated header is found
	 * here and extends the existing cell.
	 */
	private final Map<String, ReportCell> headersAndColumns = new HashMap<>();
	
	/**
	 * Sorted by header and holding only single-column cells: plain values at once, everything else
	 * after flatten.
	 */
	private final Map<String, ReportCell> flatHeadersAndColumns = new TreeMap<>();
	
	private List<Violation> viols = new ArrayList<>();
	
	
	public ReportCell getByFlatHeader(String header) {
		return flatHeadersAndColumns.get(header);
	}
	
	public List<String> toStingsByFlatHeaders(Set<String> headers) {
		List<String> strs = new ArrayList<>();
		for (String header : headers) {
			strs.add(getValAsString(header));
		}
		
		return strs;
	}

	/**
	 * Keys by cell name, not header, so two flat cells sharing a name collapse into one entry, and
	 * the one whose header sorts last wins.
	 */
	public Map<String, Object> data() {
		Map<String, Object> items = new TreeMap<>();
		for (Map.Entry<String, ReportCell> cellEntry : flatHeadersAndColumns.entrySet()) {
			ReportCell cell = cellEntry.getValue();
			items.put(cell.name(), cell.value());
		}
		
		return items;
	}
	
	public Map<String, ReportCell> cellsByName() {
		Map<String, ReportCell> items = new TreeMap<>();
		for (Map.Entry<String, ReportCell> cellEntry : flatHeadersAndColumns.entrySet()) {
			ReportCell cell = cellEntry.getValue();
			items.put(cell.name(), cell);
		}
		
		return items;
	}
	
	public Object getObjVal(String header) {
		Object val = null;
		ReportCell col = flatHeadersAndColumns.get(header);
		if (col != null) {
			val = col.value();
		}
		
		return val;
	}

	/**
	 * Never returns null: an absent cell or null value gives "". A DATE cell is cast to Date and
	 * shortened with DateUtils, so its value must be a Date.
	 */
	public String getValAsString(String header) {
		ReportCell col = flatHeadersAndColumns.get(header);
		String val = "";
		if (col != null && col.value() != null) {
			if (col.type() == ReportCell.Type.DATE) {
				val = DateUtils.asShortString((Date) col.value());
			} else {
				val = col.value().toString();
			}
		}
		
		return val;
	}
	
	public ReportCell getCol(String header) {
		ReportCell col = flatHeadersAndColumns.get(header);
		return col;
	}
	
	
	/**
	 * Only columns and headersAndColumns change; merged cells reach the flat map on the next
	 * flatten.
	 */
	public void merge(ReportRow anotherRow) {
		// A column that exists is replaced in its place, so the order of columns is not affected.
		for (ReportCell col : anotherRow.columns) {
			addOrOverrideColumn(col);
		}
	}
	
	/**
	 * Only a header not seen before is appended to columns; an existing one is replaced in its
	 * place. The map always points to the newest cell.
	 */
	private void addOrOverrideColumn(ReportCell colToAdd) {
		ReportCell col = headersAndColumns.get(colToAdd.header());
		headersAndColumns.put(colToAdd.header(), colToAdd);
		if (col == null) {
			columns.add(colToAdd);
		} else {
			columns.set(columns.indexOf(col), colToAdd);
		}
	}

	public void addNonBlankValueColumn(String header, Object value) {
		if (value != null && StringUtils.isNotBlank(value.toString())) {
			addCell(ReportCell.headerToName(header), header, value);
		}
	}
	
	public ReportRow addCell(String header, Object value) {
		addCell(ReportCell.headerToName(header), header, value);
		return this;
	}
	
	public ReportRow addCell(String name, String header, Object value) {
		addCell(name, header, value, null);
		return this;
	}
	
	/**
	 * For a header that already exists, the value is added to that cell and name and type are
	 * ignored. They apply only to a new cell. The cell, now a list, leaves the flat map: flatten
	 * gives its numbered columns.
	 */
	public void addCell(String name, String header, Object value, ReportCell.Type type) {
		ReportCell col = headersAndColumns.get(header);
		if (col != null) {
			col.addValue(value);
			flatHeadersAndColumns.remove(header);
		} else {
			col = ReportCell.valCol(name, header, value);
			if (type != null) {
				col.setType(type);
			}
			headersAndColumns.put(header, col);
			flatHeadersAndColumns.put(header, col);
			columns.add(col);
		}
	}
	
	/**
	 * Nested rows never enter the flat map here; a second row under the same header joins the
	 * existing cell, and flatten numbers them.
	 */
	public void addRowColumn(String header, ReportRow value) {
		ReportCell col = headersAndColumns.get(header);
		if (col != null) {
			col.addRow(value);
		} else {
			col = ReportCell.rowCol(header, value);
			headersAndColumns.put(header, col);
			columns.add(col);
		}
	}

	@JsonIgnore
	public Set<String> getFlatHeaders() {
		return flatHeadersAndColumns.keySet();
	}
	
	// TODO: or build maps from not-flatten version and then build flatten ones?
	public void flatten() {
		List<ReportCell> columns = getFlattenColumns();
		for (ReportCell column : columns) {
			flatHeadersAndColumns.put(column.header(), column);
		}
	}

	@JsonIgnore
	private List<ReportCell> getFlattenColumns() {
		return flattenRow(null, this);
	}

	/**
	 * Headers are collected first and removed afterwards, because removing from the TreeMap while
	 * iterating its entry set would throw ConcurrentModificationException. Only the flat map is
	 * trimmed.
	 */
	public void filter(Set<String> includeHeaders, Set<String> excludeHeaders) {
		Set<String> headersToRemove = new HashSet<>();
		for (Map.Entry<String, ReportCell> colEntry : flatHeadersAndColumns.entrySet()) {
			String header = colEntry.getKey();
			if (isHeaderExcluded(header, includeHeaders, excludeHeaders)) {
				headersToRemove.add(header);
			}
		}

		for (String header : headersToRemove) {
			flatHeadersAndColumns.remove(header);
		}
	}
	
	/**
	 * Exclude beats include, and an empty set skips its check; e.g. include {"cert.*"} and exclude
	 * {".*date"} drop "Cert/NotAfterDate" but keep "Cert/Subject".
	 */
	private boolean isHeaderExcluded(String header, Set<String> includePatterns, Set<String> excludePatterns) {
		// TODO: allow to exclude nested nodes;
		String nameToMatch = header;
		boolean isExcluded = false;
		if (includePatterns.size() > 0 && !matchesOneOfPatterns(nameToMatch, includePatterns)) {
			// exclude
			logger.debug("Excluding column " + header + " from the report because it does not match any of the include patterns");
			isExcluded = true;
		}
		
		if (excludePatterns.size() > 0 && matchesOneOfPatterns(nameToMatch, excludePatterns)) {
			// exclude
			logger.debug("Excluding column " + header + " from the report because it matches one of the exclude patterns");
			isExcluded = true;
		}
		
		return isExcluded;
	}
	
	private boolean matchesOneOfPatterns(String sToMatch, Set<String> patterns) {
			// patterns are matched case-insensitively
			for (String pattern : patterns) {
				// Each pattern is a Java regex that must match the whole header; an invalid one
				// throws PatternSyntaxException.
				if (sToMatch.matches("(?i)" + pattern)) {
					return true;
				}
			}
		
		return false;
	}

	/**
	 * Walks columns depth-first and returns single-valued cells: value "Name" under row column
	 * "Owner" becomes "Owner/Name", the second row of "Hosts" gives "Hosts/02/Name", and the third
	 * value of "Tags" becomes a new cell "Tags/03".
	 */
	private List<ReportCell> flattenRow(String path, ReportRow row) {
		List<ReportCell> flattenColumns = new ArrayList<>();
		for (ReportCell col : row.columns) {
			if (col.isValue()) {
				String headerPath = concatHeaderPath(path, col.header());
				// The nested cell object itself now carries the full path.
				col.setHeader(headerPath);
				flattenColumns.add(col);
			} else if (col.isRow()) {
				String headerPath = concatHeaderPath(path, col.header());
				List<ReportCell> colsFromNested = flattenRow(headerPath, col.row());
				flattenColumns.addAll(colsFromNested);
			} else if (col.isRowList()) {
				// TODO: if some col has list with 1 element and another has list with 4 elements
				//  then header would only be 1 element - but flatten list elems to column objects
				// if one row has rows nested
				String headerPath = concatHeaderPath(path, col.header());
				int i = 1;
				for (ReportRow rowFromList : col.rows()) {
					String nestedHeaderPath = concatHeaderIndex(headerPath, i);
					List<ReportCell> colsFromNested = flattenRow(nestedHeaderPath, rowFromList);
					flattenColumns.addAll(colsFromNested);
					
					i++;
				}
			} else if (col.isValueList()) {
				String headerPath = concatHeaderPath(path, col.header());
				int i = 1;
				for (Object val : col.values()) {
					String nestedHeaderPath = concatHeaderIndex(headerPath, i);
					flattenColumns.add(ReportCell.valCol(nestedHeaderPath, val));
					i++;
				}
			}
		}
		
		return flattenColumns;
	}
	
	
	private String concatHeaderPath(String curPath, String colHeader) {
		String name = "";
		if (!StringUtils.isEmpty(curPath)) {
			name = curPath + "/";
		}
		name += colHeader;
		
		return name;
	}
	
	private String concatHeaderIndex(String curPath, int i) {
		String name = "";
		if (!StringUtils.isEmpty(curPath)) {
			name = curPath + "/";
		}
		// Two-digit padding keeps 01 to 99 in order in the TreeMap; 100 prints three digits and
		// sorts between 10 and 11.
		name += String.format("%02d", i);

		return name;
	}

	public Cert cert() {
		return cert;
	}

	public void setCert(Cert cert) {
		this.cert = cert;
	}

	public List<Violation> violations() {
		return viols;
	}

	/**
	 * The list is stored as given. Matching uses the flat cells present now, by name; violations
	 * with a null or unknown field name reach no cell.
	 */
	public void setViolations(List<Violation> viols) {
		this.viols = viols;
		Map<String, ReportCell> cellsByName = cellsByName();
		for (Violation viol : viols) {
			if (viol.fieldName() != null) {
				ReportCell cell = cellsByName.get(viol.fieldName());
				if (cell != null) {
					cell.addViolation(viol);
				}
			}
		}
	}

	@Override
	public String toString() {
		return columns.toString();
	}

}
