package com.melvetia.hocon;

import com.melvetia.antutil.AntCommonsLogger;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 *
 * This task loads HOCON from Ant script as a property provider to be used subsequently via Ant property variables,
 * for instance '${petDetails.name}'.
 *
 */
public class HoconTextAntTask extends Task {
    private String hoconStr = "";

    public void setText(String text) {
        this.hoconStr = text;
    }

    public void addText(String hoconText) {
        // Ant properties in nested text are expanded before parsing. Placeholders Ant does not
        // know are left in place for HOCON substitution.
        hoconStr += getProject().replaceProperties(hoconText);
    }

    public HoconTextAntTask() {
        // In case we're called from the commandline, init logger
        AntCommonsLogger.init("com.melvetia");
    }

    @Override
    public void execute() throws BuildException {
        BaseDPBuddyTask.setUpLogging(getProject());
        if (hoconStr == null || hoconStr.trim().isEmpty()) {
            throw new BuildException("You must provide 'text' attribute containing configuration");
        }
        try {
            // The text is merged with configs loaded earlier and takes precedence over them on
            // shared keys.
            HoconAntUtils.addConfig(getProject(), hoconStr);
        } catch (Exception e) {
            if (e instanceof BuildException) {
                throw (BuildException) e;
            } else {
                // HOCON syntax errors in the text arrive here and are reported as a build failure.
                throw new BuildException(e.getMessage(), new DPBuddyException(e));
            }
        } finally {
            AntCommonsLogger.deregister();
        }
    }
}
