/*
 * Contract for writing a Report to an output path, optionally keeping only columns whose values
 * differ.
 */
package com.melvetia.reportframework;

import java.io.File;

public interface ReportRenderer {
    
    public void render(Report report, File outputFile, boolean isDiffMode);
}
