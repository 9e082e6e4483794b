/*
 * Restarts the appliance in ordered steps. It optionally quiesces all domains, then sends a
 * Shutdown action with the requested mode. Unless the timeout is negative, it then sleeps briefly
 * and polls until the device answers again. Every request goes through the default-domain view of
 * the device.
 */
package com.melvetia.dpbuddy.restart;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPConnectionException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.quiesce.QuiesceUnquiesceDomainCommand;
import com.melvetia.util.ThreadUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service that restarts the appliance.
 *
 */
public class RestartDPService {

    private final Log logger = LogFactory.getLog(getClass());

    public static final String DEFAULT_RESTART_MODE = "reload";
    public static final int DEFAULT_TIMEOUT = 240;
    /**
     * Milliseconds to pause after the shutdown request before polling begins, logged as 20
     * seconds.
     */
    public static final int DEFAULT_SHUTDOWN_WAIT_TIME = 20000;
    
    private int shutdownWaitTime = DEFAULT_SHUTDOWN_WAIT_TIME;

    public void performRestart(final Device device, final String mode, final int timeout, final boolean isQuiesce) {
        ActionCommand restartAction = new ActionCommand("Shutdown");
        restartAction.addActionChildElement("Mode", mode);

        Device defaultDomainDevice = device.switchDefaultDomain();

        logger.info("Restarting in the " + mode + " mode ...");
        
        // quiesce the domains, if flag requests it
        if (isQuiesce) {
            logger.info("Quiescing all the domains before the restart ...");
            // Quiescing runs before the Shutdown request, against the default domain.
            QuiesceUnquiesceDomainCommand.QUIESCE_ALL_DOMAINS.execute(defaultDomainDevice);
        }

        // The connection usually drops while the device goes down, so connection and DPBuddy
        // exceptions from this call are logged and ignored; any other exception propagates.
        try {
            defaultDomainDevice.executeRequestWithResultResponse(restartAction.getRequest());
        } catch (DPConnectionException | DPBuddyException e) {
            // we expect the exception due to the device going down 
            logger.debug("Ignoring the expected exception due to device being shutdown: " + e.toString());
            logger.info(String.format("The device is being restarted/rebooted using '%s' mode ...", mode));
        }

        // Any negative timeout, not only -1, returns right after the shutdown request.
        if (timeout < 0) {
            logger.info("Negative timeout was provided, so we won't be waiting for DataPower to come back up");
        } else {
            // The start time is taken before the shutdown pause, so the reported duration includes
            // those 20 seconds.
            long startTime = System.nanoTime();

            // wait for some time for the restart process to start
            logger.info(String.format("Waiting for %d seconds for the restart process to begin ...", shutdownWaitTime / 1000));
            ThreadUtils.delay(shutdownWaitTime);

            DPPoller poller = new DPPoller();
            logger.info(String.format("Waiting for the device to come back up. This will take some time (up to %d seconds timeout) ...",
                timeout));
            poller.pollUntilSuccess(defaultDomainDevice, timeout);

            // Nanoseconds are divided down: 65,000,000,000 ns gives 65000 ms in the debug line and
            // 65 seconds in the info line.
            long elapsedTime = System.nanoTime() - startTime;
            logger.debug("Received IOException from the device in " + elapsedTime / 1000 / 1000 + " ms");
            logger.info(String.format("Restart has been completed in %d seconds, DataPower is up and running.",
                elapsedTime / 1000 / 1000 / 1000));
        }
    }

}
