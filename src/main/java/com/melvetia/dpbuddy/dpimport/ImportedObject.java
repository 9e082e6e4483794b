package com.melvetia.dpbuddy.dpimport;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.LogEventContainer;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;

import org.jdom2.Element;

/**
 * Object encapsulation of <code>cfg-result</code> element(s) in the
 * <code>do-import</code> response.
 *
 */
public class ImportedObject extends DPObject {

    public enum Status { SKIPPED, SUCCESS, FAILURE };

    private String status;

    private LogEventContainer logEventContainer = new LogEventContainer();

    /**
     * name, class and status are required attributes. The log child is optional.
     */
    ImportedObject(Element cfgResultElement) {
        setName(JDomUtils.getRequiredAttributeValue(cfgResultElement, "name"));
        setClass(JDomUtils.getRequiredAttributeValue(cfgResultElement, "class"));

        this.status = JDomUtils.getRequiredAttributeValue(cfgResultElement, "status");

        Element errorLogElt = cfgResultElement.getChild("log");
        if (errorLogElt != null) {
            logEventContainer.setLogEventParentElement(errorLogElt);
        }
    }

    /**
     * Determine if the object is in a certain state.
     * @param status is the target state to check.
     * @return true if the object is in a certain state.
     */
    public boolean isInStatus(Status status) {
        switch (status) {
        case SKIPPED:
            return isSkipped();
        case SUCCESS:
            return isSuccess();
        case FAILURE:
            return isFailure();
        default:
            throw new IllegalArgumentException("Enum " + status + " is not accounted for");
        }
    }

    public boolean isSuccess() {
        return status.equalsIgnoreCase("success");
    }

    /**
     * A blank or whitespace-only status also counts as skipped rather than failed. The comparison
     * ignores case.
     */
    public boolean isSkipped() {
        return (status.equalsIgnoreCase("skipped") || status.trim().length() == 0);
    }

    /**
     * Every other status value, including unknown ones, counts as failure, which feeds
     * ImportException unless the name is a default one.
     */
    public boolean isFailure() {
        return !isSuccess() && !isSkipped();
    }

    /**
     * Get status of the object's import operation.
     * @return status of the object's import operation.
     */
    public String getStatus() {
        return status;
    }

    public String getLogEventsStr() {
        return logEventContainer.getLogEventsStr();
    }

    public boolean hasLogEvents() {
        return logEventContainer.hasLogEvents();
    }

}
