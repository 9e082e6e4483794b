/*
 * Ant task that checks that the matching objects on the device are among its active services.
 * Include patterns come from -objects and nested object elements, and exclusions come from
 * -exclude. executeDPTask validates that patterns were given, resolves the patterns to existing
 * objects through fetchExistingObjects, fetches the service list with ServiceStatusCommand, and
 * passes the matched objects to validateObjectsAreActiveServices.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class AssertActiveServiceAntTask extends BaseDPBuddyTask {

    private List<DPObject> objects = new ArrayList<DPObject>();

    private List<DPObject> excludeObjects = new ArrayList<DPObject>();


    @Option(name = "-objects", usage = "Comma-delimited list of object patterns to check in the format 'class:name, class:name'.")
    public void setObjects(String includeObjectsList) {
        // Appends rather than replaces, so repeated options and nested elements add up into one
        // pattern list.
        List<DPObject> objs = ObjectListParser.parsePatternList(includeObjectsList);
        objects.addAll(objs);
    }

    @Option(name = "-exclude", usage = "Comma-delimited list of object patterns to exclude from the check in the format 'class:name, class:name'.")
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
        // Validation happens before any device request, so a problem it reports stops the task
        // without contacting the device.
        validator.validateRequiredNested(objects, "object");

        validator.throwIfErrors();

        logger.info("Querying the device to get the list of objects to check ...");

        // Patterns are resolved against the device first, so only objects that exist there are
        // checked.
        Set<ObjectStatus> matchingObjects = getDevice().fetchExistingObjects(objects, excludeObjects);
        ServiceStatusCommand serviceStatusCommand = new ServiceStatusCommand();
        ServiceStatusResponse serviceStatusResponse = serviceStatusCommand.execute(getDevice());
        serviceStatusResponse.validateObjectsAreActiveServices(matchingObjects);

        logger.info("All objects were found in the list of active services");
    }
}
