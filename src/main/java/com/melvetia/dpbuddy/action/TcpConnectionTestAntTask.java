/*
 * Checks from the device that each listed host and port accepts TCP connections, running one
 * TCPConnectionTest action per entry and logging each success.
 */
package com.melvetia.dpbuddy.action;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.util.NameValueListParser;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class TcpConnectionTestAntTask extends BaseDPBuddyTask {

	private String hostPortList;

	@Option(name = "-hostPort", aliases = "-rh", usage = "List of comma-delimited host:port, e.g., my.backend.com:443,192.168.1.12:8080. Port 443 is the default.")
	public void setHostPort(String hoconStr) {
		hostPortList = hoconStr;
	}

	@Override
	public void executeDPTask() throws BuildException {
		// Passes "443" as the default port; a non-numeric port makes Integer.parseInt throw
		// NumberFormatException, which stops the remaining checks.
		List<Pair<String, String>> hostPorts = NameValueListParser.parse(this.hostPortList, "443");
		for (Pair<String, String> hostPort : hostPorts) {
			int port = Integer.parseInt(hostPort.getRight());
			String host = hostPort.getKey();

			testHostPort(host, port);
		}
	}

	private void testHostPort(String host, int port) {
		ActionCommand actionCommand = new ActionCommand("TCPConnectionTest");
		actionCommand.addActionChildElement("RemoteHost", host);
		actionCommand.addActionChildElement("RemotePort", Integer.toString(port));

		// ignoreErrors is left false, so the response is validated, and the log line below is
		// reached only after this call returns.
		actionCommand.execute(this.getDevice());

		logger.info(String.format("'%s:%d' is reachable and open from DataPower host '%s'",
				host, port, this.getDevice().getDPConnection().getHost()));
	}

}
