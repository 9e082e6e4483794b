/*
 * Writes a ConfReport as one CSV file per configuration object type in an output directory. render
 * walks the types and asks each one's report for its column set. An empty set, which diff mode
 * returns when no column differs, means that type gets no file. Otherwise a comma-joined header
 * line is written, then one line per row sorted by identifying values. Each field is encoded by
 * appendVal.
 */
package com.melvetia.dpbuddy.configreport;

import com.melvetia.dpbuddy.DPBuddyException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CsvReportRenderer implements ReportRenderer{
    private Log logger = LogFactory.getLog(this.getClass());

    private String delim = ",";
    private String enclosingChar = "\"";

    @Override
    public void render(ConfReport report, File outputDir, boolean isDiffMode) {
        logger.info(String.format("Generating config report CSV files in '%s'", outputDir.getAbsolutePath()));
        if(isDiffMode) {
            logger.info("Only columns with different values will be included");
        }
        Collection<ConfObjReport> confObjReports = report.confObjReports();
        for(ConfObjReport confObjReport: confObjReports) {
            generateConfObjReport(confObjReport, outputDir, isDiffMode);
        }
    }

    private void generateConfObjReport(ConfObjReport confObjReport, File outputDir, boolean isDiffMode) {
        Set<String> allHeaders = confObjReport.getAllHeadersOrEmptyIfNoDiff(isDiffMode);
        if(allHeaders.size() == 0) {
            logger.info(String.format("No differences found for the type '%s', excluding from the report",confObjReport.type()));
            return;
        }
        // The file is named after the type plus ".csv", and FileWriter overwrites any existing
        // file of that name.
        File reportFile = new File(outputDir, confObjReport.type() +".csv");
        logger.debug(String.format("Generating report CSV file '%s'", reportFile.getName()));
        // An IOException is wrapped in DPBuddyException, so render declares no checked exception
        // and stops at the first failing type.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter (reportFile));){
            List<ReportRow> rows = confObjReport.getRows();
            // Header names are joined as they are, without the enclosing that appendVal applies to
            // values.
            String headersStr = StringUtils.join(allHeaders, delim);
            writer.write(headersStr);
            writer.newLine();
            for (ReportRow row: rows) {
                writer.write(serializeRow(allHeaders, row));
                writer.newLine();
            }
        } catch(IOException ioe) {
            throw new DPBuddyException(ioe);
        }
    }

    /**
     * Fields follow the same header order as the header line, so each value lands under its
     * column; a header the row lacks yields an empty field.
     */
    private String serializeRow(Set<String> headers, ReportRow row) {
        List<String> strs = row.toStingsByFlatHeaders(headers);
        StringBuilder buf = new StringBuilder();
        // The flag puts the delimiter only between fields, never before the first.
        boolean first = true;
        for(String val: strs) {
            if(!first) {
                buf.append(delim);
            }
            first = false;
            appendVal(buf, val);
        }
        return buf.toString();
    }

    /**
     * A null value becomes an empty field. Only values containing the delimiter, the enclosing
     * character or a line break are enclosed, so a,b is written as "a,b"; enclosing characters
     * inside an enclosed value are doubled.
     */
    private void appendVal(StringBuilder buf, String val) {
        String encodedVal = "";
        if(val != null) {
            encodedVal = val;
            if(val.contains(delim) || val.contains(enclosingChar) || val.contains("\n") || val.contains("\r")) {
                encodedVal = enclosingChar + val.replace(enclosingChar, enclosingChar + enclosingChar) + enclosingChar;
            }
        }
        buf.append(encodedVal);
    }
}
