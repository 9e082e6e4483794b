/*
 * Writes each subreport of a Report as its own CSV file inside a directory named after the output
 * path with its extension removed. render creates that directory and hands each subreport to
 * generateConfObjReport. That method writes a header line from the subreport's header set and then
 * one line per row. serializeRow lays out each row's values by that same header set, and appendVal
 * encodes single fields. A subreport whose header set comes back empty gets no file, and I/O
 * failures are rethrown as DPBuddyException.
 */
package com.melvetia.reportframework;

import com.melvetia.dpbuddy.DPBuddyException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generates a report in CSV files, one file per subreport type.
 */
public class CsvReportRenderer implements ReportRenderer {

    private Log logger = LogFactory.getLog(getClass());

    private String delim = ",";
    private String enclosingChar = "\"";

    @Override
    public void render(Report report, File outputDir, boolean isDiffMode) {
        // The output path names a directory, not a file, e.g. /tmp/report.csv becomes the
        // directory /tmp/report and the CSV files go inside it.
        outputDir = new File(FilenameUtils.removeExtension(outputDir.getAbsolutePath()));
        logger.info(String.format("Generating config report CSV files in '%s'", outputDir.getAbsolutePath()));
        if (isDiffMode) {
            logger.info("Only columns with different values will be included");
        }
        try {
            FileUtils.forceMkdir(outputDir);
        } catch (IOException ioe) {
            throw new DPBuddyException(ioe);
        }

        Collection<Subreport> confObjReports = report.subreports();

        for (Subreport confObjReport : confObjReports) {
            generateConfObjReport(confObjReport, outputDir, isDiffMode);
        }
    }

    private void generateConfObjReport(Subreport confObjReport, File outputDir, boolean isDiffMode) {
        // An empty set is logged as no differences and the type gets no file, rather than a file
        // with no header line.
        Set<String> allHeaders = confObjReport.getAllHeadersOrEmptyIfNoDiff(isDiffMode);
        if (allHeaders.size() == 0) {
            logger.info(String.format("No differences found for the type '%s', excluding from the report",
                    confObjReport.type()));
            return;
        }

        // The file is named after the subreport type, e.g. type Foo gives Foo.csv, and FileWriter
        // overwrites an existing file of that name.
        File reportFile = new File(outputDir, confObjReport.type() + ".csv");
        logger.debug(String.format("Generating report CSV file '%s'", reportFile.getName()));

        // try-with-resources flushes and closes the writer even when a write fails.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(reportFile));) {
            List<ReportRow> rows = confObjReport.getRows();
            // Header names are joined as they are, without the quoting that appendVal applies to
            // values.
            String headersStr = StringUtils.join(allHeaders, delim);
            writer.write(headersStr);
            writer.newLine();

            for (ReportRow row : rows) {
                writer.write(serializeRow(allHeaders, row));
                writer.newLine();
            }
        } catch (IOException ioe) {
            throw new DPBuddyException(ioe);
        }

    }

    private String serializeRow(Set<String> headers, ReportRow row) {
        // Passing the same header set that produced the header line is what lets each value sit
        // under its column.
        List<String> strs = row.toStingsByFlatHeaders(headers);

        StringBuilder buf = new StringBuilder();

        // The delimiter goes only between values, so three values give a,b,c with no trailing
        // comma.
        boolean isFirst = true;
        for (String val : strs) {
            if (!isFirst) {
                buf.append(delim);
            }
            appendVal(buf, val);
            isFirst = false;
        }

        return buf.toString();
    }

    /**
     * A null value becomes an empty field; a value containing the delimiter, a quote or a line break is wrapped,
     * with its quotes doubled, e.g. a,b is written as "a,b" and say "hi" as "say ""hi""".
     */
    private void appendVal(StringBuilder buf, String val) {
        String encodedVal = "";
        if (val != null) {
            encodedVal = val;
            if (val.contains(delim) || val.contains(enclosingChar) || val.contains("\n") || val.contains("\r")) {
                encodedVal = enclosingChar + val.replace(enclosingChar, enclosingChar + enclosingChar) + enclosingChar;
            }
        }
        buf.append(encodedVal);

    }

}
