/*
 * Creates an HTTP log target from the http-logtarget template. After the shared base setup, it
 * sets the destination URL and, when given, the local address, then imports the result.
 */
package com.melvetia.dpbuddy.logtarget;

import com.melvetia.dpbuddy.config.DPConfiguration;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class SoapLogTargetAntTask extends LogTargetBaseTask {

    public static final String TEMPLATE_RESOURCE =
	    "/com/melvetia/dpbuddy/dpconfig/http-logtarget.xml";

    private String url;
    private String localIpAddress;

    @Option(name = "-remoteUrl", required = true,
	    usage = "Destination configuration: url")
    public void setRemoteUrl(String url) {
	this.url = url;
    }

    @Option(name = "-localAddress",
	    usage = "Local address (host alias)")
    public void setLocalAddress(String localIpAddress) {
	this.localIpAddress = localIpAddress;
    }

    @Override
    public void executeDPTask() throws BuildException {
	DPConfiguration dpConfigOfLogTarget = prepTargetConfig(TEMPLATE_RESOURCE);

	dpConfigOfLogTarget.setOrAddElement("URL", url);
	// LocalAddress is only written when -localAddress was given; otherwise whatever the loaded XML
	// holds stays.
	if (localIpAddress != null) {
	    dpConfigOfLogTarget.setOrAddElement("LocalAddress", localIpAddress);
	}
	executeImport(dpConfigOfLogTarget);

    }

}
