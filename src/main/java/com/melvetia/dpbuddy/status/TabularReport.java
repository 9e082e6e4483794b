/*
 * Builds plain-text report sections with String.format. The header section is the formatted header
 * line followed by a blank line. The rows section has one line per data row, with each row's
 * values filling the format's placeholders in order.
 */
package com.melvetia.dpbuddy.status;

import java.util.List;

/**
 * Generates a tabular report.
 */
public class TabularReport {
	public static String genHeader (List<String> headers, String headerFormat, int length) {
		StringBuilder reportBuf = new StringBuilder();
		// Header values become format arguments, so headerFormat needs one placeholder per header.
		String header = String.format(headerFormat, headers.toArray());
		reportBuf.append(header);
		reportBuf.append("\n");
		reportBuf.append("\n");
		return reportBuf.toString();
	}
	public static String genRows (List<List<Object>> data, String dataFormat) {
		StringBuilder reportBuf = new StringBuilder();
		for (List<Object> row : data) {
	    	String formattedRow = String.format(dataFormat, row.toArray());
	    	reportBuf.append(formattedRow);
			reportBuf.append("\n");
		}
		return reportBuf.toString();
	}
	
}
