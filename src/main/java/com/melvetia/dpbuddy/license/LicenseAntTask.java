/*
 * An Ant task that only validates the license: execute binds logging to the project, loads
 * properties, runs the validation and turns a LicenseException into a BuildException.
 */
package com.melvetia.dpbuddy.license;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.antutil.LoggerConfiguration;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.ant.ExtensionInitializer;

import org.apache.tools.ant.BuildException;

public class LicenseAntTask extends BaseDPBuddyTask {
    


    @Override
    public void execute() throws BuildException {
        extensionInitializer = new ExtensionInitializer(getProject());
        AntCommonsLogger.setProject(getProject());
        AntCommonsLogger.setLoggerConfiguration(LoggerConfiguration.GRADLE_CONFIG);
        initProperties(extensionInitializer.instantiatePropRepository());
        
        try {
            validateLicense();
        } catch (LicenseException le) {
            throw new BuildException(le.getMessage(), le);
        } finally {
            // Runs on success and failure alike, so the logger is never left bound to the project.
            AntCommonsLogger.deregister();
        }
    }

    /**
     * Empty because execute does all the work itself.
     */
    @Override
    protected void executeDPTask() {
    }

}
