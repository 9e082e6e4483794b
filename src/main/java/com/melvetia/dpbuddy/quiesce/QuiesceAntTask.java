/*
 * Ant and command-line task that collects object selection options and runs a quiesce or unquiesce
 * on the matching objects. The setters fill the include and exclude pattern lists, the timeout and
 * the disabled-object flag. executeDPTask then picks the action from the task name, hands all
 * settings to a QuiesceUnquiesceObjectsCommand and runs it through executeRequest from the base
 * class.
 */
package com.melvetia.dpbuddy.quiesce;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Task for quiesce/unquiesce operations.
 *
 */
public class QuiesceAntTask extends BaseDPBuddyTask {

    /**
     * Include patterns accumulate: setObjects and addObject both append, so repeated calls add to
     * the list instead of replacing it.
     */
    private List<DPObject>  objects = new ArrayList<DPObject>();
    private List<DPObject>  excludeObjects = new ArrayList<DPObject>();
    /**
     * Stays null when not supplied, and the command then falls back to the action's minimum
     * timeout.
     */
    private Integer timeout;
    private String          namePattern;
    private String          classPattern;
    /**
     * Defaults to true, so disabled objects are skipped unless the option turns this off.
     */
    private boolean         ignoreDisabled = true;

    @Option(name = "-timeout", usage="Time, in seconds, to wait for all objects to reach the desired operational state.")
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    @Option(name = "-namePattern", aliases = {"-name"}, usage = "Regular expression defining object names to quiesce/unquiesce")
    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }

    @Option(name = "-classPattern", aliases = {"-class"}, usage = "Regular expression defining what classes (types) to quiesce/unquiesce")
    public void setClassPattern(String classPattern) {
        this.classPattern = classPattern;
    }

    @Option(name = "-objects", usage = "Comma-delimited list of object patterns to quiesce/unquiesce in the format 'classPatter:namePattern, classPatter:namePattern'.")
    public void setObjects(String includeObjectsList) {
        List<DPObject> objs = ObjectListParser.parsePatternList(includeObjectsList);
        objects.addAll(objs);
    }

    @Option(name = "-exclude", usage = "Comma-delimited list of object patterns to exclude in the format 'classPatter:namePattern, classPatter:namePattern'.")
    public void setExclude(String excludeObjectsList) {
        List<DPObject> objs = ObjectListParser.parsePatternList(excludeObjectsList);
        excludeObjects.addAll(objs);
    }

    @Option(name = "-ignoreDisabled", usage = "Do not quiesce/unquiesce disabled objects, defaults to true", handler = BoolOptionHandler.class)
    public void setIgnoreDisabled(boolean ignoreDisabled) {
        this.ignoreDisabled = ignoreDisabled;
    }

    /**
     * Used by Ant task to add an object to the list of objects to quiesce/unquiesce.
     *
     * @param object    New object to add
     */
    public void addObject(DPObject object) {
        objects.add(object);
    }

    @Override
    public void executeDPTask() throws BuildException {

        QuiesceAction quiesceAction = QuiesceAction.QUIESCE;
        // Any task name containing "unquiesce" in any letter case selects UNQUIESCE, for example
        // "dp.Unquiesce". Every other name, including plain "quiesce", keeps QUIESCE.
        if (getTaskName().toLowerCase().contains(QuiesceAction.UNQUIESCE.toString().toLowerCase())) {
            quiesceAction = QuiesceAction.UNQUIESCE;
        }
        QuiesceUnquiesceObjectsCommand quiesceCommand = new QuiesceUnquiesceObjectsCommand(quiesceAction, timeout);
        quiesceCommand.setIgnoreDisabled(ignoreDisabled);
        quiesceCommand.addObjectPatterns(objects);
        quiesceCommand.setExcludePatterns(excludeObjects);
        // The single class/name pair is added only when at least one part is given; the missing
        // part is passed as null.
        if (namePattern != null || classPattern != null) {
            quiesceCommand.addObjectPattern(new DPObject(classPattern, namePattern));
        }
        executeRequest(quiesceCommand);
    }
}
