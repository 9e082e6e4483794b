/*
 * Tests connectivity by fetching the Version status in the default domain and logging the returned
 * values.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.tools.ant.BuildException;

/**
 * A task that simply tests the connection to DataPower.
 */
public class TestConnectionAntTask extends BaseDPBuddyTask {
	@Override
	public void executeDPTask() throws BuildException {
		StatusCommand statusRequest = StatusCommand.VERSION_STATUS_COMMAND;
		// The device is switched to its default domain before the request, and the task overrides
		// the default domain.
		StatusResponse response = statusRequest.execute(getDevice().switchDefaultDomain());
		logger.info("Successfully connected to DataPower and retrieved the following information about the device:");
		String statusString = response.toStatusString();
		logger.info(statusString);
	}
	
	@Override
	protected boolean isDefaultDomainOverride() {
		return true;
	}
}
