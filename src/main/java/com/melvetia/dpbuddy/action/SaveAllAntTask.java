package com.melvetia.dpbuddy.action;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.tools.ant.BuildException;

public class SaveAllAntTask extends BaseDPBuddyTask {
	/**
	 * There is no setter, so this task always applies to every domain matching ".*".
	 */
	private String domainPatternsString = ".*";

	/**
	 * Applies to all domains except the default.
	 * @return the domain pattern ".*"
	 */
	@Override
	protected String getDomainPatterns() {
		return domainPatternsString;
	}

	@Override
	public void executeDPTask() throws BuildException {
		this.getDevice().saveConfiguration();
	}

}
