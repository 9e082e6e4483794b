/*
 * Sets the device's logging level by sending a SetLogLevel action with a LogLevel parameter.
 */
package com.melvetia.dpbuddy.log;

import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class SetLogLevelAntTask extends BaseDPBuddyTask {

    private String levelStr;

    @Option(name = "-level", required = true, usage = "Log entry's severity level, one of the following: EMERG, ALERT, CRITIC, ERROR, WARN, NOTICE, INFO, DEBUG.")
    public void setLevel(String level) {
        this.levelStr = level;
    }

    @Override
    public void executeDPTask() throws BuildException {
        // Parsing first means level text that fromString cannot parse fails here, before any
        // request is sent.
        DPLogLevel level = DPLogLevel.fromString(levelStr);
        ActionCommand actionCommand = new ActionCommand();
        // The level is sent in lower case; for example, a level whose name prints as WARN is sent
        // as "warn".
        actionCommand.addAction("SetLogLevel", "LogLevel", level.toString().toLowerCase());
        executeRequest(actionCommand);
    }

}
