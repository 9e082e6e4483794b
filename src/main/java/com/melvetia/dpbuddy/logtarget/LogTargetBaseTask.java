/*
 * Shared steps for the tasks that create a log target. A subclass calls prepTargetConfig with its
 * template resource, sets its own destination elements on the returned configuration, then passes
 * that configuration to executeImport. executeImport sends it to the device as an import and saves
 * the domain configuration if that is enabled. The annotated setters must run before these calls,
 * since only these calls read the options.
 */
package com.melvetia.dpbuddy.logtarget;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.config.DPConfiguration;
import com.melvetia.dpbuddy.dpimport.ImportCommand;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.List;

import org.kohsuke.args4j.Option;

public abstract class LogTargetBaseTask extends BaseDPBuddyTask {

    private String name;
    /**
     * When set, this file replaces the template resource as the XML source, and its absolute path
     * also names the imported input instead of log-target.xcfg.
     */
    private File configFile; // optional
    private String timestampFormat = "syslog";
    private boolean isFeedbackDetection = false;
    private boolean isDisabled = false;
    private String comments;
    
    //HOCON of the form, mgmt:debug,audit:notice,all:warning
    protected String hoconStr;

    @Option(name = "-name", required = true,
	    usage = "Name of the log target")
    public void setName(String name) {
	this.name = name;
    }

    @Option(name = "-targetConfigFile", usage = "Target configuration to import in xml/xcfg file, may contain variables (${}).")
    public void setTargetConfigFile(File configFile) {
        this.configFile = configFile;
    }

    @Option(name = "-levelInfo", required = true, 
	    usage = "List of category:level in HOCON format, e.g., all:notice, mgmt:info")
    public void setLevelInfo(String hoconStr) {
	this.hoconStr = hoconStr;
    }

    @Option(name = "-disabled", usage = "Create target in the disabled state. Defaults to false.", handler = BoolOptionHandler.class)
    public void setDisabled(boolean isDisabled) {
	this.isDisabled = isDisabled;
    }

    @Option(name = "-feedbackDetection", usage = "Turn on feedback detection. Defaults to false.", handler = BoolOptionHandler.class)
    public void setFeedbackDetection(boolean feedbackDetection) {
	isFeedbackDetection = feedbackDetection;
    }

    @Option(name = "-comments", usage = "Comments")
    public void setComments(String comments) {
	this.comments = comments;
    }

    @Option(name = "-timestampFormat", usage = "Timestamp format (syslog, zulu, Numeric)")
    public void setTimestampFormat(String timestampFormat) {
	this.timestampFormat = timestampFormat;
    }

    protected void appendLogTargetEvents(DPConfiguration targetConfig, Config levelInfoConfig) {
	List<LogTargetEvent> logTargetEvents = LogTargetEvent.fromConfig(levelInfoConfig);
	if (logTargetEvents.isEmpty()) {
	    throw new DPBuddyException("You must provide at least one category:level pair");
	}

	for (LogTargetEvent logTargetEvent : logTargetEvents) {
	    targetConfig.addChildElement(logTargetEvent.toXmlElement());
	}

    }

    protected DPConfiguration prepTargetConfig(String templateResouce) {
	// Parsed first, so a HOCON syntax error from the Typesafe parser stops the task before any
	// template is read.
	Config levelInfoConfig = ConfigFactory.parseString(hoconStr);

	XMLInput templateXml = null;

	// A user-supplied file takes precedence over the subclass template, and that input is named by
	// the file's absolute path rather than the resource path.
	if (configFile == null) {
	    templateXml = XMLInput.fromResource(templateResouce);
	} else {
	    templateXml = new XMLInput(configFile);
	    templateXml.setName(configFile.getAbsolutePath());
	}
	
	// Variables are substituted before the XML becomes a DPConfiguration, so every element set
	// below is applied to already resolved XML.
	templateXml.resolveVars(envPropSet.getPropExpressionEvaluator());

	DPConfiguration dpConfigOfLogTarget = new DPConfiguration(templateXml);
	dpConfigOfLogTarget.setName(name);

	dpConfigOfLogTarget.setOrAddElement("TimestampFormat", timestampFormat);

	// The two booleans map to device keywords: -disabled true gives mAdminState disabled, and an
	// unset feedback flag gives FeedbackDetection off.
	String adminState = isDisabled ? "disabled" : "enabled";
	dpConfigOfLogTarget.setOrAddElement("mAdminState", adminState);

	String feedbackDetection = isFeedbackDetection ?  "on" : "off";
	dpConfigOfLogTarget.setOrAddElement("FeedbackDetection", feedbackDetection);

	// UserSummary is only touched when comments were given; otherwise the value in the loaded XML
	// is left as it is.
	if (comments != null) {
	    dpConfigOfLogTarget.setOrAddElement("UserSummary", comments);
	}

	// Category levels go in last. An empty levelInfo list fails here, after the rest of the XML is
	// built but before anything is sent.
	appendLogTargetEvents(dpConfigOfLogTarget, levelInfoConfig);

	return dpConfigOfLogTarget;
    }

    protected void executeImport(DPConfiguration dpConfigOfLogTarget) {
	if (logger.isDebugEnabled()) {
	    logger.debug("Creating target using the following configuration:\n" +
		  dpConfigOfLogTarget.toXmlString());
	}

	ImportCommand importCommand = new ImportCommand();
	XMLInput xmlInput = dpConfigOfLogTarget.asXmlInput();
	String importFileName =
		(configFile != null ? configFile.getAbsolutePath() : "log-target.xcfg");
	xmlInput.setName(importFileName);
	importCommand.setFile(xmlInput);
	importCommand.execute(getDevice());

        saveDomainConfigIfEnabled();
    }

    protected String str(int num) {
	return String.valueOf(num);
    }

}
