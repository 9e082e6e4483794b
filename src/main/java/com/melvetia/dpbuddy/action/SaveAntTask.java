package com.melvetia.dpbuddy.action;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Action Task to save the configuration of certain domains. This is really just a very thin
 * layer that runs ActionTask, but ensures the name is 'SaveConfig'.
 */
public class SaveAntTask extends ActionAntTask {
	/**
	 * Stays null unless -domainPatterns is set.
	 */
	private String domainPatternsString;

	@Option(name = "-domainPatterns", aliases = "-domains", usage = "Comma-delimited list of regular expression patterns defining what domains to apply the command to. Use '.*' for all domains except the default. Use '.*,default' to include the default.")
	public void setDomainPatterns(String domainPatterns) {
		this.domainPatternsString = domainPatterns;
	}

	@Override
	protected String getDomainPatterns() {
		return this.domainPatternsString;
	}

	@Override
	public void execute() throws BuildException {
		// Set before delegating, so any name given in the build file is overwritten with
		// SaveConfig.
		this.setName("SaveConfig");
		super.execute();
	}
}
