/*
 * Deletes DataPower objects that match include patterns and miss exclude patterns. execute asks
 * the Device for the matching objects, logs them, stops there for dry runs, and hands the set to
 * performDelete, which sends del-config requests and resends objects rejected as still in use by
 * another object. The request and its del-config element are created once per command and refilled
 * by addObjectElts on each attempt. Failures left after the last attempt are joined into one
 * message that is thrown, or only logged when quiet is set.
 */
package com.melvetia.dpbuddy.config;

import com.melvetia.dpbuddy.BaseRequest;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.ResultResponseItem;
import com.melvetia.dpbuddy.status.ObjectStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * del-config implementation: deletes the objects matching the given patterns,
 * retrying the objects that are still in use by other objects.
 *
 */
public class DelConfigCommand implements DPCommand<ResultResponse> {
    private Log logger = LogFactory.getLog(getClass());
    private List<DPObject> objectPatterns = new ArrayList<DPObject>();
    private List<DPObject> excludePatterns = new ArrayList<DPObject>();
    private boolean isQuiet=false;
    private boolean isDryRun=false;
    /**
     * One request is reused across retries; only the children of the del-config element change
     * between attempts.
     */
    private BaseRequest request = new BaseRequest();
    private Element delConfigElt;
    
    public DelConfigCommand() {
       this(false); 
    }

    public DelConfigCommand(boolean isQuiet) {
        this.isQuiet = isQuiet;
        delConfigElt = request.addRequestChild("del-config");
    }
    
    public boolean isDryRun() {
        return isDryRun;
    }
    
    public void setDryRun(boolean isDryRun) {
        this.isDryRun = isDryRun;
    }
    

    public void addObjectPattern(DPObject dpObject) {
        objectPatterns.add(dpObject);
    }
    public void addObjectPatterns(List<DPObject> dpObjects) {
        objectPatterns.addAll(dpObjects);
    }
    public void setExcludePatterns(List<DPObject> dpObjects) {
        // The caller's list is stored as given, not copied.
        excludePatterns = dpObjects;
    }
    
    @Override
    public ResultResponse execute(Device device) {
        if (objectPatterns.size() == 0)
            throw new DPBuddyException("You must provide at least one object or object pattern to delete");
        logger.info("Querying the device to determine what objects to delete ...");
        // The returned set is later rewritten in place by performDelete.
        Set<ObjectStatus> objectsToDelete = device.fetchObjects(objectPatterns, excludePatterns, !isQuiet);
        if (objectsToDelete.size() == 0) {
            logger.info(String.format("Object patterns that you provided (%s) did not match any existing DataPower objects, there is nothing to delete", 
                    DPObject.objectListToString(objectPatterns)));
            // Returns null when nothing matches and in dry-run mode, so callers must handle a null
            // response.
            return null;
        }
        
        logger.info(String.format("The following objects will be deleted:\n%s", 
                DPObject.objectListToString(objectsToDelete)));
        if (this.isDryRun) {
            logger.info("Dry-run mode is set, the objects won't actually be deleted.");
            return null;
        }
        ResultResponse dpResponse = performDelete(device, objectsToDelete);
        List<ResultResponseItem> responseErrorItems = dpResponse.getErrorResultItems();
        // Built after performDelete because that method replaces the set's contents with the last
        // batch it sent; error indices in the final response refer to that batch, e.g. item 1 of a
        // two-object retry maps to the second object of that retry.
        List<DPObject> objectsToDeleteList = new ArrayList<DPObject>();
        objectsToDeleteList.addAll(objectsToDelete);
        
        StringBuilder errorMsgBuf = new StringBuilder();
        for (ResultResponseItem errorItem : responseErrorItems) {
            // getIndex is used as a position in the set's iteration order.
            errorMsgBuf.append(String.format("Deletion of '%s' failed", objectsToDeleteList.get(errorItem.getIndex())));
            if (errorItem.getLogEventsStr() != null) {
                errorMsgBuf.append(" with the error: " + errorItem.getLogEventsStr());
            }
            errorMsgBuf.append("\n");
        }
        if (errorMsgBuf.length() > 0) {
            // Quiet only turns the failure into a log message; the response is still returned.
            if (!isQuiet)
                throw new DPBuddyException(errorMsgBuf.toString());
            else
                logger.info("Encountered the following errors during delete; ignoring because 'quiet' is set to True:\n" + errorMsgBuf);                
        }
        return dpResponse;
    }

    private ResultResponse performDelete(Device device, Set<ObjectStatus> objectsToDelete) {
        // Objects whose deletion failed with an 'in use' error in the current round.
        Set<ObjectStatus> inUseObjectsToDelete = new HashSet<ObjectStatus>();
        while (true) {
            if (inUseObjectsToDelete.size() > 0) {
                // The caller's set is reused in place to hold the retry batch.
                objectsToDelete.clear();
                objectsToDelete.addAll(inUseObjectsToDelete);
                logger.info(String.format("The following objects were referenced by other objects and will be retried:\n%s", 
                        DPObject.objectListToString(objectsToDelete)));
            }
            // The previous batch is cleared before adding, so objects already deleted are not sent
            // again.
            addObjectElts(delConfigElt, objectsToDelete);
            Document responseDoc = device.executeRequest(request);
            ResultResponse dpResponse = new ResultResponse(responseDoc);
            List<ResultResponseItem> resultItems = dpResponse.getResultItems();
            int i=0;
            inUseObjectsToDelete.clear();
            // Result items are matched to objects by position, which relies on the set iterating
            // in the same order here as in addObjectElts and on the device returning one item per
            // object in request order.
            for (ObjectStatus dpObject : objectsToDelete) {
                ResultResponseItem resultItem = resultItems.get(i);
                if (isInUseByAnotherObjectError(resultItem)) {
                    logger.debug("Encountered 'in use' error, will attempt to delete this object again: " + dpObject.toString());
                    inUseObjectsToDelete.add(dpObject);
                } else if (!resultItem.isSuccess()) {
                    // Objects after this failure are not examined and nothing is retried; this
                    // response is returned so that the failure is reported.
                    return dpResponse;
                }
                i++;
            }
            // Stops when a round deletes nothing; e.g. five objects with two in use retry with
            // those two, and if both are in use again the loop gives up. Each retry batch is
            // strictly smaller than the one before, so the loop always ends.
            if ((inUseObjectsToDelete.size() > 0) && (inUseObjectsToDelete.size() == objectsToDelete.size())) {
                logger.debug("Didn't delete any objects, giving up. Objects to delete count: " + inUseObjectsToDelete.size());                    
            } else if (inUseObjectsToDelete.size() > 0) {
                continue; // restart with fewer objects
            }
            // Reached when every object succeeded or on give-up; in the give-up case the in-use
            // errors stay in this response and execute reports them.
            return dpResponse;
        }
    }
    
    private boolean isInUseByAnotherObjectError(ResultResponseItem errorItem) {
        String errorMessage = errorItem.getLogEventsStr();
        // Only failed items whose log events contain 'in use by:', in any letter case, count as in
        // use.
        return !errorItem.isSuccess() && (errorMessage != null) && 
                StringUtils.containsIgnoreCase(errorMessage, "in use by:");
    }

    private void addObjectElts(Element parentElt, Set<? extends DPObject> objectsToDelete) {
        parentElt.removeContent();
        for (DPObject dpObj : objectsToDelete) {
            // Each object becomes an element named by its class, with the object name as its name
            // attribute.
            Element objElt = new Element(dpObj.getClazz());
            objElt.setAttribute("name", dpObj.getName());
            parentElt.addContent(objElt);
        }
    }
    
}
