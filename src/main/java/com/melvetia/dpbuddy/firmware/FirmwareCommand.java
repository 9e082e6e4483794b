/*
 * Installs a firmware image on DataPower and optionally waits for the device to restart. execute
 * switches to the default domain. It then either copies the image from a URL into the image
 * filestore or uses the given device path, and sends an ApplyPatch action with the license
 * accepted. Unless the timeout is negative, it sleeps for the shutdown wait, polls until the
 * device answers, and logs the elapsed time and the reported version. It returns the ApplyPatch
 * response.
 */
package com.melvetia.dpbuddy.firmware;

import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.filemanagement.RemoteCopyCommand;
import com.melvetia.dpbuddy.restartdp.DPPoller;
import com.melvetia.dpbuddy.status.StatusCommand;
import com.melvetia.dpbuddy.status.StatusResponse;
import com.melvetia.util.ThreadUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FirmwareCommand {
    private final Log logger = LogFactory.getLog(getClass());

    public static final String DEFAULT_RESTART_MODE = "reload";
    public static final int DEFAULT_TIMEOUT = 300;
    /**
     * Milliseconds, since the value is passed to ThreadUtils.delay and divided by 1000 for the
     * log. 20000 means 20 seconds.
     */
    public static final int DEFAULT_SHUTDOWN_WAIT_TIME = 20000;
    private int shutdownWaitTime = DEFAULT_SHUTDOWN_WAIT_TIME;

    public static final String IMAGE_FILESTORE = "image";

    public ResultResponse execute(Device device, String firmwareImageSourceUrl, String firmwareFileOnDP, int timeout, String xmlManagerForHttpsCopy) {
        // The copy, the action and the polling use this default-domain device. The version query
        // at the end uses the device that was passed in.
        Device defaultDomainDevice = device.switchDefaultDomain();

        String imageUrlOnDp;
        // A non-null source URL wins over firmwareFileOnDP. In that case firmwareFileOnDP only
        // names the copy target inside the image filestore.
        if (firmwareImageSourceUrl != null) {
            imageUrlOnDp = constructTargetUrl(firmwareImageSourceUrl, firmwareFileOnDP);

            remoteCopyImage(defaultDomainDevice, firmwareImageSourceUrl, imageUrlOnDp, xmlManagerForHttpsCopy);
        } else if (StringUtils.isNotBlank(firmwareFileOnDP)) {
            imageUrlOnDp = Device.prependFileStore(IMAGE_FILESTORE, firmwareFileOnDP);
        } else {
            throw new IllegalArgumentException("Firmware file was not provided or can't be inferred from the source URL");
        }
        imageUrlOnDp = StringUtils.replace(imageUrlOnDp, ":/", ":///");
        ActionCommand applyPatchAction = createAction(imageUrlOnDp);
        logger.info(String.format("Applying firmware image '%s' ...", imageUrlOnDp));
        ResultResponse response = applyPatchAction.execute(defaultDomainDevice);
        // The response is validated before any waiting, so the restart wait only follows a
        // validated response.
        response.validate();

        if (timeout < 0) {
            logger.info(
                    "Negative timeout was provided, so we won't be waiting for DataPower to come back up");
        } else {
            // The start time is taken before the shutdown delay, so the reported time includes
            // those 20 seconds. A 95000000000 ns run logs 95 seconds.
            long startTime = System.nanoTime();
            logger.info(String.format("Waiting for %d seconds for the reboot process to start ...", shutdownWaitTime / 1000));
            ThreadUtils.delay(shutdownWaitTime);
            DPPoller poller = new DPPoller();
            logger.info(String.format("Waiting for the device to come back up. " +
                    "This will take some time (up to %d seconds timeout) ...", timeout));
            // The timeout is passed in seconds, as in the log message above.
            poller.pollUntilSuccess(defaultDomainDevice, timeout);
            long elapsedTime = System.nanoTime() - startTime;
            // Nanoseconds divided twice by 1000 give milliseconds.
            logger.debug("Received IOException from the device in " + elapsedTime / 1000 / 1000 + " ms");
            logger.info(String.format("Restart has been completed in %d seconds, DataPower is up and running.",
                    elapsedTime / 1000 / 1000 / 1000));

            // get current firmware version
            StatusResponse statusResponse = retrieveVersionInfo(device);
            logger.info("Firmware version reported by DataPower:");
            logger.info(statusResponse.toStatusString());
        }
        return response;
    }

    private StatusResponse retrieveVersionInfo(Device device) {
        StatusCommand statusCommand = StatusCommand.VERSION_STATUS_COMMAND;
        return statusCommand.execute(device);
    }

    private ActionCommand createAction(String firmwareFileOnDP) {
        // Builds the ApplyPatch request with AcceptLicense set to true and File set to the image
        // URL on the device.
        ActionCommand actionCommand = new ActionCommand("ApplyPatch");
        actionCommand.addActionChildElement("AcceptLicense", "true");
        actionCommand.addActionChildElement("File", firmwareFileOnDP);
        return actionCommand;
    }

    private void remoteCopyImage(Device device, String fromUrl, String dpFile, String xmlManager) {
        RemoteCopyCommand remoteCopy = new RemoteCopyCommand();
        // Always overwrites, so an earlier copy of the image with the same name is replaced.
        boolean force = true;

        logger.info("We need to copy the firmware image to DataPower first. This will take a few minutes");
        remoteCopy.execute(device, fromUrl, dpFile, force, xmlManager);
    }

    private String constructTargetUrl(String fromUrl, String dpFile) {
        // Resolves the target the same way RemoteCopyCommand does, but with the image filestore
        // fixed.
        return RemoteCopyCommand.constructTargetUrl(fromUrl, IMAGE_FILESTORE, dpFile);
    }

}
