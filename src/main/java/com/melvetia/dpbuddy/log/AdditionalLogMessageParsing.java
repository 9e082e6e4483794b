/*
 * Adds a parsed latency record under the event's dp object as "latency" when EventUtils reports
 * the category extlatency, and leaves other events unchanged.
 */
package com.melvetia.dpbuddy.log;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.event.EventUtils;

public class AdditionalLogMessageParsing {
    public static void parse(final JsonObject event, final String message) {

        if (EventUtils.isCategory(event, "extlatency")) {
            final ExtLatencyParser latencyParser = new ExtLatencyParser();
            final JsonObject latencyRecord = latencyParser.parseLatencyMessage(message);
            final JsonObject dpJson = EventUtils.getDpJson(event);
            dpJson.add("latency", latencyRecord);
        }
    }

}
