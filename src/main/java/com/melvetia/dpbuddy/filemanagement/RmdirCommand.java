/*
 * Queues a RemoveDir action as soon as each directory is added, and uses the map's keys to skip
 * paths already queued. Execution is passed to ActionCommand once at least one action exists.
 */
package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * Removes the directories on the DataPower device.
 * 
 * 
 */
public class RmdirCommand extends ActionCommand {
  
  public static final String ACTION_NAME = "RemoveDir";

  /**
   * Only the keys matter; every value stored is null.
   */
  private Map<String, Object> currentDirs = new HashMap<String, Object>();
  
  public RmdirCommand() {
    
  }
  
  public void addDir(String dir) {
    createDeleteDirElement(Device.prependDefaultFileStore(dir));
  }  
  
  private void createDeleteDirElement(String dir) {
    if (currentDirs.containsKey(dir)) {
      // already enqueued for removal
      return;
    }
    this.addAction("RemoveDir", "Dir", dir);
    // Recording the path makes a later addDir with the same normalized path return early.
    currentDirs.put(dir, null);
  }
  
  @Override
  public ResultResponse execute(Device device) {
    // Counts the queued actions, which match the distinct paths added.
    if (this.getActionElements().size() == 0) {
      throw new DPBuddyException("You must provide at least one directory to remove");
    }
    return super.execute(device);
  }
  
}
