/*
 * Sets the device's log level with a single SetLogLevel action. The -level text is parsed into a
 * DPLogLevel, and the lower-cased string form of that level becomes the LogLevel parameter sent
 * through executeRequest.
 */
package com.melvetia.dpbuddy.logtarget;

import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.log.DPLogLevel;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class SetLogLevelAntTask extends BaseDPBuddyTask {

    private String levelStr;
    
    @Option(name = "-level", required = true,
	    usage = "Log entry's severity level, one of the following: EMERG, ALERT, CRITIC, ERROR, WARN, NOTICE, INFO, DEBUG.")
    public void setLevel(String level) {
	levelStr = level;
    }

    @Override
    public void executeDPTask() throws BuildException {
	DPLogLevel level = DPLogLevel.fromString(levelStr);
	
	ActionCommand actionCommand = new ActionCommand();
	actionCommand.addAction("SetLogLevel", "LogLevel",
		level.toString().toLowerCase());
	executeRequest(actionCommand);
    }  
    
}
