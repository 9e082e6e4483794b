/*
 * Changes the category levels of log targets already on the device. It queries for objects of
 * class LogTarget whose names match the given regular expression. For each match it builds one
 * MODIFY configuration whose LogEvents come from the levelInfo HOCON, and it sends them all in a
 * single ConfigCommand. In dry-run mode the matches are logged and the command is still built, but
 * nothing is sent, audited or saved.
 */
package com.melvetia.dpbuddy.logtarget;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.config.ConfigCommand;
import com.melvetia.dpbuddy.config.DPConfiguration;
import com.melvetia.dpbuddy.status.ObjectStatus;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom2.Element;
import org.kohsuke.args4j.Option;

public class UpdateLogTargetLevelTask extends BaseDPBuddyTask {
    
    private String namePattern;
    public UpdateLogTargetLevelTask() {
	isValidateAttr = true;
    }
    
    /**
     * No option sets this, so the query always targets class LogTarget.
     */
    private String classPattern = "LogTarget";
    private String hoconStr;
    
    @Option(name = "-namePattern", aliases="-name",
            required = true,
	    usage = "Regular expression defining the names of the log targets to modify")
    public void setNamePattern(String namePattern) {
	this.namePattern = namePattern;
    }

    public void setName(String namePattern) {
        this.namePattern = namePattern;
    }

    @Option(name = "-levelInfo", required = true, 
	    usage = "List of category:level in HOCON format, e.g., all:notice, mgmt:info")
    public void setLevelInfo(String hoconStr) {
        this.hoconStr = hoconStr;
    }

    private boolean isDryRun = false;

    @Option(name = "-dryRun", handler = BoolOptionHandler.class, 
	    usage = "Do not update anything, just print the matched objects.")
    public void setDryRun(boolean isDryRun) {
	this.isDryRun = isDryRun;
    }

    @Override
    public void executeDPTask() throws BuildException {
	// namePattern is filled by -namePattern, its -name alias, or the plain setName setter; this
	// check runs before any device query.
	if (namePattern == null) {
	    throw new BuildException("You must provide namePattern");
	}
	
	if (isDryRun) {
	    logger.info("Executing in 'dry-run' mode, no changes will be made");
	}
	
	// Parsed once and reused for every matched object, so a malformed string fails here before the
	// device is queried.
	Config modifications = ConfigFactory.parseString(hoconStr);

	DPObject pattern = new DPObject(classPattern, namePattern);

	logger.info("Querying the device to determine what objects to modify");
	Set<ObjectStatus> objectsToModify = getDevice().fetchObjects(pattern, true);

	logger.info(String.format("The following objects will be updated:\n%s", 
		DPObject.objectListToString(objectsToModify)));

	ConfigCommand.ConfigOperation op = ConfigCommand.ConfigOperation.MODIFY;
	ConfigCommand configCommand = new ConfigCommand(op);
	// Each match gets its own element named after its class; for example, a LogTarget called
	// app-log becomes a LogTarget element with name=app-log that holds the LogEvents children.
	for (ObjectStatus dpObj : objectsToModify) {
	    DPConfiguration dpConfiguration =
		    buildDpConfiguration(dpObj.getClazz(), dpObj.getName(), modifications);
	    configCommand.addConfiguration(dpConfiguration);
	}

	// No matches leave the command empty, which fails with Invalid config, in dry-run mode too.
	if (configCommand.isEmpty()) {
	    throw new BuildException("Invalid config");
	}

	if (logger.isDebugEnabled() && isDryRun) {
	    logger.debug("Updating log level using the following configuration:\n" + 
		    configCommand.toXmlString());
	}

	// Auditing and saving follow only after executeRequest returns, and the audit handler may be
	// absent.
	if (!isDryRun) {
	    executeRequest(configCommand);
	    
	    AuditEvent auditEvent = createAuditEvent("updateLevel");
	    auditEvent.setObjects(objectsToModify);
	    
	    if (auditEventHandler != null) {
		auditEventHandler.handleAuditEvent(auditEvent, getDevice());
	    }
	    
	    saveDomainConfigIfEnabled();
	}
    }

    private DPConfiguration buildDpConfiguration(String clazz,
	    String objectName, Config catLevelConfig) {
	// Rebuilds the event list for every object, so an empty levelInfo throws on the first match;
	// each category:level pair adds one LogEvents child.
	Element classNameElt = new Element(clazz);
	classNameElt.setAttribute("name", objectName);

	List<LogTargetEvent> logTargetEvents = LogTargetEvent.fromConfig(catLevelConfig);
	if (logTargetEvents.isEmpty()) {
	    throw new DPBuddyException("You must provide at least one category:level pair");
	}

	for (LogTargetEvent logTargetEvent : logTargetEvents) {
	    classNameElt.addContent(logTargetEvent.toXmlElement());
	}

	DPConfiguration dpConfiguration = new DPConfiguration();
	dpConfiguration.addElement(classNameElt);

	return dpConfiguration;
    }

}
