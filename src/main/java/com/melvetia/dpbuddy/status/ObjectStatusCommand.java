package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.Device;

import org.jdom2.Document;

/**
 * Generates and executes a SOMA request for the ObjectStatus service which returns the status of the objects
 * on the device.
 */
public class ObjectStatusCommand implements DPCommand<ObjectStatusResponse> {
    /** The SOMA class for this service/command.   */
    private final String objectStatusClass = "ObjectStatus";

	/** The SOMA <Request> document for this service/command.  */
    private final StatusRequest request = new StatusRequest(objectStatusClass);

    /* (non-Javadoc)
     * @see com.melvetia.dpbuddy.DPCommand#execute(com.melvetia.dpbuddy.Device)
     */
    @Override
    public ObjectStatusResponse execute(Device device) {
    	
    	// The same request object is sent on every execute of this command instance.
    	Document responseDoc = device.executeRequest(request);
    	
    	//Process the response.
    	return new ObjectStatusResponse(responseDoc);
    }

}
