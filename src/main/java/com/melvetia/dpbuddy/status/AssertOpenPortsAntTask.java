package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Ant task that ensures a port or set of ports are open.
 */
public class AssertOpenPortsAntTask extends BaseDPBuddyTask {

    private String ports;

    @Override
    public void executeDPTask() throws BuildException {
        // The validator only collects the error; throwIfErrors is what stops the task before the
        // device is queried.
        this.validator.validateRequired(ports, "ports", "List of ports to check");
        this.validator.throwIfErrors();

        assertPorts(getDevice(), ports);
        // The trim affects only the log text; the untrimmed string is what was validated.
        logger.info(String.format("Port(s) %s is open on the device", ports.trim()));
    }

    @Option(name = "-ports", required = true, usage = "Comma-delimited list of ports to check.")
    public void setPorts(String ports) {
        this.ports = ports;
    }

    /**
     * Validates a list of ports on a device.
     *
     * @param device A device.
     * @param ports The list of ports to validate as a comma-delimited string.
     */
    public static void assertPorts(Device device, String ports) {
        // A fresh command logs the active-services report before validating, because printing is
        // on by default.
        ServiceStatusCommand serviceStatusCommand = new ServiceStatusCommand();
        ServiceStatusResponse serviceStatusResponse = serviceStatusCommand.execute(device);
        serviceStatusResponse.validatePorts(ports);
    }
}
