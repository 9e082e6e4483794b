package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.util.AntUtils;

import org.apache.commons.logging.Log;
import org.apache.tools.ant.Project;

/**
 * Sends transform messages either to the Ant project log or to the commons logger, depending on
 * the verbose flag or the dp.verbose.transform property.
 */
public class TransformLogger {

    private boolean isVerbose = false;
    private Project project;
    private Log logger;
    public static final String VERBOSE_TRANSFORM_PROP = "dp.verbose.transform";

    public TransformLogger(Project project, Log logger) {
        this(logger);
        this.project = project;
    }

    public TransformLogger(Log logger) {
        this.logger = logger;
    }

    public void setVerbose(boolean isVerbose) {
        this.isVerbose = isVerbose;
    }

    public boolean isVerbose() {
        return isVerbose;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    private boolean isVerboseLogging() {
        // the project information is sometimes not available which is why we also use the global isVerbose flag
        return isVerbose || AntUtils.isPropertyTrue(project, VERBOSE_TRANSFORM_PROP);
    }

    protected void log(String msg, Object... args) {
        // Formatting happens before the level check, so a bad format string fails even when the
        // message would only be logged at debug.
        String completeMsg = String.format(msg, args);
        if (isVerboseLogging()) {
            // if no project was injected and we're asking for verbose information,
            // just use info logging on the logger
            if (project != null) {
                project.log(completeMsg, determineInfoLogLevel(project));
            } else {
                logger.info(completeMsg);
            }
        } else {
            logger.debug(completeMsg);
        }
    }

    /**
     * Under Gradle logging the message is sent at WARN instead of INFO; otherwise it is sent at
     * INFO.
     */
    private int determineInfoLogLevel(Project project) {
        int antLogLevel = Project.MSG_INFO;
        if (BaseDPBuddyTask.isGradleLogging(project)) {
            antLogLevel = Project.MSG_WARN;
        }
        return antLogLevel;
    }
}
