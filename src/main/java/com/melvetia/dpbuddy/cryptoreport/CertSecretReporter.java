/*
 * Turns a finished Report into output. renderText builds plain text, logs it at info level and
 * returns it to the caller. renderExcelOrCsvReport writes the same report to a file in either
 * Excel or CSV form.
 */
package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.reportframework.CsvReportRenderer;
import com.melvetia.reportframework.ExcelReportRenderer;
import com.melvetia.reportframework.Report;
import com.melvetia.reportframework.ReportRenderer;
import com.melvetia.reportframework.TextRenderer;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;

public class CertSecretReporter
{
  private final Log logger = LogFactory.getLog(getClass());

  private final Project project;

  public CertSecretReporter(Project project)
  {
    this.project = project;
  }

  /**
   * The returned text is also what the scanner puts into its failure message, so one rendering
   * serves both the log and the exception.
   */
  public String renderText(Report report)
  {
    TextRenderer rendered = new TextRenderer();
    String reportText = rendered.render(report);
    logger.info(reportText);
    return reportText;
  }

  /**
   * CSV is the default renderer and is replaced only when isExcel is true. The last argument to
   * render is false in both cases.
   */
  public void renderExcelOrCsvReport(Report report, File reportOutput, boolean isExcel)
  {
    File output = reportOutput;
    ReportRenderer reportRenderer = new CsvReportRenderer();
    if (isExcel) {
      reportRenderer = new ExcelReportRenderer();
    }
    reportRenderer.render(report, output, false);
  }

}
