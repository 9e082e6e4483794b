/*
 * Sends one device request that flushes each named miscellaneous cache. The comma-separated
 * setting is first checked as required. It is then split, and each trimmed type becomes a
 * Flush<type>Cache action in a single command.
 */
package com.melvetia.dpbuddy.cache;

import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class FlushMiscCacheAntTask extends BaseDPBuddyTask {
	private String cacheTypesStr;


	@Option(name = "-cacheTypes", usage = "Comma-delimited list of cache types. A cache type must be one of the following:" + "DNS, RBM, ND")
	public void setCacheTypes(String cacheTypes) {
		this.cacheTypesStr = cacheTypes;
	}

	@Override
	public void executeDPTask() throws BuildException {
		validator.validateRequired(cacheTypesStr, "cacheTypes", "Cache types: Arp, DNS, ND, RBM");
		validator.throwIfErrors();

		ActionCommand actionCommand = new ActionCommand();

		String[] cacheTypes = StringUtils.split(cacheTypesStr, ',');
		for (String cacheType : cacheTypes) {
			// Case is kept as given, so " DNS, RBM" yields FlushDNSCache and FlushRBMCache.
			String action = "Flush" + cacheType.trim() + "Cache";
			actionCommand.addAction(action);
		}


		executeRequest(actionCommand);
	}

}
