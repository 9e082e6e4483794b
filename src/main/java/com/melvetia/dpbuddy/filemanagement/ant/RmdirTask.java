/*
 * Deletes directories on the device: the dir option and every nested dir element go into one
 * RmdirCommand, which executeDPTask sends in a single request. Nothing is validated, so with
 * neither given the command carries no directories.
 */
package com.melvetia.dpbuddy.filemanagement.ant;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.filemanagement.RmdirCommand;

import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;

/**
 * Task to delete one or more directory on the DataPower device.
 * You can specify 'dir' attribute or nested elements, or both.
 */
public class RmdirTask extends BaseDPBuddyTask {
    private String dir;
    /**
     * Boxed so that null means not given, leaving the command's own error setting untouched.
     */
    private Boolean failOnError;

    /**
     * Dir defines no equals or hashCode, so two elements with the same path are both kept, and
     * iteration order is unspecified.
     */
    private Set<MkdirTask.Dir> dirList = new HashSet<>();

    @Option(name = "-dir",
            required = true,
            usage = "A directory or a path to delete")
    public void setDir(String dir) {
        this.dir = dir;
    }

    public void addConfiguredDir(MkdirTask.Dir dir) {
        this.dirList.add(dir);
    }

    @Option(name = "-failOnError",
            handler = ExplicitBooleanOptionHandler.class,
            usage = "Fail if the directory doesn't exist.")
    public void setFailOnError(Boolean failOnError) {
        this.failOnError = failOnError;
    }

    @Override
    public void executeDPTask() throws BuildException {
        RmdirCommand removeDirCommand = new RmdirCommand();
        if (dir != null) {
            removeDirCommand.addDir(dir);
        }
        for (MkdirTask.Dir dir: dirList) {
            removeDirCommand.addDir(dir.getPath());
        }
        if (failOnError != null) {
            // Inverted, so failOnError true gives ignoreErrors false.
            removeDirCommand.setIgnoreErrors(!failOnError);
        }
        executeRequest(removeDirCommand);
    }
}
