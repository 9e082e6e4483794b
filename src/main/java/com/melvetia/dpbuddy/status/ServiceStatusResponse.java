package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.BaseResponse;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.util.StringPatternUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Establishes a relationship between the various DataPower services (e.g., User Agent) and their
 * associated service stauses (e.g., whether they are inactive, how long they have been active, etc...)
 * 
 * 
 */
public class ServiceStatusResponse extends BaseResponse {
    private Log logger = LogFactory.getLog(getClass()); 
    private StatusResponse statusResponse;
    
    public ServiceStatusResponse(Document doc) {
        super(doc);
        // Service rows come from the "ServicesStatus" status class, one child element per service.
        statusResponse = new StatusResponse("ServicesStatus", doc);
    }
    
    /**
     * Returns the objects with no matching status row. Empty input gives an empty set, and objects
     * equal to each other appear once.
     */
    public Set<DPObject>getObjectsWithoutServiceStatus(Iterable<? extends DPObject> serviceObjsToCheck) {
        Set<DPObject>objectsWithoutStatus = new HashSet<>();
        for (DPObject obj : serviceObjsToCheck) {
            ServiceStatus serviceStatus = getServiceStatus(obj);
            if (serviceStatus == null) objectsWithoutStatus.add(obj);
        }
        return objectsWithoutStatus;
    }

    /**
     * Linear scan that builds a new ServiceStatus per row on every call. The first match wins, and
     * null is returned when no row matches.
     */
    public ServiceStatus getServiceStatus(DPObject serviceObj) {
        List<Element> elts = statusResponse.getStatusElements();
        for (Element elt : elts) {
            ServiceStatus serviceStatus = new ServiceStatus(elt);
            if (serviceStatus.equalsDPObject(serviceObj)) return serviceStatus;
        }  
        return null;
    }
    
    /**
     * Return the service status of all the services in this response
     * @return
     */
    public Set<ServiceStatus> getServiceStatuses() {
        // Rows that ServiceStatus treats as equal collapse into one entry, and iteration order is
        // unspecified.
        Set<ServiceStatus> serviceStatuses = new HashSet<>();
        List<Element> elts = statusResponse.getStatusElements();
        for (Element elt : elts) {
            ServiceStatus objStatus = new ServiceStatus(elt);
            serviceStatuses.add(objStatus);
        }  
        return serviceStatuses;
    }
    
    /**
     * Validate that the given ports are all used by the active services
     * @param portListStr a comma separate list of ports
     * @throws DPBuddyException if any of the ports are not in use by the active services
     */
    public void validatePorts(String portListStr) {
        validatePorts(StringPatternUtils.split(portListStr));
    }

    /**
     * Validate that the given ports are all used by the active services
     * @param ports the ports to validate
     * @throws DPBuddyException if any of the ports are not in use by the active services
     */
    public void validatePorts(Set<String> ports) {
        // Statuses are built once and reused for every port checked below.
        Set<ServiceStatus> serviceStatuses = getServiceStatuses();
        Set<String> notfoundPorts = new HashSet<>();
        // All missing ports are gathered before throwing, so the message lists every one of them.
        // An empty port set always passes.
        for (String port : ports) {
            if (!isPortUsed(serviceStatuses, port)) notfoundPorts.add(port);
        }
        if (notfoundPorts.size() > 0) {
            throw new DPBuddyException("The following port(s) are not in use by the active services in this domain: %s", StringUtils.join(notfoundPorts, ", "));
        }
    }
    private boolean isPortUsed(Set<ServiceStatus> serviceStatuses, String port) {
        for (ServiceStatus serviceStatus : serviceStatuses) {
            if (serviceStatus.portEquals(port)) return true;
        }
        return false;
    }
    
    /**
     * Validate that the given objects have a corresponding active service 
     * @param objectsToValidate
     * @throws DPBuddyException if any of the objects are not found in the list of active services
     */
    public void validateObjectsAreActiveServices(Iterable<? extends DPObject> objectsToValidate) {
        // Throws once, listing every object without a row. An empty input always passes.
        Set<DPObject> objectsWithoutActiveService = getObjectsWithoutServiceStatus(objectsToValidate);
        if (objectsWithoutActiveService.size() > 0) {
            throw new DPBuddyException("The following DataPower objects were not found in the list of active services: %s", 
                    DPObject.objectListToString(objectsWithoutActiveService));
        }
    }


}
