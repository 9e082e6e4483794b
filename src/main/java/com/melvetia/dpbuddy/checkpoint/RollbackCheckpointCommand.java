/*
 * Action command that reverts the current domain to a checkpoint and restarts the domain in the
 * same request. Without a name, it fetches every checkpoint, sorts them by timestamp and takes the
 * last one as the newest. It fails with CheckpointNotFoundException when the domain has no
 * checkpoints.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.action.ActionTaskMetadata;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RollbackCheckpointCommand extends ActionCommand {

    private final Log logger = LogFactory.getLog(getClass());

    private String checkpointName;

    /**
     * Leaves the name null, so execute rolls back to the newest checkpoint.
     */
    public RollbackCheckpointCommand() {
    }

    public RollbackCheckpointCommand(String checkpointName) {
        this.checkpointName = checkpointName;
    }

    @Override
    public ResultResponse execute(Device device) {

        String checkpointNameToUse = checkpointName;
        // Blank as well as null triggers the lookup, so an empty name behaves like no name.
        if (StringUtils.isBlank(checkpointNameToUse)) {
            logger.info("Checkpoint name was not provided, will revert to the latest checkpoint");
            checkpointNameToUse = findLastCheckpoint(device);
        }

        String msgTemplate = "Reverting configuration of the domain '%s' to the checkpoint '%s' ...";
        logger.info(String.format(msgTemplate, device.getCurrentDomain(), checkpointNameToUse));

        addAction("RollbackCheckpoint", "ChkName", checkpointNameToUse);

        // The restart is queued second, after the rollback action, in the same request.
        addAction(ActionTaskMetadata.RESTART_DOMAIN.getActionName());

        return super.execute(device);
    }

    private String findLastCheckpoint(Device device) {

        List<Checkpoint> existingCheckpoints = CheckpointService.fetchCheckpoints(device);
        if (existingCheckpoints.isEmpty()) {
            throw new CheckpointNotFoundException("Domain '%s' does not have any checkpoints", device.getCurrentDomain());
        }
        // the status list need not be in creation order, so the newest checkpoint is the last one by timestamp
        CheckpointService.sortByTimestamp(existingCheckpoints);
        return existingCheckpoints.get(existingCheckpoints.size() - 1).name();
    }
}
