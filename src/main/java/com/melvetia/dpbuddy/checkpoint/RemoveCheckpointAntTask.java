/*
 * Ant and command-line task that removes checkpoints by exact name, by regular expression, or
 * both. It hands the options to a RemoveCheckpointCommand, then saves the domain configuration
 * when enabled.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class RemoveCheckpointAntTask extends BaseDPBuddyTask {
    private String name;
    private String namePattern;
    /**
     * Defaults to true, so a pattern that matches nothing fails the task unless this option turns
     * it off; it has no effect when only a name is given.
     */
    private boolean isMatchRequired = true;

    @Option(name = "-name", usage = "Name of the checkpoint to remove.")
    public void setName(String name) {
        this.name = name;
    }

    @Option(name = "-namePattern", usage = "Regular expression pattern defining checkpoints to remove. Use '.*' to delete all checkpoints.")
    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }

    @Option(name = "-matchRequired", handler = BoolOptionHandler.class, usage = "fail if no checkpoints matched the pattern specified in 'namePattern'. Defaults to 'true'.")
    public void setMatchRequired(boolean isMatchRequired) {
        this.isMatchRequired = isMatchRequired;
    }

    @Override
    public void executeDPTask() throws BuildException {
        // Either option is enough; when both are set, the named checkpoint and all pattern matches
        // are removed in one request.
        if (StringUtils.isBlank(name) && StringUtils.isBlank(namePattern)) {
            throw new DPBuddyException("You must provide either a checkpoint name or regular expression patterns to remove checkpoints");
        }

        RemoveCheckpointCommand actionRequest = new RemoveCheckpointCommand(name, namePattern, isMatchRequired);
        executeRequest(actionRequest);
        saveDomainConfigIfEnabled();
    }
}
