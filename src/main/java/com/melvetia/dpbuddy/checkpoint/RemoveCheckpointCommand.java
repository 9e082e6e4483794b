/*
 * Action command that queues one RemoveCheckpoint action per checkpoint to delete and sends them
 * together in a single request. execute first queues the explicit name. Then, if a pattern was
 * given, it asks the device for its checkpoint names and queues each full match not already
 * queued. When nothing is queued, no action request is sent and null is returned.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.status.StatusCommand;
import com.melvetia.dpbuddy.status.StatusResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveCheckpointCommand extends ActionCommand {

    private final Log logger = LogFactory.getLog(getClass());

    private String checkpointName;
    private Pattern checkpointPattern;
    private boolean isMatchRequired;
    public static final String ACTION_NAME = "RemoveCheckpoint";
    public static final String ACTION_ELEMENT_NAME = "ChkName";

    public RemoveCheckpointCommand(String checkpointName, String checkpointNamePattern, boolean isMatchRequired) {
        this.checkpointName = checkpointName;
        if (checkpointNamePattern != null) {
            // Compiled here, so an invalid expression fails when the command is built, before any
            // device call; matching ignores case, so 'nightly.*' matches 'Nightly-1'.
            this.checkpointPattern = Pattern.compile(checkpointNamePattern, Pattern.CASE_INSENSITIVE);
        }
        this.isMatchRequired = isMatchRequired;
    }

    @Override
    public ResultResponse execute(Device device) {

        // The explicit name is queued without checking that it exists on the device.
        if (StringUtils.isNotBlank(checkpointName)) {
            addRemoveCheckpointAction(checkpointName);
        }

        if (checkpointPattern != null) {
            List<String> matchingCheckpoints = findMatchingCheckpoints(device, checkpointPattern);
            // This check runs even when an explicit name was also queued, so a required pattern
            // with no matches fails the whole command and nothing is removed.
            if (isMatchRequired && matchingCheckpoints.size() == 0) {
                throw new DPBuddyException("Domain '%s' does not contain any checkpoints matching '%s'",
                        device.getCurrentDomain(), checkpointPattern.toString());
            }
            logger.info(String.format("Following checkpoints matched the pattern '%s' and will be deleted: %s",
                    checkpointPattern, StringUtils.join(matchingCheckpoints, ", ")));
            for (String matchingCheckpointName : matchingCheckpoints) {
                // The explicit name is queued above already.
                if (!matchingCheckpointName.equals(checkpointName)) {
                    addRemoveCheckpointAction(matchingCheckpointName);
                }
            }

            if (matchingCheckpoints.size() == 0) {
                logger.info("No checkpoints were found for the name pattern " + checkpointPattern);
            }

        }

        ResultResponse response = null;

        // Callers must allow for a null result when no name was set and nothing matched.
        if (getActionElements().size() > 0) {
            response = super.execute(device);
        } else {
            logger.debug("No checkpoints to delete");
        }
        return response;
    }

    private void addRemoveCheckpointAction(String checkpointName) {
        logger.debug(String.format("Checkpoint '%s' will be removed if exists", checkpointName));
        addAction(ACTION_NAME, ACTION_ELEMENT_NAME, checkpointName);
    }

    private List<String> findMatchingCheckpoints(Device device, Pattern namePattern) {

        StatusCommand statusCmd = new StatusCommand("DomainCheckpointStatus");
        StatusResponse statusResponse = statusCmd.execute(device);
        List<String> existingCheckpoints = statusResponse.getStatusValues("ChkName");
        List<String> matchingCheckpoints = new ArrayList<String>();

        for (String checkpointName : existingCheckpoints) {
            Matcher matcher = namePattern.matcher(checkpointName);
            // matches() needs the whole name to match, so 'night' alone does not select
            // 'nightly-1', while 'night.*' does.
            if (matcher.matches()) {
                matchingCheckpoints.add(checkpointName);
            }
        }

        return matchingCheckpoints;
    }
}
