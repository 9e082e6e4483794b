package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.ResultResponse;
import com.melvetia.dpbuddy.action.ActionCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a directory or directories on the device
 */
public class CreateDirCommand extends ActionCommand
{
  /** The set of directories that appear in the request */
  private Map<String, Object> currentDirs = new HashMap<String, Object>();
  
  /**
   * Adds the directory to the directories that will be created when the
   * request is sent to the device.
   * <p>
   * Examples:
   * <ul>
   * <li>"temporary:///example" <li>"cert:" <li>"local:///mydir" <li>"store:/mydir/subdir" <li></li>"/mydir/subdir"</li>
   * </ul>
   * 
   * @param dir the directory we will create
   */
  public void addDir(String dir)
  {
    // Without a file store prefix, the default store is prepended before the path is split.
    addDirTree(Device.prependDefaultFileStore(dir));
  }
  
  /**
   * The path is broken up into a tree of directories, the create
   * operations are all in the same order. So a path '/foo/bar/abc' will
   * result in 3 create dir actions: '/foo', '/foo/bar', '/foo/bar/abc'
   * <p>
   */
  private void addDirTree(String path)
  {
    int slashIdx = -1;
    
    while ((slashIdx = path.indexOf('/', slashIdx+1)) >= 0)
    {
      String dirToCreate = path.substring(0, slashIdx);
      // The empty check covers a path that starts with '/', where the first prefix is "".
      if (!dirToCreate.endsWith(":") && !dirToCreate.endsWith("/") && dirToCreate.length() > 0)
      {
        createCreateDirElement(dirToCreate);
      }
    }
    // The full path is always added last. "x/" and "x" are different keys, so both are added.
    createCreateDirElement(path);
  }
  
  /**
   * Adds a 'CreateDir' action for the directory unless it was already added.
   */
  private void createCreateDirElement(String targetDir)
  {     
    // Make sure we haven't already created this directory
    if (currentDirs.containsKey(targetDir))
    {
      return;
    }
    addAction("CreateDir", "Dir", targetDir);
    currentDirs.put(targetDir, null);
  }
  
  @Override
  public ResultResponse execute(Device device)
  {
    // An empty action list is rejected rather than sent to the device.
    if (getActionElements().size() == 0)
    {
      throw new DPBuddyException("You must provide at least one directory to create");
    }
    return super.execute(device);
  }
}
