/*
 * Common contract for writing a ConfReport to a file or directory, optionally keeping only
 * differing columns.
 */
package com.melvetia.dpbuddy.configreport;

import java.io.File;

public interface ReportRenderer {
    void render(ConfReport report, File reportFile, boolean isDiffMode);
}
