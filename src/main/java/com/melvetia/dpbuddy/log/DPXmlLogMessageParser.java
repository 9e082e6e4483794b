/*
 * Converts a DataPower log response, given as an XML string, into one JSON object per entry via
 * LogResponse and LogEntry.toJson. It then adds category-specific data, such as latency, to each
 * object through AdditionalLogMessageParsing.
 */
package com.melvetia.dpbuddy.log;

import com.google.gson.JsonObject;
import com.melvetia.dpbuddy.xmlutil.XMLParsingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;

public class DPXmlLogMessageParser {
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * More than one entry is logged as a warning and only the first is returned; no entries give
     * an empty JSON object rather than null.
     */
    public JsonObject parse(final String logEntriesXmlStr) {
        final List<JsonObject> jsonObjs = parseMultiple(logEntriesXmlStr);
        if (jsonObjs.size() > 1) {
            this.logger.warn("Expected only one log entry, received " + jsonObjs.size() + " from DataPower");
        }
        JsonObject jsonObj = new JsonObject();
        if (jsonObjs.size() > 0) {
            jsonObj = jsonObjs.get(0);
        }
        return jsonObj;
    }

    /**
     * Keeps the response's entry order and applies no filtering or sorting.
     */
    public List<JsonObject> parseMultiple(final String logEntriesXmlStr) {
        final Document logEntriesDoc = XMLParsingUtils.parseString(logEntriesXmlStr);
        final LogResponse logEntriesParser = new LogResponse(logEntriesDoc);

        final List<LogEntry> logEntries = logEntriesParser.getLogEntries();
        final List<JsonObject> logEntriesJson = new ArrayList<JsonObject>();
        for (final LogEntry logEntry : logEntries) {
            final JsonObject logEntryJson = logEntryToJson(logEntry);
            logEntriesJson.add(logEntryJson);
        }
        return logEntriesJson;
    }

    private JsonObject logEntryToJson(final LogEntry logEntry) {
        final JsonObject logEntryJson = logEntry.toJson();
        AdditionalLogMessageParsing.parse(logEntryJson, logEntry.getMessage());
        return logEntryJson;
    }

}
