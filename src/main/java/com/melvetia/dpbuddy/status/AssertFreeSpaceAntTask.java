/*
 * Ant task that checks the device's free encrypted disk space against a threshold in MB. It
 * requests FilesystemStatus, reads FreeEncrypted from the single status value map, parses it as an
 * integer and compares it to minFreeSpace. A value below the threshold throws
 * DPBuddyAssertionException; otherwise the result is logged.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class AssertFreeSpaceAntTask extends BaseDPBuddyTask {

    /**
     * Boxed so that an unset option stays null for validateRequired to report.
     */
    private Integer minFreeSpace;

    public static final String FREE_SPACE_STATUS_NAME = "FreeEncrypted";

    @Option(name = "-minFreeSpace", aliases = "-freeSpace",
            required = true, usage = "Minimal free disk space in Mb (free encrypted), if below, the command fails.")
    public void setMinFreeSpace(int minFreeSpace) {
        this.minFreeSpace = minFreeSpace;
    }

    @Override
    public void executeDPTask()
            throws BuildException {

        validator.validateRequired(minFreeSpace, "minFreeSpace", "Minimally acceptable free disk space in MB");
        validator.throwIfErrors();

        StatusCommand statusRequest = new StatusCommand("FilesystemStatus");

        StatusResponse response = statusRequest.execute(getDevice());

        Map<String, String> statusValMap = response.getSingleStatusValueMap();

        String freeSpaceStr = statusValMap.get(FREE_SPACE_STATUS_NAME);
        // A missing key is reported together with the full status string.
        if (freeSpaceStr == null) {
            throw new DPBuddyException("Did not find %s value in the returned status %s",
                    FREE_SPACE_STATUS_NAME, response.toStatusString());
        }
        // A value that is not an integer throws NumberFormatException here.
        int freeSpace = Integer.parseInt(freeSpaceStr);

        // Equal values pass; for example 1024 MB free with a threshold of 1024 does not fail.
        if (freeSpace < minFreeSpace) {
            throw new DPBuddyAssertionException(
                    "Free disk space check failed: free space on the device is %,d MB, this is less than the provided threshold %,d",
                    freeSpace, minFreeSpace);
        }

        logger.info(String.format(
                "Free disk space check passed: free space on the device is %,d MB, more than the provided threshold %,d",
                freeSpace, minFreeSpace));

    }
}
