/*
 * Status task fixed to the FilesystemStatus class, set just before the parent runs.
 */
package com.melvetia.dpbuddy.status;

import org.apache.tools.ant.BuildException;

public class FileSystemStatus extends StatusAntTask {

    @Override
    public void executeDPTask() throws BuildException {
        setClass("FilesystemStatus");
        super.executeDPTask();
    }
}
