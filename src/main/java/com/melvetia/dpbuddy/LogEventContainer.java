/*
 * Holds an element whose log-event children, in any namespace, carry event text, and renders that
 * text.
 */
package com.melvetia.dpbuddy;

import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import java.util.List;

import org.jdom2.Element;

public class LogEventContainer {
    private Element logEventParentElt;

    public void setLogEventParentElement(Element logEventParentElt) {
        this.logEventParentElt = logEventParentElt;
    }

    /**
     * Joins each child's trimmed text with a trailing newline, so two events give "a\nb\n". With
     * no parent element set, it returns an empty string.
     */
    public String getLogEventsStr() {
        if (logEventParentElt == null) {
            return "";
        }
        List<Element> logEvents = JDomUtils.getChildrenInAnyNamespace(logEventParentElt, "log-event");
        StringBuilder buf = new StringBuilder();
        for (Element logEvent : logEvents)
        {
            buf.append(logEvent.getTextTrim()).append("\n");
        }
        return buf.toString();
    }

    public boolean hasLogEvents() {
        return logEventParentElt != null && JDomUtils.getChildrenInAnyNamespace(logEventParentElt, "log-event").size() > 0;
    }
}
