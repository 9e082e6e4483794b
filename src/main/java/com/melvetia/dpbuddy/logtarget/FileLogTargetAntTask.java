/*
 * Creates a file-backed log target on the device. The shared base builds the target XML from a
 * template or a user file, with the name, state and category levels. This task then adds the local
 * file, the rotation count, the fixed rotate archive mode and the size, and imports the result.
 * Rotation count and size default to 3 and 512 KB when their options are not given.
 */
package com.melvetia.dpbuddy.logtarget;

import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.config.DPConfiguration;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class FileLogTargetAntTask extends LogTargetBaseTask {

    public static final String TEMPLATE_RESOURCE =
	    "/com/melvetia/dpbuddy/dpconfig/file-logtarget.xml";

    private String fileName;
    /**
     * Fixed archive mode that no option changes, so every file target made here rotates.
     */
    private static final String ARCHIVE_MODE = "rotate";
    private int logSize = 512;
    private int numberOfRotations = 3;

    @Option(name = "-fileName", required = true,
	    usage = "Destination configuration: file name")
    public void setFileName(String fileName) {
	this.fileName = fileName;
    }

    @Option(name = "-numberOfRotations", aliases = "-rotations", usage = "Number of rotations, defaults to 3.")
    public void setNumberOfRotations(int numberOfRotations) {
	this.numberOfRotations = numberOfRotations;
    }

    @Option(name = "-logSize", usage = "Log size in KB, defaults to 512 KB.")
    public void setLogSize(int logSize) {
	this.logSize = logSize;
    }

    @Override
    public void executeDPTask() throws BuildException {
	DPConfiguration dpConfigOfLogTarget = prepTargetConfig(TEMPLATE_RESOURCE);

	dpConfigOfLogTarget.setOrAddElement("LocalFile",
		Device.prependFileStore("logstore", fileName));
	dpConfigOfLogTarget.setOrAddElement("Rotate", str(numberOfRotations));
	dpConfigOfLogTarget.setOrAddElement("ArchiveMode", ARCHIVE_MODE);
	dpConfigOfLogTarget.setOrAddElement("Size", str(logSize));
	executeImport(dpConfigOfLogTarget);
    }
}
