/*
 * Ant task that asks the DataPower device to ping a remote host by sending a Ping action with a
 * RemoteHost child element.
 */
package com.melvetia.dpbuddy.action;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class PingAntTask extends BaseDPBuddyTask {

    private String host;

    public PingAntTask() {
    }

    @Option(name = "-remoteHost", aliases = "-rh", required = true, usage = "Host or IP to ping from DataPower")
    public void setRemoteHost(String host) {
        this.host = host;
    }

    @Override
    public void executeDPTask() throws BuildException {
        ActionCommand actionCommand = new ActionCommand("Ping");
        actionCommand.addActionChildElement("RemoteHost", host);
        actionCommand.execute(getDevice());
        // Reached only if execute returned without throwing, so the message reports a successful
        // ping.
        logger.info(String.format("Host '%s' was successfully pinged from DataPower '%s'", host, getDevice().getDPConnection().getHost()));
    }
}
