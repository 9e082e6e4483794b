/*
 * Uploads a configuration script to the device and runs it there with the ExecConfig action. The
 * script comes either from a local file or from a single command string, and createInput wraps it,
 * resolving Ant project variables first unless resolveVars is false and no command was given. The
 * upload must finish before getRemoteFilePath is read, because that path becomes the URL child of
 * the action. A failing run is flagged for rollback and rethrown, while a successful one ends with
 * saveDomainConfigIfEnabled.
 */
package com.melvetia.dpbuddy.action;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;
import com.melvetia.dpbuddy.filemanagement.CopyFilesCommand;
import com.melvetia.dpbuddy.inpututil.Input;
import com.melvetia.dpbuddy.inpututil.InputFileWrapper;
import com.melvetia.dpbuddy.inpututil.InputStringWrapper;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

public class ExecAntTask extends BaseDPBuddyTask {

	private File file;
	private boolean resolveVars = true;
	public static final String DEFAULT_SCRIPT_DIR = "local:/cfg-scripts";
	private String toDir = DEFAULT_SCRIPT_DIR;
	public static final String DEFAULT_SCRIPT_NAME = "commands.cfg";
	private String scriptName;
	private String command;

	@Option(name = "-command", aliases = "-cmd", usage = "A single command to execute on the device")
	public void setCommand(String command) {
		this.command = command;
	}
	
	@Option(name = "-file", usage = "File with the script to execute")
	public void setFile(File file) {
		this.file = file;
	}

	@Option(name = "-toDir", usage = "The target directory for uploaded script files on the device. Defaults to " + DEFAULT_SCRIPT_DIR + ".")
	public void setToDir(String toDir) { this.toDir = toDir; }

	@Option(name = "-resolveVars", handler = BoolOptionHandler.class, usage = "Resolve variables (${}) inside the script file.")
	public void setResolveVars(boolean resolveVars) { this.resolveVars = resolveVars; }

	@Option(name = "-scriptName", usage = "The name of the script file on the device. If 'file' was provided, defaults to the name of the file. If 'command' was provided, defaults to '" + DEFAULT_SCRIPT_NAME + "'")
	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	@Override
	public void executeDPTask() throws BuildException {

		// Exactly one source is allowed; a command of only whitespace counts as absent, so a set
		// file is used instead.
		if (StringUtils.isBlank(command) && this.file == null) {
			throw new DPBuddyException("You must provide a file or a command");
		} else if (StringUtils.isNotBlank(command) && this.file != null) {
			throw new DPBuddyException("You can specify either a file or a command but not both");
		}

		CopyFilesCommand copyFilesCommand = new CopyFilesCommand();
		String scriptDirOnTheDevice = this.toDir;
		Input input = createInput();
		// The script is uploaded first, under scriptName when given, else under the input's name;
		// ExecConfig can only run a file that is already on the device.
		copyFilesCommand.addFile(input, scriptDirOnTheDevice, scriptName);
		copyFilesCommand.execute(this.getDevice());

		String filePathOnDevice = copyFilesCommand.getRemoteFilePath();

		ActionCommand actionCommand = new ActionCommand("ExecConfig");
		actionCommand.addActionChildElement("URL", filePathOnDevice);

		logger.info(String.format("Executing script '%s' ...", filePathOnDevice));
		try {
			actionCommand.execute(this.getDevice());
		} catch (DPBuddyException e) {
			// Marks the exception for rollback and rethrows it, so the save step below is skipped
			// when the script fails.
			e.setRollback(true);
			throw e;
		}
		
		saveDomainConfigIfEnabled();
	}

	private Input createInput() {
		// Only a file read without variable resolution is wrapped unchanged; the checks in
		// executeDPTask guarantee file is non-null here because command is blank.
		if (!resolveVars && !StringUtils.isNotBlank(command)) {
			return new InputFileWrapper(file);
		} else {
			InputStringWrapper input = null;

			// Variables are resolved locally before the script is sent to the device
			if (file != null) {
				input = new InputStringWrapper(file);
			} else if (command != null) {
				// A command has no file name of its own, so scriptName is used, falling back to
				// commands.cfg when it is null.
				input = new InputStringWrapper(command, StringUtils.defaultString(scriptName, DEFAULT_SCRIPT_NAME));
			}

			input.resolveVars(this.getProject());

			return input;
		}
	}

}
