package com.melvetia.antutil;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Location;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ImportTask;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;
import org.apache.tools.ant.util.XMLFragment;

/**
 * Some helper utils for Ant tasks.
 */
public class AntUtils {

	/**
	 * @return fileset configured from the specified pattern set.
	 */
	public static FileSet createFileSetFromPatternSet(Project antProject, File baseDir, PatternSet patternSet) {
		FileSet fs = new FileSet();
		fs.setProject(antProject);
		fs.setDir(baseDir);

		// The caller's patterns take effect through a nested pattern set of this fileset and are
		// matched relative to baseDir.
		PatternSet includePS = fs.createPatternSet();
		includePS.addConfiguredPatternset(patternSet);
		return fs;
	}

	/**
	 * Determine whether any properties exists in the Ant project which start with the specified
	 * parameter.
	 * 
	 * @param project
	 *            The Ant project to query
	 * @param prefix
	 *            The prefix to search properties for
	 * @return True if properties exist which start with the provided prefix string
	 */
	public static boolean isPropertyPrefixExist(Project project, String prefix) {
		Map<String, Object> props = project.getProperties();
		for (String key : props.keySet()) {
			// The match ignores case, and an empty or all-blank prefix matches any key, so the
			// result is true whenever the project has any property. A null prefix throws.
			if (StringUtils.startsWithIgnoreCase(key, prefix.trim())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Return true if the specified property is defined in the project and is considered "true"
	 * (ala Ant's toBoolean method)
	 * 
	 * @param project
	 *            The Project to query.
	 * @param name
	 *            The property name
	 * @return True if the property exists in the Ant project and is considered to be true.
	 * @see org.apache.tools.ant.Project.toBoolean
	 */
	public static boolean isPropertyTrue(Project project, String name) {
		boolean bool = false;
		// A null project or an unset property both give false rather than an exception.
		if (project == null) return false;
		String val = getPropertyUsingCamelCaseAlias(project, name);
		if (val != null) bool = Project.toBoolean(val);
		return bool;
	}

	/**
	 * Obtain the property value from Ant project using the dot-notation, or alternatively, if the
	 * dot-based notation not found, the camelCase form of the same property name. This allow
	 * external Ant tasks to use a more natural, camelCase name when referring to an Ant property.
	 * 
	 * @param project
	 *            The Ant project
	 * @param name
	 *            The property name which may be in dot-notation
	 * @return The property value or null if both dot and camel chase names don't exit.
	 */
	public static String getPropertyUsingCamelCaseAlias(Project project, String name) {
		String val = project.getProperty(name);
		// The camelCase form is tried only when the dotted name is unset, so the dotted value wins
		// when both exist.
		if (val == null) val = project.getProperty(toCamelCase(name));
		return val;
	}

	/**
	 * Dynamically instantiate a class using the default constructor.
	 * 
	 * @param className
	 *            The full class name
	 * 
	 * @return dynamically instantiated class.
	 */
	public static <T> T instantiateClass(String className) {
		try {
			// The cast is unchecked, so a class of the wrong type fails at the caller's
			// assignment, not here.
			Class<T> aClass = (Class<T>) Class.forName(className);
			T resultingObject = aClass.newInstance();
			return resultingObject;
		} catch (ClassNotFoundException e) {
			// Loading and instantiation failures become BuildExceptions, so Ant reports them as
			// build failures.
			throw new BuildException("Error attempting to dynamically load a class", e);
		} catch (InstantiationException e) {
			throw new BuildException(e);
		} catch (IllegalAccessException e) {
			throw new BuildException(e);
		}
	}

	/**
	 * Injects system properties into the Ant project as Ant properties, replacing any embedded
	 * Ants properties (ex: ${my.prop}) in the system property value with the appropriate values.
	 * 
	 * @param project
	 *            The Ant project
	 */
	public static void addSystemPropertiesToProject(Project project) {
		Properties props = System.getProperties();
		for (Map.Entry<Object, Object> prop : props.entrySet()) {
			// Values are expanded only against properties the project holds at this moment, and
			// Properties iteration order is unspecified. A reference to another system property
			// may therefore stay unexpanded.
			project.setProperty(prop.getKey().toString(), project.replaceProperties(prop.getValue().toString()));
		}
	}

	/**
	 * Convert string written with dots into camel case format. Dots will be removed and the
	 * letter after each dot will be upper case to give camel case.
	 * <p>
	 * For example, transforms 'foo.bar' into 'fooBar'.
	 * 
	 * @param name
	 *            The string to convert by removing dots and making letter after dot uppercase.
	 * @return The name string in camelCase format.
	 */
	public static String toCamelCase(String name) {
		// Lowercasing first drops existing humps: "Foo.BAR" gives "fooBar" and "myName" gives
		// "myname". The '0' start value just needs to be any non-dot character.
		name = name.toLowerCase();
		StringBuilder newName = new StringBuilder();
		char prevChar = '0';

		for (char c : name.toCharArray()) {

			// A dot is uppercased to itself and then dropped. So "a..b" gives "aB", ".foo" gives
			// "Foo", and a trailing dot disappears.
			if (prevChar == '.') {
				c = Character.toUpperCase(c);
			}

			if (c != '.') {
				newName.append(c);
			}
			prevChar = c;
		}
		return newName.toString();
	}

	/**
	 * Convert camelCase text into a dot separated value by transform camel case humps into
	 * separate dot-based words in a name.
	 * <p>
	 * For example, transforms 'myName' into 'my.name'
	 */
	public static String camelCaseToDotNotation(String name) {
		StringBuilder newName = new StringBuilder();
		for (char c : name.toCharArray()) {
			// The length check keeps a leading capital from producing a leading dot, so "MyName"
			// gives "my.name". Consecutive capitals split apart: "URLPath" gives "u.r.l.path".
			if (Character.isUpperCase(c) && newName.length() > 0) {
				newName.append('.');
			}
			newName.append(c);
		}
		return newName.toString().toLowerCase();
	}

	/**
	 * Reconfigure nested. The same as {@link Task#reconfigure()}, but attributes of nested elements
	 * will be reconfigured as well.
	 * 
	 * @param task The task whose nested elements will be reconfigured.
	 */
	public static void reconfigureWithNested(Task task) {
		reconfigure(task.getRuntimeConfigurableWrapper(), task.getProject());
	}
	
	private static void reconfigure(RuntimeConfigurable runtimeConfigurable,
			Project project) {
		// The parent is reconfigured before its children.
		runtimeConfigurable.reconfigure(project);
		
		Enumeration enumeration = runtimeConfigurable.getChildren();
		while (enumeration.hasMoreElements()) {
			runtimeConfigurable = (RuntimeConfigurable)enumeration.nextElement();
			// Children with an XMLFragment.Child proxy are skipped together with everything nested
			// under them.
			if (!(runtimeConfigurable.getProxy() instanceof XMLFragment.Child)) {
				reconfigure(runtimeConfigurable, project);
			}
		}
	}
	
	/**
	 * Remove the namespace prefix (typically, antlibName), from the task name.
	 * 
	 * Ex: dpb:object will be split into the namespace ('dpb') and task name ('object')
	 * 
	 * @param taskName which may have task namespace prefix.
	 * @return the task name without the namespace prefix.
	 */
	public static String removeTaskPrefix(String taskName) {
		String nameNoPrefix = taskName;
		// Only the first colon splits: "a:b:c" gives "b:c". A name without a colon is returned
		// unchanged.
		int i = taskName.indexOf(':');
		if (i >= 0) {
			nameNoPrefix = taskName.substring(i + 1);
		}
		return nameNoPrefix;
	}

	/**
	 * Import a build file into the Ant framework. Everything will be imported into the main
	 * namespace, so don't use namespace prefix when referencing anything in the imported file.
	 * <p>
	 * Imported file not tied to any target. It should be imported into the init target.
	 * 
	 * @param project
	 *            the Ant project to import the file in to.
	 * 
	 * @param fileToImport
	 *            The full path to the file to imported
	 * 
	 */
	public static void importFile(Project project, String fileToImport) {
		ImportTask importTask = createImportTask(project, fileToImport);
		importTask.execute();
	}

	private static ImportTask createImportTask(Project project, String fileToImport) {
		ImportTask task = new ImportTask();
		task.setTaskName("import");
		task.setFile(fileToImport);
		task.setProject(project);

		// Ant's import task refuses to run unless its owning target has an empty name, which marks
		// it as a top-level task.
		Target owningTarget = new Target();
		owningTarget.setName("");
		// The location gives the import a file context. Passing a full path keeps the result
		// independent of how relative paths resolve against it.
		task.setLocation(new Location("."));
		task.setOwningTarget(owningTarget);

		return task;
	}
}
