/*
 * Defines how a parsed status response document becomes report text.
 */
package com.melvetia.dpbuddy.status;

import org.jdom2.Document;

public interface StatusReport
{
    String generateReport(Document doc);
}
