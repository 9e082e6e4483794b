/*
 * Wraps one result element of a device response, keeping its trimmed text as the status, its
 * position, and any log events found under an error-log child.
 */
package com.melvetia.dpbuddy;

import org.jdom2.Element;

public class ResultResponseItem {

    private String status;
    private LogEventContainer logEventContainer;
    private int index;

    public ResultResponseItem(Element resultElt, int index) {
        logEventContainer = new LogEventContainer();

        status = resultElt.getText().trim();
        Element errorLogElt = resultElt.getChild("error-log");
        // Without an error-log child the container gets no parent element.
        if ( errorLogElt != null ) {
            logEventContainer.setLogEventParentElement(errorLogElt);
        }
        this.index = index;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSuccess() {
        // Success requires the trimmed text to be exactly "OK", so case matters.
        return "OK".equals(status);
    }

    public String getLogEventsStr() {
        return logEventContainer.getLogEventsStr();
    }

    public int getIndex() {
        return index;
    }

}
