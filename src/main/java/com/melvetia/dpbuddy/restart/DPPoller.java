/*
 * Waits for a device to answer again by running a command against it until the command succeeds or
 * a deadline passes. pollUntilSuccess first shortens the HTTP client's timeouts, then alternates
 * one attempt with a sleep of pollInterval. A DPConnectionException or DPBuddyException from an
 * attempt means "still down". On success the connection's HTTP client is reset; past the deadline
 * a DPBuddyException is thrown.
 */
package com.melvetia.dpbuddy.restart;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPConnectionException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.client.SecureHTTPClient;
import com.melvetia.dpbuddy.status.StatusCommand;

public class DPPoller {

    /**
     * Passed as both values to setTimeouts while polling, so each attempt against a down device
     * fails fast instead of blocking.
     */
    public static final int CONNECTION_TIMEOUT = 2000;
    // delay between polling attempts, in ms
    private int pollInterval = 5000; 
    // extra time, in ms, added to the user-provided timeout
    private int fudgeTimeout = 3000; 
    
    
    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }
    
    public void pollUntilSuccess(Device device, int timeout) {
        pollUntilSuccess(device, StatusCommand.VERSION_STATUS_COMMAND, timeout);
    }
    
    public void pollUntilSuccess(Device device, DPCommand<?> dpCommand, int timeout) {
        long startPollingTime = System.currentTimeMillis();
        long currentTime = startPollingTime;
        // The caller's timeout is in seconds and the result is in ms, e.g. 240 gives 240*1000+3000
        // = 243000.
        int realTimeout = timeout * 1000 + fudgeTimeout;
        
        reduceHttpTimeouts(device);
        while (true)
        {
            boolean isUp = tryCommand(device, dpCommand);
            if (isUp) { 
                break;
            }
            currentTime = System.currentTimeMillis();
            // Checked only after a failed attempt and before sleeping, so the total wait can
            // overrun realTimeout by up to one attempt.
            if (currentTime > startPollingTime + realTimeout) {
                throw new DPBuddyException( 
                    "DataPower is still down after waiting for %d seconds", timeout);
            } 
            delay();
        }
        
        // reset the HTTP client once the device is back up
        device.getDPConnection().resetHttpClient();
    }
    
    /**
     * Uses short HTTP timeouts since the device is expected to be down while polling.
     * @param device
     */
    private void reduceHttpTimeouts(Device device) {
        SecureHTTPClient httpClient = device.getDPConnection().getHttpClient(false);
        httpClient.setTimeouts(CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
    }
    
    private void delay() {
        try {
            Thread.sleep(pollInterval);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into an unchecked
            // DPBuddyException.
            Thread.currentThread().interrupt();
            throw new DPBuddyException("Polling was interrupted");
        }
    }

    private boolean tryCommand(Device device, DPCommand<?> dpCommand) {
        try {
            dpCommand.execute(device);
            return true;
        } catch (DPConnectionException | DPBuddyException e) {
            return false;
        }
    }
    
}
