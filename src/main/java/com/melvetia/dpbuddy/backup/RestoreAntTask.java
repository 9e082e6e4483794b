/*
 * Restores a backup ZIP onto the device by sending an import request whose do-restore element
 * names every domain listed in the ZIP's export.xml. The task checks that the file exists, builds
 * the import command, and copies onto it only the options that were actually given. It runs the
 * command against the device returned by switchDefaultDomain(). It then records an audit event,
 * fails if the import failed, and otherwise saves the configuration unless this is a dry run.
 */
package com.melvetia.dpbuddy.backup;

import com.melvetia.antutil.TaskParameterValidator;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;
import com.melvetia.dpbuddy.audit.AuditEventFile;
import com.melvetia.dpbuddy.dpimport.ImportCommand;
import com.melvetia.dpbuddy.dpimport.ImportResponse;
import com.melvetia.dpbuddy.inpututil.Input;
import com.melvetia.dpbuddy.inpututil.InputFileWrapper;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.dpbuddy.xmlutil.XMLParsingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;

/********************************************************************************
* Class: RestoreAntTask
* Description: Ant interface to the restore feature
********************************************************************************/
public class RestoreAntTask extends BaseDPBuddyTask {
	/**
	 * Required backup ZIP; it is opened twice, once as the import payload and once to read
	 * export.xml for the domain list.
	 */
	private File fileToRestore;

	private File deploymentPolicyFile;
	private String deploymentPolicyName;
	private String deploymentPolicyVariablesName;
	/**
	 * These options are boxed so that null means "not given", in which case the import command
	 * keeps its own setting.
	 */
	private Boolean overwriteFiles;
	private Boolean overwriteObjects;
	private Boolean rewriteLocalIp;
	private Boolean dryRun;
	/**
	 * When true, every domain element in the request gets reset-domain="true", not just some of
	 * them.
	 */
	private boolean reset = false;

	@Option(name = "-reset", handler = ExplicitBooleanOptionHandler.class, usage = "Reset the domain's configuration before restore.")
	public void setReset(boolean reset) {
		this.reset = reset;
	}
	
	
	@Override
	protected boolean isDefaultDomainOverride() {
		return true;
	}
	
	
	@Override
	public void executeDPTask() throws BuildException {

		TaskParameterValidator validator = new TaskParameterValidator(this);
		validator.validateExistingFile(this.fileToRestore, "file", "ZIP file containing the backup to restore");
		// Stops here if the file is missing, so extractDomains never tries to open a nonexistent
		// ZIP.
		validator.throwIfErrors();

		Input fileInput = new InputFileWrapper(this.fileToRestore);
		ImportCommand importCommand = new ImportCommand(true);
		importCommand.setFile(fileInput);
		setDeploymentPolicy(importCommand, this.deploymentPolicyFile, this.deploymentPolicyName,
				this.deploymentPolicyVariablesName);
		// Each option is forwarded only when set, so an explicit false still reaches the command.
		if (overwriteFiles != null) {
			importCommand.setOverwriteFiles(overwriteFiles);
		}
		if (overwriteObjects != null) {
			importCommand.setOverwriteObjects(overwriteObjects);
		}
		if (rewriteLocalIp != null) {
			importCommand.setRewriteLocalIp(rewriteLocalIp);
		}
		if (dryRun != null) {
			// The notice is logged only for true, but an explicit false is still passed on below.
			if (dryRun) {
				logger.info("Executing 'import' in 'dry-run' mode, no changes will be made");
			}
			importCommand.setDryRun(dryRun);
		}

		// Domain elements are appended to this child of the request built by the command.
		Element doRestoreElt = importCommand.getRequestChild("do-restore");
		addDomainsToRequestElt(doRestoreElt, this.fileToRestore);
		// turn off all import logging
		importCommand.setQuiet(true);
		this.performRestore(importCommand, this.getDevice().switchDefaultDomain());

	}

	private void addDomainsToRequestElt(Element doRestoreElt, File zipFile) {
		// The list follows the child order in export.xml; an empty domains element adds nothing
		// and logs an empty list.
		List<String> domainNames = this.extractDomains(zipFile);
		for (String domainName : domainNames) {
			addDomainToRequestElt(doRestoreElt, domainName);
		}
		logger.info("The following domains will be restored: " + domainNames);
	}
	
	private void addDomainToRequestElt(Element doRestoreElt, String domainName) {
		// The element is created in the management schema namespace, so it matches the namespace
		// the request elements use.
		Element domainElt = new Element("domain", "http://www.datapower.com/schemas/management");
		domainElt.setAttribute("name", domainName);
		if (reset) {
			domainElt.setAttribute("reset-domain", "true");
		}
		doRestoreElt.addContent(domainElt);		
	}

	private List<String> extractDomains(File zipFile) {
		// export.xml is read from inside the ZIP, and its root must have a domains child or the
		// lookup below fails.
		Document exportXml = XMLParsingUtils.parseFromZip(zipFile, "export.xml"); 
		Element domainsElt = JDomUtils.getRequiredChildElement(exportXml.getRootElement(), "domains");
		List<String> domainNames = new ArrayList<String>();
		for (Element domainElt : domainsElt.getChildren()) {
			// The name attribute of each child is collected; a child without one adds null to the
			// list.
			domainNames.add(domainElt.getAttributeValue("name"));
		}
		return domainNames;
	}
	
	private void performRestore(ImportCommand importCommand, Device device) {
		// don't fail inside the command, so that the audit event is handled before failing
		importCommand.setFailOnError(false);
		ImportResponse response = importCommand.execute(device);
		// Auditing is optional; with no handler the flow goes straight to the failure check.
		if (auditEventHandler != null) {
			AuditEvent auditEvent = this.createRestoreAuditEvent(response);
			auditEventHandler.handleAuditEvent(auditEvent, device);
		}
		// Throws only after auditing, so failed restores are recorded too.
		response.throwIfFailure();
		// if not dry run, save domain(s) to persist the changes
		if (!isDryRun()) {
			this.saveDomainConfigIfEnabled();
		}
	}
	
	private boolean isDryRun() {
		// A missing option (null) counts as a real run, so the save step happens.
		return dryRun != null && dryRun;
	}

	
	private AuditEvent createRestoreAuditEvent(ImportResponse importResponse) {
		// The event is typed "restore" and carries the backup file; the response argument is not
		// added to it.
		AuditEvent auditEvent = this.createAuditEvent("restore");
		auditEvent.addFile(new AuditEventFile(this.fileToRestore));
		return auditEvent;
	}



	@Option(name = "-file", required = true, usage = "ZIP file containing the backup to restore.")
	public void setFile(File file) {
		this.fileToRestore = file;
	}
	public File getImportFile() {
		return fileToRestore;
	}	
	
	@Option(name = "-deploymentPolicyFile", usage = "Path to the deployment policy file on the local filesystem.")
	public void setDeploymentPolicyFile(File deploymentPolicyFile) {
		this.deploymentPolicyFile = deploymentPolicyFile;
	}

	@Option(name = "-deploymentPolicyName", usage = "Name of the existing deployment policy to use for the import operation.")
	public void setDeploymentPolicyName(String deploymentPolicy) {
		this.deploymentPolicyName = deploymentPolicy;
	}
	
	@Option(name = "-deploymentPolicyVars", aliases = { "-dpVars" }, usage = "Name of the deployment policy variables object to be applied to this deployment policy.")
	public void setDeploymentPolicyVars(String deploymentPolicyVariablesName) {
		this.deploymentPolicyVariablesName = deploymentPolicyVariablesName;
	}
	
	@Option(name = "-overwriteFiles", handler = ExplicitBooleanOptionHandler.class, usage = "Overwrite existing files with the files included with the import.")
	public void setOverwriteFiles(Boolean overwriteFiles) {
		this.overwriteFiles = overwriteFiles;
	}
	
	@Option(name = "-overwriteObjects", handler = ExplicitBooleanOptionHandler.class, usage = "Overwrite existing objects with the objects defined as part of this import.")
	public void setOverwriteObjects(Boolean overwriteObjects) {
		this.overwriteObjects = overwriteObjects;
	}
	
	
	@Option(name = "-rewriteLocalIp", handler = ExplicitBooleanOptionHandler.class, usage = "If set to 'true', the local address bindings of services contained in the import package will be rewritten to match the equivalent interfaces of the device.")
	public void setRewriteLocalIp(Boolean rewriteLocalIp) {
		this.rewriteLocalIp = rewriteLocalIp;
	}
	
	
	@Option(name = "-dryRun", handler = ExplicitBooleanOptionHandler.class, usage = "Run import in the 'dry run' mode.")
	public void setDryRun(Boolean dryRun) {
		this.dryRun = dryRun;
	}
	
}
