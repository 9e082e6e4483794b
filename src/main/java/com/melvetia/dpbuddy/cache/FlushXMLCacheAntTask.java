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
import org.kohsuke.args4j.Option;

public class FlushXMLCacheAntTask extends BaseDPBuddyTask
{
	public static final String XML_MANAGER_TYPE_NAME = "XMLManager";

	public static final String ALL_XML_MANAGERS_PATTERN = ".*";

	/**
	 * ".*" matches every XML manager.
	 */
	private String xmlManager = ALL_XML_MANAGERS_PATTERN;

	@Option(name = "-xmlManager", usage = "Regular expression matching the names of XML managers that should be flushed.")
	public void setXMLManager(String xmlManager)
	{
		this.xmlManager = xmlManager;
	}

	@Override
	public void executeDPTask() throws BuildException
	{
		// The cache type comes from the task name, so one class serves several task names.
		XMLCacheType cacheType = XMLCacheType.fromTaskName(getTaskName());
		performFlush(getDevice(), cacheType, xmlManager);
	}

	/**
	 * Flushes the given cache type for the XML managers matching the pattern.
	 * @param device to flush the cache for.  
	 * @param cacheType that should be flushed.
	 * @param xmlManagerPattern regular expression pattern for XML managers that should be flushed.
	 */
	public void performFlush(Device device, XMLCacheType cacheType, String xmlManagerPattern)
	{
		// Throws if nothing matches, so an empty action command is never sent.
		Set<String> managers = getXMLManagerNames(device, xmlManagerPattern);
		ActionCommand actionCommand = new ActionCommand();

		for (String manager : managers)
		{
			addAction(actionCommand, cacheType, manager);
		}

		// One request carries an action per manager, and per cache type when ALL is given.
		actionCommand.execute(device);
	}

	/**
	 * Flushes all XML managers for the specified cache type. 
	 * @param device to perform the operation on
	 * @param cacheType that should be flushed
	 */
	public void performFlush(Device device, XMLCacheType cacheType)
	{
		performFlush(device, cacheType, ALL_XML_MANAGERS_PATTERN);
	}


	/**
	 * Returns names of the data power cache managers which match the specified regular expression pattern. 
	 * @param device to fetch data for.
	 * @param xmlManagerPattern regular expression pattern that matches XML managers for which the cache needs to be flushed.

	 * @return XML cache manager names that matched the pattern.
	 */
	private Set<String> getXMLManagerNames(Device device, String xmlManagerPattern)
	{
		logger.info("Determining XML managers to flush ...");
		Set<ObjectStatus> managers = device.fetchObjects(new DPObject(XML_MANAGER_TYPE_NAME, xmlManagerPattern));

		if (managers.size() == 0)
		{
			throw new DPBuddyException("Was not able to find XML managers matching the pattern '%s'", xmlManagerPattern);
		}

		// A set, so duplicate names collapse and order is not kept.
		Set<String> managerNames = new HashSet<String>();

		for (ObjectStatus managerObject : managers)
		{
			managerNames.add(managerObject.getName());
		}

		logger.info("Flushing the following XML managers: " + StringUtils.join(managerNames, ", "));
		return managerNames;
	}

	private void addAction(ActionCommand actionCommand, XMLCacheType cacheType, String xmlManagerName)
	{
		// ALL expands to every other cache type; ALL itself is never sent as an action.
		if (cacheType == XMLCacheType.ALL)
		{
			for (XMLCacheType cacheTypeInstance : XMLCacheType.values())
			{
				if (cacheTypeInstance != XMLCacheType.ALL)
				{
					// Same type name as XML_MANAGER_TYPE_NAME.
					actionCommand.addAction(cacheTypeInstance.getActionName(), "XMLManager", xmlManagerName);
				}
			}
		}
		else
		{
			actionCommand.addAction(cacheType.getActionName(), "XMLManager", xmlManagerName);
		}
	}

}
