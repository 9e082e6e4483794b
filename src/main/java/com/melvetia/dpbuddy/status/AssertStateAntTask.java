/*
 * Ant task that asserts that matching objects are in an operational state, and can also check that
 * they are active services. Options and nested elements collect include patterns, exclude
 * patterns, a name and class regex pair, the state and the domain patterns. executeDPTask adds the
 * project-wide ignore list to the exclusions, then configures and runs an
 * AssertOperationalStateCommand, which by default throws when any object is not in the state. With
 * -activeService and state UP, the objects found in that state are then passed to the service
 * status check.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;

/**
 * Assert that the matching objects are in the given state, 'up' by default.
 *
 */
public class AssertStateAntTask extends BaseDPBuddyTask {

    /**
     * Ant property holding a comma-separated pattern list that is excluded on every run, on top of
     * -exclude.
     */
    public static final String IGNORE_OBJECTS_PROP_NAME = "dp.status.ignore.objects";

    private List<DPObject> objects = new ArrayList<DPObject>();

    private List<DPObject> excludeObjects = new ArrayList<DPObject>();

    private OperationalState opStateToCheck = OperationalState.UP;

    /**
     * Combined with classPattern into one DPObject pattern; either one alone is enough, and the
     * other is then passed as null.
     */
    private String namePattern;

    private String classPattern;

    private boolean isActiveService = false;

    private String domainPatternsString;

    @Option(name = "-domainPatterns", aliases = "-domains",
            usage = "Comma-delimited list of regular expression patterns defining what domains to query. " +
                    "Use '.*' for all domains except the default. Use '.*,default' to include the default.")
    public void setDomainPatterns(String domainPatterns) {
        this.domainPatternsString = domainPatterns;
    }

    @Override
    protected String getDomainPatterns() {
        return domainPatternsString;
    }

    @Option(name = "-activeService",
            handler = ExplicitBooleanOptionHandler.class,
            usage = "Check active services")
    public void setActiveService(boolean isActiveService) {
        this.isActiveService = isActiveService;
    }

    @Option(name = "-state", usage = "Operational state to check. Allowed values are 'up' or 'down'. Defaults to 'up' ")
    public void setState(String opStateStr) {
        // fromString reports bad input as a DPBuddyException, which is rethrown as a
        // BuildException with the same message so that Ant reports it as a build error.
        try {
            opStateToCheck = OperationalState.fromString(opStateStr);
        }
        catch (DPBuddyException dpbe) {
            throw new BuildException(dpbe.getMessage());
        }
    }

    @Option(name = "-namePattern", aliases = "-name", usage = "Regular expression defining what object names to check.")
    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }

    @Option(name = "-classPattern", aliases = "-class", usage = "Regular expression defining what classes (types) to check.")
    public void setClassPattern(String classPattern) {
        this.classPattern = classPattern;
    }

    @Option(name = "-objects",
            usage = "Comma-delimited list of object patterns to check in the format 'class:name, class:name'.")
    public void setObjects(String includeObjectsList) {
        List<DPObject> objs = ObjectListParser.parsePatternList(includeObjectsList);
        objects.addAll(objs);
    }

    @Option(name = "-exclude",
            usage = "Comma-delimited list of object patterns to exclude from the check in the format 'class:name, class:name'.")
    public void setExclude(String excludeObjectsList) {
        List<DPObject> objs = ObjectListParser.parsePatternList(excludeObjectsList);
        excludeObjects.addAll(objs);
    }

    /**
     * This is called by the Ant framework for the nested object elements
     *
     * @param object
     */
    public void addObject(DPObject object) {
        objects.add(object);
    }

    @Override
    public void executeDPTask() throws BuildException {
        AssertOperationalStateCommand command = new AssertOperationalStateCommand(opStateToCheck);

        // Read when the task runs, not when the options are set; each run appends this list to
        // excludeObjects.
        String globalIgnoreList = getProject().getProperty(IGNORE_OBJECTS_PROP_NAME);

        if (globalIgnoreList != null) {
            List<DPObject> objs = ObjectListParser.parsePatternList(globalIgnoreList);
            excludeObjects.addAll(objs);
        }

        // At most one pattern comes from the regex options. With neither set, only -objects and
        // nested objects apply, and if those are empty too the command checks every object.
        if (namePattern != null || classPattern != null) {
            command.addObjectPattern(new DPObject(classPattern, namePattern));
        }

        command.addObjectPatterns(objects);
        command.setExcludePatterns(excludeObjects);
        OperationalStateResponse opStateResponse = command.execute(getDevice());

        // Runs only for an UP check where some object passed. The command was left to throw on
        // failures, so reaching this point means every checked object is up.
        if (opStateToCheck == OperationalState.UP && isActiveService
                && opStateResponse.getObjectsInState().size() > 0) {

            logger.info("Checking status of services");

            checkActiveService(opStateResponse.getObjectsInState());
        }
    }

    private void checkActiveService(Set<ObjectStatus> objectStatuses) {
        ServiceStatusCommand serviceStatusCommand = new ServiceStatusCommand();
        ServiceStatusResponse serviceStatusResponse = serviceStatusCommand.execute(getDevice());

        serviceStatusResponse.validateObjectsAreActiveServices(objectStatuses);
    }
}
