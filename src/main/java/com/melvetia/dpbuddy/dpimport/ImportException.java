/*
 * Carries the objects that failed in an import and builds the exception message from them. In list
 * order, each object contributes a line with its class/object string and status, followed by its
 * log entries when it has any. getFailedObjects returns the same list reference that was passed
 * in.
 */
package com.melvetia.dpbuddy.dpimport;

import com.melvetia.dpbuddy.DPBuddyException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exception that's instantiated when some objects in <code>do-import</code> request fail to import.
 */
public class ImportException extends DPBuddyException {
    private final Log logger = LogFactory.getLog(getClass());

    private final List<ImportedObject> failedObjects;

    private static final long serialVersionUID = 4164001125642528805L;

    public ImportException(List<ImportedObject> failedObjects) {
        // The message is built in a static helper because the super call must come first; an empty
        // list gives an empty message.
        super(makeErrorMessage(failedObjects));
        this.failedObjects = failedObjects;
    }

    private static String makeErrorMessage(List<ImportedObject> failedObjects) {
        StringBuilder buf = new StringBuilder();
        for (ImportedObject failedObj : failedObjects) {
            // Each entry starts with a newline, so the message itself begins with a line break.
            String msg = String.format("\nImport of object '%s' failed with the status '%s'", failedObj.toClassObjectStr(),
                    failedObj.getStatus());
            buf.append(msg);
            if (failedObj.hasLogEvents()) {
                buf.append("\nLog entries:\n").append(failedObj.getLogEventsStr());
            }
        }
        return buf.toString();
    }

    public void log() {
        logger.info(getMessage());
    }
    /**
     * Get objects that failed to import.
     * @return objects that failed to import.
     */
    public List<ImportedObject> getFailedObjects() {
        return failedObjects;
    }
}
