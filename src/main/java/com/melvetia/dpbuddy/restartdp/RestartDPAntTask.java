/*
 * Ant and command-line task that restarts the device. The option setters collect the wait timeout,
 * the restart mode and the quiesce flag. executeDPTask passes them, with the configured device, to
 * a new RestartDPService.
 */
package com.melvetia.dpbuddy.restartdp;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class RestartDPAntTask extends BaseDPBuddyTask {

    /**
     * Seconds to wait for the device after the restart; a negative value makes the service return
     * without waiting.
     */
    private int timeout = RestartDPService.DEFAULT_TIMEOUT;

    private String mode = RestartDPService.DEFAULT_RESTART_MODE;

    private boolean isQuiesce = false;

    @Option(name = "-timeout", usage = "Time, in seconds, to wait for DataPower to become available after restart. -1 disables waiting. "
            + "Defaults to " + RestartDPService.DEFAULT_TIMEOUT + " seconds.")
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Option(name = "-mode", usage = "reload, reboot or halt. 'reboot' is the default.")
    public void setMode(String mode) {
        this.mode = mode;
    }

    @Option(name = "-quiesce", handler = BoolOptionHandler.class, usage = "Quiesce all domains before the restart.")
    public void setQuiesce(boolean quiesce) {
        isQuiesce = quiesce;
    }

    @Override
    public void executeDPTask() throws BuildException {

        RestartDPService restartService = new RestartDPService();
        // A new service is created on each run; it holds no state between runs.
        restartService.performRestart(getDevice(), mode, timeout, isQuiesce);
    }

    @Override
    protected boolean isDefaultDomainOverride() {
        return true;
    }
}
