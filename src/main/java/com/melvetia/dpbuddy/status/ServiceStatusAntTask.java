package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Logs a tabular report of the status of the services in the device's domains.
 */
public class ServiceStatusAntTask extends BaseDPBuddyTask {

    /** The comma-delimited list of domain regexes to use for the status query. */
	private String domainPatternsString;

    /**
     * Saves the provided regular expressions so a domain query can be performed before the tabular
     * status query.
     * @param domainPatterns The list of regular expressions.
     */
    @Option(name = "-domainPatterns", aliases="-domains", usage = "Comma-delimited list of regular expression patterns defining what domains to query.")
    public void setDomainPatterns(String domainPatterns) {
    	this.domainPatternsString = domainPatterns;
    }
	
	/* (non-Javadoc)
	 * @see com.melvetia.dpbuddy.BaseDPBuddyTask#executeDPTask()
	 */
	@Override
	public void executeDPTask() throws BuildException {
        ServiceStatusCommand serviceStatusCommand = new ServiceStatusCommand();
        // With patterns, one header is logged and then rows for every matching domain; otherwise
        // only the current domain is reported.
        if (domainPatternsString != null) {
        	serviceStatusCommand.executeForDomainPatterns(getDevice(), domainPatternsString);
        } else {
        	serviceStatusCommand.execute(getDevice());
        }
	}
	
	/**
	 * Returns true because this command generates it's own output and does not
	 * need additional logging.
	 * @return true because this command generates it's own output and does not
	 * need additional logging.
	 */
	@Override
	protected boolean isSuppressDomainLogging() {
		return true;
	}

}
