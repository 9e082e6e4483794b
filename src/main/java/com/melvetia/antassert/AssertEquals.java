/*
 * Ant task that fails the build unless a named project property is defined and equals an expected
 * string, and logs the property and its value when it does. Logging is set up at the start of
 * execute and the logger registration is undone in a finally block.
 */
package com.melvetia.antassert;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.commons.logging.Log;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class AssertEquals extends Task {

	public void setProperty(String property) {
		this.property = property;
	}

	public void setValue(String value) {
		this.value = value;
	}

	private Log logger = AntCommonsLogger.init("com.melvetia");
	private String property;
	private String value;

	public void execute() throws BuildException {
		BaseDPBuddyTask.setUpLogging(getProject());

		try {
			// Ant returns null for an undefined property, so a missing property gets its own
			// message, separate from a mismatch.
			String propValue = getProject().getProperty(property);

			if (propValue == null) {
				throw new BuildException("Property " + property + " is undefined");
			}
			// The comparison is exact and case-sensitive; if no value was set, equals(null) is
			// false, so every defined property fails here.
			if (!propValue.equals(value)) {
				throw new BuildException(String.format(
						"Assertion failed. Property '%s' has value '%s' which is not equal to the expected value '%s'",
						property, propValue, value));
			}

			logger.info(property + ": " + propValue);
		} finally {
			// Restores the Commons Logging default that AntCommonsLogger.init replaced when the logger
			// field was initialised, also when the assertion fails.
			AntCommonsLogger.deregister();
		}
	}
}
