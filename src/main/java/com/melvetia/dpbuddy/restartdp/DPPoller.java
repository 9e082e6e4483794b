/*
 * Polls a device by running a command over and over until it succeeds or a deadline passes.
 * pollUntilSuccess first lowers the HTTP client's timeouts so that each failed attempt ends
 * quickly. It then alternates tryCommand with a sleep of pollInterval milliseconds, and treats a
 * DPConnectionException or DPBuddyException from the command as the device not being ready yet. On
 * success the connection's HTTP client is reset; once the deadline has passed, a DPBuddyException
 * is thrown.
 */
package com.melvetia.dpbuddy.restartdp;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPCommand;
import com.melvetia.dpbuddy.DPConnectionException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.client.SecureHTTPClient;
import com.melvetia.dpbuddy.status.StatusCommand;

/**
 * Periodically checks the availability of the DP
 *
 *
 */
public class DPPoller {

    /**
     * Value in milliseconds passed for both arguments of setTimeouts while polling, so an attempt
     * against a down device gives up within about two seconds.
     */
    public static final int CONNECTION_TIMEOUT = 2000;

    /**
     * Milliseconds to sleep between attempts; setPollInterval overrides it.
     */
    private int pollInterval = 5000;

    /**
     * Extra milliseconds added to the caller's timeout, so the deadline is slightly longer than
     * the seconds requested.
     */
    private int fudgeTimeout = 3000;

    public DPPoller() {
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    /**
     * Uses the version status request as the probe for whether the device answers.
     */
    public void pollUntilSuccess(Device device, int timeout) {
        pollUntilSuccess(device, StatusCommand.VERSION_STATUS_COMMAND, timeout);
    }

    public void pollUntilSuccess(Device device, DPCommand<?> dpCommand, int timeout) {
        long startPollingTime = System.currentTimeMillis();
        long currentTime = startPollingTime;
        // timeout is in seconds; for example 240 gives 240*1000+3000 = 243000 ms. The deadline is
        // checked only after an attempt, so at least one attempt runs even when timeout is 0.
        int realTimeout = timeout * 1000 + fudgeTimeout;

        reduceHttpTimeouts(device);

        while (true) {
            if (tryCommand(device, dpCommand)){
                // have to reset HTTP connection here to reset timeouts
                device.getDPConnection().resetHttpClient();
                return;
            }

            currentTime = System.currentTimeMillis();
            if (currentTime > startPollingTime + realTimeout) {
                throw new DPBuddyException(
                        "DataPower is still down after waiting for %d seconds", timeout);
            }
            delay();
        }

    }

    /**
     * Only the existing client's timeouts are changed here; they stay lowered until the reset that
     * follows a successful attempt.
     */
    private void reduceHttpTimeouts(Device device) {
        SecureHTTPClient httpClient = device.getDPConnection().getHttpClient(false);
        httpClient.setTimeouts(CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
    }

    private void delay() {
        try {
            Thread.sleep(pollInterval);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a DPBuddyException,
            // so code further up can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new DPBuddyException("Polling of DataPower was interrupted");
        }
    }

    /**
     * Only these two exception types mean the device is not ready; any other runtime exception
     * propagates and ends the polling.
     */
    private boolean tryCommand(Device device, DPCommand<?> dpCommand) {

        try {
            dpCommand.execute(device);
            return true;
        }
        catch (DPConnectionException | DPBuddyException e) {
            return false;
        }
    }
}
