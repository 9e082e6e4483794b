/*
 * Creates a syslog log target from the syslog-logtarget template. The shared base sets the name,
 * state and levels. This task then adds the remote host and port and, when supplied, the local
 * address and identifier before importing.
 */
package com.melvetia.dpbuddy.logtarget;

import com.melvetia.dpbuddy.config.DPConfiguration;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class SyslogLogTargetAntTask extends LogTargetBaseTask {

    public static final String TEMPLATE_RESOURCE =
	    "/com/melvetia/dpbuddy/dpconfig/syslog-logtarget.xml";

    private String remoteHost;
    /**
     * Used when -remotePort is not given. The port is written as decimal text, so the default
     * appears as 514 in RemotePort.
     */
    private int remotePort = 514;
    private String localIdentifier;
    private String localIpAddress;

    @Option(name = "-remotePort",
	    usage = "Syslog server's port, defaults to 514")
    public void setRemotePort(int remotePort) {
	this.remotePort = remotePort;
    }

    @Option(name = "-remoteHost", required = true,
	    usage = "Syslog server's host")
    public void setRemoteHost(String remoteHost) {
	this.remoteHost = remoteHost;
    }

    @Option(name = "-localIdentifier", usage = "Local identifier for syslog")
    public void setLocalIdentifier(String localIdentifier) {
	this.localIdentifier = localIdentifier;
    }

    @Option(name = "-localAddress",
	    usage = "Local address (host alias)")
    public void setLocalAddress(String localIpAddress) {
	this.localIpAddress = localIpAddress;
    }

    @Override
    public void executeDPTask() throws BuildException {
	DPConfiguration dpConfigOfLogTarget = prepTargetConfig(TEMPLATE_RESOURCE);

	dpConfigOfLogTarget.setOrAddElement("RemoteAddress", remoteHost);
	dpConfigOfLogTarget.setOrAddElement("RemotePort",
		Integer.valueOf(remotePort).toString());
	// The two optional settings are only written when supplied, so otherwise the values in the
	// loaded XML stay.
	if (localIpAddress != null) {
	    dpConfigOfLogTarget.setOrAddElement("LocalAddress", localIpAddress);
	}
	if (localIdentifier != null) {
	    dpConfigOfLogTarget.setOrAddElement("LocalIdentifier", localIdentifier);
	}
	executeImport(dpConfigOfLogTarget);
    }

}
