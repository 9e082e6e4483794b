/*
 * Runs an import of an XML or ZIP configuration file into the device's current domain, from Ant or
 * from the command line, and can transform the file first. executeDPTask checks the file, then
 * determineInputAndTransform builds the Input: either the file as it is, or a transformed copy
 * from inline updates, a transform definitions file or nested transform elements.
 * createImportCommand copies the optional flags onto an ImportCommand, and performImportForDevice
 * runs the steps around the import in a fixed order: quiesce, checkpoints, reset, import with one
 * optional retry, audit, post-import checks, comments and save. One lazily created
 * transformActionContainer is shared by all transform paths, and the Input is closed once the task
 * ends.
 */
package com.melvetia.dpbuddy.dpimport;

import com.melvetia.antutil.TaskParameterValidator;
import com.melvetia.antutil.ZipHelper;
import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ExportImportFileType;
import com.melvetia.dpbuddy.ObjectListParser;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.audit.AuditEvent;
import com.melvetia.dpbuddy.audit.AuditEventFile;
import com.melvetia.dpbuddy.checkpoint.CheckpointService;
import com.melvetia.dpbuddy.checkpoint.SaveCheckpointCommand;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.config.ConfigCommand;
import com.melvetia.dpbuddy.config.DPConfiguration;
import com.melvetia.dpbuddy.config.DPObjectConfiguration;
import com.melvetia.dpbuddy.inpututil.Input;
import com.melvetia.dpbuddy.inpututil.InputFileWrapper;
import com.melvetia.dpbuddy.inpututil.InputUtils;
import com.melvetia.dpbuddy.quiesce.QuiesceAction;
import com.melvetia.dpbuddy.quiesce.QuiesceUnquiesceDomainCommand;
import com.melvetia.dpbuddy.status.AssertOpenPortsAntTask;
import com.melvetia.dpbuddy.status.AssertOperationalStateCommand;
import com.melvetia.dpbuddy.status.OperationalState;
import com.melvetia.dpbuddy.xmltransform.TransformActionContainer;
import com.melvetia.dpbuddy.xmltransform.TransformablePatternSet;
import com.melvetia.dpbuddy.xmltransform.UpdateValuesTransformAction;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.util.AntUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Reference;
import org.kohsuke.args4j.Option;

/**
 * An object-model wrapper around {@link ImportCommand}. Honors ant task's, optional properties, throws {@link BuildException} if there are any errors.
 *
 */
public class ImportAntTask extends BaseDPBuddyTask {

	/**
	 * Source file set by setFile; it is checked for existence only when no XMLInput was supplied,
	 * and it is always recorded as the audit archive file.
	 */
	private File importFile;

	/**
	 * When non-null, this input replaces importFile as the import source and the file validation
	 * is skipped.
	 */
	private XMLInput importXmlInput;

	private File deploymentPolicyFile;

	private String deploymentPolicyName;

	private String deploymentPolicyVariablesName;

	/**
	 * Boxed so that null means "not given"; only non-null values are copied onto the
	 * ImportCommand, which otherwise keeps its own defaults.
	 */
	private Boolean overwriteFiles;

	private Boolean overwriteObjects;

	private Boolean rewriteLocalIp;

	/**
	 * Null and false both mean a real import, as isDryRun shows; true skips the checkpoint, reset,
	 * audit, domain comments, save and rollback marking.
	 */
	private Boolean dryRun;

	private boolean isAssertObjectsUp = false;

	/**
	 * When true, the input is still transformed and the command built, but nothing is sent to the
	 * device.
	 */
	private boolean transformOnly = false;
	/**
	 * Forces an empty transform to exist, so the input always passes through the transformer even
	 * when no transform was configured.
	 */
	private boolean resolveVars = false;

	/**
	 * Scratch directory for ZIP transforms; createUnzipDir deletes and recreates it on every use,
	 * so anything already in it is lost.
	 */
	private File workDir;

	/**
	 * Nested pattern sets that apply to ZIP imports only; each must carry its own transform, and
	 * they cannot be combined with transformActionContainer.
	 */
	private final List<TransformablePatternSet> transformFiles = new ArrayList<>();

	/**
	 * The single transform shared by the nested element, inline updates, a definitions file and
	 * resolveVars; it stays null until one of them creates it.
	 */
	private TransformActionContainer transformActionContainer;

	private String checkpoint;

	private boolean reset = false;

	private boolean isQuiesce = false;

	private boolean isUnQuiesce = false;

	private String domainComments;

	private String portsToAssert;

	/**
	 * Defaults to true; when false, failed objects are only logged and the task still continues to
	 * its post-import steps.
	 */
	private boolean failOnError = true;

	/**
	 * Allows exactly one second import attempt when the first one reports failed objects.
	 */
	private boolean reimportOnError = false;

	// file containing 'transform' definitions
	private String transformDefsFile;

	// id of the 'transform' element in transformDefsFile
	private String transformId;

	// inline transformation configuration
	private String updatesHoconStr;

	/**
	 * Passed together with updatesHoconStr to the inline update action, and may be null when only
	 * updates were given.
	 */
	private String applyUpdatesToHoconStr;

	private String domainPatternsString;

	@Option(name = "-domainPatterns", aliases = "-domains", usage = "Comma-delimited list of regular expression patterns defining what domains to apply the command to. " +
			"Use '.*' for all domains except the default. Use '.*,default' to include the default.")
	public void setDomainPatterns(String domainPatterns) {
		// Stored as the raw comma-delimited string; getDomainPatterns returns it without
		// splitting.
		this.domainPatternsString = domainPatterns;
	}

	@Override
	protected String getDomainPatterns(){
		return domainPatternsString;
	}

	/**
	 * Ant calls this for a nested transform element, and the code here calls it as well. The
	 * current container is handed to the helper so that repeated calls work on the container kept
	 * in the field. The project is set on each call so that properties and references can resolve.
	 */
	public TransformActionContainer createTransform() {
		transformActionContainer = TransformActionContainer.createTransformOnlyIfNull(transformActionContainer);
		transformActionContainer.setProject(getProject());
		return transformActionContainer;
	}

	/**
	 * Ant adder for nested transformFiles; the order of the list is the order in which the sets
	 * are passed to the ZIP transformer.
	 */
	public void addTransformFiles(TransformablePatternSet update) {
		transformFiles.add(update);
	}

	/**
	 * Validates the file, builds a possibly transformed input, then imports it unless
	 * transformOnly is set. The finally block closes the input whether the import succeeds or
	 * throws.
	 */
	@Override
	public void executeDPTask() throws BuildException {

		// A caller-supplied XMLInput needs no file, so the file check applies only to file-based
		// imports.
		if (importXmlInput == null) {
			// perform validation first
			TaskParameterValidator validator = new TaskParameterValidator(this);
			validator.validateExistingFile(importFile, "file", "XML or ZIP file to import");
			validator.throwIfErrors();
		}
		if (transformOnly) {
			logger.info("Executing 'import' in 'transform-only' mode, files will be transformed, but the import command won't be executed");
		}
		// Transformation runs before the transformOnly check, because producing the transformed
		// files is the whole purpose of that mode.
		Input fileInput = determineInputAndTransform();
		try {
			ImportCommand importCommand = createImportCommand(fileInput);
			if (!transformOnly) {
				performImportForDevice(importCommand, fileInput, getDevice());
			}
		} finally {
			InputUtils.close(fileInput);
		}

	}

	/**
	 * Builds a fresh command from the task's fields. Because it reads only fields and the given
	 * input, performImportForDevice can call it a second time for a reimport and get an equivalent
	 * command.
	 */
	private ImportCommand createImportCommand(Input fileInput) {
		ImportCommand importCommand = new ImportCommand();
		importCommand.setFile(fileInput);

		setDeploymentPolicy(importCommand, deploymentPolicyFile, deploymentPolicyName, deploymentPolicyVariablesName);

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
			if (dryRun) {
				logger.info("Executing 'import' in 'dry-run' mode, no changes will be made");
			}
			importCommand.setDryRun(dryRun);
		}
		return importCommand;
	}

	/**
	 * Collects every transform source in a fixed order and then picks the input. Inline updates
	 * come first, so combining them with a definitions file fails in processTransformDefsFile
	 * because a container already exists. resolveVars comes last, so it creates an empty container
	 * only when none was configured.
	 */
	private Input determineInputAndTransform() {

		addInlineTransformsToTransformContainer();
		processTransformDefsFile();
		// An empty transform is created so the input still goes through the transform path, where
		// variables get resolved, even when no transform was configured. Created after
		// the inline updates and the definitions file, which create their own container.
		if (resolveVars && transformActionContainer == null) {
			createTransform();
		}

		Input fileInput;
		// With no pattern sets and no container there is nothing to transform, so the original
		// input is used directly.
		if (transformFiles.isEmpty() && transformActionContainer == null) {
			// perform no-op transforms
			if (importXmlInput == null) {
				// we weren't passed an Input, so we need to wrap up the file
				fileInput = new InputFileWrapper(importFile);
			} else {
				// we were passed an Input, just use it
				fileInput = importXmlInput;
			}
		} else {
			if (importXmlInput != null) {
				fileInput = processTransforms(importXmlInput);
			} else {
				fileInput = processTransforms(importFile);
			}

		}
		return fileInput;
	}

	/**
	 * Loads transform definitions from an Ant-format file into the project, then points the shared
	 * container at the definition named by transformId through an Ant reference. The file is
	 * imported before the checks run. The task fails if a container already exists (from a nested
	 * element or from -updates), or if transformId is missing.
	 */
	private void processTransformDefsFile() {
		if (transformDefsFile != null) {
			// import transformation definition into the current Ant project
			AntUtils.importFile(getProject(), transformDefsFile);
			if (transformActionContainer != null) {
				throw new DPBuddyException("You can't combine transform element and transform definition file");
			}
			createTransform();
			if (transformId == null) {
				throw new DPBuddyException("You must provide 'transformId' if you're using transform definition file");
			}
			logger.info(String.format("Using transform definition '%s' from file '%s'", transformId, transformDefsFile));
			Reference ref = new Reference(getProject(), transformId);
			transformActionContainer.setRefid(ref);
		}
	}

	/**
	 * Turns the -updates and -applyUpdatesTo strings into one update-values action on the shared
	 * container, with verbose output turned on; nothing happens when no updates were given.
	 */
	private void addInlineTransformsToTransformContainer() {
		if (updatesHoconStr != null) {
			createTransform();
			UpdateValuesTransformAction action = new UpdateValuesTransformAction(updatesHoconStr, applyUpdatesToHoconStr);
			transformActionContainer.addUpdateValues(action);
			transformActionContainer.setVerbose(true);
		}
	}

	/**
	 * Steps before the try block (quiesce, checkpoint deletion and save, reset) run first so that
	 * the import lands in a prepared domain; their failures are not marked for rollback. Quiesce
	 * and checkpoint deletion run even in dry-run mode. The checkpoint is saved before the reset,
	 * so the configuration that existed before the reset is captured.
	 */
	private void performImportForDevice(ImportCommand importCommand, Input fileInput, Device device) {

		if (isQuiesce) {
			QuiesceUnquiesceDomainCommand quiesceCommand = new QuiesceUnquiesceDomainCommand(QuiesceAction.QUIESCE,
					device.getCurrentDomain(), null);
			quiesceCommand.execute(device);
		}

		// The default of -1 and any value of 0 or less skip the deletion.
		if (numberOfOldCheckpointToDelete > 0) {
			logger.info("Will try to remove up to " + numberOfOldCheckpointToDelete + " oldest checkpoints");
			CheckpointService.deleteOldCheckpoints(getDevice(), numberOfOldCheckpointToDelete);
		}

		if (checkpoint != null && !isDryRun()) {
			SaveCheckpointCommand checkpointCmd = new SaveCheckpointCommand(checkpoint);
			checkpointCmd.execute(device);
		}

		if (reset && !isDryRun()) {
			logger.info("Resetting target domain, domain's configuration will be deleted ...");
			ActionCommand actionCommand = new ActionCommand("ResetThisDomain");
			actionCommand.execute(device);
		}


		try {
			// The command's own failure handling is turned off so that execute returns the
			// response, and this task then applies failOnError and reimportOnError itself.
			importCommand.setFailOnError(false);
			ImportResponse response = importCommand.execute(device);
			if (reimportOnError && response.getFailedObjects().size() > 0) {
				// rerun import
				logger.info("Re-running import because of 'reimportOnError=true'");
				// The first import has consumed the file stream, so a file wrapper is reopened;
				// any other Input type is passed on as it is.
				if (fileInput instanceof InputFileWrapper) {
					// in case of a file input, we need to repopulate the stream:
					((InputFileWrapper) fileInput).reopen();
				}
				importCommand = createImportCommand(fileInput);
				importCommand.setFailOnError(false);
				response = importCommand.execute(device);
			}
			// A dry run changes nothing, so it is not audited.
			if (auditEventHandler != null && !isDryRun()) {
				AuditEvent auditEvent = createImportAuditEvent(response);
				auditEventHandler.handleAuditEvent(auditEvent, device);
			}
			// When failOnError is false, a failed import still goes on to unquiesce, the
			// assertions, the comments and the save.
			if (!failOnError && response.getFailedObjects().size() > 0) {
				logger.info("Ignoring import failures because of 'failOnError=false'");
			}
			if (failOnError) {
				// Throwing here skips the unquiesce and every later step, and the catch below
				// marks the exception for rollback.
				response.throwIfFailure();
			}
			if (isUnQuiesce) {
				QuiesceUnquiesceDomainCommand quiesceCommand = new QuiesceUnquiesceDomainCommand(QuiesceAction.UNQUIESCE,
						device.getCurrentDomain(), null);
				quiesceCommand.execute(device);
			}
			// Objects listed in the project property dp.status.ignore.objects are parsed as
			// patterns and excluded from the "up" check.
			if (isAssertObjectsUp) {
				AssertOperationalStateCommand assertObjectsUpCommand = new AssertOperationalStateCommand(OperationalState.UP);
				String ignoreList = getProject().getProperty("dp.status.ignore.objects");
				if (ignoreList != null) {
					List<DPObject> objs = ObjectListParser.parsePatternList(ignoreList);
					assertObjectsUpCommand.setExcludePatterns(objs);
				}
				assertObjectsUpCommand.execute(getDevice());
			}

			if (StringUtils.isNotBlank(portsToAssert)) {
				assertPorts(getDevice(), portsToAssert);
			}

			if (domainComments != null && !isDryRun()) {
				updateDomainComments(getDevice());
			}
			if (! isDryRun()) {
				saveDomainConfigIfEnabled();
			}
		} catch (DPBuddyException e) {
			if (!isDryRun()) {
				// rollback
				e.setRollback(true);
			}
			throw e;
		}
	}

	private boolean isDryRun() {
		return dryRun != null && dryRun;
	}

	/**
	 * The archive entry is always importFile, even when the import came from an XMLInput, and one
	 * file entry is added for each path in the response.
	 */
	private AuditEvent createImportAuditEvent(ImportResponse importResponse) {
		AuditEvent auditEvent = createAuditEvent("import");
		List<? extends DPObject> importedObjects = importResponse.getImportedObjects();
		auditEvent.setObjects(importedObjects);
		auditEvent.setArchiveFile(new AuditEventFile(importFile, null));
		List<ImportedFile> importedFiles = importResponse.getFiles();
		for (ImportedFile importedFile: importedFiles) {
			auditEvent.addFile(new AuditEventFile(importedFile.getPath()));
		}
		return auditEvent;
	}

	/**
	 * For a non-ZIP file only the shared container can apply, so pattern sets are rejected. When
	 * called from determineInputAndTransform with no pattern sets, the container is non-null, so
	 * the null result is not reached from that path. ZIP files go to processZip.
	 */
	private Input processTransforms(File file) {
		Input updatedInputFile = null;
		if (!ExportImportFileType.isZipExtension(file)) {
			if (transformFiles.size() > 0) {
				throw new DPBuddyException("You can use 'transformFiles' only when you're importing ZIP files. Use 'transform' when importing XML");
			}
			if (transformActionContainer != null) {
				// The device connection is given to the transform before it runs, which lets the
				// transform reach the device while it works.
				transformActionContainer.setDPConnection(getDevice().getDPConnection());

				logger.debug(String.format("Transforming import file '%s' using provided XPath overrides", file.getAbsoluteFile()));
				updatedInputFile = fileTransformer.transformXMLFile(file, transformActionContainer);
			}
		} else {
			updatedInputFile = processZip(file);
		}
		return updatedInputFile;
	}

	/**
	 * An XMLInput is treated like an XML file: pattern sets are rejected and only the shared
	 * container is applied.
	 */
	private Input processTransforms(XMLInput xmlInput) {
		Input updatedInputFile = null;
		if (transformFiles.size() > 0) {
			throw new DPBuddyException("You can use 'transformFiles' only when you're importing ZIP files. Use 'transform' when importing XML");
		}
		if (transformActionContainer != null) {
			transformActionContainer.setDPConnection(getDevice().getDPConnection());

			logger.debug(String.format("Transforming import file '%s' using provided XPath overrides", xmlInput.getName()));
			updatedInputFile = fileTransformer.transformXMLInput(xmlInput, transformActionContainer);
		}
		return updatedInputFile;
	}

	/**
	 * Either the shared container is applied to the export.xml entry of the archive, or each
	 * pattern set applies its own transform to the files it matches; giving both is an error.
	 */
	private Input processZip(File zipFile) {
		if (transformActionContainer != null && transformFiles.size() > 0) {
			throw new DPBuddyException("Specifying both 'transformFiles' and 'transform' is not allowed");
		}
		Input transformedZipFile;
		if (transformActionContainer != null) {
			// apply XPath overrides to export.xml file:
			TransformablePatternSet transformExportPatternSet = new TransformablePatternSet();
			transformExportPatternSet.setIncludes("export.xml");
			transformActionContainer.setDPConnection(getDevice().getDPConnection());
			transformExportPatternSet.setTransform(transformActionContainer);

			List<TransformablePatternSet> transformExportPatternSets = new ArrayList<>();
			transformExportPatternSets.add(transformExportPatternSet);
			transformedZipFile = transformZipFile(zipFile, transformExportPatternSets);
		} else if (transformFiles.size() > 0) {
			for (TransformablePatternSet transformablePatternSet : transformFiles) {
				// This local shadows the field and refers to the pattern set's own transform.
				TransformActionContainer transformActionContainer = transformablePatternSet.getTransform();
				if (transformActionContainer == null) {
					throw new DPBuddyException("You must provide nested 'transform' inside 'transformFiles'");
				}
				transformActionContainer.setDPConnection(getDevice().getDPConnection());
			}
			transformedZipFile = transformZipFile(zipFile, transformFiles);
		} else {
			transformedZipFile = new InputFileWrapper(zipFile);
		}
		return transformedZipFile;
	}

	/**
	 * Copies the archive into the work directory, unpacks it there, rewrites the matched files in
	 * place and packs the directory back into the copy. The caller's original ZIP is never
	 * modified; the import reads the rewritten copy.
	 */
	private Input transformZipFile(File zipFile, List<TransformablePatternSet> transformablePatternSets) {
		File unzipDir = createUnzipDir();
		try {
			FileUtils.copyFileToDirectory(zipFile, unzipDir);
		} catch (IOException e) {
			throw new BuildException(e);
		}
		File updatableZipFile = new File(FilenameUtils.concat(unzipDir.getAbsolutePath(), zipFile.getName()));

		ZipHelper zipHelper = new ZipHelper(getProject());
		zipHelper.unzip(updatableZipFile, unzipDir);

		fileTransformer.transformAndPersistPatternSets(unzipDir, transformablePatternSets);

		// zip up the updated files:
		zipHelper.zip(unzipDir, updatableZipFile);

		return new InputFileWrapper(updatableZipFile);
	}

	/**
	 * Falls back to java.io.tmpdir plus "dpbuddy/import"; for example, a tmpdir of /tmp gives
	 * /tmp/dpbuddy/import. The directory is always deleted and recreated, so a user-supplied
	 * workDir is emptied too.
	 */
	private File createUnzipDir() {
		if (workDir == null) {
			workDir = new File(FilenameUtils.concat(System.getProperty("java.io.tmpdir"), "dpbuddy/import"));
		}

		File unzipDir = workDir;
		try {
			FileUtils.deleteQuietly(unzipDir);
			FileUtils.forceMkdir(unzipDir);
		} catch (IOException e) {
			throw new BuildException(e);
		}
		return unzipDir;
	}

	/**
	 * Sends a MODIFY for the Domain object named after the current domain, and runs it through a
	 * device switched to the default domain. That configuration is saved only when isSave() is
	 * true.
	 */
	private void updateDomainComments(Device device) {
		ConfigCommand cmd = new ConfigCommand(ConfigCommand.ConfigOperation.MODIFY);
		DPConfiguration domainConf = new DPConfiguration();
		DPObjectConfiguration domain = new DPObjectConfiguration("Domain", device.getCurrentDomain());
		domain.setComments(domainComments);
		domainConf.addObject(domain);
		cmd.addConfiguration(domainConf);

		Device defaultDomainDevice = device.switchDefaultDomain();
		logger.info("Setting domain's comments to '" + domainComments + "'");
		cmd.execute(defaultDomainDevice);
		if (isSave()) {
			defaultDomainDevice.saveConfiguration();
		}
	}

	/**
	 * The second message is logged only when the port check returns without throwing.
	 */
	private void assertPorts(Device device, String ports) {
		logger.info(String.format("Checking the state of the following port(s): %s ...", ports.trim()));
		AssertOpenPortsAntTask.assertPorts(device, ports);
		logger.info(String.format("Port(s) %s is open on the device", ports.trim()));
	}

	/**
	 * Required. File to import.
	 *
	 * @param file
	 */
	@Option(name = "-file", required = true, usage = "File to import. This could be a zip or an xml/xcfg file.")
	public void setFile(File file) {
		// Required; used as the import source unless an XMLInput was set through
		// setImportXmlInput.
		this.importFile = file;
	}

	public File getImportFile() {
		return importFile;
	}

	/**
	 * Lets subclasses supply in-memory XML in place of a file; the file validation and the
	 * pattern-set support then no longer apply.
	 */
	protected void setImportXmlInput(XMLInput xmlInput) {
		this.importXmlInput = xmlInput;
	}

	/**
	 * Optional. Deployment policy to use for this import.
	 *
	 * @param deploymentPolicyFile
	 */
	@Option(name = "-deploymentPolicyFile", usage = "Path to the deployment policy file on the local filesystem.")
	public void setDeploymentPolicyFile(File deploymentPolicyFile) {
		this.deploymentPolicyFile = deploymentPolicyFile;
	}

	/**
	 * Optional. Name of the deployment policy on the target device.
	 *
	 * @param deploymentPolicy
	 */
	@Option(name = "-deploymentPolicyName", usage = "Name of the existing deployment policy to use for the import operation.")
	public void setDeploymentPolicyName(String deploymentPolicy) {
		this.deploymentPolicyName = deploymentPolicy;
	}

	/**
	 * Optional. Name of the variables object to be applied to the specified deployment policy.
	 *
	 * @param deploymentPolicyVariablesName
	 */
	@Option(name = "-deploymentPolicyVars", aliases = "-dpVars", usage = "Name of the deployment policy variables object to be applied to this deployment policy.")
	public void setDeploymentPolicyVars(String deploymentPolicyVariablesName) {
		this.deploymentPolicyVariablesName = deploymentPolicyVariablesName;
	}

	/**
	 * Optional. Overwrite existing files when importing.
	 *
	 * @param overwriteFiles
	 */
	@Option(name = "-overwriteFiles", handler = BoolOptionHandler.class, usage = "Overwrite existing files with the files included with the import.")
	public void setOverwriteFiles(Boolean overwriteFiles) {
		this.overwriteFiles = overwriteFiles;
	}

	/**
	 * Optional. Overwrite existing objects when importing.
	 *
	 * @param overwriteObjects
	 */
	@Option(name = "-overwriteObjects", handler = BoolOptionHandler.class, usage = "Overwrite existing objects with the objects defined as part of this import.")
	public void setOverwriteObjects(Boolean overwriteObjects) {
		this.overwriteObjects = overwriteObjects;
	}

	/**
	 * Optional. Rewrite local ip.
	 *
	 * @param rewriteLocalIp
	 */
	@Option(name = "-rewriteLocalIp", handler = BoolOptionHandler.class,
			usage = "If set to 'true', the local address bindings of services contained in the import package will be rewritten to match the equivalent interfaces of the device.")
	public void setRewriteLocalIp(Boolean rewriteLocalIp) {
		this.rewriteLocalIp = rewriteLocalIp;
	}

	/**
	 * Optional. Execute import in dry run mode.
	 *
	 * @param dryRun
	 */
	@Option(name = "-dryRun", handler = BoolOptionHandler.class, usage = "Run import in the 'dry run' mode.")
	public void setDryRun(Boolean dryRun) {
		this.dryRun = dryRun;
	}

	@Option(name = "-workDir", usage = "Path to the directory used to hold temporary files.")
	public void setWorkDir(File workDir) {
		// The directory is deleted and recreated before each ZIP transform, so it must not hold
		// anything worth keeping.
		this.workDir = workDir;
	}

	@Option(name = "-transformOnly", usage = "Run transformations of the configuration, but do not execute import.", handler = BoolOptionHandler.class)
	public void setTransformOnly(boolean transformOnly) {
		this.transformOnly = transformOnly;
	}

	@Option(name = "-assertObjectsUp", handler = BoolOptionHandler.class,
			usage = "If set to 'true', upon completing the import, DPBuddy will invoke assertState task to verify that all objects in the domain are in 'up' state.")
	public void setAssertObjectsUp(boolean isAssertObjectsUp) {
		this.isAssertObjectsUp = isAssertObjectsUp;
	}

	@Option(name = "-resolveVars", handler = BoolOptionHandler.class,
			usage = "Resolve variables (${}) inside the import file.")
	public void setResolveVars(boolean resolveVars) {
		this.resolveVars = resolveVars;
	}

	@Option(name = "-checkpoint", aliases = "-cp", usage = "Create the checkpoint with this name before the import.")
	public void setCheckpoint(String checkpoint) {
		this.checkpoint = checkpoint;
	}

	private int numberOfOldCheckpointToDelete = -1;

	@Option(name = "-removeCheckpoints", aliases = "-removeCPs", usage = "Number of old checkpoints to delete.")
	public void setRemoveCheckpoints(int numberOfOldCheckpointToDelete) {
		// Only values above zero trigger the deletion of that many of the oldest checkpoints
		// before the import.
		this.numberOfOldCheckpointToDelete = numberOfOldCheckpointToDelete;
	}

	@Option(name = "-reset", handler = BoolOptionHandler.class, usage = "Reset the domain's configuration before the import.")
	public void setReset(boolean reset) {
		this.reset = reset;
	}

	@Option(name = "-quiesce", handler = BoolOptionHandler.class, usage = "Quiesce the domain before the import.")
	public void setQuiesce(boolean quiesce) {
		this.isQuiesce = quiesce;
	}

	@Option(name = "-unquiesce", handler = BoolOptionHandler.class, usage = "Un-quiesce the domain after the import.")
	public void setUnquiesce(boolean unQuiesce) {
		this.isUnQuiesce = unQuiesce;
	}


	@Option(name = "-domainComments", usage = "Comments, such as a version number, to be set at the domain level.")
	public void setDomainComments(String domainComment) {
		this.domainComments = domainComment;
	}

	@Option(name = "-assertPorts", usage = "Comma-delimited list of ports to check after import.")
	public void setAssertPorts(String assertPorts) {
		this.portsToAssert = assertPorts;
	}

	@Option(name = "-failOnError", usage = "Fail in case of import errors. Defaults to true.", handler = BoolOptionHandler.class)
	public void setFailOnError(boolean failOnError) {
		// When false, failed objects are logged and the post-import steps still run, which
		// includes unquiescing the domain.
		this.failOnError = failOnError;
	}

	@Option(name = "-reimportOnError", usage = "Re-run import in case of import errors.", handler = BoolOptionHandler.class)
	public void setReimportOnError(boolean reimportOnError) {
		// The retry happens at most once, and it uses a freshly built command and a reopened file
		// input.
		this.reimportOnError = reimportOnError;
	}

	@Option(name = "-transformDefs", usage = "File to load transform definitions from. Definitions are specified in XML (Apache Ant) format. " +
			"The file could contain multiple \"transform\" elements, each with its own \"id\" attribute.")
	public void setTransformDefs(String transformDefsFile) {
		// Requires -transformId, and conflicts with both -updates and a nested transform element.
		this.transformDefsFile = transformDefsFile;
	}

	@Option(name = "-transformId", usage = "ID of the transform definition as defined on the 'transform' element in the transform definition file.")
	public void setTransformId(String transformId) {
		this.transformId = transformId;
	}

	@Option(name = "-updates", usage = "Updates to apply to elements of the objects specified by 'applyUpdatesTo'. HOCON format is used to specify element names and values, " +
			"e.g., 'LocalPort:8090, RemoteEndpointHostname: myHost'. This means that the \"LocalPort\" element of all objects matched by \"applyUpdatesTo\" will be set to \"8090\"")
	public void setUpdates(String updatesHoconStr) {
		// Setting this creates the shared transform, so -transformDefs can no longer be used in
		// the same run.
		this.updatesHoconStr = updatesHoconStr;
	}

	@Option(name = "-applyUpdatesTo", usage = "List of DataPower configuration class names and object names to update in HOCON format, e.g., 'XMLFirewallService: fw1, WSGateway: proxy2'. " +
			"The actual updates (what element to update and the values) are defined by the \"updates\" option")
	public void setApplyUpdatesTo(String applyUpdatesToHoconStr) {
		this.applyUpdatesToHoconStr = applyUpdatesToHoconStr;
	}
}
