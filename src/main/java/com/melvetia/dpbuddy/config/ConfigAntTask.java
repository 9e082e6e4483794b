/*
 * Builds one DataPower configuration request from a config file, nested configuration elements and
 * filesets, sends it, then saves the domain config if that is enabled. The file and nested
 * configurations go through the task-level transform and then, when resolveVars is set, variable
 * resolution before being added to a single ConfigCommand. Fileset files use their own fileset
 * transform and skip variable resolution. The setters and add/create methods fill the task's
 * fields, which executeDPTask reads when it runs.
 */
package com.melvetia.dpbuddy.config;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.ant.DataPowerConfigurationType;
import com.melvetia.dpbuddy.filemanagement.ant.TransformableFileSet;
import com.melvetia.dpbuddy.xmltransform.TransformActionContainer;
import com.melvetia.dpbuddy.xmlutil.XMLInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;

public class ConfigAntTask extends BaseDPBuddyTask {

	private List<TransformableFileSet> fileSets = new ArrayList<TransformableFileSet>();
	private File configFile;
	private List<DataPowerConfigurationType> dpConfigs = new ArrayList<DataPowerConfigurationType>();
	/**
	 * Defaults to true, so ${} placeholders are resolved unless -resolveVars is given an explicit
	 * false value, as ExplicitBooleanOptionHandler requires.
	 */
	private boolean resolveVars = true;
	private TransformActionContainer transformActionContainer;

	
	@Option(name="-file", usage="Path to the configuration file.")
	public void setFile(File file) {
		this.configFile = file;
	}
	
	@Option(name="-resolveVars", handler=ExplicitBooleanOptionHandler.class, usage="Resolve variables (${}) inside the config file.")
	public void setResolveVars(boolean resolveVars) {
		this.resolveVars = resolveVars;
	}
	
	public void addFileset(TransformableFileSet fileSet) {
		fileSets.add(fileSet);
	}
	
	public void addConfiguration(DataPowerConfigurationType config) {
		dpConfigs.add(config);
	}

	/**
	 * Add transformation action that will be performed on the config file and the nested
	 * configurations.
	 */
	public TransformActionContainer createTransform() {
		// This one container serves the config file and every nested configuration, but fileset
		// files never use it.
		transformActionContainer = TransformActionContainer.createTransformOnlyIfNull(transformActionContainer);
		return transformActionContainer;
	}

	@Override
	protected Boolean isValidateIfNotSet() {
		return true;
	}
	
	@Override
	public void executeDPTask() throws BuildException {

		ConfigCommand.ConfigOperation op = ConfigCommand.ConfigOperation.SET;
		// The name check ignores case, so a task named "dp.ModifyConfig" gives MODIFY and any name
		// without "modify" gives SET.
		if (getTaskName().toLowerCase().contains("modify")) {
			op = ConfigCommand.ConfigOperation.MODIFY;
		}
		ConfigCommand config = new ConfigCommand(op);
				
		// A transform with only filesets is rejected, because fileset files never pass through
		// this container.
		if ((transformActionContainer != null) && (configFile == null) && (dpConfigs.size() == 0) ) {
			throw new DPBuddyException("You specified 'transform' element without defining " +
					"nested 'configuration' or specifying 'file' attribute");
		}

		if (configFile != null) {
			addConfigFileToConfigCommandWithTransform(config, new XMLInput(configFile));
		}
		
		for (DataPowerConfigurationType dpConfig: dpConfigs) {
			addConfigFileToConfigCommandWithTransform(config, dpConfig.getConfigurationXml());
		}
		
		processFileSets(config, fileSets);
		
		// Checked after all sources are added, so it fails only when no file, configuration or
		// fileset added anything.
		if (config.isEmpty()) {
			throw new BuildException("You must specify 'file' attribute and/or nested filesets " +
					"elements");
		}
		
		executeRequest(config);
        saveDomainConfigIfEnabled();
	}
	
	
	private void processFileSets(ConfigCommand config, List<TransformableFileSet> fileSets) {
		
		for (TransformableFileSet fileset: fileSets) {
			DirectoryScanner ds = fileset.getDirectoryScanner();
			String[] files = ds.getIncludedFiles();
			for (String file : files) {
				// For example, base dir "/cfg" and included file "a/b.xml" give "/cfg/a/b.xml" on
				// a system using "/".
				String filePath = ds.getBasedir() + System.getProperty("file.separator") + file;
							
				XMLInput transformedFile = fileTransformer.transformXMLFileIfTransformProvided(new File(filePath), 
						fileset.getTransform(), getDevice().getDPConnection());
				
				addConfigFileToConfigCommand(config, transformedFile);
			}

			// Checked after the loop, so a fileset that matches nothing throws after earlier files
			// were added, and the request is never sent.
			if (files.length == 0) {
				throw new DPBuddyException("Could not find any files matching the fileset with the base dir '%s'", 
						fileset.getDirectoryScanner().getBasedir());
			}
		}

	}
	
	private void addConfigFileToConfigCommandWithTransform(ConfigCommand configCommand, XMLInput input) {
		// The transform runs before variable resolution, so placeholders added by the transform
		// are resolved too.
		if (transformActionContainer != null) {
			input.transform(transformActionContainer);
		}
		
		if (resolveVars) {
			input.resolveVars(propExpressionEvaluator);
		}
		addConfigFileToConfigCommand(configCommand, input);
	}

	private void addConfigFileToConfigCommand(ConfigCommand configCommand, XMLInput input) {
		logger.debug("Adding this file to the config request: " + input.getName());
		configCommand.addConfiguration(input);
	}
}
