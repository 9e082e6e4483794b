/*
 * Ant task that picks the environment prefix used to resolve properties. execute checks the prefix
 * and may replace it with the value of the project property it names. setUpPropertyProvider then
 * keeps the first comma-separated entry and looks up or creates a PropertyEvaluator held as a
 * project reference. It registers that evaluator with Ant's PropertyHelper, sets its selector and
 * passes the prefix to HoconAntUtils. The static helpers let other code set or read the prefix
 * without declaring the task.
 */
package com.melvetia.environment;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.hocon.HoconAntUtils;
import com.melvetia.util.AntUtils;
import com.melvetia.util.HoconUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;

public class EnvironmentAntTask extends Task {
    /**
     * Joined with '_' and the provider class name to form the project reference key, so each
     * provider class has one shared instance per project.
     */
    private static final String EVALUATOR_REF_NAME = "com.melvetia.PropertyProvider";
    public static final String DEFAULT_PROVIDER_CLASS_NAME = PrefixedPropertyProvider.class.getName();

    private String providerClass = DEFAULT_PROVIDER_CLASS_NAME;
    private String prefix;

    /**
     * Runs the same setup as execute with the default provider class; exceptions other than
     * BuildException are wrapped in a BuildException whose cause is a DPBuddyException.
     */
    public static void setEnvironmentPropertyProvider(Project project, String envPrefix) {
        EnvironmentAntTask envTask = new EnvironmentAntTask();
        envTask.setProject(project);
        envTask.setPrefix(envPrefix);
        try {
            envTask.setUpPropertyProvider();
        } catch (Exception e) {
            if (e instanceof BuildException) {
                throw (BuildException) e;
            }
            throw new BuildException(e.getMessage(), new DPBuddyException(e));
        }
    }

    /**
     * Reads the selector of the provider stored under the default class's key; returns null when
     * no such reference exists or it holds another type.
     */
    public static String getCurrentEnvPrefix(Project project) {
        String evaluatorRefName = EVALUATOR_REF_NAME + "_" + DEFAULT_PROVIDER_CLASS_NAME;
        Object providerObj = project.getReference(evaluatorRefName);
        if ((providerObj != null) && (providerObj instanceof PrefixedPropertyProvider)) {
            PrefixedPropertyProvider provider = (PrefixedPropertyProvider) providerObj;
            return provider.getSelector();
        }
        return null;
    }

    public EnvironmentAntTask() {
        AntCommonsLogger.init("com.melvetia");
    }

    public void setPrefix(String envPrefix) {
        this.prefix = envPrefix;
    }

    /**
     * Same field as setPrefix, so the task accepts either a name or a prefix attribute.
     */
    public void setName(String envName) {
        this.prefix = envName;
    }

    public void setProviderClass(String providerClass) {
        this.providerClass = providerClass;
    }


    @Override
    public void execute() throws BuildException {
        BaseDPBuddyTask.setUpLogging(getProject());

        if (prefix == null) {
            throw new BuildException("Environment prefix is required");

        }
        // The prefix may name a property, e.g. prefix 'envs' with property envs='dev,test'
        // switches the prefix to 'dev,test', which setUpPropertyProvider narrows to 'dev'; values
        // without a comma, or with braces (HOCON text), leave the prefix unchanged.
        String envPrefixVarValue = getProject().getProperty(prefix);
        if (envPrefixVarValue != null && envPrefixVarValue.contains(",") && !isHoconConfig(envPrefixVarValue)) {
            getProject().log("Environment is pointing to the variable. The environment will be set to the value of this variable, which is " + envPrefixVarValue, Project.MSG_VERBOSE);
            setPrefix(envPrefixVarValue);
        }

        // The logger set up in the constructor is deregistered even when setup throws.
        try {
            setUpPropertyProvider();
        } finally {
            // De-register Ant task commons logger
            AntCommonsLogger.deregister();
        }
    }

    private boolean isHoconConfig(String configStr) {
        return StringUtils.containsAny(configStr, new char[] { '{', '}' });
    }

    /**
     * A blank prefix counts as valid; otherwise it must be an existing path in the project's HOCON
     * config or, failing that, a property-name prefix when followed by a dot, e.g. 'dev.'.
     */
    public static boolean isEnvironmentPrefixValid(Project project, String prefix) {
        if (StringUtils.isBlank(prefix)) {
            return true;
        }

        // 1. Check if prefix is a valid path in a HOCON config
        boolean isValid = HoconUtils.isPathValidAndExists(HoconAntUtils.getConfig(project), prefix);

        // 2. Check if prefix exists in Ant properties
        if (!isValid) {
            isValid = AntUtils.isPropertyPrefixExist(project, prefix + ".");
        }
        return isValid;
    }

    public void setUpPropertyProvider() {
        // Only the selected prefix is trimmed; the check below tests the original string, so '${'
        // or '}' anywhere in a multi-environment list rejects it.
        String cleanedUpPrefix = getFirstPrefixIfMultiEnv(getProject(), prefix);
        if (cleanedUpPrefix != null) {
            cleanedUpPrefix = cleanedUpPrefix.trim();
        }

        if (StringUtils.containsAny(prefix, "${", "}")) {
            throw new BuildException(String.format("Environment prefix '%s' contains unresolved variables", prefix));
        }

        getProject().log("Setting environment prefix to '" + cleanedUpPrefix + "'", Project.MSG_VERBOSE);

        PropertyHelper.PropertyEvaluator provider = obtainPropertyProvider();
        // Only PrefixedPropertyProvider instances get the selector here; another provider class is
        // still created and registered.
        if (provider instanceof PrefixedPropertyProvider) {
            ((PropertyProvider) provider).setSelector(cleanedUpPrefix);
        }
        HoconAntUtils.setEnvironmentPrefix(getProject(), cleanedUpPrefix);
    }

    private PropertyHelper.PropertyEvaluator obtainPropertyProvider() {
        // An existing provider is reused so repeated tasks update one evaluator; otherwise one is
        // instantiated by class name and stored under the key.
        String evaluatorRefName = EVALUATOR_REF_NAME + "_" + providerClass;
        Object providerObj = getProject().getReference(evaluatorRefName);
        PropertyHelper.PropertyEvaluator provider = null;
        if ((providerObj != null) && (providerObj instanceof PropertyHelper.PropertyEvaluator)) {
            provider = (PropertyHelper.PropertyEvaluator) providerObj;
        } else {
            getProject().log("Setting property provider to: " + providerClass, Project.MSG_VERBOSE);
            provider = (PropertyHelper.PropertyEvaluator) AntUtils.instantiateClass(providerClass);
            getProject().addReference(evaluatorRefName, provider);
        }

        // Runs on every call, including when the provider was reused.
        addToPropertyHelper(provider, getProject());
        return provider;
    }

    private void addToPropertyHelper(PropertyHelper.PropertyEvaluator provider, Project project) {
        PropertyHelper propertyHelper = PropertyHelper.getPropertyHelper(project);
        propertyHelper.add(provider);
    }


    /**
     * Keeps the first element after splitting on the whole separator, e.g. 'dev,test' yields 'dev'
     * and logs that only 'dev' is used.
     */
    private static String getFirstPrefixIfMultiEnv(Project project, String prefix) {

        String multiEnvSeparator = ",";
        if (prefix.contains(multiEnvSeparator)) {
            String[] envPrefixes = StringUtils.splitByWholeSeparator(prefix, multiEnvSeparator);
            String selectedPrefix = envPrefixes[0];
            project.log(String.format("Muliple environment prefixes '%s' were passed to the 'environment' task. The prefix '%s' will be used",
                    prefix, selectedPrefix));
            return selectedPrefix;
        }
        return prefix;
    }

}
