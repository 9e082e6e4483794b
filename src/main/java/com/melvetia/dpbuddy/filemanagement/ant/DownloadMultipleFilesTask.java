/*
 * Downloads every file on the device whose full path matches a regular expression, running as an
 * Ant task or a command-line command. The setters are bound to args4j options, and the same values
 * can also be set as Ant attributes. executeDPTask checks the inputs, works out the target
 * directory, builds a DownloadMultipleFilesCommand from the stored fields and runs it against the
 * device. instantiate creates the task through the CLI executor under the name "download".
 */
package com.melvetia.dpbuddy.filemanagement.ant;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.cli.DPBuddyCliExecutor;
import com.melvetia.dpbuddy.cli.DPBuddyMain;
import com.melvetia.dpbuddy.filemanagement.DownloadMultipleFilesCommand;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class DownloadMultipleFilesTask extends BaseDPBuddyTask {
    private String pattern;
    private File toDir;
    private boolean cleanToDir = false;
    /**
     * Defaults to true, so by the option's usage text a pattern that matches nothing fails the run
     * unless this is turned off.
     */
    private boolean isMatchRequired = true;
    private boolean isFlatten = false;
    private boolean isDryRun = false;
    private boolean isPreserveTimestamp = true;
    /**
     * Set through the -downloadIfChanged option, whose name differs from this field's.
     */
    private boolean isDownloadIfNewer = false;
    private boolean isCreateHostDir = false;

    public static final String HOST_SEPARATOR = "__";

    @Option(name = "-include", required = true,
            usage = "Regular expression pattern defining what files to download. " +
                    "The match is done against the entire path of a file, including the filesystem (e.g., local:/.* )." +
                    " Note that the filesystem is separated by a single slash, i.e., the pattern local://.*xsd " +
                    "will not match anything.")
    public void setInclude(String pattern) {
        this.pattern = pattern;
    }

    @Option(name = "-toDir",
            usage = "Local directory where to save matched files. ")
    public void setToDir(File toDir) {
        this.toDir = toDir;
    }

    /**
     * String form of setToDir. It wraps the path in a File without checking whether the path
     * exists.
     */
    public void setToDirStr(String toDir) {
        this.toDir = new File(toDir);
    }

    @Option(name = "-cleanToDir", handler = BoolOptionHandler.class,
            usage = "Remove all files and subdirectories in 'toDir' prior to downloading the files")
    public void setCleanToDir(boolean cleanDirectory) {
        cleanToDir = cleanDirectory;
    }

    @Option(name = "-matchRequired", handler = BoolOptionHandler.class,
            usage = "Fail if no files matched the 'include' pattern.")
    public void setMatchRequired(boolean isMatchRequired) {
        this.isMatchRequired = isMatchRequired;
    }

    @Option(name = "-dryRun", handler = BoolOptionHandler.class,
            usage = "Print the files that will be downloaded but don't download anything.")
    public void setDryRun(boolean isDryRun) {
        this.isDryRun = isDryRun;
    }

    @Option(name = "-flatten", handler = BoolOptionHandler.class,
            usage = "Download all files into 'toDir' instead of creating the directory tree replicating " +
                    "remote directory structure.")
    public void setFlatten(boolean isFlatten) {
        this.isFlatten = isFlatten;
    }

    @Option(name = "-preserveTimestamp", handler = BoolOptionHandler.class,
            usage = "Preserve file timestamp from DataPower.")
    public void setPreserveTimestamp(boolean isPreserveTimestamp) {
        this.isPreserveTimestamp = isPreserveTimestamp;
    }

    @Option(name = "-createHostDir", handler = BoolOptionHandler.class,
            usage = "Create subdirectory under 'toDir' with the name matching DataPower host name.")
    public void setCreateHostDir(boolean isCreateHostDir) {
        this.isCreateHostDir = isCreateHostDir;
    }

    @Option(name = "-downloadIfChanged", handler = BoolOptionHandler.class,
            usage = "Download only a file is newer on DataPower")
    public void setDownloadIfChanged(boolean isDownloadIfNewer) {
        this.isDownloadIfNewer = isDownloadIfNewer;
    }


    @Override
    public void executeDPTask() throws BuildException {
        // The validateRequired calls only record problems and throwIfErrors raises them, so every
        // check must run before it for all missing values to be reported together.
        validator.validateRequired(pattern, "pattern", "Regexp pattern defining what files to download");
        // A dry run only lists matches, so toDir may stay null. formToDirName then passes null
        // through, or with createHostDir gives a relative directory named after the host.
        if (!isDryRun) {
            validator.validateRequired(toDir, "to", "Local directory to download files to");
        }
        validator.throwIfErrors();

        DownloadMultipleFilesCommand downloadCommand =
                new DownloadMultipleFilesCommand(pattern, formToDirName(), isFlatten, isPreserveTimestamp, isDownloadIfNewer);
        // These flags are not constructor arguments, so they are set on the command before execute
        // runs.
        downloadCommand.setDryRun(isDryRun);
        downloadCommand.setMatchRequired(isMatchRequired);
        downloadCommand.setCleanToDir(cleanToDir);
        downloadCommand.execute(getDevice());
    }

    /**
     * Appends the device's host name to toDir when createHostDir is set. For example, toDir "out"
     * and host "dphost" give "out/dphost". Otherwise toDir is returned unchanged.
     */
    private File formToDirName() {
        File fullToDir = toDir;
        if (isCreateHostDir) {
            String host = getDevice().getDPConnection().getHost();
            fullToDir = new File(fullToDir, host);

        }
        return fullToDir;
    }

    /**
     * Looks up the task registered as "download" and casts it, so that name must map to this
     * class. The config file is set only when a path is given, and project properties are applied
     * after that.
     */
    public static DownloadMultipleFilesTask instantiate(String configFilePath) {
        DPBuddyCliExecutor commandFactory = new DPBuddyCliExecutor(DPBuddyMain.getCliCmdDefs());
        BaseDPBuddyTask task = commandFactory.instantiateTask("download");
        DownloadMultipleFilesTask downloadTask = (DownloadMultipleFilesTask) task;
        if (configFilePath != null) {
            downloadTask.setConfigFile(configFilePath);
        }
        commandFactory.setProjectProperties(downloadTask);
        return downloadTask;
    }
}
