/*
 * Builds a SendLogEvent action request whose child elements carry the log category, the lowercased
 * level name and the message text.
 */
package com.melvetia.dpbuddy.log;

import com.melvetia.dpbuddy.action.ActionCommand;

class LogMessageCommand extends ActionCommand {
    static final String DEFAULT_LOG_CATEGORY = "all";

    private static final String SEND_LOG_EVENT_ACTION = "SendLogEvent";
    LogMessageCommand(DPLogLevel level, String message, String category) {
        super(SEND_LOG_EVENT_ACTION);
        
        addActionChildElement("LogType", category);
        addActionChildElement("GenLogLevel", level.toString().toLowerCase());
        addActionChildElement("LogEvent", message);
    }
}
