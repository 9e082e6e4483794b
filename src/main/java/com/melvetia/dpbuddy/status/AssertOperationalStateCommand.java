/*
 * Checks that objects matching include patterns, minus exclude patterns, are in one operational
 * state. execute resolves the patterns to existing objects on the device, skips objects that are
 * disabled, deleted or have not processed any configuration, and splits the rest into an in-state
 * set and a not-in-state set. When an UP check fails, it fetches the device log once and attaches
 * each failed object's error entries, then builds a message listing the failures. That message is
 * thrown or only logged depending on isExceptionIfNotInState, and whenever nothing is thrown a
 * response holding both sets is returned.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.log.DPObjectLogFilter;
import com.melvetia.dpbuddy.log.GetLogCommand;
import com.melvetia.dpbuddy.log.LogEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssertOperationalStateCommand implements DPCommand<OperationalStateResponse> {

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * An empty list means every object, because execute then substitutes DPObject.ALL_OBJECTS.
     */
    private List<DPObject> objectPatterns = new ArrayList<DPObject>();

    /**
     * setExcludePatterns replaces this list and keeps the caller's list itself rather than a copy.
     */
    private List<DPObject> excludePatterns = new ArrayList<DPObject>();

    private OperationalState stateToAssert;

    /**
     * When false, a failed check is only logged and the response is still returned, so callers can
     * inspect the failed set.
     */
    private boolean isExceptionIfNotInState = true;

    /**
     * Only read in execute; nothing in this class changes it.
     */
    private boolean isObtainLogForFailedObjects = true;

    public AssertOperationalStateCommand(OperationalState state) {
        this.stateToAssert = state;
    }

    public void setExceptionIfNotInState(boolean exceptionIfNotInState) {
        isExceptionIfNotInState = exceptionIfNotInState;
    }

    public void addObjectPattern(DPObject dpObject) {
        objectPatterns.add(dpObject);
    }

    public void addObjectPatterns(List<DPObject> dpObjects) {
        objectPatterns.addAll(dpObjects);
    }

    public void setExcludePatterns(List<DPObject> dpObjects) {
        excludePatterns = dpObjects;
    }


    @Override
    public OperationalStateResponse execute(Device device) {

        // Works on a copy, so adding ALL_OBJECTS never alters the configured patterns.
        List<DPObject> objectsToCheck = new ArrayList<DPObject>(objectPatterns);
        if (objectsToCheck.isEmpty()) {
            objectsToCheck.add(DPObject.ALL_OBJECTS);
        }

        logger.info("Querying the device to get the list of objects to check ...");

        Set<ObjectStatus> matchedObjects = device.fetchExistingObjects(objectsToCheck, excludePatterns);

        Set<ObjectStatus> objectsNotInState = new HashSet<ObjectStatus>();
        Set<ObjectStatus> objectsInState = new HashSet<ObjectStatus>();

        for (ObjectStatus status: matchedObjects) {
            // Skipped objects end up in neither set, so they are neither returned nor reported as
            // failures, though they still count in the "Checked the state" log below.
            if (!status.isEnabled() || status.isDeleted() || status.isHasNotProcessedAnyConfiguration()) {
                logger.info("This object is disabled, excluding it from the check: " + status);
                continue;
            }
            if (! status.isInState(stateToAssert)) {
                objectsNotInState.add(status);
            }
            else {
                objectsInState.add(status);
            }
        }

        // Above 20 objects only the count is logged, which keeps the output short.
        if (matchedObjects.size() > 20) {
            logger.info(String.format("Checked the state of %d object(s)", matchedObjects.size()));
        }
        else {
            logger.info(String.format("Checked the state of the following objects:\n%s", DPObject.objectListToString(matchedObjects)));
        }

        if (objectsNotInState.size() > 0) {
            // Logs are fetched only for an UP check, and one fetch serves all the failed objects.
            if (stateToAssert == OperationalState.UP && isObtainLogForFailedObjects) {
                populateLogEntries(device, objectsNotInState);
            }
            String errorMessage = String.format("State verification failed. The following objects are not in '%s' state:\n%s",
                    stateToAssert, formatFailedObjects(objectsNotInState));
            if (isExceptionIfNotInState) {
                throw new DPBuddyException(errorMessage);
            }
            logger.info(errorMessage);
        }
        else {
            logger.info("State verification passed. All objects are in " + stateToAssert + " state");
        }

        // Reached only when every checked object passed or when exceptions are turned off.
        return new OperationalStateResponse(stateToAssert, objectsInState, objectsNotInState);
    }

    /**
     * Upper limit on the log entries printed for each failed object.
     */
    private int numberOfLogEntriesToPrint = 5;

    private String formatFailedObjects(Set<ObjectStatus> failedObjects) {
        StringBuilder buf = new StringBuilder();

        for (ObjectStatus dpObject : failedObjects) {
            // Starts a new line before each object after the first, unless the previous object's
            // log lines already ended with a newline.
            if (buf.length() > 0 && !buf.toString().endsWith("\n")) {
                buf.append("\n");
            }
            buf.append("- " + dpObject.toClassObjectStr());

            String errorCode = dpObject.getErrorCode();
            if (StringUtils.isNotBlank(errorCode)) {
                buf.append(" (" + errorCode + ")");
            }

            List<LogEntry> logEntries = dpObject.getLogEntries();

            if (logEntries.size() > 0) {
                buf.append(" Log entries:\n");

                int logEntriesCount = 0;
                for (LogEntry logEntry: logEntries) {
                    if (logEntriesCount >= numberOfLogEntriesToPrint) break;

                    buf.append(logEntry.getLogString() + "\n");
                    logEntriesCount++;
                }
            }
        }

        return buf.toString();

    }

    /**
     * Fetches the log without printing it, then filters it for each object; an object with no
     * matching entries keeps the log entries it already had.
     */
    private void populateLogEntries(Device device, Iterable<ObjectStatus> downObjects) {
        GetLogCommand getLog = new GetLogCommand();
        getLog.setPrintLog(false);
        List<LogEntry> logEntries = getLog.execute(device);

        for (ObjectStatus downObject: downObjects) {
            List<LogEntry> objectLogEntries = findLogEntriesForObject(logEntries, downObject);

            if (objectLogEntries.size() > 0) {
                downObject.setLogEntries(objectLogEntries);
            }
        }
    }

    private List<LogEntry> findLogEntriesForObject(List<LogEntry> logEntries, DPObject dpObject) {
        // Passes null as the first filter argument and the object's name as the second, and keeps
        // error entries only.
        DPObjectLogFilter filter = new DPObjectLogFilter(null, dpObject.getName());
        filter.setErrorOnly(true);
        return GetLogCommand.filterLogEntries(logEntries, filter);
    }
}
