package com.melvetia.antutil;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This task merely initializes the Commons Logging infrastructure so that Ant
 * utility methods use the same logger as the Ant project.
 */
public class AntCommonsLoggerInitTask extends Task {
	static {
		// Switches Commons Logging to this class as soon as the task class loads, before any
		// execute.
		AntCommonsLogger.makeDefault();
	}

	@Override
	public void execute() throws BuildException {
		// A null root logger disables name filtering.
		AntCommonsLogger.init(getProject(), null);
	}
}
