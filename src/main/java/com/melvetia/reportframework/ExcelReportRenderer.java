/*
 * Writes a whole Report into a single .xlsx workbook, one sheet per subreport that has content.
 * render fixes the file extension, creates the parent directory and builds the shared cell styles
 * once per workbook in createStyles. It then lets generateConfObjReport add a sheet for each
 * subreport before the workbook is written out. For each subreport, processValidations first folds
 * every row's violations into a Violations cell. Then a bold header row and one data row per
 * report row are laid out in header order, with numbers, dates and multi-line text given matching
 * styles and violation cells shown in red bold.
 */
package com.melvetia.reportframework;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.secshared.policy.Violation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Generates a report in an Excel file, one sheet per subreport type.
 */
public class ExcelReportRenderer implements ReportRenderer {

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Set by createStyles for the workbook being written and shared by all its cells; each render
     * replaces them.
     */
    private CellStyle regularStyle;
    private CellStyle textWrapStyle;
    private CellStyle headerStyle;
    private CellStyle dateTimeStyle;
    private CellStyle dateStyle;

    @Override
    public void render(Report report, File excelFile, boolean isDiffMode) {
        // Any extension is replaced, so report.csv and report both become report.xlsx.
        excelFile = new File(FilenameUtils.removeExtension(excelFile.getAbsolutePath()) + ".xlsx");
        logger.info(String.format("Generating Excel report '%s'", excelFile.getAbsolutePath()));
        if (isDiffMode) {
            logger.info("Only columns with different values will be included");
        }
        try {
            // Only the parent directory is created; the workbook file itself is created by the
            // FileOutputStream below.
            FileUtils.forceMkdirParent(excelFile);
        } catch (IOException ioe) {
            throw new DPBuddyException(ioe);
        }

        // Both resources are closed on exit in reverse order, the stream first and then the
        // workbook.
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream fileOut = new FileOutputStream(excelFile)) {
            // Styles must exist before any row is made, since createExcelRow and
            // createHeaderExcelRow read the style fields.
            createStyles(wb);

            Collection<Subreport> confObjReports = report.subreports();

            for (Subreport confObjReport : confObjReports) {
                generateConfObjReport(confObjReport, wb, isDiffMode);
            }

            // Nothing reaches the file until this single write, after all sheets are built.
            wb.write(fileOut);
        } catch (IOException ioe) {
            throw new DPBuddyException(ioe);
        }
    }

    private void createStyles(Workbook wb) {
        regularStyle = wb.createCellStyle();
        regularStyle.setVerticalAlignment(VerticalAlignment.TOP);

        textWrapStyle = wb.createCellStyle();
        textWrapStyle.setVerticalAlignment(VerticalAlignment.TOP);
        textWrapStyle.setWrapText(true);

        headerStyle = wb.createCellStyle();
        headerStyle.setVerticalAlignment(VerticalAlignment.TOP);
        Font headerFont = wb.createFont();
        headerFont.setBold(true);
        headerStyle.setFont(headerFont);

        dateTimeStyle = wb.createCellStyle();
        dateTimeStyle.setDataFormat((short) 22);
        dateTimeStyle.setVerticalAlignment(VerticalAlignment.TOP);

        dateStyle = wb.createCellStyle();
        dateStyle.setDataFormat((short) 14);
        dateStyle.setVerticalAlignment(VerticalAlignment.TOP);
    }

    private void generateConfObjReport(Subreport confObjReport, Workbook wb, boolean isDiffMode) throws IOException {
        if (confObjReport.isEmpty()) {
            return;
        }

        // Runs before the header set is read, since it adds a Violations cell to rows and a
        // Violations entry to the subreport's identifying headers.
        processValidations(confObjReport);

        Set<String> allHeaders = confObjReport.getAllHeadersOrEmptyIfNoDiff(isDiffMode);
        if (allHeaders.isEmpty()) {
            logger.info(String.format("No differences found for the type '%s', excluding from the report",
                    confObjReport.type()));
            return;
        }

        // createSafeSheetName replaces characters not allowed in sheet names and trims to the
        // 31-character limit, since a raw type name could be rejected by createSheet.
        String sheetName = WorkbookUtil.createSafeSheetName(confObjReport.type());
        Sheet sheet = wb.createSheet(sheetName);

        createHeaderExcelRow(wb, sheet, 0, allHeaders);

        List<ReportRow> rows = confObjReport.getRows();

        // Data rows start at index 1 because row 0 holds the headers.
        int i = 1;

        for (ReportRow row : rows) {
            createExcelRow(wb, sheet, i++, allHeaders, row);
        }

        // Index of the last identifying header; with three identifying headers this autosizes
        // column index 2.
        int violationsI = confObjReport.getIdentifyingHeaders().size() - 1;
        sheet.autoSizeColumn(violationsI);
    }

    /**
     * Returns the length of the longest violation text among all rows, or -1 when no row has
     * violations. Each row with violations also gains a Violations cell holding Violation.format
     * of its list, and Violations is added to the subreport's identifying headers.
     */
    private int processValidations(Subreport confObjReport) {
        List<ReportRow> rows = confObjReport.getRows();
        int maxWidth = -1;
        for (ReportRow row : rows) {
            if (!row.violations().isEmpty()) {
                String allVldStr = Violation.format(row.violations());
                int rowVldWidth = getMaxLength(row.violations());
                if (rowVldWidth > maxWidth) {
                    maxWidth = rowVldWidth;
                }

                row.addCell("Violations", allVldStr);
                confObjReport.getIdentifyingHeaders().add("Violations");
            }
        }
        return maxWidth;
    }

    /**
     * Length of the longest nameAndMessage in viols, or 0 for an empty list.
     */
    private int getMaxLength(List<Violation> viols) {
        int maxLength = 0;
        for (Violation viol : viols) {
            if (viol.nameAndMessage().length() > maxLength) {
                maxLength = viol.nameAndMessage().length();
            }
        }
        return maxLength;
    }

    /**
     * A cell is created for every header in order, so a header the row lacks still gets an empty
     * cell and the columns stay aligned with the header row.
     */
    private void createExcelRow(Workbook wb, Sheet sheet, int rowI, Set<String> headers, ReportRow reportRow) {
        Row excelRow = sheet.createRow(rowI);

        int columnI = 0;
        for (String header : headers) {
            Cell cell = excelRow.createCell(columnI);
            ReportCell reportCell = reportRow.getCol(header);
            String val = "";
            if (reportCell != null) {
                val = reportCell.getStringVal();
            }
            CellStyle cs = regularStyle;

            // Only non-blank cells with a non-STRING type are written as native values; STRING
            // cells and empty values go to the text branch below.
            if (StringUtils.isNotBlank(val) && reportCell != null && reportCell.type() != ReportCell.Type.STRING) {
                // A value whose string form parses as a number is stored as a number, e.g. an INT
                // cell holding 42 becomes the numeric cell 42.
                if (NumberUtils.isCreatable(val)) {
                    cell.setCellValue(NumberUtils.createInteger(val).intValue());
                } else if (reportCell.type() == ReportCell.Type.DATE_TIME) {
                    cell.setCellValue((Date) reportCell.value());
                    cs = dateTimeStyle;

                    // Column width is in 1/256ths of a character, so this sets 14 characters,
                    // enough for the date-time to fit.
                    sheet.setColumnWidth(columnI, 256 * 14);
                } else if (reportCell.type() == ReportCell.Type.DATE) {
                    cell.setCellValue((Date) reportCell.value());
                    cs = dateStyle;
                }
            } else {
                // Multi-line text gets the wrap style so its line breaks show inside the cell.
                if (val.contains("\n")) {
                    cs = textWrapStyle;
                }
                cell.setCellValue(val);
            }

            cell.setCellStyle(cs);

            // Applied after the normal style is set, so the red bold copy keeps that style's
            // alignment and date format.
            if (reportCell != null && reportCell.isViolation()) {
                highlightViolationCell(wb, cell);
            }

            columnI++;
        }
    }

    /**
     * A new style is made per highlighted cell by cloning the cell's current one, so the shared
     * styles that other cells use stay unchanged.
     */
    private void highlightViolationCell(Workbook wb, Cell cell) {
        CellStyle violCellStyle = wb.createCellStyle();
        violCellStyle.cloneStyleFrom(cell.getCellStyle());
        Font font = wb.createFont();
        font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        font.setBold(true);
        violCellStyle.setFont(font);
        cell.setCellStyle(violCellStyle);
    }

    private void createHeaderExcelRow(Workbook wb, Sheet sheet, int rowI, Collection<String> headers) {
        Row excelRow = sheet.createRow(rowI);
        int columnI = 0;
        for (String val : headers) {
            Cell cell = excelRow.createCell(columnI);
            cell.setCellValue(val);
            cell.setCellStyle(headerStyle);

            columnI++;
        }
    }

}
