/*
 * Parses an extlatency message into a JSON object whose "request" and "response" objects map
 * latency names to integers. The message is split on "==" into two halves, each half on "," into
 * items, and each item on "=" into a name and a value.
 */
package com.melvetia.dpbuddy.log;

import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class ExtLatencyParser {

    public JsonObject parseLatencyMessage(final String message) {

        final JsonObject latencyRecord = new JsonObject();
        // Request and response parts are separated by a double equals sign
        final String[] latencyRequestResponseTokens = StringUtils.splitByWholeSeparator(message, "==");

        // Parts after the second are ignored, and a message without "==" fills only "request".
        if (latencyRequestResponseTokens.length > 0) {
            latencyRecord.add("request", parseRequestOrResponse(latencyRequestResponseTokens[0]));
        }
        if (latencyRequestResponseTokens.length > 1) {
            latencyRecord.add("response", parseRequestOrResponse(latencyRequestResponseTokens[1]));
        }

        return latencyRecord;
    }

    private JsonObject parseRequestOrResponse(final String requestOrResponseLatencyMessage) {
        final JsonObject latencyRequestReponseRec = new JsonObject();
        final String[] latencyItems = StringUtils.splitByWholeSeparator(requestOrResponseLatencyMessage, ",");
        for (final String latencyItemToken : latencyItems) {
            final LatencyItem latencyItem = parseLatencyItem(latencyItemToken);
            if (latencyItem != null) {
                latencyRequestReponseRec.addProperty(latencyItem.name, latencyItem.value);
            }
        }
        return latencyRequestReponseRec;
    }

    /**
     * Items that don't split into exactly two parts are skipped. For example, "ab: cd=7" gives
     * name "cd" and value 7, while "x=y" gives x=-1.
     */
    private LatencyItem parseLatencyItem(final String latencyExpressionStr) {
        final String[] nameValTokens = StringUtils.splitByWholeSeparator(latencyExpressionStr, "=");
        if (nameValTokens.length != 2) {
            return null;
        }
        final LatencyItem latencyItem = new LatencyItem();
        latencyItem.name = sanitizeName(nameValTokens[0].trim());

        // Store a negative number if unable to parse
        latencyItem.value = -1;
        try {
            latencyItem.value = Integer.parseInt(nameValTokens[1].trim());
        } catch (final NumberFormatException e) {
        }
        return latencyItem;
    }

    /**
     * Keeps only the last word after splitting on spaces, colons and equals signs, so any label
     * before it is dropped.
     */
    private String sanitizeName(final String name) {
        final String[] nameTokens = StringUtils.split(name, " :=");
        return nameTokens[nameTokens.length - 1];
    }

    private class LatencyItem {
        public String name;
        public int value;
    }
}
