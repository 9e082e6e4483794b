/*
 * Writes one message to the device log with a chosen severity level and log category. It is
 * configured from Ant attributes, nested text or command-line options, then sent as a single
 * LogMessageCommand request.
 */
package com.melvetia.dpbuddy.log;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;

import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class LogAntTask extends BaseDPBuddyTask {

    /**
     * WARN and the "all" category apply when no option sets them.
     */
    private String level = DPLogLevel.WARN.toString();
    private String message = "";
    private String category = "all";

    @Option(name = "-level", usage = "Log entry's severity level, one of the following: EMERG, ALERT, CRITIC, ERROR, WARN, NOTICE, INFO, DEBUG. "
            + "Defaults to WARN.")
    public void setLevel(String level) {
        this.level = level;
    }

    @Option(name = "-message", required = true, usage = "Message to log.")
    public void setMessage(String message) {
        this.message = message;
    }

    @Option(name = "-category", usage = "DataPower log category. You can find the list of all categories under "
            + "Administration/Miscellaneous/Configure Log Category in WebGUI. Defaults to 'all'.")
    public void setCategory(String category) {
        this.category = category;
    }

    //Ant calls this for text nested inside the task element 
    public void addText(String msg) {
        // Nested text has Ant properties expanded and is appended to any -message value. The
        // message starts as "", so the first append does not produce "null".
        message += getProject().replaceProperties(msg);
    }

    @Override
    public void executeDPTask() throws BuildException {
        // fromString turns the level text into a DPLogLevel before the command is built.
        LogMessageCommand logMessageCommand = new LogMessageCommand(DPLogLevel.fromString(level), message, category);
        executeRequest(logMessageCommand);
        logger.debug("Logged message " + message + " on the device with the level " + level);
    }

}
