/*
 * Ant and command-line task that creates a named checkpoint on the device, optionally deleting old
 * checkpoints first and saving the domain configuration afterwards when the base task enables
 * that. Options arrive through the setters, then executeDPTask validates the name, prunes, sends a
 * SaveCheckpointCommand and saves, in that order.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class CheckpointAntTask extends BaseDPBuddyTask {

    private final Log logger = LogFactory.getLog(getClass());

    private String name;
    /**
     * Boxed so that an unset option (null) can be told apart from an explicit false; null selects
     * the one-argument SaveCheckpointCommand constructor.
     */
    private Boolean timestamp;
    /**
     * Zero skips pruning, a negative value removes every existing checkpoint, and a positive value
     * removes up to that many of the oldest.
     */
    private int numberOfOldCheckpointToDelete = 0;

    @Option(name = "-name", required = true, usage = "Name of the checkpoint.")
    public void setName(String name) {
        this.name = name;
    }

    @Option(name = "-timestamp", aliases = {"-appendTimestamp"}, handler = BoolOptionHandler.class, usage = "Append timestamp to the checkpoint name.")
    public void setTimestamp(Boolean timestamp) {
        this.timestamp = timestamp;
    }

    @Option(name = "-removeOld", usage = "Number of old checkpoints to delete.")
    public void setRemoveOld(int numberOfOldCheckpointToDelete) {
        this.numberOfOldCheckpointToDelete = numberOfOldCheckpointToDelete;
    }

    @Override
    public void executeDPTask() throws BuildException {

        validator.validateRequired(name, "name", "checkpoint name");
        // Fails before any request reaches the device, so a missing name never triggers pruning.
        validator.throwIfErrors();

        if (numberOfOldCheckpointToDelete != 0) {
            if (numberOfOldCheckpointToDelete < 0) {
                logger.info("Will try to remove all checkpoints before creating the new one");
            } else {
                logger.info("Will try to remove up to " + numberOfOldCheckpointToDelete + " oldest checkpoints before creating the new one");
            }

            CheckpointService.deleteOldCheckpoints(getDevice(), numberOfOldCheckpointToDelete);
        }
        SaveCheckpointCommand actionRequest;
        if (timestamp != null) {
            actionRequest = new SaveCheckpointCommand(name, timestamp.booleanValue());
        } else {
            actionRequest = new SaveCheckpointCommand(name);
        }
        executeRequest(actionRequest);
        saveDomainConfigIfEnabled();
    }

}
