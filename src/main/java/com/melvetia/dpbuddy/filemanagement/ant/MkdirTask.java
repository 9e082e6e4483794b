package com.melvetia.dpbuddy.filemanagement.ant;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.filemanagement.MkdirCommand;

import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Task to create one or more directory on the DataPower device.
 * You can specify 'dir' attribute or nested elements, or both.
 */
public class MkdirTask extends BaseDPBuddyTask {
    private String dir;
    /**
     * Dir does not override equals or hashCode, so entries with the same path are not merged.
     * Iteration order is unspecified.
     */
    private Set<Dir> dirList = new HashSet<>();

    @Option(name = "-dir",
            required = true,
            usage = "A directory or a path to create")
    public void setDir(String dir) {
        this.dir = dir;
    }

    /**
     * Ant calls this after the nested element's attributes have been set, so the path is already
     * available.
     */
    public void addConfiguredDir(Dir dir) {
        this.dirList.add(dir);
    }

    @Override
    public void executeDPTask() throws BuildException {
        MkdirCommand createDirCommand = new MkdirCommand();
        // The attribute directory is added before the nested ones. The nested ones follow in set
        // order.
        if (dir != null) {
            createDirCommand.addDir(dir);
        }
        for (Dir dir: dirList) {
            createDirCommand.addDir(dir.getPath());
        }
        executeRequest(createDirCommand);
    }

    /**
     * Class to hold one dir element.
     */
    public static class Dir {
        String path;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
