package com.melvetia.reportframework;

import com.melvetia.secshared.policy.Violation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Accessors(chain = true, fluent = true)		
public class Subreport {
	private Log logger = LogFactory.getLog(getClass());

	@Getter
	private String type;
	
	private Set<String> identifyingHeaders;
	
	private List<ReportRow> rows = new ArrayList<>();
	
	private Set<String> headers = new TreeSet<>();

	
	// TODO: add a method to add a row to render a banner for row groups
	
	// TODO: now only allowed to compare 1 report at a time
	// TODO: possible use cases:
	// 1. Java objects
	// 2. Json files
	// 3. sql tables - but tables with to be viewed with child tables
	//    how about sql raw query? Db + Cert, aws + cert, aws only.
	// 4. from homm comman line
	// 5. by security team (SSLBeat - how to add endpoint)

	private Comparator<ReportRow> comparator;

	@Getter
	@Setter
	private List<TextCol> textCols = new ArrayList<>();

	Subreport(String type) {
		this.type = type;
	}
	
	/**
	 * Keeps the accumulated headers.
	 */
	public void clear() {
		rows = new ArrayList<ReportRow>();
	}
	
	public void deleteRow(ReportRow row) {
		rows.remove(row);
	}
		
	// TODO: support multi-level column names - left outer column merge: parent: child1, grandchild; parent: child2, grandchild2
	
	// TODO: max column width + cell with wrapped text for dname

	// TODO: batch/file mode:
	//       error.log - accumulate exc and warnings
	//       1. report/page/workload/app/view          (needs data from multiple)
	//       2. serviceEndpoint: report consisting only of serviceEndpoint rows. Each row has info from apis
	//
	//          Test case 1: Cert+TLSProbe+Proxy   Cert+ServiceNetwork
	//			one or more certs
    //          SNEPs
	//          Just SNEP Ips
	//          Certs and then SNEPs info as different rows
	//          One workload - multiple SNEPs
	//       3. Cert report and based on cert interface ips: 
	//                      tls service endpoint fetch executed on the first request
	//       4. Cert report - merge certs from the request with certs on notary
	//
	//       Workload for serviceEndpoint - when dname is too long ? notes
	
	public Subreport(String type, List<String> identifyingHeaders) {
		this(type);
		this.identifyingHeaders = new LinkedHashSet<String>(identifyingHeaders);
		comparator = new Report.IdentifyingHeadersComparator(identifyingHeaders);
	}
	
	void setComparator(Comparator<ReportRow> comparator) {
		this.comparator = comparator;
	}
	
	/**
	 * Flatten must run first, because filter and getFlatHeaders work only on flat headers. Note
	 * that the caller's includePatterns set is modified.
	 */
	void addRow(ReportRow row, Set<String> includePatterns, Set<String> excludePatterns) {
		row.flatten();
		if (includePatterns.size() == 0) {
			includePatterns.add(".*");
		}
		// Identifying headers are always included, so patterns cannot filter them out.
		includePatterns.addAll(identifyingHeaders);
		row.filter(includePatterns, excludePatterns);
		rows.add(row);
		// Headers are the union over all rows, so a row can lack some of them.
		headers.addAll(row.getFlatHeaders());

	}
	
	public void addRow(ReportRow row) {
		addRow(row, new HashSet<>(), new HashSet<>());
	}
	
	void updateRowHeaders(ReportRow row) {
		headers.addAll(row.getFlatHeaders());
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public List<Violation> violations() {
		List<Violation> viols = new ArrayList<>();
		for (ReportRow row : rows) {
			viols.addAll(row.violations());
		}
		return viols;
	}

	public Set<String> getHeaders() {
		return headers;
	}
	
	private Set<String> getDiffHeaders() {
		return findHeadersForDiffColumns();
	}
	
	Set<String> getIdentifyingHeaders() {
		return identifyingHeaders;
	}
	
	/**
	 * If isDiffMode - returns only identifying and diff headers. If empty - no
	 * diff.
	 * 
	 * @param isDiffMode
	 * @return headers if there is diff.
	 */
	Set<String> getAllHeadersOrEmptyIfNoDiff(boolean isDiffMode) {
		Set<String> identifyingHeaders = getIdentifyingHeaders();
		
		Set<String> contentHeaders;
		if (isDiffMode) {
			contentHeaders = getDiffHeaders();
			if (contentHeaders.size() == 0) {
				return contentHeaders;
			}
		} else {
			contentHeaders = getHeaders();
		}

		// Identifying headers come first, in their given order, then content headers.
		Set<String> allHeaders = new LinkedHashSet<>();
		allHeaders.addAll(identifyingHeaders);
		allHeaders.addAll(contentHeaders);

		return allHeaders;
	}

	public int getMaxWidth(String header) {
		// Starts at the header length so the header always fits.
		int mwidth = header.length();
		for (ReportRow row : rows) {
			String v = row.getValAsString(header);
			if (v != null && v.length() > mwidth) {
				mwidth = v.length();
			}
		}

		return mwidth;
	}

	/**
	 * A column counts as differing when its string values are not all equal. A missing cell reads
	 * as "", so missing and empty look the same. Rows "a","a","b" differ; a single row never
	 * differs.
	 */
	private Set<String> findHeadersForDiffColumns() {
		Set<String> diffHeaders = new LinkedHashSet<>();
		for (String header : headers) {
			if (!isIdentifyingHeader(header)) {
				Set<String> colVals = new HashSet<>();
				for (ReportRow row : rows) {
					colVals.add(row.getValAsString(header));
				}
				if (colVals.size() > 1) {
					diffHeaders.add(header);
				}
			}
		}

		return diffHeaders;
	}

	private boolean isIdentifyingHeader(String header) {
		return identifyingHeaders.contains(header);
	}
	
	/**
	 * Sorts the stored list in place on every call.
	 */
	public List<ReportRow> getRows() {
		// TODO: if cache
		if (comparator != null) {
			rows.sort(comparator);
		}
		
		return rows;
	}

}
