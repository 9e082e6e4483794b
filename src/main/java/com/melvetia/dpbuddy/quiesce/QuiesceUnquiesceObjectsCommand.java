/*
 * Quiesces or unquiesces a set of individual objects. execute fetches the existing objects that
 * match the include patterns and not the exclude patterns, and can drop disabled ones. It sends
 * one batched request for all of them, then walks the per-object results, failing on real errors
 * and dropping objects whose type rejects the action. The remaining objects are polled until they
 * reach the target state unless the timeout is negative. Patterns and options must be set before
 * execute is called.
 */
package com.melvetia.dpbuddy.quiesce;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.ResultResponseItem;
import com.melvetia.dpbuddy.status.ObjectStatus;
import com.melvetia.dpbuddy.status.StateChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QuiesceUnquiesceObjectsCommand implements DPCommand<ResultResponse> {

    private final Log logger = LogFactory.getLog(getClass());

    private QuiesceAction quiesceAction;
    /**
     * Validated timeout in seconds; a negative value means the request is sent without waiting for
     * completion.
     */
    private int timeout = -1;
    private List<DPObject> objectPatterns = new ArrayList<DPObject>(); // matching objects to quiesce
    private List<DPObject> excludePatterns = new ArrayList<DPObject>();// patterns for object to be excluded
    /**
     * Filled during execute and reused as the working set that is filtered, sent and polled.
     */
    private Set<ObjectStatus> objectsToQuiesceOrUnquiesce;
    private boolean ignoreDisabled = true;

    /**
     * Create the command. If timeout is not provided, then use the minimum suggested value.
     */
    public QuiesceUnquiesceObjectsCommand(QuiesceAction quiesceAction, Integer timeout) {
        this.quiesceAction = quiesceAction;
        this.timeout = quiesceAction.validateTimeout(timeout);
    }

    public void setIgnoreDisabled(boolean ignoreDisabled) {
        this.ignoreDisabled = ignoreDisabled;
    }

    public void addObjectPattern(DPObject dpObject) {
        objectPatterns.add(dpObject);
    }

    public void addObjectPatterns(List<DPObject> dpObjects) {
        objectPatterns.addAll(dpObjects);
    }

    public void setExcludePatterns(List<DPObject> dpObjects) {
        // Replaces the list instead of appending to it. Because the caller's list object itself is
        // stored, later changes to that list are seen by this command.
        this.excludePatterns = dpObjects;
    }

    @Override
    public ResultResponse execute(Device device) {

        ResultResponse response = null;

        // With no include patterns the command fails at once instead of acting on everything.
        if (objectPatterns.size() == 0) {

            throw new DPBuddyException("You must provide at least one object or object pattern to quiesce/unquiesce");

        } else {

            logger.info("Querying the device to determine what objects to " + quiesceAction);

            objectsToQuiesceOrUnquiesce = device.fetchExistingObjects(objectPatterns, excludePatterns);
            if (objectsToQuiesceOrUnquiesce.isEmpty()) {
                throw new DPBuddyException("Object patterns that you provided (%s) did not match any DataPower objects", DPObject.objectListToString(objectPatterns));
            }

            // Filtering comes after the empty-match check. So patterns that match only disabled
            // objects log a message and return a null response instead of throwing.
            if (ignoreDisabled) {
                objectsToQuiesceOrUnquiesce = filterOutDisabledObjects(objectsToQuiesceOrUnquiesce); // get enabled objects
                if (objectsToQuiesceOrUnquiesce.isEmpty()) {
                    logger.info("All matching objects are disabled, nothing to do.");
                    return response;
                }
            }
            logger.info(String.format("The following objects will be %s:\n%s", quiesceAction.getVerbMessage(), DPObject.objectListToString(objectsToQuiesceOrUnquiesce)));

            String actionName = "Service" + quiesceAction.getActionName();
            QuiesceUnquiesceRequest quiesceSingleCommand = new QuiesceUnquiesceRequest(actionName);

            int timeoutForDp = timeout;
            if (timeoutForDp < 0) {
                timeoutForDp = quiesceAction.getMinTimeout();
            }

            // All objects go into one request; when the action passes a timeout, every object gets
            // the same value.
            for (DPObject dpObject : objectsToQuiesceOrUnquiesce) {
                if (quiesceAction.isPassTimeoutToDP()) {
                    quiesceSingleCommand.addObject(dpObject, timeoutForDp);
                } else {
                    quiesceSingleCommand.addObject(dpObject);
                }
            }

            quiesceSingleCommand.setIgnoreErrors(true); // errors are inspected per result item below
            response = quiesceSingleCommand.execute(device);

            // Result items are paired with objects by position. The n-th item belongs to the n-th
            // object in the set's iteration order, the same order used when the request was built.
            List<DPObject> objectList = new ArrayList<DPObject>(objectsToQuiesceOrUnquiesce);
            int objInd = 0;
            List<DPObject> invalidActionObjects = new ArrayList<DPObject>();
            for (ResultResponseItem resultItem : response.getResultItems()) {
                if (! resultItem.isSuccess()) {
                    String errMsg;
                    if (resultItem.getLogEventsStr() != null && resultItem.getLogEventsStr().length() > 0) {
                        errMsg = "Request failed with the following information:\n" + resultItem.getLogEventsStr();
                        // A failure whose log text mentions "invalid action" marks the object as
                        // not supporting the action and does not fail the task. Any other logged
                        // failure, or a failure with no log text, throws.
                        if (StringUtils.containsIgnoreCase(errMsg, "invalid action")) {
                            invalidActionObjects.add(objectList.get(objInd));
                        } else {
                            throw new DPBuddyException(errMsg);
                        }
                    } else {
                        errMsg = "Request failed with the status '" + resultItem.getStatus() + "'. Full response from the device:\n" + response;
                        throw new DPBuddyException(errMsg);
                    }
                }
                objInd++;
            }

            // Removal waits until after the result loop so positions stay aligned with the result
            // items during the walk.
            for (DPObject invalidActionObject : invalidActionObjects) {
                logger.info(String.format("Object %s does not support %s", invalidActionObject.toClassObjectStr(), quiesceAction));
                objectsToQuiesceOrUnquiesce.remove(invalidActionObject);
            }

            // If every object rejected the action, the response is returned without polling.
            if (objectsToQuiesceOrUnquiesce.isEmpty()) {
                logger.info("All provided objects do not support " + quiesceAction);
                return response;
            }

            if (timeout < 0) {

                logger.info(String.format("Negative timeout was provided, so we won't be checking for completion of the %s action", quiesceAction));

            } else {

                logger.info(String.format("Polling the device to check that all objects are in %s state. This might take a few seconds (up to the %d seconds timeout).", quiesceAction.getTargetOpState(), timeout));

                StateChecker stateChecker = new StateChecker(device);
                // All remaining objects are polled together, with the timeout in milliseconds; for
                // example, 90 seconds for unquiesce becomes 90000.
                stateChecker.pollStateUntilTimeout(objectsToQuiesceOrUnquiesce, quiesceAction.getTargetOpState(), timeout * 1000);

                logger.info(String.format("The following objects have been %s successfully:\n%s", quiesceAction.getVerbMessage(), DPObject.objectListToString(objectsToQuiesceOrUnquiesce)));
            }
        }

        return response;
    }

    /**
     * Filter out disabled objects from the provided list.
     *
     * @param allObjects list of ObjectStatus objects
     * @return filtered list of ObjectStatus objects
     */
    private Set<ObjectStatus> filterOutDisabledObjects(Set<ObjectStatus> allObjects) {

        Set<ObjectStatus> enabledObjects = new HashSet<ObjectStatus>();
        Set<ObjectStatus> disabledObjects = new HashSet<ObjectStatus>();
        for (ObjectStatus status : allObjects) {
            if (status.isEnabled() && !status.isDeleted() && !status.isHasNotProcessedAnyConfiguration()) {
                enabledObjects.add(status);
            } else {
                disabledObjects.add(status);
            }
        }

        if (disabledObjects.size() > 0) {
            logger.info(String.format("The following objects are disabled, they will not be be %s:\n%s", quiesceAction.getVerbMessage(),
                    DPObject.objectListToString(disabledObjects)));
        }

        return enabledObjects;
    }
}
