/*
 * Restarts a device and can wait until it is back. performRestart builds a Shutdown action
 * carrying the mode, switches to the default domain, optionally quiesces all domains first, and
 * then sends the action. A connection or tool exception while sending is logged and ignored,
 * because the device may drop the connection as it goes down. With a non-negative timeout it
 * sleeps shutdownWaitTime, so that the device has time to stop, and then uses DPPoller to wait
 * until a status request succeeds.
 */
package com.melvetia.dpbuddy.restartdp;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPConnectionException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.quiesce.QuiesceUnquiesceDomainCommand;
import com.melvetia.util.ThreadUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestartDPService {

    private final Log logger = LogFactory.getLog(getClass());

    public static final String DEFAULT_RESTART_MODE = "reload";

    public static final int DEFAULT_TIMEOUT = 240;

    public static final int DEFAULT_SHUTDOWN_WAIT_TIME = 20000;

    /**
     * Fixed at 20000 ms; with this value the log line below reports 20 seconds.
     */
    private final int shutdownWaitTime = DEFAULT_SHUTDOWN_WAIT_TIME;

    public void performRestart(Device device, String mode, int timeout, boolean isQuiesce) {
        ActionCommand restartAction = new ActionCommand("Shutdown");
        restartAction.addActionChildElement("Mode", mode);

        Device defaultDomainDevice = device.switchDefaultDomain();

        logger.info("Restarting in the " + mode + " mode ...");

        if (isQuiesce) {
            logger.info("Quiescing all the domains before the restart ...");
            QuiesceUnquiesceDomainCommand.QUIESCE_ALL_DOMAINS.execute(defaultDomainDevice);
        }


        // Stays null when sending threw, and then there is nothing to validate.
        ResultResponse dpResponse = null;
        try {
            dpResponse = defaultDomainDevice.executeRequestWithResultResponse(restartAction.getRequest());
        }
        catch (DPConnectionException | DPBuddyException e) {
            logger.info("Ignoring the expected exception due to device being shutdown: " + e);
            logger.info(String.format("The device is being restarted/rebooted using '%s' mode ...", mode));
        }

        if (dpResponse != null) {
            // A reply did arrive, so it is checked against the action element that was sent.
            dpResponse.validate(restartAction.getDoActionElement(), null);
        }

        if (timeout < 0) {
            logger.info("Negative timeout was provided, so we won't be waiting for DataPower to come back up");
        }
        else {
            // Timing starts before the shutdown wait, so the reported restart time includes those
            // 20 seconds.
            long startTime = System.nanoTime();
            logger.info(String.format("Waiting for %d seconds for the restart process to begin ...", shutdownWaitTime/1000));

            // give the device time to go down before polling it
            ThreadUtils.delay(shutdownWaitTime);

            // wait for the device to come back up
            DPPoller poller = new DPPoller();

            logger.info(String.format("Waiting for the device to come back up. This will take some time (up to %d seconds timeout) ...",
                    timeout));
            poller.pollUntilSuccess(defaultDomainDevice, timeout);

            long elapsedTime = System.nanoTime() - startTime;
            logger.debug("Received IOException from the device in " + elapsedTime / 1000 / 1000 + " ms");
            // Nanoseconds divided by 1000 three times gives whole seconds; for example 95400000000
            // ns becomes 95.
            logger.info(String.format("Restart has been completed in %d seconds, DataPower is up and running.", elapsedTime / 1000 / 1000 / 1000));
        }

    }
}
