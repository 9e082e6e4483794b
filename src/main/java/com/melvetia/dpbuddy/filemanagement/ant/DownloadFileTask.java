/*
 * Downloads one file from the device to a local path: the two setters store the option values, and
 * executeDPTask checks both, builds a DownloadFileCommand from them and sends it with
 * executeRequest.
 */
package com.melvetia.dpbuddy.filemanagement.ant;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.filemanagement.DownloadFileCommand;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Task to download a file from the DataPower device.
 */
public class DownloadFileTask extends BaseDPBuddyTask {
    private String file;
    private String destination;

    @Option(name = "-file",
            required = true,
            usage = "Absolute path to the file on the device.")
    public void setFile(String file) {
        this.file = file;
    }

    @Option(name = "-to",
            required = true,
            usage = "Local directory or file name where the remote file will be saved.")
    public void setTo(String destination) {
        this.destination = destination;
    }

    @Override
    public void executeDPTask() throws BuildException {
        validator.validateRequired(file, "file", "Path to the file to download");
        validator.validateRequired(destination, "to", "File or directory to download the file to");
        // Both values are checked before throwIfErrors, so a missing value stops the task before
        // any command is built.
        validator.throwIfErrors();

        DownloadFileCommand getFileCommand = new DownloadFileCommand();
        getFileCommand.setFromFile(file);
        getFileCommand.setToFile(destination);
        executeRequest(getFileCommand);

        // Reached only if executeRequest returns normally, so a failed download is never logged as
        // saved.
        logger.info(String.format("Saved file '%s' to '%s'", file, destination));
    }
}
