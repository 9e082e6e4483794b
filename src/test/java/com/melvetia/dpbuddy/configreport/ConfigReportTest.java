/*
 * Checks the CSV and Excel output of configReport for objects that seed() places once for the
 * whole class. csvReport runs the command for a single class into its own directory under tmp and
 * returns the UTF-8 text of <class>.csv. The tests scan that text for headers, values and quoting.
 * The exclude test and the Excel test look at the written files directly, the Excel one through
 * Apache POI.
 */
package com.melvetia.dpbuddy.configreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetia.dpbuddy.StandInTest;
import com.melvetia.dpbuddy.cli.CliRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigReportTest extends StandInTest {

    /**
     * Runs once before any test; the gateway's summary holds quotes and a comma to exercise CSV
     * escaping, and its two FrontProtocol elements exercise repeated-element columns.
     */
    @BeforeClass
    public static void seed() {
        state().putObject(DOMAIN, "<XMLManager name=\"rep-xm\"><CacheSize>512</CacheSize><UserSummary>main manager</UserSummary></XMLManager>");
        state().putObject(DOMAIN, "<MultiProtocolGateway name=\"rep-gw\"><UserSummary>say \"hi\", ok</UserSummary>"
            + "<FrontProtocol class=\"HTTPSourceProtocolHandler\">h1</FrontProtocol>"
            + "<FrontProtocol class=\"HTTPSourceProtocolHandler\">h2</FrontProtocol></MultiProtocolGateway>");
    }

    private static String csvReport(String className) throws Exception {
        // The directory is named after the class, so two calls for the same class share it.
        File dir = new File(tmp.getRoot(), "csv-" + className);
        CliRun run = run("configReport", "-toDir", dir.getPath(), "-class", className);
        assertEquals(run.toString(), 0, run.exitCode);
        return new String(Files.readAllBytes(new File(dir, className + ".csv").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesCsvPerClass() throws Exception {
        String csv = csvReport("XMLManager");
        assertTrue(csv, csv.contains("CacheSize") && csv.contains("rep-xm") && csv.contains("512") && csv.contains("main manager"));
    }

    @Test
    public void csvDoublesTheQuotesOfAQuotedValue() throws Exception {
        String csv = csvReport("MultiProtocolGateway");
        // A value with quotes and a comma is wrapped in quotes and each inner quote is doubled, so
        // say "hi", ok becomes "say ""hi"", ok".
        assertTrue(csv, csv.contains("\"say \"\"hi\"\", ok\""));
    }

    @Test
    public void repeatedElementHasNumberedColumnsAlone() throws Exception {
        String csv = csvReport("MultiProtocolGateway");
        // The two FrontProtocol values get the two-digit numbered columns FrontProtocol/01 and
        // FrontProtocol/02, and there must be no plain FrontProtocol column.
        assertTrue(csv, csv.contains("FrontProtocol/01,FrontProtocol/02") && !csv.contains("FrontProtocol,"));
    }

    @Test
    public void excludeAloneLeavesTheExcludedObjectOut() throws Exception {
        File dir = new File(tmp.getRoot(), "csv-exclude");
        // No -class is given, so only the exclusion filters: XMLManager.csv is written, but the
        // gateway class, whose single seeded object is excluded, gets no file.
        CliRun run = run("configReport", "-toDir", dir.getPath(), "-exclude", "MultiProtocolGateway:rep-gw");
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(run.output, new File(dir, "XMLManager.csv").exists() && !new File(dir, "MultiProtocolGateway.csv").exists());
    }

    @Test
    public void writesExcelWorkbook() throws Exception {
        File dir = new File(tmp.getRoot(), "xlsx");
        CliRun run = run("configReport", "-toDir", dir.getPath(), "-excel");
        assertEquals(run.toString(), 0, run.exitCode);
        // The workbook name comes from ConfigReportTask.DEFAULT_EXCEL_FILE_NAME and each class has
        // a sheet named after it; every cell's text is joined with '|', so one contains check
        // covers the whole sheet.
        try (Workbook book = WorkbookFactory.create(new File(dir, ConfigReportTask.DEFAULT_EXCEL_FILE_NAME))) {
            Sheet sheet = book.getSheet("XMLManager");
            StringBuilder all = new StringBuilder();
            sheet.forEach(row -> row.forEach(cell -> all.append(cell.toString()).append('|')));
            assertTrue(all.toString(), all.toString().contains("rep-xm|") && all.toString().contains("main manager|"));
        }
    }

}
