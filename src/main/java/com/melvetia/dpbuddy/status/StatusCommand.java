package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.Device;

import org.jdom2.Document;

/**
 * Represents a status call to DataPower.  Allows one to fetch the status of a specific type of object.
 */
public class StatusCommand implements DPCommand<StatusResponse> {
	/**
	 * A shared instance. It keeps only the request built once, and each execute call creates a new
	 * response.
	 */
	public final static StatusCommand VERSION_STATUS_COMMAND = 
			new StatusCommand("Version"); 
	
	private String clazz;
	private StatusRequest request;
	
	public StatusCommand (String clazz) {
		request = new StatusRequest(clazz);
		this.clazz = clazz;
	}

	@Override
	public StatusResponse execute(Device device) {
		// Without an explicit domain, the request goes to the device's current domain.
		return execute(device, device.getCurrentDomain());
	}
	public StatusResponse execute (Device device, String domain) {
		Document responseDoc = device.executeRequest(domain, request);
		StatusResponse dpResponse = new StatusResponse(clazz, responseDoc);
		return dpResponse;
	}
}
