package com.melvetia.hocon;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 *
 * This task loads a HOCON file as a property provider to be used subsequently via Ant property variables - like
 * '${complexObject.complexProp}' will retrieve the property 'complexProp' from the object 'complexObject'.
 *
 */
public class HoconFileAntTask extends Task {
    private File file;

    public HoconFileAntTask() {
        // In case we're called from the commandline, init logger
        AntCommonsLogger.init("com.melvetia");
    }

    /**
     * A missing file fails the build unless this is set to false.
     */
    private boolean isRequired = true;

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * A switch that determines if missing config should be treated as an error. By default it is set to true
     *
     * @param required
     */
    public void setRequired(boolean required) {
        this.isRequired = required;
    }

    @Override
    public void execute() throws BuildException {
        BaseDPBuddyTask.setUpLogging(getProject());

        try {
            Log logger = LogFactory.getLog(getClass());

            if (file == null) {
                throw new BuildException("You must provide 'file' attribute, which is a path to the config file");
            }
            // A missing optional file leaves the config unchanged and is logged at debug level
            // only.
            if (!file.exists()) {
                if (isRequired) {
                    throw new BuildException("Config file " + file.getAbsolutePath() + " does not exist");
                } else {
                    logger.debug(String.format("Config file %s was not found", file.getAbsolutePath()));
                    return;
                }
            }

            try {
                logger.debug("Loading configuration file from " + file.getAbsolutePath());
                // The file adds to configs loaded earlier and takes precedence over them on shared
                // keys.
                HoconAntUtils.addConfig(getProject(), file);
            } catch (Exception e) {
                // Parse failures arrive as library exceptions and are wrapped so Ant reports a
                // build failure.
                if (e instanceof BuildException) {
                    throw (BuildException) e;
                } else {
                    throw new BuildException(e.getMessage(), new DPBuddyException(e));
                }
            }
        } finally {
            // Deregistering in finally covers validation failures and the early return as well.
            AntCommonsLogger.deregister();
        }
    }
}
