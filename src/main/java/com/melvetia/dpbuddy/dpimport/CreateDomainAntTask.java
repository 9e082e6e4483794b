/*
 * Creates a domain on the device by importing a domain configuration, either the given file or a
 * bundled template. The XML has its variables resolved, its checkpoint limit set and every
 * occurrence of its own domain name replaced by the device's current domain, and then it is
 * imported. With the delete option, any existing domain of that name is deleted first, and after
 * import the new domain is unquiesced and quiesced again if it reports a quiesced state.
 */
package com.melvetia.dpbuddy.dpimport;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.config.DPConfiguration;
import com.melvetia.dpbuddy.config.DelConfigCommand;
import com.melvetia.dpbuddy.quiesce.QuiesceAction;
import com.melvetia.dpbuddy.quiesce.QuiesceUnquiesceDomainCommand;
import com.melvetia.dpbuddy.status.StatusCommand;
import com.melvetia.dpbuddy.status.StatusResponse;
import com.melvetia.dpbuddy.xmltransform.ReplaceTextTransformAction;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.jdom2.Document;
import org.kohsuke.args4j.Option;

/**
 * Task to create a new DP domain.
 */
public class CreateDomainAntTask extends BaseDPBuddyTask {
	
	/**
	 * Classpath template used when no configuration file is set.
	 */
	public static final String DOMAIN_TEMPLATE_RESOURCE = "/com/melvetia/dpbuddy/dpconfig/Domain.xml";
	
	private File configFile;
	/**
	 * Written into the MaxChkpoints element of the configuration before import.
	 */
	private int maxCheckpoints = 3;
	private boolean isDelete = false;
	/**
	 * Pause in milliseconds between unquiescing and requiescing.
	 */
	private int delayAfterUnquiesce = 1000;
	
	@Option(name="-file", usage="Domain configuration to import in xml/xcfg file.")
	public void setFile(File configFile) {
		this.configFile = configFile;
	}
	
	@Option(name="-maxCheckpoints", usage="Maximum  number of checkpoints for the domain")
	public void setMaxCheckpoints(int maxCheckpoints) {
		this.maxCheckpoints = maxCheckpoints;
	}
	
	@Option(name="-delete", handler=BoolOptionHandler.class, usage="If the domain with the same name already exists, delete it.")
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	
	public void setDelayAfterUnquiesce(int delayAfterUnquiesce) {
		this.delayAfterUnquiesce = delayAfterUnquiesce;
	}


	@Override
	public void executeDPTask() throws BuildException {
	
		XMLInput templateXml = null;
		if (configFile == null) {
			// Without a file, the bundled template supplies the domain definition.
			templateXml = XMLInput.fromResource(DOMAIN_TEMPLATE_RESOURCE);
		} else {
			templateXml = new XMLInput(configFile);
			templateXml.setName(configFile.getAbsolutePath());
		}
		// Variables are resolved before the configuration is parsed, so the domain name read below
		// is the resolved one.
		templateXml.resolveVars(envPropSet.getPropExpressionEvaluator());
		DPConfiguration domainConfig = new DPConfiguration(templateXml);
	
		logger.debug(String.format("Setting number of checkpoints for the domain to %d", maxCheckpoints));
		// The value is set before the name replacement, so the replaced copy is built after this
		// change.
		domainConfig.setElementValue("MaxChkpoints", Integer.valueOf(maxCheckpoints).toString());
		
		// The old name must be read from the template before replacement, since it is the text
		// being replaced.
		String domainNameToReplace = domainConfig.getName();
		String newDomain =  getDevice().getCurrentDomain();
		
		logger.debug(String.format("Replacing domain name '%s' with the name '%s'", domainNameToReplace, newDomain));
		
		XMLInput targetDomainXml = replaceDomainName(templateXml, newDomain, domainNameToReplace);
		// Keeps the resource path or the file's absolute path as the copy's name.
		targetDomainXml.setName(templateXml.getName());
		
		ImportCommand importCommand = new ImportCommand();
		importCommand.setFile(targetDomainXml);
		if (isDelete) {
			// Deletion runs only after the import XML has been fully prepared.
			deleteDomain(newDomain);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Creating domain using the following configuration:\n" + targetDomainXml.getXMLAsString());
		}
		// Import, deletion and the status check all run after switching to the default domain,
		// while the quiesce commands use the device as is.
		importCommand.execute(getDevice().switchDefaultDomain());
		
		if (isDelete) {
			// Requiescing is only considered when the domain was deleted and recreated.
			reuiesceDomainIfNeeded(newDomain);
		}
		
		saveDomainConfigIfEnabled();
	}
	
	
	@Override
	protected boolean isDefaultDomainOverride() {
		return true;
	}
	
	/**
	 * Replace domain name in the domain template with the new domain name
	 * @param domainTemplate
	 * @param newDomainName
	 * @param domainNameToReplace
	 * @return a new XML with domain name replaced
	 */
	private XMLInput replaceDomainName(XMLInput domainTemplate, String newDomainName, String domainNameToReplace) {
		
		ReplaceTextTransformAction replacer = new ReplaceTextTransformAction();
		replacer.setTextToReplace(domainNameToReplace);
		replacer.setReplaceWith(newDomainName);
		Document transformedDoc = replacer.transform(domainTemplate.getDocument());
		
		return new XMLInput(transformedDoc);
	}
	
	/**
	 * Delete the domain
	 * @param domainToDelete
	 */
	private void deleteDomain(String domainToDelete) {
		
		DelConfigCommand delConfigCommand = new DelConfigCommand(true);
		delConfigCommand.addObjectPattern(new DPObject("Domain", domainToDelete));
		delConfigCommand.execute(getDevice().switchDefaultDomain());
	}
	
	/**
	 * If the newly created domain is in the quiesced state, unquiesce it and
	 * quiesce it again so that it does not remain in an inconsistent state.
	 * @param domainName
	 */
	private void reuiesceDomainIfNeeded(String domainName) {
		boolean isQuiesced = isDomainQuiesced(domainName);
		if (isQuiesced) {
			logger.info("The newly created domain is in the quiesced state. DPBuddy has to re-quiesce it, otherwise it could remain in an inconsistent state");
			
			QuiesceUnquiesceDomainCommand udCommand = new QuiesceUnquiesceDomainCommand(QuiesceAction.UNQUIESCE, domainName, null);
			udCommand.execute(getDevice());
			
			try {
				// Interruption only cuts the pause short and is logged at debug level, and the
				// quiesce step still runs.
				Thread.sleep(delayAfterUnquiesce);
			} catch (InterruptedException e) {
				logger.debug("Delay didn't complete!", e);
			}
			
			QuiesceUnquiesceDomainCommand qdCommand = new QuiesceUnquiesceDomainCommand(QuiesceAction.QUIESCE, domainName, null);
			qdCommand.execute(getDevice());
		}
	}
	
	/**
	 * Returns true if domain is in a quiesced state.
	 * @param domainName
	 */
	private boolean isDomainQuiesced(String domainName) {
		StatusCommand sc = new StatusCommand("DomainStatus");
		// Reads the status of all domains and picks this domain's QuiesceState.
		StatusResponse statusResponse = sc.execute(getDevice().switchDefaultDomain());
		String quiesceState = statusResponse.getStatusValue("Domain", domainName, "QuiesceState");
		// Matches states starting with "qu", for example "quiesced", but not "unquiesced". A
		// missing value gives null, which returns false.
		return StringUtils.startsWithIgnoreCase(quiesceState, "qu");
	}
}
