/*
 * Checks Ant task inputs (properties, strings, integers, files and nested element lists) and
 * records one message per failure in a shared ValidationErrorContainer instead of stopping at the
 * first failure. Each validate method returns whether its own check passed so callers can branch,
 * and throwIfErrors is called once after all checks to report every problem together. Property
 * lookups use the Project given at construction.
 */
package com.melvetia.antutil;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class TaskParameterValidator {
	
	private Project project;
	
	/**
	 * The task must already be attached to a project, since property checks later use the
	 * reference captured here.
	 */
	public TaskParameterValidator(Task task) {
		this.project = task.getProject();
	}
	
	public TaskParameterValidator(Project project) {
		this.project = project;
	}
	
	private ValidationErrorContainer errors = new ValidationErrorContainer();

	
	/**
	 * An undefined property comes back from the project as null and is reported as missing.
	 */
	public boolean validateRequiredProperty(String name) {
		return validateRequiredProperty(name, null);
	}

	
	
	public boolean validateRequiredProperty(String name, String desc) {
		return validateRequired(
				project.getProperty(name), name, desc);
	}
	
	public boolean validateRequired(String value, String name, String desc) {
		boolean passed = true;
		
		// For example, desc "host name" gives "(host name)". With a null desc, the message ends
		// after the name and a space.
		String descMsg = "";
		if (desc != null) {
			descMsg = "(" + desc + ")";
		}
		
		// Blank counts as missing, so "  " fails. A non-blank value still holding ${ fails
		// separately as an unexpanded reference.
		if (value == null || value.trim().length() == 0) {
			errors.add("You must specify attribute '" + name + "' " + descMsg );
			passed = false;
		}
		else {
			if (value.contains("${")) {
				errors.add("Property or attribute '" + name + "' " + descMsg + " must be fully resolved");
				passed = false;		
			}
		}
		return passed;
	}
	
	public boolean validateRequired(Integer value, String name, String desc) {
		boolean passed = true;
		
		String descMsg = "";
		if (desc != null) {
			descMsg = "(" + desc + ")";
		}
		
		if (value == null) {
			errors.add("You must specify attribute '" + name + "' " + descMsg );
			passed = false;
		}
		return passed;
	}	
	
	/**
	 * Validates a required property that is a file
	 * @param file
	 * @param name
	 * @param desc
	 * @return true if the validation passed
	 */
	public boolean validateRequired(File file, String name, String desc) {
		boolean passed = true;
		
		String descMsg = "";
		if (desc != null) {
			descMsg = "(" + desc + ")";
		}
		
		if (file == null) {
			errors.add("You must specify attribute '" + name + "' " + descMsg );
			passed = false;
		}
		return passed;
	}
	
	/**
	 * Validates a required property, which is a file and must exist
	 * @param file
	 * @param name
	 * @param desc
	 * @return true if the validation passed
	 */	
	public boolean validateExistingFile(File file, String name, String desc) {
		boolean passed = true;
		
		String descMsg = "";
		if (desc != null) {
			descMsg = "(" + desc + ")";
		}
		
		if (file == null) {
			errors.add("You must specify attribute '" + name + "' " + descMsg );
			passed = false;
		}
		else if (!file.exists()) {
			errors.add(String.format("File '%s' %s does not exist", file.getAbsolutePath(), descMsg));
			passed = false;
		}
		return passed;
	}		
	
	
	public boolean validateRequiredNested(List nestedList, String name) {
		boolean passed = true;
		
		// Null and empty lists both fail, and the list's element type is not checked.
		if (nestedList == null || nestedList.size() == 0) {
			errors.add("You must specify at least one nested element \"" + name + "\" " );
			passed = false;
		}
		return passed;
	}	
	
	public ValidationErrorContainer getErrors() {
		return errors;
	}
	
	/**
	 * The container is itself the thrown type, so the object collecting the messages is what
	 * callers catch.
	 */
	public void throwIfErrors() throws ValidationErrorContainer {
		errors.throwIfErrors();
	}	

}
