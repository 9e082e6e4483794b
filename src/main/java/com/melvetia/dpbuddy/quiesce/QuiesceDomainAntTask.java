/*
 * Ant and command-line task that quiesces or unquiesces domains matched by a comma-delimited
 * pattern list. It chooses the action from the task name and delegates the work to
 * QuiesceUnquiesceDomainCommand.
 */
package com.melvetia.dpbuddy.quiesce;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Task for quiesce/unquiesce operations on domains.
 *
 */
public class QuiesceDomainAntTask extends BaseDPBuddyTask {

    private Integer timeout;
    private String domainPatternsStr;

    @Option(name = "-timeout", usage="Time, in seconds, to wait for the domain to reach the desired operational state.")
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
    @Option(name = "-domainPatterns", aliases = {"-domains"}, usage = "Comma-delimited list of regular expression patterns defining what domains to quiesce/un-quiesce.")
    public void setDomainPatterns(String domainPatterns) {
        this.domainPatternsStr = domainPatterns;
    }

    @Override
    public void executeDPTask() throws BuildException {

        QuiesceAction quiesceAction = QuiesceAction.QUIESCE;
        // Any task name containing "unq" in any letter case selects UNQUIESCE. This check is
        // looser than the full-word match in the object task.
        if (StringUtils.containsIgnoreCase(getTaskName(), "unq")) {
            quiesceAction = QuiesceAction.UNQUIESCE;
        }
        QuiesceUnquiesceDomainCommand quiesceCommand = new QuiesceUnquiesceDomainCommand(quiesceAction, domainPatternsStr, timeout);
        executeRequest(quiesceCommand);
    }

    @Override
    protected boolean isDefaultDomainOverride() {
        return true;
    }
}
