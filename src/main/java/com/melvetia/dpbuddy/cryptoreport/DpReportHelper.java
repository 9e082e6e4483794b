/*
 * Supplies the shared Location and Domain columns for the report, its subreports and each row, so
 * rows from different factories line up.
 */
package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.dpbuddy.Device;
import com.melvetia.reportframework.Report;
import com.melvetia.reportframework.ReportRow;
import com.melvetia.reportframework.Subreport;
import com.melvetia.secshared.CryptoItem;

import java.util.Arrays;

public class DpReportHelper implements ReportConst
{

  public static Report createReport(Device device)
  {
    return new Report(Arrays.asList("Location", "Domain"));
  }

  /**
   * Location prefers the item's device name and falls back to its URL string when no device name
   * is set.
   */
  public static ReportRow createRow(CryptoItem secItem)
  {
    String location = secItem.dpDeviceName();
    if (location == null) {
      location = secItem.stringUrl();
    }
    return new ReportRow().addCell("Location", location).addCell("Domain", secItem.dpDomain());
  }

  public static Subreport createSubreport(Report report, String name)
  {
    return report.subreport(name, Arrays.asList("Location", "Domain"));
  }
}
