/*
 * Builds one batch of RemoveDir actions, one per distinct directory path after the default file
 * store is prepended, and refuses to execute when no directory has been added.
 */
package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Command to remove a directory (or directories) on the DataPower device.</p>
 */
public class RemoveDirCommand extends ActionCommand {
	public static final String ACTION_NAME = "RemoveDir";
	/**
	 * Serves only as a set of the paths already added, so a repeated addDir call creates no second
	 * action.
	 */
	private Map<String, Object> currentDirs = new HashMap<String, Object>();
	
	public RemoveDirCommand() {
	}
	
	public void addDir(String dir) {
		createDeleteDirElement(Device.prependDefaultFileStore(dir));
	}
	
	private void createDeleteDirElement(String dir) {
		if ( currentDirs.containsKey(dir) ) { //can't delete the same dir twice
			return;
		}
		addAction(ACTION_NAME, "Dir", dir);
		currentDirs.put(dir, null);
	}
	
	@Override
	public ResultResponse execute(Device device) {
		if ( getActionElements().size() == 0 ) {
			throw new DPBuddyException("You must provide at least one directory to remove");
		}
		return super.execute(device);
	}
}
