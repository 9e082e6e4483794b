/*
 * Maps XML manager cache kinds to their device flush action names and derives a kind from a task
 * name. ALL carries no action name, so getActionName returns null for it.
 */
package com.melvetia.dpbuddy.cache;

import org.apache.commons.lang3.StringUtils;

/**
 * XML manager cache type
 */
public enum XMLCacheType
{
	DOCUMENT("FlushDocumentCache"),
	STYLESHEET("FlushStylesheetCache"),
	ALL(null);
	
	private String actionName;
	
	private XMLCacheType(String actionName)
	{
		this.actionName = actionName;
	}
	
	public String getActionName()
	{
		return actionName;
	}
	
	public static XMLCacheType fromTaskName(String taskName)
	{
		// The checks are case-insensitive substring tests on the constant names, tried in order.
		// For example, "flushStylesheetCache" gives STYLESHEET, and "flushXMLCache" gives ALL. A
		// null or unmatched name falls through to the exception.
		if (StringUtils.containsIgnoreCase(taskName, DOCUMENT.toString()))
		{
			return DOCUMENT;
		}
		else if (StringUtils.containsIgnoreCase(taskName, STYLESHEET.toString()))
		{
			return STYLESHEET;
		}
		else if (StringUtils.containsIgnoreCase(taskName, "XMLCache"))
		{
			return ALL;
		}
		else
		{
			throw new IllegalArgumentException("Invalid task name to derive XML cache type from: " + taskName);
		}
	}
}
