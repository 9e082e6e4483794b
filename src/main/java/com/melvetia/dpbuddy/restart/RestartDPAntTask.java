/*
 * Restarts the appliance by handing the device, mode, timeout and quiesce flag to
 * RestartDPService. The defaults (reload mode, 240 seconds, no quiesce) are held in this task's
 * own fields.
 */
package com.melvetia.dpbuddy.restart;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Issues the {@code restart} request to DataPower.
 */
public class RestartDPAntTask extends BaseDPBuddyTask {

    /**
     * Seconds to wait for the device after the restart; any negative value makes the service skip
     * the wait entirely.
     */
    private int timeout = 240;
    private String mode = "reload";
    private boolean isQuiesce = false;

    @Option(name = "-timeout", usage = "Time, in seconds, to wait for DataPower to become available after restart. "
        + "-1 disables waiting. Defaults to 240 seconds.")
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    @Option(name = "-mode", usage = "reload, reboot or halt. 'reload' is the default.")
    public void setMode(final String mode) {
        this.mode = mode;
    }

    @Option(name = "-quiesce", handler = BoolOptionHandler.class, usage = "Quiesce all domains before the restart.")
    public void setQuiesce(final boolean quiesce) {
        this.isQuiesce = quiesce;
    }

    @Override
    public void executeDPTask() throws BuildException {
        RestartDPService restartService = new RestartDPService();
        restartService.performRestart(getDevice(), mode, timeout, isQuiesce);
    }

    /**
     * Answers true to the base task's default-domain hook; the service also switches to the
     * default domain itself before sending the request.
     */
    @Override
    protected boolean isDefaultDomainOverride() {
        return true;
    }
}
