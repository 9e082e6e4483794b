/*
 * Static helpers that read the domain's checkpoints through a DomainCheckpointStatus status
 * request, order them by timestamp and remove them one request at a time. deleteOldCheckpoints
 * chains these: it fetches, sorts oldest first, then removes from the front of the list.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.status.StatusCommand;
import com.melvetia.dpbuddy.status.StatusResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Element;

public class CheckpointService {

    public static List<Checkpoint> fetchCheckpoints(Device device) {

        StatusCommand checkpointStatusCmd = new StatusCommand("DomainCheckpointStatus");
        StatusResponse checkpointStatusResponse = checkpointStatusCmd.execute(device);
        List<Element> checkpointStatusElts = checkpointStatusResponse.getStatusElements();

        List<Checkpoint> checkpoints = new ArrayList<Checkpoint>();
        for (Element elt : checkpointStatusElts) {
            Checkpoint checkpoint = Checkpoint.fromCheckpointStatusXml(elt);
            checkpoints.add(checkpoint);
        }
        return checkpoints;
    }

    /**
     * Sorts in place in ascending timestamp order, so index 0 is the oldest; checkpoints built by
     * fetchCheckpoints always have a timestamp, since parsing throws instead of returning null.
     */
    public static void sortByTimestamp(List<Checkpoint> checkpoints) {
        Collections.sort(checkpoints, new CheckpointTimestampComparator());
    }

    private static class CheckpointTimestampComparator implements Comparator<Checkpoint> {
        @Override
        public int compare(Checkpoint o1, Checkpoint o2) {
            return o1.timestamp().compareTo(o2.timestamp());
        }
    }

    public static void removeCheckpoint(Device device, String name) {
        // No pattern is given, so the match-required flag has no effect and only this name is
        // queued.
        RemoveCheckpointCommand command = new RemoveCheckpointCommand(name, null, true);
        command.execute(device);
    }

    public static void deleteOldCheckpoints(Device device, int numberOfOldCheckpointToDelete) {
        Log logger = LogFactory.getLog(CheckpointService.class);
        List<Checkpoint> checkpoints = CheckpointService.fetchCheckpoints(device);

        if (!checkpoints.isEmpty()) {

            CheckpointService.sortByTimestamp(checkpoints);

            // A negative count means all of them: with five checkpoints it becomes 5.
            if (numberOfOldCheckpointToDelete < 0) {
                numberOfOldCheckpointToDelete = checkpoints.size();
            }

            // Example: with five checkpoints, a count of 2 removes indices 0 and 1, the two
            // oldest; a count of 10 reaches the break at index 5 and removes all five.
            for (int i = 0; i < numberOfOldCheckpointToDelete; i++) {
                if (i >= checkpoints.size()) {
                    // if numberOfOldCheckpointToDelete is greater than number of checkpoints, delete all checkpoints
                    break;
                }
                String chkName = checkpoints.get(i).name();
                logger.info("Removing old checkpoint '" + chkName + "'");
                CheckpointService.removeCheckpoint(device, checkpoints.get(i).name());
            }

        }
    }
}
