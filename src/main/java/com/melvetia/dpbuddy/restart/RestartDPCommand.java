/*
 * Restarts the device and, unless the timeout is negative, blocks until it responds again. execute
 * sends a Shutdown action carrying the mode to the default domain and swallows the connection or
 * DPBuddy error that a going-down device produces. It then sleeps shutdownWaitTime so the device
 * has actually gone down before polling starts; without it the first poll could succeed against
 * the still-running device. Polling is delegated to DPPoller with the version status command, and
 * a timeout there propagates as a DPBuddyException.
 */
package com.melvetia.dpbuddy.restart;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPConnectionException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.util.ThreadUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Restarts DataPower in the default domain and waits for it to come back up.
 * 
 */
public class RestartDPCommand extends ActionCommand implements DPCommand<ResultResponse> {
    
    private final Log logger = LogFactory.getLog(getClass());

    public static final String DEFAULT_RESTART_MODE = "reload";
    /**
     * In seconds, the unit DPPoller expects for its timeout.
     */
    public static final int DEFAULT_TIMEOUT = 240;
    public static final int DEFAULT_SHUTDOWN_WAIT_TIME = 20000; // milliseconds
    
    /**
     * Seconds to wait for the device to return; a negative value skips the shutdown wait and
     * polling entirely.
     */
    private int timeout = -1;
    private int shutdownWaitTime = DEFAULT_SHUTDOWN_WAIT_TIME; // we might need to let DP restart before we try polling it
    private String mode = DEFAULT_RESTART_MODE;
    
    /**
     * 
     * @param mode Shutdown mode: reload, reboot, halt
     * @param timeout Restart timeout
     */
    public RestartDPCommand(String mode, int timeout) { 
        super("Shutdown");
        this.timeout = timeout;
        this.mode = mode;
        // The mode string goes into the request as the Mode element; the mode field is only used
        // for logging.
        addActionChildElement("Mode", mode); 
    }
    
    @Override
    public ResultResponse execute(Device device) {

        // in case we are currently in a domain, switch into the default domain
        Device defaultDomainDevice = device.switchDefaultDomain(); 
        
        try {
            // The device may drop the connection before replying, so a failure here is normal
            // rather than an error.
            defaultDomainDevice.executeRequestWithResultResponse(getRequest());
        } catch (DPConnectionException | DPBuddyException e) {
            logger.debug("Ignoring the expected exception due to device being shutdown: " + e.toString());
            logger.info(String.format("The device is being restarted/rebooted using '%s' mode ...", mode));
        }

        if (timeout < 0) {
            logger.info("Negative timeout was provided, so we won't be waiting for DataPower to come back up");
        } else {

            // The elapsed time therefore includes the fixed shutdown wait as well as polling.
            long startTime = System.nanoTime();
            logger.info(String.format("Waiting for %d seconds for the reboot process to start ...", shutdownWaitTime / 1000));
            ThreadUtils.delay(shutdownWaitTime);
            DPPoller poller = new DPPoller();
            logger.info(String.format("Waiting for the device to come back up. This will take some time (up to %d seconds timeout) ...", timeout));
            poller.pollUntilSuccess(defaultDomainDevice, timeout);

            long elapsedTime = System.nanoTime() - startTime;
            logger.debug("Received IOException from the device in " + elapsedTime / 1000 / 1000 + " ms");

            // Nanoseconds divided by 10^9 give whole seconds, e.g. 65,400,000,000 ns prints 65.
            logger.info(
                String.format("Restart has been completed in %d seconds, DataPower is up and running.", elapsedTime / 1000 / 1000 / 1000));
        }
        
        // No response is available after a restart, so callers always receive null.
        return null;
    }

}
