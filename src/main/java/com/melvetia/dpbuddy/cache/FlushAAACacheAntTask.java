/*
 * Flushes the AAA cache on a device for each AAA policy whose name matches a configured pattern.
 * executeDPTask first resolves the names through getPolicyNames, which queries the device for
 * matching AAAPolicy objects. It then adds one FlushAAACache action per name to a single
 * ActionCommand and sends them all in one request.
 */
package com.melvetia.dpbuddy.cache;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.status.ObjectStatus;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;

/**
 * Ant task to flush the AAA cache of AAA policies
 */
public class FlushAAACacheAntTask extends BaseDPBuddyTask
{
	public final static String AAA_POLICY_TYPE_NAME = "AAAPolicy";
	/**
	 * Name pattern handed to the device lookup; it stays .* unless setPolicy is called.
	 */
	private String policy = ".*";
	
	public void setPolicy(String policy)
	{
		this.policy = policy;
	}
	
	@Override
	public void executeDPTask() throws BuildException
	{
		Set<String> policies = getPolicyNames(this.policy);
		ActionCommand actionCommand = new ActionCommand();
		for (String policy : policies)
		{
			actionCommand.addAction("FlushAAACache", "PolicyName", policy);
		}
		this.executeRequest(actionCommand);
	}


	private Set<String> getPolicyNames(String policyPattern)
	{
		Device device = getDevice();
		logger.info("Determining AAA policies to flush ...");
		Set<ObjectStatus> policies = device.fetchObjects(new DPObject(AAA_POLICY_TYPE_NAME, policyPattern), true);
		// An empty match fails the build here rather than sending a request with no actions.
		if (policies.size() == 0)
		{
			throw new DPBuddyException("Was not able to find AAA policies matching the pattern '%s'", policyPattern);
		}
		// A set keeps each policy name once, so no policy is flushed twice in the batch.
		Set<String> policyNames = new HashSet<String>();
		for (ObjectStatus policyObject : policies)
		{
			policyNames.add(policyObject.getName());
		}		
		logger.info("Flushing the following AAA policies: " + StringUtils.join(policyNames, ", "));
		return policyNames;
	}	

}
