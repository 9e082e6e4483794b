/*
 * Upgrades DataPower firmware from an image URL or an image already on the device, as an Ant task
 * or a command-line command. executeDPTask requires at least one image location, saves all domains
 * first when save is requested, and hands the options to FirmwareCommand. The task reports a
 * default-domain override to its base class.
 */
package com.melvetia.dpbuddy.firmware;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class FirmwareAntTask extends BaseDPBuddyTask {
    /**
     * Measured in seconds, 300 by default. A negative value skips waiting for the restart.
     */
    private int timeout = FirmwareCommand.DEFAULT_TIMEOUT;
    private String fromUrl;
    private String xmlManager;

    private String dpFile;

    @Option(name = "-timeout",
            usage = "Time, in seconds, to wait for DataPower to become available after applying the firmware image. -1 disables waiting. " +
                    "Defaults to 300 seconds.")
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }


    @Option(name = "-fromUrl",
            usage = "URL of the firmware image. http and https protocols are supported. " +
                    "Can also be the path local to DataPower.")
    public void setFromUrl(String fromUrl) {
        this.fromUrl = fromUrl;
    }

    @Option(name = "-xmlManager",
            usage = "Name of the XML manager to use for copying from https URLs. If not provided, DPBuddy will create " +
                    "its own XML Manager and other required objects, named 'dpbuddy-copy'")
    public void setXmlManager(String xmlManager) {
        this.xmlManager = xmlManager;
    }

    @Option(name = "-dpFile",
            usage = "Absolute path to the image file on DataPower. If not provided, the name will be " +
                    "inferred from 'fromUrl'. The filestore defaults to '" + FirmwareCommand.IMAGE_FILESTORE + "://'")
    public void setDpFile(String file) {
        this.dpFile = file;
    }

    @Override
    public void executeDPTask() throws BuildException {
        // Either value is enough. Only when both are blank does the run stop, before anything is
        // sent to the device.
        if (StringUtils.isBlank(fromUrl) && StringUtils.isBlank(dpFile)) {
            throw new DPBuddyException("You must provide the either 'fromUrl' to download the image from or 'dpFile' with the " +
                    "location of the file on DataPower");
        }
        // The save runs before the image is applied, so configuration changes are written before
        // the device restarts.
        if (isSave()) {
            logger.info("Saving all domains");
            getDevice().saveConfiguration();
        }
        FirmwareCommand command = new FirmwareCommand();
        command.execute(getDevice(), this.fromUrl, this.dpFile, this.timeout, this.xmlManager);
    }

    @Override
    protected boolean isDefaultDomainOverride() {
        return true;
    }
}
