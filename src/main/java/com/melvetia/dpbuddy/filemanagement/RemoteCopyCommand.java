/*
 * Has the device copy a file from a remote URL into its own file store by uploading a one-line
 * copy script and running it. execute builds the command text, uploads it as a script file into
 * the script directory through a file-copy command, then runs an ExecConfig action on the uploaded
 * file's device path. For https sources with no XML manager given, it first imports a bundled XML
 * manager configuration and names that manager in the command.
 */
package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;
import com.melvetia.dpbuddy.dpimport.ImportCommand;
import com.melvetia.dpbuddy.dpimport.ImportResponse;
import com.melvetia.dpbuddy.inpututil.Input;
import com.melvetia.dpbuddy.inpututil.InputStringWrapper;
import com.melvetia.dpbuddy.xmlutil.XMLInput;
import com.melvetia.util.FilePathUtils;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteCopyCommand
{
	private Log logger = LogFactory.getLog(getClass());

	public static final String DEFAULT_SCRIPT_DIR = "local:/cfg-scripts";
	
	private String scriptCopyToDir = DEFAULT_SCRIPT_DIR;

	public static final String DEFAULT_SCRIPT_NAME = "copy-remote.cfg";
	
	private String scriptName = DEFAULT_SCRIPT_NAME;

	private static final String XML_MANAGER_CONFIG_RESOURCE = "/com/melvetia/dpbuddy/dpconfig/xml-manager-for-remote-copy.xml";

	private static final String DEFAULT_XML_MANAGER_NAME = "dpbuddy-copy";
	
	public ResultResponse execute(Device device, String fromUrl, String dpFile, boolean force, String xmlManager)
	{
		if (StringUtils.isBlank(fromUrl))
			throw new DPBuddyException("You must provide the url to download the file from (fromUrl option)");

		String xmlMgr = xmlManager;
		
		// An explicitly given manager is always used as is; the bundled one is imported only for
		// https URLs, matched case-insensitively, when none is given.
		if (xmlMgr == null && StringUtils.startsWithIgnoreCase(fromUrl, "https:"))
		{
			xmlMgr = DEFAULT_XML_MANAGER_NAME;	
			logger.info(String.format("Importing configuration for XML Manager '%s' to support copying from https: ...", xmlMgr));
			createXmlManagerForSsl(device);
		}
		
		logger.info("Sending the script file with the copy command to DataPower ...");		
		CopyFilesCommand copyFilesCommand = new CopyFilesCommand();	
		String scriptDirOnTheDevice = scriptCopyToDir;		
		String copyCmd = constructCommand(fromUrl, dpFile, xmlMgr, force);
		
		Input input = createScriptInput(copyCmd);
		// The script is named scriptName and placed under scriptCopyToDir, which default to the
		// two constants above.
		copyFilesCommand.addFile(input, scriptDirOnTheDevice);

		copyFilesCommand.execute(device);
		
		// The script's device path is read back only after the copy has run, and ExecConfig needs
		// that path to execute the script.
		String filePathOnDevice = copyFilesCommand.getRemoteFilePath();
		
		ActionCommand actionCommand = new ActionCommand("ExecConfig");
		actionCommand.addActionChildElement("URL", filePathOnDevice);
		
		logger.info(String.format("Executing command '%s' ...", copyCmd));

		return actionCommand.execute(device);
	}

	private ImportResponse createXmlManagerForSsl(Device device) {
	
		String configResource = XML_MANAGER_CONFIG_RESOURCE;

		ImportResponse response = importConfigResource(configResource, device);
		return response;
	}

	private ImportResponse importConfigResource(String configResource,
			Device device) {
		InputStream configInputStream = getClass().getResourceAsStream(configResource);

		// getResourceAsStream returns null when the classpath resource is absent, so a missing
		// bundled file fails here with a clear message.
		if (configInputStream == null)
			throw new DPBuddyException("Internal DPBuddy exception: resource '%s' was not found", configResource);

		XMLInput templateXml = new XMLInput(configInputStream);
		templateXml.setName(configResource);
		ImportCommand importCommand = new ImportCommand();
		importCommand.setFile(templateXml);
		return importCommand.execute(device);
	}

	private String constructCommand(String fromUrl, String dpFile, String xmlManager, boolean force) {
		// The command takes the form "copy [-f] <fromUrl> <targetUrl> [<xmlManager>]", with single
		// spaces between parts.
		String copyCmd = "copy";
		
		if (force)
			copyCmd += " -f";
		
		copyCmd += " " + fromUrl;
		copyCmd += " " + constructTargetUrl(fromUrl, dpFile);
		// The manager goes last and is left out entirely when null, so plain http copies carry
		// only source and target.
		if (xmlManager != null)
			copyCmd += " " + xmlManager;
		
		return copyCmd;
	}
	
	/**
	 * Targets given without a file store default to the 'local' store.
	 */
	private String constructTargetUrl(String fromUrl, String dpFile) {
		return constructTargetUrl(fromUrl, "local", dpFile);
	}
	
	public static String constructTargetUrl(String fromUrl, String defaultFileStore, String dpFile) {
		// A null or blank dpFile becomes empty, so the target resolves to the file store itself
		// and picks up the source file name below.
		if (StringUtils.isBlank(dpFile))
			dpFile = "";
		
		String dpUrl = Device.prependFileStore(defaultFileStore, dpFile);
		
		// When the target is only a file store root, the source URL's file name is appended so the
		// copy keeps the same name on the device.
		if (Device.isFileStoreRoot(dpUrl))
		{
			String dpFileName = FilePathUtils.getFileNameFromURL(fromUrl);
			dpUrl = dpUrl + dpFileName;
		}
		
		return dpUrl;		
	}

	private Input createScriptInput(String command) {
    	Input input = new InputStringWrapper(command, scriptName);
    	return input;
	}
	
}
