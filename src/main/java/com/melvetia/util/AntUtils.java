package com.melvetia.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Location;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ImportTask;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;
import org.apache.tools.ant.util.XMLFragment;

/**
 * Helpers for building and querying Ant projects, file sets and tasks outside a build file.
 */
public class AntUtils {

    /**
     * Returns a fileSet rooted at the given directory that includes the patterns of the passed in patternSet.
     * @param antProject A project to be used for the fileSet object.
     * @param baseDir The base directory of the fileSet.
     * @param patternSet The patternSet object to be included into the resulting fileSet object.
     * @return A new fileSet object using the passed in project, directory and patternSet.
     */
    public static FileSet createFileSetFromPatternSet(Project antProject, File baseDir, PatternSet patternSet) {
        FileSet fs = new FileSet();

        fs.setProject(antProject);
        fs.setDir(baseDir);

        // The given pattern set's patterns are added to a nested pattern set of the new file set.
        final PatternSet includePS = fs.createPatternSet();
        includePS.addConfiguredPatternset(patternSet);

        return fs;
    }

    /**
     * Creates a fileSet for the given directory using a newly created Ant project.
     * @param dir The directory of the fileSet.
     * @param includes The include patterns, or null.
     * @param excludes The exclude patterns, or null.
     * @return A fileSet object for the given directory.
     */
    public static FileSet createFileSet(File dir, String includes, String excludes) {
        return createFileSet(createProject(), dir, includes, excludes);
    }

    /**
     * Creates a fileSet for the given directory.
     * @param antProject an Ant project to be used to initialize the fileSet.
     * @param dir The directory of the fileSet.
     * @param includes The include patterns, or null.
     * @param excludes The exclude patterns, or null.
     * @return A fileSet object for the given directory.
     */
    public static FileSet createFileSet(Project antProject, File dir, String includes, String excludes) {
        FileSet fileSet = new FileSet();
        fileSet.setProject(antProject);
        fileSet.setDir(dir);

        // With neither includes nor excludes set, the file set covers every file under dir except
        // Ant's default excludes.
        if ( includes != null ) {
            fileSet.setIncludes(includes);
        }

        if (excludes != null ) {
            fileSet.setExcludes(excludes);
        }

        return fileSet;
    }

    public static Project createProject() {
        Project project = new Project();
        // init must come before use: it loads the built-in task and type definitions and the
        // system properties.
        project.init();

        //setup logging to provide output to the console
        DefaultLogger antLogger = new DefaultLogger();
        antLogger.setOutputPrintStream(System.out);
        antLogger.setErrorPrintStream(System.err);
        antLogger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(antLogger);

        // Relative paths resolve against the JVM's current working directory.
        project.setBaseDir(new File("./"));
        ProjectHelper projectHelper = ProjectHelper.getProjectHelper();
        // ImportTask also requires a non-empty import stack, which normally holds the parsed build file.
        projectHelper.getImportStack().addElement(project.getBaseDir());
        // ImportTask looks up the project helper under this reference name and fails without it,
        // so importFile depends on this step.
        project.addReference("ant.projectHelper", projectHelper);

        return project;
    }

    /**
     * Determines whether any property prefixed by the specified value exists in this project.
     *
     * @param prefix a String value to be compared against all properties currently defined in this project.
     * @return True if any one of the properties in this project is prefixed by the specified value, false otherwise.
     */
    public static boolean isPropertyPrefixExist(Project project, String prefix) {
        // prefix must not be null. Matching ignores case, and an empty prefix returns true as soon
        // as the project has any property.
        final Map<String, Object> props = project.getProperties();
        for (final String key : props.keySet()) {
            if (StringUtils.startsWithIgnoreCase(key, prefix.trim())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Calls a static method of Project to check whether or not the value of the named property contains a value that
     * correpsonds to a "true" Boolean value.
     * @param project The Project instance extracts the specified property, converts it to a Boolean and returns the result.
     * @param name The name of the property that is to be converted to a Boolean value.
     * @return True if the property matching the specified name contains a String value that, when converted, results in a
     * true state. False otherwise.
     */
    public static boolean isPropertyTrue(Project project, String name) {
        boolean bool = false;
        if ( project == null ) {
            return false;
        }

        // Project.toBoolean accepts "true", "yes" and "on" in any case. Any other value, or no
        // value, gives false.
        String val = getPropertyUsingCamelCaseAlias(project, name);
        if (val != null) {
            bool = Project.toBoolean(val);
        }

        return bool;
    }

    /**
     * Look up the value of the property given its full name (dot notation) or, if not set, its name in camelCase.
     * @param project The Ant project to get the property from.
     * @param name The name of the desired property.
     * @return The value of the property, or null if neither name is set.
     */
    public static String getPropertyUsingCamelCaseAlias(Project project, String name) {
        // The dotted name wins over its alias. For example, "dp.master.password" falls back to
        // "dpMasterPassword".
        String val = project.getProperty(name);
        if (val == null) {
            val = project.getProperty(toCamelCase(name));
        }
        return val;
    }

    /**
     * Given a fully package-qualified class name, creates a new instance of that class.
     * @param className The fully package-qualified name of the class to create
     * @return An instance of the class.
     */
    public static <T> T instantiateClass(String className) {


        try
        {
            // Unchecked cast: a class of the wrong type fails with ClassCastException only where
            // the caller uses the result. The class needs an accessible no-argument constructor.
            Class<T> aClass = (Class<T>) Class.forName(className);
            T resultingObject = aClass.newInstance();
            return resultingObject;
        }
        catch (ClassNotFoundException e)
        {
            throw new BuildException("Error attempting to dynamically load a class", e);
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            throw new BuildException(e);
        }
    }

    /**
     * Transfers all system properties (accessible using System.getProperties()) into the passed-in Ant project instance.
     * @param project The Project to be used.
     */
    public static void addSystemPropertiesToProject(Project project) {
        Properties props = System.getProperties();

        // property references in the values are resolved against the project
        for ( Map.Entry<Object, Object> prop : props.entrySet() ) {
            // setProperty replaces existing project properties of the same name, except user
            // properties. Expansion sees only the properties set before this entry, and Properties
            // iteration order is unspecified.
            project.setProperty(prop.getKey().toString(), project.replaceProperties(prop.getValue().toString()));
        }
    }

    /**
     * Given a string in dot notation, convert it to camelCase.
     * @param name A string to be converted to mixed case.
     * NOTE: It results in all of the characters being lower case, and letters separated by a '.' being capitalized.
     * Each Character is examined in succession, first converted to lower case and then placed into a resulting string Builder, 2 exceptions:
     *    1) if the previous character is a '.', then it is converted to upper case.
     *    2) if the current character is a '.', then it is not placed into the resulting string Builder.
     * @return The name converted to mixed case.
     */
    public static String toCamelCase(String name) {
        name = name.toLowerCase();
        StringBuilder newName = new StringBuilder();
        // Any non-dot start value works here. A leading dot capitalises the first letter, so
        // ".a.b" gives "AB".
        char prevChar = '0';

        for (char c : name.toCharArray()) {
            if (prevChar =='.') {
                c = Character.toUpperCase(c);
            }
            // A run of dots acts as one: "a..b" gives "aB", because the upper-cased dot is still a
            // dot.
            if ( c != '.') {
                newName.append(c);
            }
            prevChar = c;
        }
        return newName.toString();
    }

    /**
     * Each upper-case letter after the first character starts a new segment, and all output is
     * lower case. "dpMasterPassword" gives "dp.master.password"; "URLPath" gives "u.r.l.path".
     */
    public static String camelCaseToDotNotation(String name)
    {
        StringBuilder newName = new StringBuilder();

        for ( char c : name.toCharArray() ) {
            if (Character.isUpperCase(c) && newName.length() > 0 ) {
                newName.append('.');
            }
            newName.append(c);
        }

        return newName.toString().toLowerCase();
    }

    /**
     * Reapplies the stored attributes of the task and its nested elements against the project, so
     * property references are resolved with their current values.
     */
    public static void reconfigureWithNested(Task task) {
        reconfigure(task.getRuntimeConfigurableWrapper(), task.getProject());
    }

    private static void reconfigure(RuntimeConfigurable runtimeConfigurable, Project project) {
        runtimeConfigurable.reconfigure(project);

        Enumeration<RuntimeConfigurable> children = runtimeConfigurable.getChildren();

        while(children.hasMoreElements()) {
            RuntimeConfigurable child = children.nextElement();

            // XMLFragment children are left as they are, and nothing below them is visited.
            if(!(child.getProxy() instanceof XMLFragment.Child))
                reconfigure(child, project);
        }
    }

    /**
     * Removes the 'namespace:' prefix from a task name.
     * @param taskName
     * @return task name without the prefix.
     */
    public static String removeTaskPrefix(String taskName) {
        String nameNoPrefix = taskName;
        // Only the first colon counts: "a:b:c" gives "b:c". A name without a colon is returned
        // unchanged.
        int i = taskName.indexOf(':');
        if (i >= 0) {
            nameNoPrefix = taskName.substring(i+1);
        }
        return nameNoPrefix;
    }

    /**
     * Imports a file into the specified Ant project.
     * @param project The project into which the file is to be imported.
     * @param fileToImport The file to be imported.
     */
    public static void importFile(Project project, String fileToImport) {
        ImportTask importTask = createImportTask(project, fileToImport);
        importTask.execute();
    }

    /**
     * Creates an ant task that can be used to import another file.
     * @param project An Ant project.
     * @param fileToImport a file to be imported.
     * @return an ImportTask instance setup for the purpose of importing the specified file.
     */
    private static ImportTask createImportTask(Project project, String fileToImport) {
        ImportTask task = new ImportTask();
        task.setTaskName("import");
        task.setFile(fileToImport);
        task.setProject(project);

        // ImportTask runs only as a top-level task, which it detects by an owning target with the
        // empty name.
        Target owningTarget = new Target();
        owningTarget.setName("");
        Location dummyLocation = new Location(".");
        // ImportTask resolves the file against its location, so a location must be set.
        task.setLocation(dummyLocation);

        task.setOwningTarget(owningTarget);

        return task;
    }
}
