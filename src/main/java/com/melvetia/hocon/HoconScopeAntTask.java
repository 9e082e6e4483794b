package com.melvetia.hocon;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 *
 * Sets up scope (or prefix) for all properties to be resolved from. So if scope is set to 'aws.production.config' then
 * property 'petDetails.name' will be searched as 'aws.production.config.petDetails.name' first. The separator is '.'.
 *
 */
public class HoconScopeAntTask extends Task {
    private String scopePath;

    public void setScopePath(String scope) {
        this.scopePath = scope;
    }

    public HoconScopeAntTask() {
        // In case we're called from the commandline, init logger
        AntCommonsLogger.init("com.melvetia");
    }

    @Override
    public void execute() throws BuildException {
        BaseDPBuddyTask.setUpLogging(getProject());
        if (scopePath == null) {
            throw new BuildException("You must provide 'scopePath' attribute");
        }
        try {
            // The scope is applied to the base config. The next config load or environment change
            // rebuilds the base and drops it.
            HoconAntUtils.setScope(getProject(), scopePath);
        } catch (Exception e) {
            if (e instanceof BuildException) {
                throw (BuildException) e;
            } else {
                // Non-Build exceptions, such as a scope path that is not an object, are wrapped so
                // Ant reports them as build failures.
                throw new BuildException(e.getMessage(), new DPBuddyException(e));
            }
        } finally {
            AntCommonsLogger.deregister();
        }
    }
}
