/*
 * Writes a ConfReport into one XLSX workbook with a sheet per configuration object type. render
 * builds every sheet in memory and writes the workbook once at the end. A type whose column set
 * comes back empty in diff mode gets no sheet. Each sheet has the headers in row 0 and, from row 1
 * on, the rows sorted by identifying values. Digit-only values are stored as numeric cells.
 */
package com.melvetia.dpbuddy.configreport;

import com.melvetia.dpbuddy.DPBuddyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReportRenderer implements ReportRenderer {
    private Log logger = LogFactory.getLog(getClass());

    @Override
    public void render(ConfReport report, File excelFile, boolean isDiffMode) {
        logger.info(String.format("Generating Excel config report '%s'", excelFile.getAbsolutePath()));
        if(isDiffMode) {
            logger.info("Only columns with different values will be included");
        }
        try(XSSFWorkbook wb = new XSSFWorkbook();) {
            // The output stream is opened before any sheet is built, so the file is created or
            // truncated even if building then fails.
            try(FileOutputStream fileOut = new FileOutputStream(excelFile)) {
                Collection<ConfObjReport> confObjReports = report.confObjReports();
                for(ConfObjReport confObjReport: confObjReports) {
                    generateConfObjReport(confObjReport, wb, isDiffMode);
                }
                // The workbook is written only after all sheets have been added, in one pass.
                wb.write(fileOut);
            }
        } catch(IOException ioe) {
            throw new DPBuddyException(ioe);
        }
    }

    private void generateConfObjReport(ConfObjReport confObjReport, Workbook wb, boolean isDiffMode) throws IOException {
        Set<String> allHeaders = confObjReport.getAllHeadersOrEmptyIfNoDiff(isDiffMode);
        if(allHeaders.size() == 0) {
            logger.info(String.format("No differences found for the type '%s', excluding from the report",confObjReport.type()));
            return;
        }
        // Excel restricts the characters and length of sheet names, so the type is turned into an
        // allowed name first.
        String sheetName = WorkbookUtil.createSafeSheetName(confObjReport.type());
        Sheet sheet = wb.createSheet(sheetName);
        createExcelRow(sheet, 0, allHeaders);
        List<ReportRow> rows = confObjReport.getRows();
        // Data rows start at index 1 because row 0 holds the headers.
        int i = 1;
        for (ReportRow row: rows) {
            List<String> vals = row.toStingsByFlatHeaders(allHeaders);
            createExcelRow(sheet, i++, vals);
        }
    }

    /**
     * Columns are numbered from 0 in iteration order. Data rows are built from the same header
     * set, so each value lines up under its header.
     */
    private void createExcelRow(Sheet sheet, int rowI, Collection<String> vals) {
        Row excelRow = sheet.createRow(rowI);
        int columnI = 0;
        for(String val: vals) {
            Cell cell = excelRow.createCell(columnI++);
            // isNumeric accepts digit-only strings, so "-5" and "1.5" stay text. The isNotBlank
            // check is needed because isNumeric is true for "". A digit string past the int range,
            // such as "3000000000", stays text, as does one with a leading zero.
            if(StringUtils.isNotBlank(val) && StringUtils.isNumeric(val) && (val.length() == 1 || val.charAt(0) != '0')) {
                try {
                    cell.setCellValue(Integer.valueOf(val).intValue());
                } catch(NumberFormatException nfe) {
                    cell.setCellValue(val);
                }
            } else {
                cell.setCellValue(val);
            }
        }
    }
}
