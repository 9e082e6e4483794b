/*
 * Wraps a device reply document and turns each of its log-entry elements into a LogEntry. Each
 * entry is parsed with a caller-given format or the default one.
 */
package com.melvetia.dpbuddy.log;

import com.melvetia.dpbuddy.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

public class LogResponse extends BaseResponse {

    public LogResponse(Document doc) {
        super(doc);
    }

    public void validate() {
        // Requires at least one dp:log element in the reply.
        getRequiredResponseElements("dp:log");
    }

    public List<LogEntry> getLogEntries() {
        return getLogEntries(LogEntry.DEFAULT_LOG_FORMAT);
    }
    
    public List<LogEntry> getLogEntries(String logFormat) {
        List<LogEntry> logEntries = new ArrayList<LogEntry>();
        List<Element> entryElts = getResponseElements("log-entry");
        // Entries keep document order, and an empty list comes back when there are no log-entry
        // elements.
        for (Element entryElt: entryElts) {
            LogEntry entry = new LogEntry(entryElt, logFormat);
            logEntries.add(entry);
        }
        return logEntries;
    }
}
