package com.melvetia.hocon;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.util.HoconUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;

/**
 * Utility methods for working with Hocon configuration
 */
public class HoconAntUtils {

    /**
     * Reference id under which the single provider for a project is stored.
     */
    private static final String HOCON_PROP_PROVIDER_REF_NAME = "com.melvetia.hocon.HoconAntPropertyProvider";

    /**
     * Add configuration from a file to the current project
     *
     * @param project the {@link Project} to add the configuration to
     * @param file    the configuration file to add to the project
     */

    public static void addConfig(Project project, File file) {
        // The file extension selects the syntax; without an extension, Typesafe Config tries the
        // known extensions.
        addConfig(project, ConfigFactory.parseFileAnySyntax(file));
    }

    /**
     * Add configuration from a string to the current project
     *
     * @param project   the {@link Project} to add the configuration to
     * @param hoconStr the configuration to add to the project
     */
    public static void addConfig(Project project, String hoconStr) {
        addConfig(project, ConfigFactory.parseString(hoconStr));
    }

    public static void setEnvironmentPrefix(Project project, String prefix) {
        try {
            // Resolving the configuration again under the new prefix can throw Typesafe Config
            // exceptions, which are turned into BuildExceptions here.
            getProjectPropertyProvider(project).setEnvironmentPrefix(prefix);
        } catch (Exception e) {
            if (e instanceof BuildException) {
                throw (BuildException) e;
            } else {
                // The message is kept on the BuildException for Ant's output, and the original
                // exception stays in the cause chain.
                throw new BuildException(e.getMessage(), new DPBuddyException(e));
            }
        }
    }

    public static void setScope(Project project, String scopePath) {
        getProjectPropertyProvider(project).setScope(scopePath);
    }

    public static void pushConfig(Project project, Config config) {
        getProjectPropertyProvider(project).pushConfig(config);
    }

    public static void popConfig(Project project) {
        getProjectPropertyProvider(project).popConfig();
    }

    public static Config getConfig(Project project) {
        return getProjectPropertyProvider(project).getCurrentConfig();
    }

    public static void addConfig(Project project, Config config) {
        getProjectPropertyProvider(project).addConfig(config);
    }


    /**
     * Gets the {@link HoconAntPropertyProvider} for the given project. If it doesn't exist, a new one is added to the
     * project and returned (so this method will never return null).
     *
     * @param project the project to get the property provider from
     * @return the property provider for the project, will be non-null
     */
    public static HoconAntPropertyProvider getProjectPropertyProvider(Project project) {
        // add the property provider to the project to handle all those ${<property>} calls
        Object propProviderObj = project.getReference(HOCON_PROP_PROVIDER_REF_NAME);
        HoconAntPropertyProvider propProvider;
        // Reuses the stored provider so configuration added earlier in the build is kept.
        if (propProviderObj != null) {
            propProvider = (HoconAntPropertyProvider) propProviderObj;
        } else {
            propProvider = new HoconAntPropertyProvider();
            project.addReference(HOCON_PROP_PROVIDER_REF_NAME, propProvider);
        }

        // add the property evaluator since it might have been removed and overwritten by another property
        // evaluator
        PropertyHelper propertyHelper = PropertyHelper.getPropertyHelper(project);
        propertyHelper.add(propProvider);
        return propProvider;
    }

    public static void copyToProject(Project fromProject, Project toProject) {
        HoconAntPropertyProvider provider = getProjectPropertyProvider(fromProject);
        // The same instance is shared, so scope, push and pop calls in either project affect both.
        toProject.addReference(HOCON_PROP_PROVIDER_REF_NAME, provider);
        PropertyHelper propertyHelper = PropertyHelper.getPropertyHelper(toProject);
        // Without this, ${...} in the target project would not be resolved through the shared
        // provider.
        propertyHelper.add(provider);
    }

    public static List<DPObject> configToDPObjectList(Config config) {
        // One DPObject per name/value pair, in list order; an empty config gives an empty list.
        List<Pair<String, String>> objectTuples = HoconUtils.configToNameStringValueList(config);
        List<DPObject> dpObjects = new ArrayList<DPObject>();
        for (Pair<String, String> objectTuple : objectTuples) {
            dpObjects.add(new DPObject(objectTuple));
        }

        return dpObjects;
    }
}
