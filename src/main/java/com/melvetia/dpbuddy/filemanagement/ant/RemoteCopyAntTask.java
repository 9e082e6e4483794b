/*
 * Makes the device copy a file from an http/https URL or a device path into a file on DataPower.
 * The four option values are passed unchanged to RemoteCopyCommand.
 */
package com.melvetia.dpbuddy.filemanagement.ant;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.filemanagement.RemoteCopyCommand;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class RemoteCopyAntTask extends BaseDPBuddyTask {
    private String fromUrl;

    @Option(name = "-fromUrl",
            usage = "URL of the source file. http and https protocols are supported. " +
                    "Can also be the path local to DataPower.")
    public void setCommand(String fromUrl) {
        this.fromUrl = fromUrl;
    }

    public void setFromUrl(String fromUrl) {
        setCommand(fromUrl);
    }

    /**
     * Empty rather than null by default. By the option's usage text, the target name is then taken
     * from the source URL.
     */
    private String dpFile = "";

    @Option(name = "-dpFile",
            usage = "Absolute path to the file on DataPower. The file will be downloaded from the 'fromURL' and " +
                    "saved as this file. Defaults to 'local://<filename from the source url>'. You can also provide " +
                    "only the filestore path, e.g., 'local:/'")
    public void setDpFile(String file) {
        this.dpFile = file;
    }

    /**
     * Overwriting an existing target file is on unless turned off.
     */
    private boolean force = true;
    private String xmlManager;

    @Option(name = "-force", aliases = {"-f"}, handler = BoolOptionHandler.class,
            usage = "Override the target file if exists. Defaults to 'true'.")
    public void setForce(boolean force) {
        this.force = force;
    }

    @Option(name = "-xmlManager",
            usage = "Name of the XML manager to use for copy from HTTPS: URLs. If not provided, DPBuddy will create " +
                    "its own, named 'dpbuddy-copy'")
    public void setXmlManager(String xmlManager) {
        this.xmlManager = xmlManager;
    }

    @Override
    public void executeDPTask() throws BuildException {
        // A new command is made on each run. fromUrl is not checked here before it is passed on.
        RemoteCopyCommand remoteCopy = new RemoteCopyCommand();
        remoteCopy.execute(getDevice(), this.fromUrl, this.dpFile, this.force,
                this.xmlManager);
    }
}
