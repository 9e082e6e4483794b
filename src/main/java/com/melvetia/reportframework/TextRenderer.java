/*
 * Renders a Report as fixed-width text, giving each subreport with text columns a "--- type ---"
 * title, a header line and one line per row. Before formatting, derived values are written into
 * the rows, columns with no matching header are dropped and negative widths are filled from the
 * data. A newline goes before each non-blank subreport, and a non-blank result ends with one.
 */
package com.melvetia.reportframework;

import com.melvetia.util.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TextRenderer {
	
	public String render(Report report) {
		StringBuilder reportText = new StringBuilder();
		// TODO: rename
		Collection<Subreport> subreports = report.subreports();
		for (Subreport subreport : subreports) {

			String subreportText = renderSubreport(subreport);

			if (StringUtils.isNotBlank(subreportText)) {
				reportText.append("\n");
			}
			reportText.append(subreportText);
		}

		if (StringUtils.isNotBlank(reportText)) {
			reportText.append('\n');
		}

		return reportText.toString();
	}
	
	private String renderReportName(Subreport subreport) {
		String reportName = subreport.type();
		String prefSuf = StringUtils.repeat('-', 3);
		return prefSuf + " " + reportName + " " + prefSuf;
	}

	private String renderSubreport(Subreport subreport) {
		StringBuilder reportText = new StringBuilder();
		List<TextCol> cols = subreport.textCols();
		// A subreport without text columns yields nothing, not even its title.
		if (cols.isEmpty()) { // TODO can colFormats be empty
			return "";
		}

		// print report type
		reportText.append(renderReportName(subreport)).append('\n');

		// TODO: ??? - filter report columns???
		if (subreport.isEmpty()) {
			return reportText.toString();
		}

		// populate derived values
		populateDerived(subreport, cols);

		// leave only columns that have values or have derived fields
		Set<String> headers = subreport.getAllHeadersOrEmptyIfNoDiff(false);
		// False means all flat headers plus identifying ones; derived headers count because
		// populateDerived ran first.
		cols = getNonEmptyCols(cols, headers);

		// set mw where it's not set up
		setMaxWidth(subreport, cols);

		// header
		String header = genHeader(cols);

		reportText.append(header).append("\n");

		// rows
		List<ReportRow> rows = subreport.getRows();
		for (ReportRow row : rows) {
			String rowText = renderRow(row, cols);

			reportText.append(rowText).append("\n");
		}

		return reportText.toString();
	}
	
	private void setMaxWidth(Subreport subreport, List<TextCol> cols) {
		for (TextCol textCol : cols) {
			if (textCol.width() < 0) {
				// The computed width is written back into the TextCol, so later renders with the
				// same column list keep it.
				textCol.width(subreport.getMaxWidth(textCol.header()));
			}
		}
	}
	
	
	private List<TextCol> getNonEmptyCols(List<TextCol> allTextCols, Set<String> existingColHeaders) {
		List<TextCol> nonEmptyCols = new ArrayList<>();

		for (TextCol textCol : allTextCols) {
			if (existingColHeaders.contains(textCol.header())) {
				nonEmptyCols.add(textCol);
			}
		}

		return nonEmptyCols;
	}
	
	private void populateDerived(Subreport subreport, List<TextCol> cols) {
		List<ReportRow> rows = subreport.getRows();
		for (ReportRow row : rows) {
			for (TextCol col : cols) {
				if (col.derivedFieldProducer() != null) {
					Object val = col.derivedFieldProducer().deriveField(row);
					// The value's string is stored as a new cell whose name and header are both
					// the column header.
					row.addCell(col.header(), col.header(), val.toString());
					subreport.updateRowHeaders(row);
				}
			}
		}
	}
	
	private String renderRow(ReportRow row, List<TextCol> cols) {
		StringBuilder rowFormat = new StringBuilder();
		List<Object> vals = new ArrayList<>();
		for (TextCol col : cols) {
			Object val = row.getObjVal(col.header());
			if (val == null) {
				vals.add("");
			} else {
				if (val instanceof Date) {
					val = DateUtils.asShortString((Date) val);
				}
				vals.add(val);
			}
			rowFormat.append(genFormat(col, val));
		}

		// Each column adds one specifier, so values line up with vals; a custom format must
		// consume exactly one argument or later columns shift.
		String rowText = String.format(rowFormat.toString(), vals.toArray());
		return rowText;
	}
	
	

	private String genHeader(List<TextCol> cols) {
		StringBuilder reportHeaderFormat = new StringBuilder();
		for (TextCol col : cols) {
			reportHeaderFormat.append(genStringFormat(col.width()));
		}

		// Headers always use the string pattern, so a long one is cut: width 5 prints "Subject" as
		// "Subje ".
		return String.format(reportHeaderFormat.toString(), headerValues(cols).toArray());
	}

	private List<String> headerValues(List<TextCol> cols) {
		return cols.stream().map(TextCol::header).collect(Collectors.toList());
	}

	private String genFormat(TextCol col, Object val) {
		// TODO:
		// einzeilnigkeit. Soll eingeschraenkt sein:
		// Fehler falls kann nicht gebildet werden oder exc
		// es gibt keine rows/subreports"
		// bsp. columns values
		if (col.format() != null) {
			return col.format();
		}

		String format;
		//  TODO: switch on type
		if (val instanceof Integer) {
			format = genIntFormat(col.width());
		} else {
			format = genStringFormat(col.width());
		}

		return format;
	}
	

	private static String genStringFormat(int width) {
		// for columns separation
		int totalWidth = width + 1;
		// Pads to width plus one for a separating space and cuts at width: width 8 gives "%-9.8s".
		return "%-" + totalWidth + "." + width + "s";
	}

	private static String genIntFormat(int width) {
		// Right-aligned with grouping and a trailing separator space; a wider number is not cut,
		// e.g. width 6 prints 1234 as " 1,234 ".
		return "%," + width + "d ";
	}

}
