/*
 * Fixed-width formats and headers for a plain-text table of certificates. Each string column is
 * left-aligned, padded to its width plus one and cut at its width.
 */
package com.melvetia.dpbuddy.cryptoreport;

import java.util.Arrays;
import java.util.List;

public interface StdOutReportFormat {
    int NAME_WIDTH = 19;
    int CN_WIDTH = 20;

    String CN_FORMAT = getStringFormat(20);
    String OBJ_NAME_FORMAT = getStringFormat(19);
    String ENV_FORMAT = getStringFormat(9);
    String DOMAIN_FORMAT = getStringFormat(16);
    String PROBLEMS_FORMAT = getStringFormat(50);

    String DATE_HEADER_FORMAT = getStringFormat(10);
    String DATE_FORMAT = "%tF";

    /**
     * FORMATS has one more entry than HEADER_FORMATS. The literal " " after the date pads the
     * 10-character %tF output (yyyy-MM-dd) to 11, matching the 10-wide header format plus its
     * space.
     */
    List<String> FORMATS = Arrays.asList(ENV_FORMAT, DOMAIN_FORMAT, OBJ_NAME_FORMAT,
            DATE_FORMAT, " ", CN_FORMAT, CN_FORMAT, PROBLEMS_FORMAT);
    List<String> HEADER_FORMATS = Arrays.asList(ENV_FORMAT, DOMAIN_FORMAT, OBJ_NAME_FORMAT,
            DATE_HEADER_FORMAT, CN_FORMAT, CN_FORMAT, PROBLEMS_FORMAT);
    List<String> HEADERS = Arrays.asList("Device", "Domain", "Name", "Not After",
            "Subject CN", "Issuer CN", "Problems");
    int TOTAL_LENGTH = 140;

    List<String> identifyingHeaders = Arrays.asList("Source");

    static String getStringFormat(int width) {
        final int totalWidth = width + 1;
        // For width 20 this gives "%-21.20s": "abc" is padded to 21 characters, and a 30-character
        // value is cut to 20 and then followed by one space.
        return "%-" + totalWidth + "." + width + "s";
    }
}
