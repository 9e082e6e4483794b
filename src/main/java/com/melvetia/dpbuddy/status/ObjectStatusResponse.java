package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.BaseResponse;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.DPObjectMatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Maintains the response from an ObjectStatus SOMA request.
 */
public class ObjectStatusResponse extends BaseResponse {
	/** Use apache commons logging. */
    private Log logger = LogFactory.getLog(getClass());
    
    /**
     * Matches parsed statuses against include and exclude filters.
     */
    private DPObjectMatcher objectMatcher = new DPObjectMatcher();

	private StatusResponse statusResponse;

    /**
     * Constructor that takes the document as the parameter.
     * @param doc The SOMA response document
     */
    public ObjectStatusResponse(Document doc) {
    	super(doc);
    	// The status elements are read from the ObjectStatus class section of the same document.
    	this.statusResponse = new StatusResponse("ObjectStatus", doc);
    }

    /**
     * Return the status of any objects whose class and name match the class and name provided by the filter.
     *
     * @param filters The object class and name to match the statuses against
     * @return The status of any matching object.
     */
    public Set<ObjectStatus> getObjectStatuses(DPObject... filters) {
        Set<ObjectStatus> objects = getObjectStatuses(Arrays.asList(filters), Collections.<DPObject>emptyList(), false);
        // mustMatch is false, so an empty result raises an error only for exactly one filter; with
        // several filters an empty set is returned.
        if(objects.size() == 0 && filters.length == 1) {
        	DPObject filter = filters[0];
	        // With class "A" and name "B" the message reads "...matching class pattern A and
	        // object name pattern B"; a null part is omitted.
	        String message = "Could not find a DataPower object matching ";
	        if (filter.getClazz() != null) {
	        	message += "class pattern " + filter.getClazz() + " ";
	        }
	        if (filter.getName() != null) {
	        	if (filter.getClazz() != null) {
	        		message += "and ";
	        	}
	        	message += "object name pattern " + filter.getName();
	        }
	        throw new DPBuddyException(message);
        }

        return objects;
    }

	/**
	 * Finds any status whose class and name matches one or more of the include filters and
	 * doesn't match one of the exclude filters.  
	 * See {@link DPObject#objectMatchesFilter} and {@link DPObjectMatcher#matchObjectStatuses(Iterable, Iterable, Iterable, boolean)}.
	 * 
	 * @param includeFilters The list of filters to include
	 * @param excludeFilters The list of filters to exclude
	 * @param mustMatch If true, this will raise an exception if no object matches any of the inclusion filters.  
	 * @return The list of dpobjects
	 */
	public Set<ObjectStatus> getObjectStatuses(Iterable<? extends DPObject> includeFilters, 
			Iterable<? extends DPObject> excludeFilters, boolean mustMatch) {
        Iterable<ObjectStatus> statuses = getObjectStatuses();
        return this.objectMatcher.matchObjectStatuses(statuses, 
                includeFilters, excludeFilters, mustMatch);		
	}
    
	/**
	 * Returns true if exactly one object matches the DPObject filter.
	 * @param filter The filter
	 * @return True if the object exists on the device.
	 */
	public boolean checkObjectExists(DPObject filter) {
		// A set, so statuses that are equal count once.
		Set<ObjectStatus> matchedStatuses = new HashSet<ObjectStatus>();
		for(ObjectStatus status : getObjectStatuses()) {
			if(DPObject.objectMatchesFilter(status, filter)) {
				matchedStatuses.add(status);
			}
		}

		int matchedSize = matchedStatuses.size();
		if(matchedSize == 0) {
			logger.debug("No object matched the provided filter");
			return false;
		}
		else if (matchedSize > 1 ) {
			logger.debug("Following objects matched the provided filter:\n" + DPObject.objectListToString(matchedStatuses));
			return false;
		}
		else {
			logger.debug("Object exists in the environment: " + DPObject.objectListToString(matchedStatuses));
			return true;
		}
		
	}
	
    /**
     * Return the status of all the objects on the device at the time the status request was performed.  Objects
     * whose ConfigState is 'deleted' are filtered from the list.
     * @return The list of objects.
     */
    public Set<ObjectStatus> getObjectStatuses() {
        // The elements are parsed again on every call, so each call returns new ObjectStatus
        // instances.
        Set<ObjectStatus> objectStatuses = new HashSet<ObjectStatus>();
        List<Element> elts = statusResponse.getStatusElements();
        for (Element elt : elts) {
            ObjectStatus objStatus = new ObjectStatus(elt);
            if (!objStatus.isDeleted()){
                objectStatuses.add(objStatus);
            }
        }
        return objectStatuses;
    }

    /**
     * Return the list of objects whose configstate is neither saved nor deleted.
     * @return The list of objects.
     */
    public Set<ObjectStatus> getUnsavedObjectStatuses() {
        Set<ObjectStatus> objectStatuses = new HashSet<ObjectStatus>();
        List<Element> elts = statusResponse.getStatusElements();
        for (Element elt : elts) {
            ObjectStatus objStatus = new ObjectStatus(elt);
            // A null config state is neither saved nor deleted, so that object is treated as
            // unsaved.
            if (!objStatus.isSaved() && !objStatus.isDeleted()) {
                objectStatuses.add(objStatus);
            }
        }

        return objectStatuses;
    }

}
